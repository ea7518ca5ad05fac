/*
 * Parses a wallet transfer reply into its status, the balance after the transfer and an optional
 * message.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wallet transfer's outcome: {"data":{"st":1|2|3,"bal":int,"msg":optional text}}.
 */
public class TransferResponse extends ApiResponse {

    private int status;
    private int updatedBalance;
    private String message;

    public TransferResponse(Context context) {
        super(context);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getUpdatedBalance() {
        return updatedBalance;
    }

    /**
     * st and bal are required, so a missing one reports error 2 and returns false, while msg falls
     * back to null; for {"data":{"st":1,"bal":120}} the status is 1, the balance 120 and the
     * message null.
     */
    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            status = data.getInt("st");
            updatedBalance = data.getInt("bal");
            message = data.optString("msg", null);
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
