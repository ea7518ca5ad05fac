/*
 * Turns the data object of a JSON reply into a ClickLink with Gson, replacing the empty ClickLink
 * the field starts with. A null reply keeps that empty instance and still counts as success. A
 * missing data object or bad JSON prints the stack trace, sends code 99 to the callback and
 * returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.ClickLink;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickLinkResponse extends ApiResponse {

    private ClickLink clickLink = new ClickLink();

    public ClickLinkResponse(Context context) {
        super(context);
    }

    public ClickLink getClickLink() {
        return clickLink;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {

        if (response != null) {
            try {

                JSONObject r = new JSONObject(response);
                JSONObject data = r.getJSONObject("data");

                com.google.gson.Gson gson = new com.google.gson.Gson();
                this.clickLink = gson.fromJson(data.toString(), ClickLink.class);

            } catch (com.google.gson.JsonSyntaxException | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
