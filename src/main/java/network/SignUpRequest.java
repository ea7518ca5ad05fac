package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.PostApiRequest;

/**
 * POST signup: proves the code ("emn") and returns the user id and access token.
 */
public class SignUpRequest extends PostApiRequest<SignUpParams> {

    public SignUpRequest(SignUpParams signUpParams, ApiCallback<SignUpParams> apiCallback) {
        super(signUpParams, apiCallback);
    }

    @Override
    public String getApiName2() {
        return ApiConfig.apiUrl + "signup";
    }
}
