/*
 * Cuts out the data object with org.json and maps its text onto MobileOperator with Gson.
 */
package network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;
import in.welrotro.cashboss.model.MobileOperator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operators: {"data":{"ops":{"<id>":Operator},"con":{"pre"|"pos"|"sp":type code}}}.
 */
public class OperatorResponse extends ApiResponse {

    private MobileOperator mobileOperator;

    public OperatorResponse(Context context) {
        super(context);
    }

    public MobileOperator getMobileOperator() {
        return mobileOperator;
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        try {
            String data = new JSONObject(response).getJSONObject("data").toString();
            // Gson fills only the keys that match MobileOperator's field names and ignores unknown
            // ones.
            mobileOperator = new Gson().fromJson(data, MobileOperator.class);
        } catch (JsonSyntaxException | JSONException e) {
            // A missing data object or a Gson type clash reports code 2, where several sibling
            // parsers use 99, and leaves mobileOperator unchanged.
            apiCallback.onError(2, e);
            return false;
        }
        return true;
    }
}
