/*
 * Holds the user's balance figures read from a JSON reply. parseResults takes six integers from
 * the data object, turns its r, w and b objects into three BaseBalanceModel fields with Gson, and
 * reads an optional re flag. The getters return whatever the last parse left, or the field
 * defaults before any parse.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.BaseBalanceModel;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceResponse extends ApiResponse {

    /**
     * These zero defaults remain when the reply is null, because parsing is then skipped and true
     * is still returned.
     */
    private int balance = 0;
    private int minPayout = 0;
    private int minBonusPayout = 0;
    private int minWithdrawPayout = 0;
    private int newCount = 0;
    private int newRedeemPoints = 0;
    /**
     * Stays true unless the reply carries re, the only key in data that parseResults treats as
     * optional.
     */
    private boolean redeemable = true;
    public BaseBalanceModel rewardBalance;
    public BaseBalanceModel withdrawBalance;
    public BaseBalanceModel bonusBalance;


    public BalanceResponse(Context context) {
        super(context);
    }

    public int getMinPayout() {
        return minPayout;
    }

    public int getMinBonusPayout() {
        return minBonusPayout;
    }

    public int getMinWithdrawPayout() {
        return minWithdrawPayout;
    }

    public int getNewRedeemPoints() {
        return newRedeemPoints;
    }

    public int getNewCount() {
        return newCount;
    }

    public int getBalance() {
        return balance;
    }


    public boolean isRedeemable() {
        return redeemable;
    }


    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        if (response != null) {
            try {

                com.google.gson.Gson gson = new com.google.gson.Gson();
                JSONObject r = new JSONObject(response);
                // A missing data, r, w or b object, or any of the six integer keys, raises
                // JSONException. Fields assigned before the failing key keep their new values; for
                // example, a reply lacking mp still updates balance from bln.
                JSONObject data = r.getJSONObject("data");
                JSONObject r_balance = data.getJSONObject("r");
                JSONObject w_balance = data.getJSONObject("w");
                JSONObject b_balance = data.getJSONObject("b");
                this.balance = data.getInt("bln");
                this.minPayout = data.getInt("mp");
                this.minWithdrawPayout = data.getInt("mwp");
                this.minBonusPayout = data.getInt("mbp");
                this.newCount = data.getInt("nc");
                this.newRedeemPoints = data.getInt("nrp");
                this.rewardBalance = gson.fromJson(r_balance.toString(), BaseBalanceModel.class);
                this.withdrawBalance = gson.fromJson(w_balance.toString(), BaseBalanceModel.class);
                this.bonusBalance = gson.fromJson(b_balance.toString(), BaseBalanceModel.class);
                if (data.has("re")){
                    redeemable = data.getBoolean("re");
                }

            } catch (JSONException err) {
                // Code 99 goes to the callback, and false reports the failed parse to the caller.
                apiCallback.onError(99, err);
                return false;
            }
        }
        return true;
    }


}
