/*
 * Only the em key is read; msg and anything else in the body are ignored.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to SendOtpRequest: {"msg": ...} when the code was sent, plus "em" (the number already
 * linked) when the number is linked to another device and was not moved.
 */
public class SendOtpParams extends ApiResponse {

    private String errorMessage;

    public SendOtpParams(Context context) {
        super(context);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject r = new JSONObject(response);
            // Reset to null on every successful parse, so a non-null value means this reply
            // carried em.
            errorMessage = r.has("em") ? r.getString("em") : null;
        } catch (JSONException e) {
            // A body that is not a JSON object reports code 2 and returns false.
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
