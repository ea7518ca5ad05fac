/*
 * Bridges JavaScript in the survey WebView to the SDK. Bridge methods run off the main thread, so
 * most of them post their work to the main looper. They update the static state in SurveyAdView
 * and JaldevelWebActivity and forward events to SurveyAdView.callback. appContext is shared and
 * static: each constructor call replaces it, and clearContext empties it once a fetch result is
 * handled.
 */
package com.jaldevel.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebAppInterface {
    public static Context appContext;

    WebAppInterface(Context context) {
        appContext = context;
    }

    /**
     * Counts the entries of the surveyDetails array, or 0 if parsing fails, and stores the count
     * where finishWebView reads it.
     */
    private static int countSurveys(String jsonStr) {
        int surveys = 0;
        try {
            JSONObject originalJsonObj = new JSONObject(jsonStr);
            JSONArray surveyDetails = originalJsonObj.getJSONArray("surveyDetails");
            surveys = surveyDetails.length();
        } catch (Exception e) {
            SdkUtils.logException("WebAppInterface : gotoCheckSurveyCount", e);
        }
        JaldevelWebActivity.surveyCount = surveys;
        return surveys;
    }

    public static void clearContext() {
        WebAppInterface.appContext = null;
        JaldevelWebActivity.hostContext = null;
    }

    /**
     * Caches serverExtraParam under the current survey id, which fetchSurvey loads when offline.
     * This happens only while SurveyAdView.ignoreFirstLoad is still true.
     */
    @JavascriptInterface
    public void downloadFiles(final String json, final String serverExtraParam) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (SurveyAdView.ignoreFirstLoad) {
                    SurveyPrefs.putSharedPreference(appContext, SurveyAdView.surveyId + "", serverExtraParam);
                    JaldevelWebActivity.startDownload(json);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @JavascriptInterface
    public void consoleLog(final String response) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                System.out.println("::::::::::::Console LOG::::" + response);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Requires hostContext to be a JaldevelWebActivity; after clearContext it is null, and the
     * cast-and-call then fails.
     */
    @JavascriptInterface
    public void takeImage(final String fileNameWithPath, final String callBacks) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ((JaldevelWebActivity) JaldevelWebActivity.hostContext).takeImage(fileNameWithPath, callBacks);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * onSurveyClosed is skipped when exactly one survey was counted; the activity is finished in
     * either case.
     */
    @JavascriptInterface
    public void finishWebView() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (JaldevelWebActivity.surveyCount != 1)
                    if (SurveyAdView.callback != null) {
                        SurveyAdView.callback.onSurveyClosed(JaldevelWebActivity.surveyResponse.toString());
                    }
                if (JaldevelWebActivity.instance != null) {
                    JaldevelWebActivity.instance.finish();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @JavascriptInterface
    public void surveyCompleted(final int status, final String response, final String serverExtraParams, final int resultAct, final String additionalCallbacks, final String userDetails) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                JaldevelWebActivity.onSurveyCompleted(status, response, serverExtraParams, resultAct, additionalCallbacks, userDetails);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * After SurveyAdView.destroy the listener is null, so this call would throw on the main
     * thread.
     */
    @JavascriptInterface
    public void surveyLocation(final String appLocation) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                SurveyAdView.locationListener.onLocation(appLocation);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Unlike the other methods, this one sets extraParam, and for id 0 also the survey count and
     * ready status, directly on the bridge thread; only the callbacks are posted.
     */
    @JavascriptInterface
    public void surveyFetchSuccess(final String response) {
        SurveyAdView.extraParam = response;
        if (SurveyAdView.surveyId == 0) {
            countSurveys(response);
            SurveyAdView.setSurveyReadyStatus("Default", "true");

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (SurveyAdView.callback != null)
                        SurveyAdView.callback.onFetchSuccess(response);
                }
            };
            mainHandler.post(myRunnable);

            try {
                JSONObject originalJsonObj = new JSONObject(response);
                // serverExtraParam is itself a JSON string nested inside the response; if it or
                // the flag is missing, the failure is only logged.
                JSONObject serverExtraParams = new JSONObject(originalJsonObj.getString("serverExtraParam"));
                if (serverExtraParams.getString("extraCallFlagToMeasureFetchResponseTime").equalsIgnoreCase("1")) {
                    JaldevelWebActivity.measureFetchSuccessTime();
                    clearContext();
                }
            } catch (JSONException e) {
                SdkUtils.logException("WebAppInterface : surveyFetchSuccess", e);
            }
        } else {
            // For a specific id: when offline, the result is reported at once. When online, the
            // first result only clears ignoreFirstLoad, and later ones are reported.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    core.NetworkChecker checker = new core.NetworkChecker(appContext);
                    if (!checker.isConnected()) {
                        SurveyAdView.setSurveyReadyStatus("Default", "true");
                        if (SurveyAdView.callback != null)
                            SurveyAdView.callback.onFetchSuccess(response);
                    } else {
                        // the first load while online is skipped without a callback
                        if (SurveyAdView.ignoreFirstLoad) {
                            SurveyAdView.ignoreFirstLoad = false;
                            return;
                        }
                        SurveyAdView.setSurveyReadyStatus("Default", "true");
                        if (SurveyAdView.callback != null)
                            SurveyAdView.callback.onFetchSuccess(response);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Error "104" persists the ready flag as "true", which makes fetchSurvey refuse default
     * fetches for a day and repeat the saved error code.
     */
    @JavascriptInterface
    public void surveyFetchFailed(final String error, final String response) {
        SurveyAdView.extraParam = response;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (SurveyAdView.callback != null)
                    SurveyAdView.callback.onFetchFailed(error, response);
                if (error.equalsIgnoreCase("104")) {
                    SurveyAdView.setSurveyReady("true");
                }
                SurveyAdView.lastErrorCode = error;
            }
        };
        mainHandler.post(myRunnable);

        // The timing measurement applies only to the default survey.
        if (SurveyAdView.surveyId == 0) {
            try {
                JSONObject originalJsonObj = new JSONObject(response);
                JSONObject serverExtraParams = new JSONObject(originalJsonObj.getString("serverExtraParam"));
                if (serverExtraParams.getString("extraCallFlagToMeasureFetchResponseTime").equalsIgnoreCase("1")) {
                    JaldevelWebActivity.measureFetchFailedTime();
                }
            } catch (JSONException e) {
                SdkUtils.logException("WebAppInterface : surveyFetchFailed : " + error + " : " + response, e);
            }
        }
        // This runs on the bridge thread, before the posted runnable, which uses no context.
        clearContext();
    }
}
