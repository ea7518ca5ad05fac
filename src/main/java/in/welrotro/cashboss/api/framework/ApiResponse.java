/*
 * Base class for reply parsers: it holds the Context given at construction plus the raw reply text
 * and call time set from outside, and leaves parsing to subclasses through parseResults, which
 * also receives the callback.
 */
package in.welrotro.cashboss.api.framework;

import android.content.Context;

/**
 * Parses and holds the reply of one request. parseResults reports its own parse failures to the
 * callback and returns true only when the reply was understood.
 */
public abstract class ApiResponse {

    private final Context context;
    private String rawResponse;
    private long timeWhenCalled;

    public ApiResponse(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public void setTimeWhenCalled(long timeWhenCalled) {
        this.timeWhenCalled = timeWhenCalled;
    }

    public abstract boolean parseResults(String response, ApiCallback callback);
}
