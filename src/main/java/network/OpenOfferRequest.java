/*
 * GET request for the offerOpen path that reuses OffersResponse, so its reply is read with the
 * same data.offers and optional banners layout.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class OpenOfferRequest extends GetApiRequest<OffersResponse> {

    public OpenOfferRequest(OffersResponse openOfferResponse, ApiCallback<OffersResponse> apiCallback) {
        super(openOfferResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "offerOpen";
    }

}
