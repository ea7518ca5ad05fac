/*
 * Reads transactions from a JSON reply whose data member is an array, converting them with Gson
 * through a TypeToken list type. A null reply changes nothing and returns true. A JSONException
 * reports code 99 and returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.Transaction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsResponse extends ApiResponse {

    /**
     * Created once with the object and not cleared in parseResults, so parsing twice with two
     * entries each leaves four.
     */
    private ArrayList<Transaction> transactions = new ArrayList<>();

    public TransactionsResponse(Context context) {
        super(context);
    }

    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }


    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        if (response != null) {
            try {

                JSONObject r = new JSONObject(response);
                // data must be an array at the top level; an object here throws JSONException
                // before the list is touched.
                JSONArray dataArray = r.getJSONArray("data");

                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<List<Transaction>>() {
                }.getType();
                List<Transaction> transactions_r = gson.fromJson(dataArray.toString(), listType);
                transactions.addAll(transactions_r);

            } catch (JSONException err) {
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }


}
