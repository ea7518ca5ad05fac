/*
 * Builds the GET request for a recharge's status; the reply is parsed into the
 * RechargeStatusResponse passed in and reported to the callback.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class StatusRequest extends GetApiRequest<RechargeStatusResponse> {

    public StatusRequest(RechargeStatusResponse statusResponse, ApiCallback<RechargeStatusResponse> apiCallback) {
        super(statusResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "rechargeStatus";
    }
}
