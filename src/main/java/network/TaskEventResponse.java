/*
 * Adds nothing to StatusResponse, so a taskEvent reply is read exactly as a status reply.
 */
package network;

import android.content.Context;

public class TaskEventResponse extends StatusResponse {

    public TaskEventResponse(Context context) {
        super(context);
    }
}
