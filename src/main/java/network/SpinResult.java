/*
 * Parses the spin reply's data object into fields read back through getters. Every key except sm
 * is required.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinResult extends ApiResponse {

    private int spinsAvailable;
    private String message;
    private String resultTitle;
    private String resultMessage;
    private int spinIndex;
    private int balance;
    private int userLevel;

    public SpinResult(Context context) {
        super(context);
    }

    public int getSpinsAvailable() {
        return spinsAvailable;
    }

    public CharSequence getMessage() {
        return message;
    }

    public String getResultTitle() {
        return resultTitle;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    /** The slot the wheel stops on. */
    public int getSpinIndex() {
        return spinIndex;
    }

    /** The new wallet balance. */
    public int getBalance() {
        return balance;
    }

    public int getUserLevel() {
        return userLevel;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            spinsAvailable = data.getInt("sa");
            // optString gives an empty string, not null, when sm is missing, so getMessage is
            // non-null after a successful parse.
            message = data.optString("sm");
            // The remaining keys use getString or getInt. A missing key stops the parse with code
            // 2 and false, and keys read earlier in this order stay updated.
            resultTitle = data.getString("rt");
            resultMessage = data.getString("rm");
            // getInt truncates a fractional number; for example, si 2.7 gives slot 2.
            spinIndex = data.getInt("si");
            balance = data.getInt("bal");
            userLevel = data.getInt("lvl");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
