/*
 * Turns the data object of a JSON reply into a PostBackUrl with Gson. A null reply leaves
 * postBackUrl null and still returns true. A missing data object reports code 99 and returns
 * false.
 */
package network;

import android.content.Context;
import android.util.Log;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.PostBackUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class PostBackUrlResponse extends ApiResponse {

    private PostBackUrl postBackUrl = null;


    public PostBackUrlResponse(Context context) {
        super(context);
    }

    public PostBackUrl getPostBackUrl() {
        return postBackUrl;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            // String.valueOf writes the text null for a null reply, so this debug log line runs on
            // every call before the null check.
            Log.d("PERKS-POSTBACK", String.valueOf(response));
            if (response != null) {
                JSONObject r = new JSONObject(response);
                JSONObject data = r.getJSONObject("data");
                com.google.gson.Gson gson = new com.google.gson.Gson();
                this.postBackUrl = gson.fromJson(data.toString(), PostBackUrl.class);
            }

            return true;
        } catch (JSONException e) {
            apiCallback.onError(99, e);
            return false;
        }
    }
}
