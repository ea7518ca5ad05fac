/*
 * Sends one api_call event for each call map, first trimming the map in builds whose application
 * info lacks FLAG_DEBUGGABLE.
 */
package network;

import android.content.pm.ApplicationInfo;

import java.util.HashMap;

import analytics.Analytics;
import in.welrotro.cashboss.CashBoss;

/**
 * Records each API call (url, method, time, params, response) as an analytics event. Analytics
 * events go to the device log, so a build that is not debuggable leaves out the params and the
 * response, which carry personal and session data.
 */
public class AnalyticsLogger {

    public static void log(HashMap<String, Object> call) {
        if ((CashBoss.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // The keys are removed from the caller's own map, so the caller sees them gone
            // afterwards; debuggable builds log the map unchanged.
            call.remove("params");
            call.remove("response");
        }
        Analytics.logEvent("api_call", call);
    }
}
