/*
 * Posts the entered code to withdrawalOtpVerify as an ActionApiRequest; the outcome is only
 * whether OtpVerifyResponse accepts the body.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class OtpVerifyRequest extends ActionApiRequest<OtpVerifyResponse> {

    public OtpVerifyRequest(OtpVerifyResponse response, ApiCallback<OtpVerifyResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "withdrawalOtpVerify";
    }
}
