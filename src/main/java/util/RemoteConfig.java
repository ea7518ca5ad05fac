/*
 * Fetches the server's settings on each call and writes the recognised keys into the default
 * preferences, where screens read them later. fetch sends the app's version code, and
 * Settings.parseResults does all the storing, so nothing is returned to a caller.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.api.framework.GetApiRequest;

import network.ApiConfig;
import prefs.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's settings (GET settings), kept in the default preferences where the screens read
 * them: canUpdate and lastVersionCode (SplashScreen), competition (CompetitionFragment). A failed
 * fetch keeps the values stored before.
 */
public class RemoteConfig {

    /**
     * Copied under the same names they have in the reply.
     */
    private static final String[] BOOLEANS = {"canUpdate", "competition"};

    private static RemoteConfig instance;

    /**
     * Created lazily under synchronization, so concurrent first calls share one instance; it holds
     * no state of its own.
     */
    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public void fetch() {
        Context context = CashBoss.getAppContext();
        int versionCode = 0;
        try {
            // If the lookup fails, the error is logged and av is sent as 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }
        // An anonymous request supplies the settings path, and av carries the version code.
        new GetApiRequest<Settings>(new Settings(context), null) {
            @Override
            public String getApiUrl() {
                return ApiConfig.apiUrl + "settings";
            }
        }.addParam("av", versionCode).execute(CashBoss.getSingleExecutor());
    }

    static class Settings extends ApiResponse {

        Settings(Context context) {
            super(context);
        }

        @Override
        public boolean parseResults(String response, ApiCallback callback) {
            try {
                JSONObject data = new JSONObject(response).getJSONObject("data");
                SharedPreferences.Editor editor = PreferenceStore.getPrefs(getContext()).edit();
                // Keys missing from the reply are skipped, so their stored values stay.
                for (String key : BOOLEANS) {
                    if (data.has(key)) {
                        editor.putBoolean(key, data.getBoolean(key));
                    }
                }
                if (data.has("lastVersionCode")) {
                    editor.putInt("lastVersionCode", data.getInt("lastVersionCode"));
                }
                // apply runs only after every key has parsed, so a bad value such as
                // "canUpdate":"maybe" throws first and nothing is written;
                // {"data":{"canUpdate":true,"lastVersionCode":42}} changes those two keys and
                // competition keeps its old value.
                editor.apply();
            } catch (JSONException e) {
                // Reports error 2 and returns false, like the other responses.
                callback.onError(2, e);
                return false;
            }
            return true;
        }
    }
}
