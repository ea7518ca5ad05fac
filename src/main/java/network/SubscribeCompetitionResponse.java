/*
 * Parses a competition subscription reply of the form {"data":{"cpi":...,"cpe":...}} into the
 * participation id and its end date.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeCompetitionResponse extends ApiResponse {

    private String participationId;
    private String participantEndDate;

    public SubscribeCompetitionResponse(Context context) {
        super(context);
    }

    public String getParticipationId() {
        return participationId;
    }

    /** "yyyy-MM-dd HH:mm:ss", UTC. */
    public String getParticipantEndDate() {
        return participantEndDate;
    }

    /**
     * Both keys are required: a missing one throws JSONException, which goes to the callback as
     * error 2 and makes the parse return false; a failure at cpe leaves cpi already stored.
     */
    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            participationId = data.getString("cpi");
            participantEndDate = data.getString("cpe");
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
