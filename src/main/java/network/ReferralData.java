/*
 * Parses the referral reply into fields read through getters and, as a side effect, stores amt in
 * CashBoss.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The referral reply: data = {rc display code, ru referral link, rt share text, rp points, amt the
 * amount earned per referred friend}. The amount is kept in CashBoss for the screens that show it.
 */
public class ReferralData extends ApiResponse {

    private String referralLink;
    private String shareText;
    private String displayCode;
    private JSONArray points;

    public ReferralData(Context context) {
        super(context);
    }

    public String getReferralLink() {
        return referralLink;
    }

    public String getShareText() {
        return shareText;
    }

    public CharSequence getDisplayCode() {
        return displayCode;
    }

    public JSONArray getPoints() {
        return points;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            // rc and ru are required. If either is missing, the parse stops with code 99 and
            // false, but any field already assigned keeps its new value.
            displayCode = data.getString("rc");
            referralLink = data.getString("ru");
            // rt and rp are optional: a missing rt gives null, and a missing or non-array rp gives
            // null points.
            shareText = data.optString("rt", null);
            points = data.optJSONArray("rp");
            // amt is written only when present, so CashBoss otherwise keeps its earlier amount; a
            // non-numeric amt aborts the parse after the other fields are already set.
            if (data.has("amt")) {
                CashBoss.setReferEarnAmount(data.getInt("amt"));
            }
        } catch (JSONException err) {
            apiCallback.onError(99, err);
            return false;
        }
        return true;
    }
}
