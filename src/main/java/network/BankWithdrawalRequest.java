/*
 * Directs an ActionApiRequest at bankWithdrawal, with the remaining balance read back through
 * BankWithdrawalResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class BankWithdrawalRequest extends ActionApiRequest<BankWithdrawalResponse> {

    public BankWithdrawalRequest(BankWithdrawalResponse response, ApiCallback<BankWithdrawalResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "bankWithdrawal";
    }
}
