package network;

import android.content.Context;

/** The reply of PackagesRequest. */
public class PackagesResponse extends StatusResponse {

    public PackagesResponse(Context context) {
        super(context);
    }
}
