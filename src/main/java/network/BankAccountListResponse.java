/*
 * Parses the list reply by cutting out the data array with org.json and handing its text to Gson
 * as a List<BankAccount>.
 */
package network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's bank accounts: {"data":[BankAccount]}.
 */
public class BankAccountListResponse extends ApiResponse {

    /**
     * Starts empty, so getBankAccounts never returns null before a parse; a failed parse keeps the
     * previous list.
     */
    private List<BankAccount> bankAccounts = new ArrayList<>();

    public BankAccountListResponse(Context context) {
        super(context);
    }

    public List<BankAccount> getBankAccounts() {
        return bankAccounts;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            String data = new JSONObject(response).getJSONArray("data").toString();
            // The anonymous TypeToken subclass keeps the List's element type, which erasure would
            // otherwise lose.
            bankAccounts = new Gson().fromJson(data, new TypeToken<List<BankAccount>>() {
            }.getType());
        } catch (JsonSyntaxException | JSONException e) {
            // A missing data array and a malformed item both report code 99 to onError and return
            // false.
            apiCallback.onError(99, e);
            return false;
        }
        return true;
    }
}
