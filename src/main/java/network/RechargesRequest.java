/*
 * GET request for the recharges path under ApiConfig.apiUrl, paired with RechargesResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class RechargesRequest extends GetApiRequest<RechargesResponse> {

    public RechargesRequest(RechargesResponse r, ApiCallback<RechargesResponse> apiCallback) {
        super(r, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "recharges";
    }

}
