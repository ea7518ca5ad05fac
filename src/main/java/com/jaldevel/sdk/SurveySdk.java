/*
 * Lets an app configure surveys, fetch them, show them and release them. The constructor records
 * the publisher key and app ID in SdkConfig and in the library preference file, and derives the
 * regional server from the app ID. It then creates the SurveyAdView that fetches and displays
 * surveys, and caches the advertising ID and GSM cell details in the same file. showSurvey acts
 * only when SurveyAdView reports the "Default" survey ready, and fetchSurvey requests one only
 * when it is not. fetchSurvey clears SurveyAdView's static surveyEnabled flag and showSurvey sets
 * it, and destroy returns without doing anything while the flag is set.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.io.IOException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import core.SdkConfig;
import core.SdkConstants;
import core.SurveyCallback;

public class SurveySdk {
    /**
     * Replaced by the activity passed to showSurvey and set to null by destroy; getSdkVersion
     * needs it to be non-null.
     */
    Context context;
    private SurveyAdView surveyHandler;
    /**
     * Its prefs field is assigned on each setParam call before anything is written through it.
     */
    ParamStore paramStore;
    /**
     * The library preference file, which SurveyPrefs.putSharedPreference and getSharedPreference
     * also use. Writes here use commit(), which blocks until the write is done.
     */
    private SharedPreferences prefs;
    SurveyCallback callback;


    /**
     * appID needs at least five characters, because the region is cut from its start; a shorter ID
     * throws StringIndexOutOfBoundsException.
     */
    public SurveySdk(final Context context, String publisherKey, final String appID, SurveyCallback surveyCallback) {

        SdkUtils.log("surveykit object created");
        this.context = context;
        this.paramStore = new ParamStore();
        this.prefs = context.getApplicationContext().getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
        SdkConfig.publisherKey = publisherKey;
        SharedPreferences.Editor e = prefs.edit();
        e.putString("publisher_key", publisherKey);
        e.commit();

        // The first five characters of the app id select the regional server
        String region = appID.substring(0, 5).toLowerCase();

        SdkConfig.appId = appID;
        // For example, app ID "ABCDE12" gives region "abcde", which replaces "www" in the base URL
        // and starts the host name.
        SdkConfig.baseUrl = "https://www.surveykit.example/apis/api_v4/api_sdk_v4/".replace("www", region);
        SdkConfig.host = region + ".surveykit.example";
        // The setting that points the app at another server (the local stub server) serves the SDK too.
        SdkConfig.baseUrl = System.getProperty("cashboss.apiUrl", SdkConfig.baseUrl);

        SharedPreferences.Editor e1 = prefs.edit();
        e1.putString("app_id", appID);
        e1.commit();

        this.callback = surveyCallback;
        surveyHandler = new SurveyAdView(context, surveyCallback);

        SurveyAdView.setSurveyReady("false");

        // Must come after this.context is assigned, because getSdkVersion reads string resources
        // through it.
        SdkUtils.version = getSdkVersion();

        SdkUtils.deviceId = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        System.out.println("DEVICE_ID : " + SdkUtils.deviceId);

        //------------------Get Google Advertising ID-------------------------------------------------//
        new AsyncTask() {
            private String adId;

            @Override
            protected final Object doInBackground(Object[] params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    adId = adInfo.getId();
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException | NullPointerException e) {
                    e.printStackTrace();
                }
                return adId;
            }

            @Override
            protected final void onPostExecute(Object result) {
                adId = (String) result;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("google_ad_id", adId);
                editor.commit();
            }
        }.execute();
        //------------------Get Google Advertising ID-------------------------------------------------//


        //------------------Get Early Cell Info For Request Parameter---------------------------------//

        String strCellID = prefs.getString("cellID", "NOT_SET");
        String strCellLocationCode = prefs.getString("cellLocationCode", "NOT_SET");
        String strCellMCC = prefs.getString("cellMCC", "NOT_SET");
        String strCellMNC = prefs.getString("cellMNC", "NOT_SET");

        // Cell details are read only while at least one of the four cached values is still
        // NOT_SET, so a completed lookup is reused by later instances.
        if (strCellID.equalsIgnoreCase("NOT_SET")
                || strCellLocationCode.equalsIgnoreCase("NOT_SET")
                || strCellMCC.equalsIgnoreCase("NOT_SET")
                || strCellMNC.equalsIgnoreCase("NOT_SET")) {
            SdkUtils.log("get cell details");
            try {
                TelephonyManager telephonyManager = (TelephonyManager) this.context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                int cid = location.getCid();
                int lac = location.getLac();

                strCellID = String.valueOf(cid);
                strCellLocationCode = String.valueOf(lac);

                String networkOperator = telephonyManager.getNetworkOperator();

                // The operator string is the three-digit MCC followed by the MNC; for example,
                // "310260" splits into "310" and "260". With no operator both stay NOT_SET, so the
                // lookup runs again the next time.
                if (!TextUtils.isEmpty(networkOperator)) {
                    strCellMCC = networkOperator.substring(0, 3);
                    strCellMNC = networkOperator.substring(3);
                } else {
                    strCellMCC = "NOT_SET";
                    strCellMNC = "NOT_SET";
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cellID", strCellID);
                editor.putString("cellLocationCode", strCellLocationCode);
                editor.putString("cellMCC", strCellMCC);
                editor.putString("cellMNC", strCellMNC);
                editor.commit();
            } catch (Exception e2) {
                // Cell details are optional; missing permission or a non-GSM network is ignored
            }
        }
    }

    /**
     * Asks surveyHandler to fetch surveyId unless the "Default" survey is already reported ready.
     * Any exception is logged and reported to mSurveyCallback as error code 118, together with
     * SurveyAdView.extraParam.
     */
    public void fetchSurvey(Context context, SurveyCallback mSurveyCallback, String surveyId) {
        SdkUtils.log("fetch Survey");

        // Clearing surveyEnabled lets a later destroy call proceed; showSurvey sets the flag
        // again.
        SurveyAdView.surveyEnabled = false;
        // Recreates the handler after destroy has released it.
        if (surveyHandler == null)
            surveyHandler = new SurveyAdView(context, mSurveyCallback);
        try {
                SdkUtils.log("fetch Survey with ID");
                if (!SurveyAdView.getSurveyReadyStatus("Default")) {
                    surveyHandler.fetchSurvey(context, mSurveyCallback, 0,surveyId);
                }
        } catch (Exception e) {
            SdkUtils.logError("SurveyKit:fetchSurvey",e);

                if (mSurveyCallback != null)
                    mSurveyCallback.onError("Response corrupt :: error Code :: 118", SurveyAdView.extraParam);

        }
    }

    public boolean isSurveyReady(String location) {
        SdkUtils.log("is survey ready");
        try {
            // Any exception while reading the status yields false instead of being thrown.
            return SurveyAdView.getSurveyReadyStatus("Default");
        } catch (Exception e) {
            SdkUtils.logError("SurveyKit:isSurveyReady",e);

            return false;
        }
    }

    /**
     * Maps public parameter names, matched case-insensitively, to the preference keys the SDK
     * reads; for example, setParam("Age", "25") stores "25" under age_by_app. customField is
     * stored under its own name, and any name not listed here is dropped without error.
     */
    public void setParam(String key, String value) {
        SdkUtils.log("set param");

        ParamStore store = paramStore;
        store.prefs = this.context.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
        // Public parameter names are stored under the SDK's own preference keys
        SharedPreferences.Editor editor;
        String prefKey;
        if (key.equalsIgnoreCase("age")) {
            editor = store.prefs.edit();
            prefKey = "age_by_app";
        } else if (key.equalsIgnoreCase("gender")) {
            editor = store.prefs.edit();
            prefKey = "gender_by_app";
        } else if (key.equalsIgnoreCase("backfill")) {
            editor = store.prefs.edit();
            prefKey = "backfill_by_app";
        } else if (key.equalsIgnoreCase("cadre")) {
            editor = store.prefs.edit();
            prefKey = "cadre_by_app";
        } else if (key.equalsIgnoreCase("testToken")) {
            editor = store.prefs.edit();
            prefKey = "survey_test_code";
        } else if (key.equalsIgnoreCase("userName")) {
            editor = store.prefs.edit();
            prefKey = "end_user_name";
        } else if (key.equalsIgnoreCase("userEmail")) {
            editor = store.prefs.edit();
            prefKey = "email_by_app";
        } else if (key.equalsIgnoreCase("confirmationOnIncentiveSurveys")) {
            editor = store.prefs.edit();
            prefKey = "incentiveConfirmationDisplay";
        } else if (key.equalsIgnoreCase("showUploadConfirmationPopUp")) {
            editor = store.prefs.edit();
            prefKey = "show_upload_popup";
        } else if (key.equalsIgnoreCase("savePendingSurveys")) {
            editor = store.prefs.edit();
            prefKey = "save_pending_surveys";
        } else if (key.equalsIgnoreCase("allowJaldevelToDetectEmail")) {
            editor = store.prefs.edit();
            prefKey = "allowEmailDetection";
        } else {
            // This negated test sends allowJaldevelToDetectLocation on to the shared write below.
            // Every other remaining name returns here after the optional customField write.
            if (!key.equalsIgnoreCase("allowJaldevelToDetectLocation")) {
                if (key.equalsIgnoreCase("customField")) {
                    SharedPreferences.Editor customEditor = store.prefs.edit();
                    customEditor.putString("customField", value);
                    customEditor.commit();
                }
                return;
            }
            editor = store.prefs.edit();
            prefKey = "allowLocationDetection";
        }
        editor.putString(prefKey, value);
        editor.commit();
    }

    /**
     * Sets surveyEnabled first, so destroy leaves everything in place while a survey is displayed.
     * When the "Default" survey is not ready, nothing is shown and no callback is made. Exceptions
     * are reported to mSurveyCallback as error code 119.
     */
    public void showSurvey(Activity activity, SurveyCallback mSurveyCallback) {
        SdkUtils.log("show survey");

        SurveyAdView.surveyEnabled = true;
        this.context = activity;
        this.callback = mSurveyCallback;
        try {

            if (SurveyAdView.getSurveyReadyStatus("Default")) {
                SurveyAdView handler = this.surveyHandler;
                SdkUtils.log("surveyAdView display survey");
                if (SurveyAdView.getSurveyReadyStatus("Default")) {
                    handler.context = activity;
                    SurveyAdView.callback = mSurveyCallback;
                    WebAppInterface.appContext = activity;
                    // Records the last fetched survey ID, or "0000" if there is none, as the
                    // displayed survey before the view opens.
                    SharedPreferences.Editor editor = SurveyAdView.prefs.edit();
                    editor.putString("last_displayed_survey_id",
                            SurveyAdView.prefs.getString("lastFetchedSurveyId", "0000"));
                    editor.commit();
                    // runOnUiThread runs the task at once when called on the UI thread and
                    // otherwise posts it there.
                    activity.runOnUiThread(new OpenWebActivityTask(handler));
                }
            }
        } catch (Exception e) {
            SdkUtils.logError("SurveyKit:showSurvey",e);
            if (mSurveyCallback != null)
                mSurveyCallback.onError("Response corrupt :: error Code :: 119", SurveyAdView.extraParam);
        }
    }

    /**
     * Returns at once while showSurvey's surveyEnabled flag is set. With a ready survey it only
     * drops callbacks and contexts and leaves surveyHandler in place. Otherwise it also calls
     * SurveyAdView.destroy and releases the handler, which fetchSurvey recreates when needed.
     */
    public void destroy() {
        SdkUtils.log("destroy : 0");

        if (SurveyAdView.surveyEnabled == true) {
            return;
        }

        if (isSurveyReady("Default")) {
            WebAppInterface.clearContext();
            SurveyAdView.callback = null;
            callback = null;
            context = null;

            SdkUtils.log("destroy : 1");

        } else {
            callback = null;
            context = null;
            if (surveyHandler != null) {
                SurveyAdView.destroy();
                surveyHandler = null;
                SdkUtils.log("destroy : 2");

            }

            SurveyAdView.callback = null;
            SdkUtils.log("destroy : 3");

        }
    }

    /**
     * Joins the SDK name and version string resources with a colon; for example, resources "A" and
     * "B" give "A:B".
     */
    public String getSdkVersion() {
        SdkUtils.log("get surveykit version");
        return context.getString(SdkConstants.sdkName) + ":" + context.getString(SdkConstants.sdkVersion);
    }
}
