/*
 * Maps the reply's data object onto UserProfileDetails with Gson; getProfile returns the last
 * parsed profile.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.UserProfileDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile reply: data = {pn, dob, gn, oc}, all strings, each may be missing.
 */
public class ProfileResponse extends ApiResponse {

    /**
     * Starts as an empty profile, so getProfile never returns null before a reply, and a failed
     * parse keeps the previous one.
     */
    private UserProfileDetails profile = new UserProfileDetails();

    public ProfileResponse(Context context) {
        super(context);
    }

    public UserProfileDetails getProfile() {
        return profile;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            // Keys with no matching field are skipped, and fields with no key keep the defaults
            // that UserProfileDetails' no-argument constructor sets.
            this.profile = new com.google.gson.Gson().fromJson(data.toString(), UserProfileDetails.class);
        } catch (com.google.gson.JsonSyntaxException | JSONException err) {
            // A missing data object or a type clash reports code 99 and returns false.
            apiCallback.onError(99, err);
            return false;
        }
        return true;
    }
}
