/*
 * Holds static session flags the app reads, and refresh asks the server again through
 * InstallInfoRequest. A successful reply updates the install indicator and all three flags before
 * the caller's onSuccess runs, so the caller already sees the new values.
 */
package util;

import android.content.Context;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.CallbackWrapper;

import network.InstallInfoResponse;
import network.InstallInfoRequest;
import prefs.PreferenceStore;

/**
 * What the server last said about this device's session, and the one request that asks it again
 * (POST install, InstallInfoRequest).
 * Every failure reaches the caller's callback unchanged.
 */
public class SessionFlags {

    /** Set when a request got 401 and the session was cleared. */
    public static boolean sessionExpired = false;
    /** The server's "mv": this device must verify a number before going on. */
    public static boolean needsVerification = false;
    /**
     * The server has registered this device (the check handed it an ind), so verification checks the
     * session first and gets ind back after a session reset cleared it.
     */
    public static boolean isRegistered = false;

    /** A null callback sends the check and ignores its outcome. */
    public static void refresh(Context context, ApiCallback<InstallInfoResponse> callback) {
        // A null callback becomes one whose onSuccess does nothing, so the wrapper always has a
        // target.
        ApiCallback<InstallInfoResponse> target = callback != null ? callback : new ApiCallback<InstallInfoResponse>() {
            @Override
            public void onSuccess(int statusCode, InstallInfoResponse response) {
            }
        };
        // The request carries the user's credentials, the device ids and gi from the default
        // preferences (null when it was never saved), and runs on the same executor as
        // RemoteConfig.fetch.
        new InstallInfoRequest(new InstallInfoResponse(context), new CallbackWrapper<InstallInfoResponse>(target) {
            @Override
            public void onSuccess(int statusCode, InstallInfoResponse response) {
                // Order matters: the flags change before super.onSuccess hands the reply to the
                // caller.
                CashBoss.setInstallIndicator(response.getIndicator());
                needsVerification = response.isMustVerify();
                // Recomputed on each success, so a reply with no indicator sets it back to false.
                isRegistered = response.getIndicator() != null;
                // Any successful reply counts as a live session again.
                sessionExpired = false;
                super.onSuccess(statusCode, response);
            }
        }).addParam("uid", CashBoss.getUid())
                .addParam("at", CashBoss.getAccessToken())
                .addParam("di", CashBoss.getUuid())
                .addParam("gaid", CashBoss.getGaid())
                .addParam("gi", PreferenceStore.getPrefs(context).getString("gi", null))
                .addParam("ai", CashBoss.getApiKey())
                .execute(CashBoss.getSingleExecutor());
    }
}
