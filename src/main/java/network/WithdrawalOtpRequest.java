/*
 * Builds the action request for withdrawalOtp; the reply fills the WithdrawalOtpResponseModel
 * passed in and is handed to the callback given with it.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.WithdrawalOtpResponseModel;

public class WithdrawalOtpRequest extends ActionApiRequest<WithdrawalOtpResponseModel> {

    public WithdrawalOtpRequest(WithdrawalOtpResponseModel response, ApiCallback<WithdrawalOtpResponseModel> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "withdrawalOtp";
    }
}
