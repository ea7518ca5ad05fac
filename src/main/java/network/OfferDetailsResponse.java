/*
 * Turns the data object of a JSON reply into an OfferDetails with a date-aware Gson. The field
 * starts as an empty instance, and a null reply keeps it while returning true. Either org.json or
 * Gson errors print the stack trace, report code 99 and return false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.OfferDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetailsResponse extends ApiResponse {

    private OfferDetails offerDetails = new OfferDetails();

    public OfferDetailsResponse(Context context) {
        super(context);
    }

    public OfferDetails getOfferDetails() {
        return offerDetails;
    }


    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {

        if (response != null) {
            try {

                JSONObject r = new JSONObject(response);
                JSONObject data = r.getJSONObject("data");

                // Built through com.google.gson.GsonBuilder with the pattern yyyy-MM-dd HH:mm:ss, unlike the sibling
                // responses, which use a plain new com.google.gson.Gson().
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                // For any Date field in OfferDetails, text Gson cannot parse raises
                // JsonSyntaxException, which the catch below turns into a failed parse.
                this.offerDetails = gson.fromJson(data.toString(), OfferDetails.class);

            } catch (com.google.gson.JsonSyntaxException | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
