/*
 * Reads install and onboarding state from a JSON reply. The top-level msg sets two status flags.
 * When data is an object holding ind, each optional key under it overrides the matching field's
 * default. A key that is absent leaves its field at the default.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.Banner;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallInfoResponse extends ApiResponse {

    /**
     * Stays null unless data is an object containing ind, and that same check gates every other
     * data key below.
     */
    String indicator = null;
    int deadline = 1;
    boolean userInfoUpdated = true;
    boolean responseOk = true;
    boolean showTutorial = false;
    boolean completed = false;
    boolean uxEnabled = true;
    boolean walletNoticeEnabled = true;
    boolean mustVerify = false;
    String walletNoticeTitle;
    String walletNoticeAction;
    Banner banner;
    /**
     * -1 remains when cntcsFlag is absent.
     */
    public int contactsFlag = -1;
    public boolean inviteReferralEarn = true;


    public boolean isMustVerify() {
        return mustVerify;
    }

    public Banner getBanner() {
        return banner;
    }

    public InstallInfoResponse(Context context) {
        super(context);
    }

    public int getDeadline() {
        return deadline;
    }

    public String getIndicator() {
        return indicator;
    }

    public String getWalletNoticeAction() {
        return walletNoticeAction;
    }

    public String getWalletNoticeTitle() {
        return walletNoticeTitle;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isInviteReferralEarn() {
        return inviteReferralEarn;
    }

    public boolean isShowTutorial() {
        return showTutorial;
    }

    public boolean isWalletNoticeEnabled() {
        return walletNoticeEnabled;
    }

    public boolean isUserInfoUpdated() {
        return userInfoUpdated;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            JSONObject r = new JSONObject(response);
            // getString throws when msg is absent, so code 2 is reported before either flag
            // changes.
            String msg = r.getString("msg");
            // responseOk is true only when msg is neither ok nor user information updated,
            // ignoring case: OK gives false, Error gives true. userInfoUpdated is false only for
            // user information updated.
            responseOk = msg == null || (!msg.equalsIgnoreCase("ok") && !msg.equalsIgnoreCase("user information updated"));
            userInfoUpdated = msg == null || !msg.equalsIgnoreCase("user information updated");
            if (r.has("data")) {
                // A data value that is an array, a string or JSON null skips all data parsing
                // without an error.
                if (r.get("data") instanceof JSONObject) {
                    if (r.getJSONObject("data").has("ind")) {
                        indicator = r.getJSONObject("data").getString("ind");
                        // Each key is read with a typed getter. A present key of the wrong type,
                        // such as dl holding non-numeric text, throws and ends parsing, while
                        // fields set before it keep their new values.
                        JSONObject data = r.getJSONObject("data");
                        if (data.has("dl")) {
                            deadline = data.getInt("dl");
                        }
                        if (data.has("stw")) {
                            showTutorial = data.getBoolean("stw");
                        }
                        if (data.has("cpt")) {
                            completed = data.getBoolean("cpt");
                        }
                        if (data.has("uxc")) {
                            uxEnabled = data.getBoolean("uxc");
                        }
                        if (data.has("wne")) {
                            walletNoticeEnabled = data.getBoolean("wne");
                        }
                        if (data.has("wnt")) {
                            walletNoticeTitle = data.getString("wnt");
                        }
                        if (data.has("wna")) {
                            walletNoticeAction = data.getString("wna");
                        }
                        if (data.has("mv")) {
                            mustVerify = data.getBoolean("mv");
                        }
                        if(data.has("cntcsFlag")){
                            contactsFlag = data.getInt("cntcsFlag");
                        }
                        if(data.has("invRefErn")){
                            inviteReferralEarn = data.getBoolean("invRefErn");
                        }
                        if(data.has("banner")) {
                            // The banner value is fetched as a string and handed to Gson, which
                            // builds a Banner from the TypeToken type.
                            banner = new com.google.gson.Gson().fromJson(data.getString("banner"), new com.google.gson.reflect.TypeToken<Banner>() {
                            }.getType());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Code 2 is reported here, whereas the list responses in this package use 99.
            apiCallback.onError(2, e);
            return false;
        }

        return true;
    }
}
