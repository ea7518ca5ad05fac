/*
 * Adds nothing to StatusResponse beyond the type that OfferCancelRequest is declared with.
 */
package network;

import android.content.Context;

public class OfferCancelResponse extends StatusResponse {

    public OfferCancelResponse(Context context) {
        super(context);
    }
}
