/*
 * DELETE request for one profile, addressed by appending profileId to the profile path, with the
 * reply's msg read by MessageResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.DeleteApiRequest;

public class UserProfileRequest  extends DeleteApiRequest<MessageResponse> {

    String profileId;

    public UserProfileRequest(String profileId, MessageResponse messageResponse, ApiCallback<MessageResponse> callback) {
        super(messageResponse, callback);
        this.profileId = profileId;
    }


    @Override
    public String getResourceUrl() {
        // profileId is inserted exactly as given; string concatenation turns a null id into the
        // text null.
        return ApiConfig.apiUrl + "profile/" + profileId;
    }
}
