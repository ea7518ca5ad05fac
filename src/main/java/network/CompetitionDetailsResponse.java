package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.CompetitionDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionDetailsResponse extends ApiResponse {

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

                x8.f_2 gson = new x8.f_2();
                this.competitionDetails = gson.i(data.toString(), CompetitionDetails.class);

            } catch (x8.t_2 | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
