/*
 * GET request for the bankAccounts path under ApiConfig.apiUrl, paired with a
 * BankAccountListResponse holder and callback.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class BankAccountsRequest extends GetApiRequest<BankAccountListResponse> {

    public BankAccountsRequest(BankAccountListResponse r, ApiCallback<BankAccountListResponse> apiCallback) {
        super(r, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "bankAccounts";
    }

}
