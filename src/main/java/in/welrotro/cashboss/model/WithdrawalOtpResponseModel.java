/*
 * ApiResponse whose parseResults reports success for any non-null response text, ignoring its
 * content and the callback.
 */
package in.welrotro.cashboss.model;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

import java.io.Serializable;

public class WithdrawalOtpResponseModel extends ApiResponse implements Serializable {

    /**
     * Passes the context to ApiResponse unchanged.
     */
    public WithdrawalOtpResponseModel(Context context) {
        super(context);
    }

    @Override
	public boolean parseResults(String response, ApiCallback callback) {
        return response != null;
    }

}
