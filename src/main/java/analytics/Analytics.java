package analytics;

import android.app.Activity;
import android.util.Log;

/**
 * Records analytics events in the log under the tag "Analytics"; every name the code uses for an
 * event ends in track(String, Object).
 */
public class Analytics {

    public static final String TAG = "Analytics";

    public static void track(String event, Object properties) {
        Log.i(TAG, event + " " + (properties == null ? "{}" : properties));
    }

    public static void trackEvent(String event, Object properties) {
        track(event, properties);
    }

    public static void trackProperties(String event, Object properties) {
        track(event, properties);
    }

    public static void logEvent(String event, Object properties) {
        track(event, properties);
    }

    public static void logAction(String event, Object properties) {
        track(event, properties);
    }

    public static void logEventProperties(String event, Object properties) {
        track(event, properties);
    }

    public static void logEventWithParams(String event, Object properties) {
        track(event, properties);
    }

    public static void logEvent(String event, Object properties, Object value) {
        track(event, properties + " value=" + value);
    }

    public static void logValueEvent(String event, Object properties, Object value) {
        logEvent(event, properties, value);
    }

    public static void trackScreen(Activity activity, String screen) {
        track("screen", screen);
    }

    public static void setScreenName(Activity activity, String screen) {
        trackScreen(activity, screen);
    }
}
