package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.PostApiRequest;

public class InstallRequest2 extends PostApiRequest<InstallInfoResponse> {

    public InstallRequest2(InstallInfoResponse installInfoResponse, ApiCallback<InstallInfoResponse> apiCallback) {
        super(installInfoResponse, apiCallback);
    }

    @Override
    public String getApiName() {
        // Returns the complete URL: apiUrl plus install, joined through apiUrl's trailing slash.
        return ApiConfig.apiUrl + "install";
    }
}
