package network;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.PostApiRequest;

/**
 * POST otp: asks the server to text a code to the number being verified ("mn") for this device
 * ("ind"); the callers add "orr" and "rc".
 */
public class SendOtpRequest extends PostApiRequest<SendOtpParams> {

    public SendOtpRequest(SendOtpParams sendOtpParams, ApiCallback<SendOtpParams> apiCallback) {
        super(sendOtpParams, apiCallback);
        addParam("mn", CashBoss.getPhoneNumber());
        addParam("ind", CashBoss.getIndustry());
    }

    @Override
    public String getApiName2() {
        return ApiConfig.apiUrl + "otp";
    }
}
