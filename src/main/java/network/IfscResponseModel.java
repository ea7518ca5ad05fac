/*
 * Maps the whole reply object onto BankAccountModel with Gson, not a data field inside it.
 */
package network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bank and branch of an IFSC: {"bankName":..,"branchName":..}.
 */
public class IfscResponseModel extends ApiResponse {

    private BankAccountModel model;

    public IfscResponseModel(Context context) {
        super(context);
    }

    public BankAccountModel getModel() {
        return model;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            // Going through JSONObject first rejects text that is not a JSON object; Gson then
            // reads the re-serialised text. Either failure reports code 99 and returns false, and
            // model stays null until a parse succeeds.
            model = new Gson().fromJson(new JSONObject(response).toString(), BankAccountModel.class);
        } catch (JsonSyntaxException | JSONException e) {
            apiCallback.onError(99, e);
            return false;
        }
        return true;
    }
}
