/*
 * Sends the report to offerFeedback as an ActionApiRequest and reads the reply as a plain
 * StatusResponse, so no feedback-specific reply type is needed.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

/** A problem report about one offer (offer_id), from the offer details screen. */
public class OfferFeedbackRequest extends ActionApiRequest<StatusResponse> {

    public OfferFeedbackRequest(StatusResponse response, ApiCallback<StatusResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "offerFeedback";
    }
}
