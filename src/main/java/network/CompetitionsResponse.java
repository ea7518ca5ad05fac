/*
 * Reads a list of Competition objects from a JSON reply whose data member is an array, converting
 * it with Gson through a TypeToken list type. Either kind of parse error prints the stack trace,
 * reports code 99 and returns false.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.Competition;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionsResponse extends ApiResponse {

    /**
     * Null until parseResults runs. Each parse then starts a fresh list, so results never pile up
     * across calls.
     */
    private ArrayList<Competition> competitions = null;

    public CompetitionsResponse(Context context) {
        super(context);
    }

    public ArrayList<Competition> getCompetitions() {
        return competitions;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {

        // Created before the null check, so a null reply yields an empty list rather than null.
        competitions = new ArrayList<>();

        if (response != null) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type listType = new com.google.gson.reflect.TypeToken<List<Competition>>() {
                }.getType();
                JSONObject r = new JSONObject(response);
                // data must be a top-level array here; an object or a missing key raises
                // JSONException.
                List<Competition> competitions_r = gson.fromJson(r.getJSONArray("data").toString(), listType);
                competitions.addAll(competitions_r);
            } catch (com.google.gson.JsonSyntaxException | JSONException err) {
                err.printStackTrace();
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }
}
