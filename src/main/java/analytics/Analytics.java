/*
 * Writes analytics events as info-level log lines of the form "event properties". A null
 * properties object is printed as "{}".
 */
package analytics;

import android.app.Activity;
import android.util.Log;

/**
 * Records analytics events in the log under the tag "Analytics".
 */
public class Analytics {

    public static final String TAG = "Analytics";

    public static void logEvent(String event, Object properties) {
        Log.i(TAG, event + " " + (properties == null ? "{}" : properties));
    }

    /**
     * Appends the value to the text of the properties, so a null properties object prints as "null
     * value=..." instead of "{}".
     */
    public static void logEvent(String event, Object properties, Object value) {
        logEvent(event, properties + " value=" + value);
    }

    public static void trackScreen(Activity activity, String screen) {
        logEvent("screen", screen);
    }
}
