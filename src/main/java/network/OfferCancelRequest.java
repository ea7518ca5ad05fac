/*
 * Sends the cancel to offerCancel as an ActionApiRequest, with OfferCancelResponse as the reply
 * type; nothing here adds the oi parameter.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

/** Cancels the user's offer (oi). */
public class OfferCancelRequest extends ActionApiRequest<OfferCancelResponse> {

    public OfferCancelRequest(String uid, OfferCancelResponse response, ApiCallback<OfferCancelResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "offerCancel";
    }
}
