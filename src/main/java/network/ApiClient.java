/*
 * Inherits all parsing from StatusResponse and adds only the Context constructor.
 */
package network;

import android.content.Context;

/** The reply of ApiRequest. */
public class ApiClient extends StatusResponse {

    public ApiClient(Context context) {
        super(context);
    }
}
