/*
 * Parses the spin wheel's status reply into fields for getters; sm and sd are optional and every
 * other key is required.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinWheelStatus extends ApiResponse {

    private int spinsAvailable;
    /**
     * Whole seconds as sent in ns; nothing here counts it down, so the value ages from the moment
     * of parsing.
     */
    private int secondsToNextSpin;
    private String message;
    private boolean available;
    private String description;

    public SpinWheelStatus(Context context) {
        super(context);
    }

    public int getSpinsAvailable() {
        return spinsAvailable;
    }

    public int getSecondsToNextSpin() {
        return secondsToNextSpin;
    }

    public CharSequence getMessage() {
        return message;
    }

    public boolean isAvailable() {
        return available;
    }

    /** Null when the server sends none. */
    public CharSequence getDescription() {
        return description;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            spinsAvailable = data.getInt("sa");
            secondsToNextSpin = data.getInt("ns");
            // A missing sm becomes an empty string, so getMessage is non-null after a successful
            // parse.
            message = data.optString("sm");
            // getBoolean also accepts the strings "true" and "false" in any case; a number such as
            // 1 throws.
            available = data.getBoolean("av");
            // has() separates a missing sd, which gives null, from a present one. A missing
            // required key reports code 2 and false.
            description = data.has("sd") ? data.getString("sd") : null;
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
