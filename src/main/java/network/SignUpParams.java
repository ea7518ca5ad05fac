/*
 * Reads the user id and access token from the reply's data object and hands them out through
 * getters; nothing here stores them apart from the verification flag.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.PreferenceStore;

/**
 * The reply to SignUpRequest: {"data": {"uid": ..., "at": ...}}. A sign-up it understands also
 * records "isVerifiedAtLeastOnce", which SplashScreen falls back on when a session check fails.
 */
public class SignUpParams extends ApiResponse {

    private String userId;
    private String accessToken;

    public SignUpParams(Context context) {
        super(context);
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            // Both uid and at are required. A missing one reports code 2 and returns false; if uid
            // was read before at failed, it stays set while accessToken keeps its earlier value.
            JSONObject data = new JSONObject(response).getJSONObject("data");
            userId = data.getString("uid");
            accessToken = data.getString("at");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        // Written only after both values have parsed. apply saves to disk asynchronously, and the
        // Context comes from ApiResponse.
        PreferenceStore.getPrefs(getContext()).edit().putBoolean("isVerifiedAtLeastOnce", true).apply();
        return true;
    }
}
