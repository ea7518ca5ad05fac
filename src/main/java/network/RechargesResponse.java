/*
 * Reads recharge records from a JSON reply whose data member is an array, converting them with
 * Gson through a TypeToken list type. A null reply changes nothing and returns true. A
 * JSONException reports code 99 and returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.RechargeDetails;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargesResponse extends ApiResponse {

    /**
     * Created once with the object and never cleared in parseResults, so each successful parse
     * appends to entries left by earlier parses.
     */
    private ArrayList<RechargeDetails> rechargeDetails = new ArrayList<>();

    public RechargesResponse(Context context) {
        super(context);
    }

    public ArrayList<RechargeDetails> getRechargeDetails() {
        return rechargeDetails;
    }


    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        if (response != null) {
            try {

                JSONObject r = new JSONObject(response);
                // data must be an array at the top level; an object or a missing key raises
                // JSONException before the list changes.
                JSONArray dataArray = r.getJSONArray("data");

                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<List<RechargeDetails>>() {
                }.getType();
                List<RechargeDetails> rechargeDetails_r = gson.fromJson(dataArray.toString(), listType);
                rechargeDetails.addAll(rechargeDetails_r);

            } catch (JSONException err) {
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }


}
