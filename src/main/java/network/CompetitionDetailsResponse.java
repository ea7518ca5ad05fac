/*
 * Turns the data object of a JSON reply into a CompetitionDetails with Gson. Either org.json or
 * Gson failures print the stack trace, report code 99 and return false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.CompetitionDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionDetailsResponse extends ApiResponse {

    /**
     * Starts as an empty instance, so the getter never returns null. A null reply or a failed
     * parse leaves the previous value in place.
     */
    private CompetitionDetails competitionDetails = new CompetitionDetails();

    public CompetitionDetailsResponse(Context context) {
        super(context);
    }

    public CompetitionDetails getCompetitionDetails() {
        return competitionDetails;
    }


    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {

        if (response != null) {
            try {

                JSONObject r = new JSONObject(response);
                JSONObject data = r.getJSONObject("data");

                com.google.gson.Gson gson = new com.google.gson.Gson();
                this.competitionDetails = gson.fromJson(data.toString(), CompetitionDetails.class);

            } catch (com.google.gson.JsonSyntaxException | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
