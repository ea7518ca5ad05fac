/*
 * Reads the st and bal integers from the data object of a JSON reply into status and balance. Any
 * missing key or malformed reply reports code 2 and returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusBalanceResponse extends ApiResponse {

    private int status;
    private int balance;


    public StatusBalanceResponse(Context context) {
        super(context);
    }

    public int getStatus() {
        return status;
    }

    public int getBalance() {
        return balance;
    }

    @Override
    public boolean parseResults(String s, ApiCallback apiCallback) {
        try {
            JSONObject r = new JSONObject(s);
            status = r.getJSONObject("data").getInt("st");
            // status is already set by the time bal is read, so a reply lacking only bal leaves a
            // new status beside the old balance.
            balance = r.getJSONObject("data").getInt("bal");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }

        return true;
    }
}
