/*
 * Reads past offers from the offers array nested inside the data object of a JSON reply,
 * converting them with Gson through a TypeToken list type. Either kind of parse error prints the
 * stack trace, reports code 99 and returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.Offer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferHistoryResponse extends ApiResponse {

    private ArrayList<Offer> offers = null;

    public OfferHistoryResponse(Context context) {
        super(context);
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {

        // A new list is made on every call, before the null check. A null reply therefore gives an
        // empty list, and repeated parses replace rather than append.
        offers = new ArrayList<>();

        if (response != null) {
            try {
                JSONObject r = new JSONObject(response);
                JSONObject data = r.getJSONObject("data");
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<List<Offer>>() {
                }.getType();
                // Both data and its offers array are required; if either is missing, JSONException
                // leaves the list empty.
                List<Offer> offers_r = gson.fromJson(data.getJSONArray("offers").toString(), listType);
                offers.addAll(offers_r);

            } catch (com.google.gson.JsonSyntaxException | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
