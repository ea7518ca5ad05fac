/*
 * Callback interface through which the host app hears of fetch start, success and failure, survey
 * close and errors.
 */
package core;

/**
 * What the survey SDK reports to the host app.
 */
public interface SurveyCallback {
    void onFetchStarted(String extraParam);

    void onFetchSuccess(String response);

    void onFetchFailed(String error, String extraParam);

    void onSurveyClosed(String response);

    void onError(String message, String extraParam);
}
