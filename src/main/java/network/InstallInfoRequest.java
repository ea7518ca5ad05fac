/*
 * A PostApiRequest for the install endpoint that adds no parameters itself; its reply is read as
 * InstallInfoResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.PostApiRequest;

public class InstallInfoRequest extends PostApiRequest<InstallInfoResponse> {

    public InstallInfoRequest(InstallInfoResponse installInfoResponse, ApiCallback<InstallInfoResponse> apiCallback) {
        super(installInfoResponse, apiCallback);
    }

    @Override
    public String getApiName() {
        // Returns the complete URL: apiUrl plus install, joined through apiUrl's trailing slash.
        return ApiConfig.apiUrl + "install";
    }
}
