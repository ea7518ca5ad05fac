/*
 * Keeps the SDK's encryption key and its general settings in two private SharedPreferences files.
 * getEncryptionValue reads a value from the "encryption_key" file. When isKeyExpired finds the
 * saved expiry time has passed, it also starts a background request to ApiUrls.keyUrl. The
 * response is rebuilt into a new key and passed to storeEncryptionKey, which saves it with a new
 * expiry and keeps a copy in SdkUtils.encryptionKey. putSharedPreference and getSharedPreference
 * use the library preference file that SurveySdk also writes.
 */
package com.jaldevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SurveyPrefs {
    /**
     * Returns the value stored for key, or defValue if there is none. If the preference file
     * cannot be opened, it returns the in-memory SdkUtils.encryptionKey instead and ignores key
     * and defValue.
     */
    public static String getEncryptionValue(final Context mContext, final String key, final String defValue) {
        SharedPreferences mPrefs;
        try {
            mPrefs = mContext.getSharedPreferences("encryption_key", Context.MODE_PRIVATE);
        } catch (Exception e) {
            SdkUtils.logError("AppPreferances : getEncryptionKey 1", e);
            return SdkUtils.encryptionKey;
        }

        if (isKeyExpired(mContext)) {

            // The caller does not wait for the new key. The request runs on the thread pool while
            // the read below returns the value stored before it, so the refreshed key reaches only
            // later calls.
            ResponseTask responseTask = new ResponseTask() {
                @Override
                public void onResponse(String response) {
                    List<String> list = new ArrayList<String>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("enkey");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Parts 2 and 7 are raised by one and part 4 is lowered by one, then
                            // padded with a leading zero below 10. For example, "09" at index 2
                            // becomes 10 and stays "10", while "10" at index 4 becomes 9 and is
                            // written "09".
                            if (i == 2) {
                                int newValue = (Integer.parseInt(jsonArray.getString(i))) + 1;
                                if (newValue < 10) {
                                    list.add("0" + String.valueOf(newValue));
                                } else {

                                    list.add(String.valueOf(newValue));
                                }
                            } else if (i == 4) {
                                int newValue = (Integer.parseInt(jsonArray.getString(i))) - 1;
                                if (newValue < 10) {
                                    list.add("0" + String.valueOf(newValue));
                                } else {

                                    list.add(String.valueOf(newValue));
                                }
                            }else if (i == 7) {
                                int newValue = (Integer.parseInt(jsonArray.getString(i))) + 1;
                                if (newValue < 10) {
                                    list.add("0" + String.valueOf(newValue));
                                } else {

                                    list.add(String.valueOf(newValue));
                                }
                            }
                            else {
                                list.add(jsonArray.getString(i));
                            }
                        }

                        // The key is rebuilt from shuffled parts; parts 8 to 10 give its lifetime in seconds
                        String generatedKey = list.get(6) + list.get(1) + list.get(2) + list.get(4) + list.get(3) + list.get(7) + list.get(0) + list.get(5);
                        // For example, parts "00", "36" and "00" join to "003600", which parses as
                        // 3600.
                        Long exTime = Long.parseLong(list.get(8) + list.get(9) + list.get(10));
                        // The key is saved under the preference name "543". getEncryptionValue
                        // returns it only when given that same name.
                        storeEncryptionKey(mContext, "543", exTime, generatedKey);

                    } catch (JSONException e) {
                        SdkUtils.logError("AppPreferances : getEncryptionKey 2",e);
                    }
                }
            };

            HashMap<String, String> stringStringHashMap = new HashMap<>();
            responseTask.requestHeader = stringStringHashMap;
            responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApiUrls.keyUrl});
        }

        String result = mPrefs.getString(key, defValue);
        SdkUtils.log("surveykit key returned : " + key + " : ");

        return result;
    }

    /**
     * Sets the in-memory key first, so the fallback path of getEncryptionValue sees it before the
     * asynchronous apply() reaches disk. The expiry is now plus exTime seconds, in milliseconds;
     * for example, exTime 3600 gives now + 3,600,000.
     */
    public static void storeEncryptionKey(Context mContext, String key, Long exTime, String generatedKey) {
        SdkUtils.encryptionKey=generatedKey;
        SharedPreferences sp = mContext.getSharedPreferences("encryption_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(key, generatedKey);
        e.putLong("keyExpirationTime", Calendar.getInstance().getTimeInMillis() + (exTime * 1000));
        e.apply();

        SdkUtils.log("surveykit key updated : " + key + " :");
    }

    /**
     * A missing expiry reads as 0, which any current time exceeds, so the first call on a fresh
     * install counts as expired and starts the first key request.
     */
    public static boolean isKeyExpired(Context mContext) {
        String ll = mContext.getSharedPreferences("encryption_key", Context.MODE_PRIVATE)
                .getLong("keyExpirationTime", 0) + "";
        Long mItemTimeStamp = Long.parseLong(ll);
        Long mCurrentTimeStamp = Calendar.getInstance().getTimeInMillis();
        return (mCurrentTimeStamp > mItemTimeStamp);
    }

    /**
     * apply() queues the disk write and returns without waiting for it.
     */
    public static void putSharedPreference(Context mCtx, String key, String value) {
        SharedPreferences prefs = mCtx.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        e.apply();
    }

    /**
     * Returns dfValue when key has never been stored.
     */
    public static String getSharedPreference(Context mCtx, String key, String dfValue) {
        SharedPreferences prefs = mCtx.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
        return prefs.getString(key, dfValue);
    }
}
