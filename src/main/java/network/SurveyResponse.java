/*
 * Reads eight survey result values from the data object of a JSON reply into private fields, of
 * which only the status code and message have getters. Success returns true from inside the try.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyResponse extends ApiResponse {
    private String userId;
    private String responseCode;
    private int actualReward;
    private int cdReward;
    private String rewardCurrency;
    private int surveyStatusCode;
    private String surveyStatusMessage;
    private String disqualificationTokenAmount;

    public int getSurveyStatusCode() {
        return surveyStatusCode;
    }

    public String getSurveyStatusMessage() {
        return surveyStatusMessage;
    }

    public SurveyResponse(Context context) {
        super(context);
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The data object is looked up again for each key, in the order shown. If a key is
            // missing, code 2 is reported and false returned, and fields assigned before that key
            // keep their new values.
            this.userId = jsonObject.getJSONObject("data").getString("user_id");
            this.responseCode = jsonObject.getJSONObject("data").getString("response_code");
            this.actualReward = jsonObject.getJSONObject("data").getInt("actual_reward");
            this.cdReward = jsonObject.getJSONObject("data").getInt("cd_reward");
            this.rewardCurrency = jsonObject.getJSONObject("data").getString("reward_currency");
            this.surveyStatusCode = jsonObject.getJSONObject("data").getInt("survey_status_code");
            this.surveyStatusMessage = jsonObject.getJSONObject("data").getString("survey_status_message");
            // Read with getString, so a numeric amount is kept as its text form rather than as a
            // number.
            this.disqualificationTokenAmount = jsonObject.getJSONObject("data").getString("disqualification_token_amount");
            return true;
        } catch (JSONException e) {
            apiCallback.onError(2, e);
            return false;
        } catch (com.google.gson.JsonSyntaxException e) {
            apiCallback.onError(99, e);
            return false;
        }
    }
}
