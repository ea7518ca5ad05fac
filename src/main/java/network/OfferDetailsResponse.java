package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.OfferDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetailsResponse extends ApiResponse {

    private in.welrotro.cashboss.model.OfferDetails offerDetails = new in.welrotro.cashboss.model.OfferDetails();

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

                // Built through x8.g_2 with the pattern yyyy-MM-dd HH:mm:ss, unlike the sibling
                // responses, which use a plain new x8.f_2().
                x8.f_2 gson = new x8.g_2().c("yyyy-MM-dd HH:mm:ss").b();
                this.offerDetails = gson.i(data.toString(), OfferDetails.class);

            } catch (x8.t_2 | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
