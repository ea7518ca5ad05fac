/*
 * Builds an ordered property map from alternating arguments. Each key goes through String.valueOf,
 * and a trailing key with no value after it is dropped.
 */
package analytics;

import java.util.LinkedHashMap;

/**
 * The properties of one analytics event, given as key, value, key, value ...
 */
public class AnalyticsEvent extends LinkedHashMap<String, Object> {

    public AnalyticsEvent(Object... keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
    }
}
