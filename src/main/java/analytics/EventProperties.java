/*
 * Adds nothing to AnalyticsEvent; its pairs go straight to that constructor.
 */
package analytics;

public class EventProperties extends AnalyticsEvent {

    public EventProperties(Object... keysAndValues) {
        super(keysAndValues);
    }
}
