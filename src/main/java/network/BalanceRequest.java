/*
 * GET request for the balance path under ApiConfig.apiUrl, handing its BalanceResponse holder and
 * callback to the base class.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class BalanceRequest extends GetApiRequest<BalanceResponse> {

    public BalanceRequest(BalanceResponse balanceResponse, ApiCallback<BalanceResponse> apiCallback) {
        super(balanceResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "balance";
    }

}
