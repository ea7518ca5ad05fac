/*
 * Reads data.st into status; getStatus returns the raw code, which is 0 until a parse succeeds.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recharge service status: {"data":{"st":1}}, 1 = up.
 */
public class RechargeStatusResponse extends ApiResponse {

    private int status;

    public RechargeStatusResponse(Context context) {
        super(context);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            // getInt also accepts a numeric string. A missing data object or st reports code 2,
            // returns false and keeps the previous status.
            status = new JSONObject(response).getJSONObject("data").getInt("st");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
