/*
 * Reads only data.bal from the reply into balance.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank withdrawal's reply: {"data":{"bal":int}}, the balance left.
 */
public class BankWithdrawalResponse extends ApiResponse {

    private int balance;

    public BankWithdrawalResponse(Context context) {
        super(context);
    }

    public int getBalance() {
        return balance;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            // getInt also accepts a numeric string such as "150" and truncates 150.9 to 150. A
            // missing key or a non-number reports code 2 and returns false, and balance keeps its
            // last value.
            balance = new JSONObject(response).getJSONObject("data").getInt("bal");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
