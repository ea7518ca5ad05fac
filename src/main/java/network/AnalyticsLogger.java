package network;

import java.util.HashMap;

import analytics.Analytics;

/**
 * Records each API call (url, method, time, params, response) as an analytics event.
 */
public class AnalyticsLogger {

    public static void log(HashMap<String, Object> call) {
        Analytics.track("api_call", call);
    }
}
