/*
 * Drives survey fetching for the SDK and keeps nearly all of its state in static fields, which
 * WebAppInterface and JaldevelWebActivity also read and write. The constructor loads preferences
 * and resets the in-memory ready map. If the stored key has expired, it also requests a new
 * encryption key. The key response then either uploads user details, when a location is already
 * saved, or loads a location page whose bridge call reaches locationListener. fetchSurvey needs
 * that saved location: until it exists the call is only remembered, and the listener replays it.
 * Once allowed, fetchSurvey posts an encrypted request into a fresh WebView, and the results come
 * back through WebAppInterface callbacks.
 */
package com.jaldevel.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SurveyAdView {
    /**
     * WebView used for both the location page and survey fetches, also handed to
     * JaldevelWebActivity.webView; it is replaced on every fetch and released by destroy.
     */
    public static WebView surveyWebView;
    public static core.LocationListener locationListener;
    /**
     * Maps a location name to "true" or "false"; only "Default" is used here, and it is recreated
     * by each constructor call.
     */
    public static Map<String, String> surveyReadyStatus;
    public static File mediaDir;
    /**
     * Read and cleared by WebAppInterface: while true, downloadFiles caches surveys and the first
     * online non-default fetch result is swallowed.
     */
    public static boolean ignoreFirstLoad = true;
    static core.SurveyCallback callback;
    public static boolean surveyEnabled;
    /**
     * Set by fetchSurvey to the caller's extra value, then overwritten by WebAppInterface with the
     * server response.
     */
    public static String extraParam = "";
    /**
     * Set by WebAppInterface.surveyFetchFailed and reported again when a persisted ready flag
     * blocks a default fetch.
     */
    public static String lastErrorCode;
    /**
     * Assigned only by the constructor, so the static methods that use it need a SurveyAdView to
     * have been built first.
     */
    static SharedPreferences prefs;
    /**
     * Zero selects the default fetch with its daily gate; any other id enables the offline
     * cached-survey path.
     */
    static int surveyId;
    /**
     * Only used to name the media directory, giving "location_defaultLocation".
     */
    String appLocation = "defaultLocation";
    int fetchCount = 0;
    Context context;
    /**
     * Set when a fetch arrives before any location is saved; the location listener replays that
     * fetch with the stored static id and extra.
     */
    boolean fetchPending = false;

    public SurveyAdView(Context context, core.SurveyCallback callback) {
        SurveyAdView.callback = callback;
        // Rebinding the static prefs here affects every static method, including those called from
        // WebAppInterface.
        prefs = context.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
        surveyReadyStatus = new HashMap<String, String>();
        surveyReadyStatus.put("Default", "false");

        // Acts only on the first location: once isIPLocation is "1", later calls change nothing.
        locationListener = new core.LocationListener() {
            @Override
            public void onLocation(String location) {
                if (!prefs.getString("isIPLocation", "").equalsIgnoreCase("1")) {
                    if (!prefs.getString("save_user_details_flag", "").equalsIgnoreCase("1")) {
                        // This runs before isIPLocation is committed, so the tag uploadUserDetails
                        // passes to encrypt carries the previous value of isIPLocation.
                        uploadUserDetails();
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("isIPLocation", "1");
                    editor.putString("IPlocation", location);
                    editor.commit();

                    // The replay uses the static surveyId and extraParam saved by the deferred
                    // fetchSurvey call.
                    if (fetchPending)
                        fetchSurvey(SurveyAdView.this.context, SurveyAdView.callback, surveyId, extraParam);
                }
            }
        };

        this.context = context;
        SdkUtils.log("surveyAdView create directory");
        try {
            ContextWrapper cw = new ContextWrapper(this.context.getApplicationContext());
            // getDir creates the directory if it is absent; failures here are only logged and the
            // constructor continues.
            SurveyAdView.mediaDir = cw.getDir("location_" + appLocation, Context.MODE_PRIVATE);
            mediaDir.mkdirs();
        } catch (Exception e) {
            SdkUtils.logException("surveyAdview : createDirectoryForMedia", e);
        }

        SdkUtils.log("surveyAdView getEncryptionKey");
        // Empty map sent as the POST body of the key request.
        HashMap<String, String> surveyCredentials = new HashMap<String, String>();
        ResponseTask task = new ResponseTask() {
            @Override
            public void onResponse(String response) {
                ArrayList<String> values = new ArrayList<>();
                try {
                    JSONObject mainJsonObj = new JSONObject(response);
                    JSONArray enkeyArray = mainJsonObj.getJSONArray("enkey");
                    // Entries 2 and 7 are increased by one and entry 4 is decreased by one, each
                    // written back at least two digits wide; all other entries are kept as text. A
                    // non-numeric entry at those positions makes parseInt throw
                    // NumberFormatException, which the JSONException handler does not catch.
                    for (int i = 0; i < enkeyArray.length(); i++) {
                        String str;
                        if (i == 2) {
                            int v = Integer.parseInt(enkeyArray.getString(i)) + 1;
                            // For example, 8 becomes 9 and is written "09", while 9 becomes 10 and
                            // stays "10".
                            str = v < 10 ? "0" + v : String.valueOf(v);
                        } else if (i == 4) {
                            int v = Integer.parseInt(enkeyArray.getString(i)) - 1;
                            str = v < 10 ? "0" + v : String.valueOf(v);
                        } else if (i == 7) {
                            int v = Integer.parseInt(enkeyArray.getString(i)) + 1;
                            str = v < 10 ? "0" + v : String.valueOf(v);
                        } else {
                            str = enkeyArray.getString(i);
                        }
                        values.add(str);
                    }
                    // The key joins the first eight adjusted entries in the order 6, 1, 2, 4, 3,
                    // 7, 0, 5, so the array must hold at least eleven entries, counting the three
                    // used for the timestamp.
                    String encryptionKey = values.get(6) + values.get(1) + values.get(2) + values.get(4) + values.get(3) + values.get(7) + values.get(0) + values.get(5);
                    // The timestamp is the text of entries 8, 9 and 10 joined and parsed; for
                    // example, "12", "34" and "56" give 123456.
                    Long timestamp = Long.parseLong(values.get(8) + values.get(9) + values.get(10));
                    // Stored under "543", the same name that uploadUserDetails and fetchSurvey
                    // pass to getEncryptionValue.
                    SurveyPrefs.storeEncryptionKey(SurveyAdView.this.context, "543", timestamp, encryptionKey);

                    // With a location already saved, no location page is loaded; only a pending
                    // user-details upload is sent.
                    if (prefs.getString("isIPLocation", "").equalsIgnoreCase("1")) {
                        if (!prefs.getString("save_user_details_flag", "").equalsIgnoreCase("1")) {
                            uploadUserDetails();
                        }
                        return;
                    }
                    SdkUtils.log("surveyAdView fetch location");
                    // The WebView is built on the application context and wired to
                    // JaldevelWebActivity with a fresh WebAppInterface before the location page
                    // loads.
                    surveyWebView = new WebView(SurveyAdView.this.context.getApplicationContext());
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    surveyWebView.setLayoutParams(rlParams);
                    JaldevelWebActivity.webAppInterface = new WebAppInterface(SurveyAdView.this.context);
                    JaldevelWebActivity.webView = surveyWebView;
                    JaldevelWebActivity.setupWebView();
                    String locationUrl = "file:///android_asset/location.html?" + ApiUrls.locationParams;
                    surveyWebView.loadUrl(locationUrl);
                } catch (JSONException e) {
                    SdkUtils.logException("SurveyAdView : getEncryptionKey", e);
                }
            }
        };

        task.postParams = surveyCredentials;
        // Without an expired key the constructor makes no request, so no location page is loaded
        // from here.
        if (SurveyPrefs.isKeyExpired(this.context))
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiUrls.encryptionKeyUrl);
    }

    public static void setSurveyReadyStatus(String location, String status) {
        SdkUtils.log("surveyAdView set survey ready status");
        surveyReadyStatus.put(location, status);
    }

    /**
     * A missing entry throws NullPointerException, which is caught, so unknown locations and any
     * value other than "true" (ignoring case) give false.
     */
    public static boolean getSurveyReadyStatus(String location) {
        SdkUtils.log("surveyAdView getSurveyReadyStatus");
        try {
            if (surveyReadyStatus.get(location).equalsIgnoreCase("true"))
                return true;
            else
                return false;
        } catch (Exception e) {
            SdkUtils.logException("getSurveyReadyStatus", e);
        }
        return false;
    }

    /**
     * Releases the static web state: the WebView is detached from its parent before being
     * destroyed, and the bridge's static contexts are cleared.
     */
    public static void destroy() {
        SdkUtils.log("surveyAdView destroy : 0");
        locationListener = null;
        if (surveyWebView != null) {
            SdkUtils.log("surveyAdView destroy : 1");
            ViewGroup vg = (ViewGroup) (surveyWebView.getParent());
            if (vg != null) {
                SdkUtils.log("surveyAdView destroy : 2");
                vg.removeView(surveyWebView);
            }
            surveyWebView.destroy();
            surveyWebView = null;
        }
        if (JaldevelWebActivity.webAppInterface != null) {
            SdkUtils.log("surveyAdView destroy : 3");
            WebAppInterface.clearContext();
            JaldevelWebActivity.webAppInterface = null;
        }
        if (JaldevelWebActivity.webView != null) {
            SdkUtils.log("surveyAdView destroy : 4");
            JaldevelWebActivity.webView.destroy();
            JaldevelWebActivity.webView = null;
        }
    }

    /**
     * Persists the "isSurveyReady" flag, which is separate from the in-memory surveyReadyStatus
     * map; while it holds "true", default fetches are refused until a day has passed since the
     * last request.
     */
    public static void setSurveyReady(String status) {
        SdkUtils.log("surveyAdView is survey ready");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("isSurveyReady", status);
        editor.commit();
    }

    /**
     * True only when responseId is exactly the string "0"; invalid JSON or a missing key gives
     * false.
     */
    private static boolean isSuccessResponse(String response) {
        SdkUtils.log("surveyAdView check response");
        try {
            JSONObject originalJsonObj = new JSONObject(response);
            if (originalJsonObj.getString("responseId").equals("0"))
                return true;
        } catch (JSONException e) {
            SdkUtils.logException("surveyAdView : checkResponse", e);
            return false;
        }
        return false;
    }

    /**
     * Sends the device request parameters encrypted with the stored "543" key. A success response
     * sets save_user_details_flag, so later location or key responses skip the upload.
     */
    protected void uploadUserDetails() {
        SdkUtils.log("surveyAdView upload user details");
        Map params = SdkUtils.getRequestParams(context);
        params.put("purpose", "save-user-details");
        params.put("sdk_version", context.getString(core.SdkConstants.sdkVersion));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("survey_test_code", "");
        editor.commit();
        String url = ApiUrls.userDetailsUrl;
        String jsonData = SdkUtils.toJsonString(params);
        String encrypt = RequestSender.encrypt(jsonData, SurveyPrefs.getEncryptionValue(context, "543", "NOT_SET"), "sendAsyncRequestToUploadUserDetails_" + prefs.getString("isIPLocation", "NOT_SET"));

        ResponseTask responseTask = new ResponseTask() {
            @Override
            public void onResponse(String response) {
                if (isSuccessResponse(response)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("save_user_details_flag", "1");
                    editor.commit();
                }
            }
        };

        // The same map is reused as the POST body, so it is cleared to leave only the encrypted
        // "q" field; the JSON text was already built above.
        params.clear();
        params.put("q", encrypt);
        responseTask.postParams = params;
        responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Saves the caller's arguments in shared state, then applies, in order: the location wait, the
     * daily gate for id 0, the 10-second flood window and the extra check. Only after these does
     * it post the request. Its result arrives later through WebAppInterface.
     */
    public void fetchSurvey(Context context, core.SurveyCallback callback, int id, String extra) {
        SdkUtils.log("surveyAdView fetch survey");
        this.context = context;
        SurveyAdView.callback = callback;
        SurveyAdView.extraParam = extra;
        SurveyAdView.surveyId = id;

        // No callback fires here; the location listener runs the fetch once a location is stored.
        if (!prefs.getString("isIPLocation", "").equalsIgnoreCase("1")) {
            fetchPending = true;
            return;
        }
        Calendar calendar = Calendar.getInstance();
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(calendar.getTime());
        // The default survey is gated daily. More than 24 hours after the last request the
        // persisted ready flag is reset. A flag still "true" ends the call with lastErrorCode.
        if (id == 0) {
            long now = calendar.getTimeInMillis();
            // For example, a last request at 1,000,000 ms gives 87,400,000, so only a time after
            // that resets the flag.
            long previous = Long.parseLong(prefs.getString("last_fetch_request_timestamp", "0")) + 86400000L; // last timestamp + one day millisecond
            if (now > previous) {
                setSurveyReady("false");
            }
            if (prefs.getString("isSurveyReady", "").equalsIgnoreCase("true")) {
                if (SurveyAdView.callback != null)
                    SurveyAdView.callback.onFetchFailed(lastErrorCode, SurveyAdView.extraParam);
                return;
            }
        }

        long now = calendar.getTimeInMillis();
        // Flood window: after a request at 50,000 ms, a call at 59,999 ms is refused and one at
        // 60,001 ms proceeds.
        long floodWaitEnd = Long.parseLong(prefs.getString("last_fetch_request_timestamp", "0")) + 10000L;
        if (now > floodWaitEnd) {
            // The timestamp is written before the extra check, so a call rejected for a bad extra
            // still restarts both the flood window and the daily window.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("last_fetch_request_timestamp", "" + calendar.getTimeInMillis());
            editor.commit();

            // extra must not be null; an empty string or valid JSON passes.
            if (extra.equalsIgnoreCase("") || SdkUtils.isValidJson(extra)) {
                // When the Default survey is already marked ready, the call returns without any
                // callback.
                if (getSurveyReadyStatus("Default"))
                    return;

                // user_counter is reset whenever the stored upload day differs from today's
                // day-month-year string.
                if (!(today.equalsIgnoreCase(prefs.getString("last_survey_upload_timestamp", "NOT_SET")))) {
                    SharedPreferences.Editor editor1 = prefs.edit();
                    editor1.putInt("user_counter", 0);
                    editor1.commit();
                }
                fetchCount++;
                // The WebView of an earlier fetch is released before it is replaced.
                if (surveyWebView != null)
                    surveyWebView.destroy();
                // A fresh WebView and bridge are wired to JaldevelWebActivity for each fetch.
                surveyWebView = new WebView(SurveyAdView.this.context.getApplicationContext());
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                surveyWebView.setLayoutParams(rlParams);
                JaldevelWebActivity.webAppInterface = new WebAppInterface(SurveyAdView.this.context);
                JaldevelWebActivity.webView = surveyWebView;
                JaldevelWebActivity.setupWebView();

                Map params = SdkUtils.getRequestParams(SurveyAdView.this.context);
                params.put("purpose", "get-survey-details-sdk");
                params.put("sdk_version", SurveyAdView.this.context.getString(core.SdkConstants.sdkVersion));
                params.put("app_location", "Default");
                // A stored survey_id takes precedence over the id argument.
                params.put("survey_id", prefs.getString("survey_id", String.valueOf(id)));
                params.put("extra_param", extra);
                if (SurveyAdView.surveyId != 0) {
                    params.put("client_app_url", "true");
                }
                SharedPreferences.Editor editor1 = prefs.edit();
                editor1.putString("survey_test_code", "");
                editor1.commit();
                String jsonData = SdkUtils.toJsonString(params);
                String getSurveyDetailsUrl = ApiUrls.surveyDetailsUrl;
                // Encrypted with the "543" key stored by the constructor's key request.
                String encrypt = RequestSender.encrypt(jsonData, SurveyPrefs.getEncryptionValue(context, "543", "NOT_SET"), "fetchSurvey");
                String postData = null;
                try {
                    // Sent as a form body of the form "q=<url-encoded ciphertext>"; UTF-8 is
                    // always supported by Java, so the catch is not expected to run.
                    postData = "q=" + URLEncoder.encode(encrypt, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    SdkUtils.logException("SurveyAdView : fetchSurvey", e);
                }
                // WebAppInterface.takeImage later casts this context to JaldevelWebActivity.
                JaldevelWebActivity.hostContext = context;
                // The default survey is always posted; a specific id checks connectivity first.
                if (SurveyAdView.surveyId == 0) {
                    surveyWebView.postUrl(getSurveyDetailsUrl, postData.getBytes());
                } else {
                    if (new core.NetworkChecker(context).isConnected()) {
                        surveyWebView.postUrl(getSurveyDetailsUrl, postData.getBytes());
                    } else {
                        // offline: load the survey cached for this id
                        if (SurveyPrefs.getSharedPreference(SurveyAdView.this.context, SurveyAdView.surveyId + "", "").equalsIgnoreCase("")) {
                            if (callback != null) {
                                callback.onFetchFailed("JALDEVEL :: Request cancelled.You are offline so Please download survey first.", SurveyAdView.extraParam);
                            }
                            return;
                        } else
                            surveyWebView.loadDataWithBaseURL("", SurveyPrefs.getSharedPreference(SurveyAdView.this.context, SurveyAdView.surveyId + "", ""), "text/html", "utf-8", "");
                    }
                }
                // This only reports that loading began; success or failure comes later from the
                // WebView bridge.
                if (callback != null)
                    SurveyAdView.callback.onFetchStarted(SurveyAdView.extraParam);
            } else {
                if (callback != null)
                    callback.onFetchFailed("JALDEVEL :: Extra Parameter should be blank or valid json object", SurveyAdView.extraParam);
            }
        } else {
            if (callback != null)
                callback.onFetchFailed("JALDEVEL :: Request cancelled. Flood detected. Please wait for 10 seconds before making a new request", SurveyAdView.extraParam);
        }
    }
}
