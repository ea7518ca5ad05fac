/*
 * Keeps the top-level msg string of a JSON reply. A missing msg or malformed reply sends code 2 to
 * the callback and returns false, leaving message at its previous value, which is null before any
 * successful parse.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponse extends ApiResponse {

    private String message;

    public MessageResponse(Context context) {
        super(context);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject r = new JSONObject(response);
            this.message = r.getString("msg");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }

        return true;
    }
}
