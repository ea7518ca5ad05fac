/*
 * Stores the top-level status member of a JSON reply as text, starting from an empty string. A
 * missing status or malformed reply reports code 2 and returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse extends ApiResponse {

    String status = "";

    public StatusResponse(Context context) {
        super(context);
    }


    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject r = new JSONObject(response);
            // toString turns any JSON type into text, so a numeric status of 1 is stored as 1 and
            // a boolean true as true.
            status = r.get("status").toString();
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }

        return true;
    }
}
