/*
 * GET request for the offerHistory path under ApiConfig.apiUrl, paired with the
 * OfferHistoryResponse holder and callback.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class OfferHistoryRequest extends GetApiRequest<OfferHistoryResponse> {

    public OfferHistoryRequest(OfferHistoryResponse offerHistoryResponse, ApiCallback<OfferHistoryResponse> apiCallback) {
        super(offerHistoryResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "offerHistory";
    }

}
