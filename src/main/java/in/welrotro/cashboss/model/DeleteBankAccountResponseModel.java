package in.welrotro.cashboss.model;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("serial")
public class DeleteBankAccountResponseModel extends ApiResponse {

    public DeleteBankAccountResponseModel(Context context) {
        super(context);
    }


    /**
     * Succeeds only when result is a JSON array with at least one element. An empty array reports
     * code 2, so the caller's loader does not stay up. A null result returns true. Invalid JSON
     * reports code 99 and returns false.
     */
    @Override
    public boolean parseResults(String result, ApiCallback apiCallback) {

        boolean success_flag = true;

        if (result != null) {
            JSONArray rawArray = null;
            try {
                rawArray = new JSONArray(result);

                if (rawArray.length() <= 0) {
                    success_flag = false;
                    apiCallback.onError(2, new JSONException("empty reply"));
                }

            } catch (JsonSyntaxException | JSONException e) {
                e.printStackTrace();
                apiCallback.onError(99, e);
                success_flag = false;
            }
        }

        return success_flag;
    }
}
