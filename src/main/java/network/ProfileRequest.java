/*
 * GET request for the profile path under ApiConfig.apiUrl, paired with the ProfileResponse holder
 * and callback.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class ProfileRequest extends GetApiRequest<ProfileResponse> {

    public ProfileRequest(ProfileResponse profileResponse, ApiCallback<ProfileResponse> apiCallback) {
        super(profileResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "profile";
    }

}
