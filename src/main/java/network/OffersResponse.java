/*
 * Reads offers and optional banners from the data object of a JSON reply. Both lists are rebuilt
 * on each parse and filled through Gson with TypeToken list types. Parse errors print the stack
 * trace, report code 99 and return false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.Banner;
import in.welrotro.cashboss.model.Offer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersResponse extends ApiResponse {

    private ArrayList<Offer> offers = null;
    private ArrayList<Banner> banners = null;

    public OffersResponse(Context context) {
        super(context);
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {

        // Both lists are replaced before the null check, so a null reply leaves two empty lists
        // and the getters return non-null after any parse.
        offers = new ArrayList<>();
        banners = new ArrayList<>();

        if (response != null) {
            try {
                JSONObject r = new JSONObject(response);
                JSONObject data = r.getJSONObject("data");
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<List<Offer>>() {
                }.getType();
                Type listBannerType = new com.google.gson.reflect.TypeToken<List<Banner>>() {
                }.getType();
                // offers is required: without it JSONException is thrown before banners are read,
                // and both lists stay empty.
                List<Offer> offers_r = gson.fromJson(data.getJSONArray("offers").toString(), listType);
                offers.addAll(offers_r);

                // banners is optional; when absent, the banner list stays empty while offers are
                // kept.
                if (data.has("banners")) {
                    List<Banner> banners_r = gson.fromJson(data.getJSONArray("banners").toString(), listBannerType);
                    banners.addAll(banners_r);
                }

            } catch (com.google.gson.JsonSyntaxException | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
