/*
 * Only specialises StatusResponse so that InstallRequest has its own reply type.
 */
package network;

import android.content.Context;

public class InstallResponse extends StatusResponse {

    public InstallResponse(Context context) {
        super(context);
    }
}
