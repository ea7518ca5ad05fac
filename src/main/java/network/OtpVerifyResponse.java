/*
 * Keeps no fields.
 */
package network;

import android.content.Context;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiResponse;

/**
 * The OTP check's reply; a 2xx reply means the code was accepted, and nothing in it is read.
 */
public class OtpVerifyResponse extends ApiResponse {

    public OtpVerifyResponse(Context context) {
        super(context);
    }

    @Override
    public boolean parseResults(String response, ApiCallback apiCallback) {
        // Any non-null body, even an empty one, counts as success; a null body returns false
        // without calling onError.
        return response != null;
    }
}
