/*
 * Action request for the recharge path, whose reply is read by StatusBalanceResponse into a status
 * code and a balance.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class RechargeRequest extends ActionApiRequest<StatusBalanceResponse> {

    public RechargeRequest(StatusBalanceResponse rechargeResponse, ApiCallback<StatusBalanceResponse> apiCallback) {
        super(rechargeResponse, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "recharge";
    }
}
