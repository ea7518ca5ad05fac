/*
 * Parses the reply to adding a bank account: parseResults turns a JSON object reply into a
 * BankAccountModel through Gson, and getModel returns it. Parse errors go to the ApiCallback with
 * code 99.
 */
package in.welrotro.cashboss.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import java.io.Serializable;

import network.BankAccountModel;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class AddNewBankAccountResponseModel extends ApiResponse implements Serializable {

    BankAccountModel model;

    public AddNewBankAccountResponseModel(Context context) {
        super(context);
    }

    public BankAccountModel getModel() {
        return model;
    }


    @Override
    public boolean parseResults(String result, ApiCallback apiCallback) {
        // Starts true, so a null result reports success while model stays null; only a parse
        // failure sets it false.
        boolean success_flag = true;

        if (result != null) {
            JSONObject rawObj = null;
            try {

                // Parsing into JSONObject first makes a reply that is not a JSON object, such as
                // "[]", fail with JSONException before Gson runs. toString then re-serializes the
                // parsed object for Gson.
                rawObj = new JSONObject(result);
                String resultString = rawObj.toString();
                model = new Gson().fromJson(resultString, BankAccountModel.class);

            } catch (JsonSyntaxException | JSONException e) {
                e.printStackTrace();
                apiCallback.onError(99, e);
                success_flag = false;
            }
        }
        return success_flag;
    }
}
