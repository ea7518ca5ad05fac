/*
 * Static helpers shared by the SDK classes: log wrappers at debug, warning and error level, and
 * builders for request parameters. getRequestParams merges SdkConfig's keys, deviceId and stored
 * preferences into one map, toJsonString turns such a map into JSON text, and isValidJson tells
 * whether text parses as a JSON object.
 */
package com.jaldevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import core.SdkConfig;

final class SdkUtils {
    /** The last key stored; used when the key preferences can't be opened. */
    static String encryptionKey = "NOT_SET";
    static String version;
    /**
     * getRequestParams sends whatever this holds, so it has to be set first or device_id goes out
     * as null.
     */
    static String deviceId;

    /** Preferences every request reports: device, cell, location and what the host app set. */
    private static final String[] REPORTED = {"google_ad_id", "cellID", "cellLocationCode", "cellMCC", "cellMNC",
            "IPlocation", "age_by_app", "gender_by_app", "backfill_by_app", "cadre_by_app", "survey_test_code",
            "end_user_name", "email_by_app", "customField"};

    static void log(String message) {
        Log.d("SurveyKit", message);
    }

    static void logException(String where, Exception e) {
        Log.w("SurveyKit", where, e);
    }

    static void logError(String where, Exception e) {
        Log.e("SurveyKit", where, e);
    }

    /**
     * A preference that is missing contributes an empty string, so every REPORTED key is always
     * present in the map.
     */
    static Map getRequestParams(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        params.put("app_id", SdkConfig.appId);
        params.put("publisher_key", SdkConfig.publisherKey);
        params.put("device_id", deviceId);
        for (String key : REPORTED) {
            params.put(key, prefs.getString(key, ""));
        }
        return params;
    }

    static String toJsonString(Map params) {
        return new JSONObject(params).toString();
    }

    /**
     * Only a JSON object passes; an array or a bare value fails the JSONObject parse and returns
     * false.
     */
    static boolean isValidJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
