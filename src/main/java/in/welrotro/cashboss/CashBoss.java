package in.welrotro.cashboss;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analytics.Analytics;
import network.ApiConfig;
import prefs.PreferenceStore;

/**
 * The application: holds the state the screens share. What must outlive the process is kept in
 * the default preferences, so a session reset (clearing them) signs the user out.
 */
public class CashBoss extends Application {

    private static CashBoss instance;
    private static ExecutorService singleExecutor;
    private static ExecutorService threadPool;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A setting that points the app at another server (the local stub server); the default stays.
        String apiUrl = System.getProperty("cashboss.apiUrl");
        if (apiUrl != null) {
            ApiConfig.apiUrl = apiUrl;
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceStore.getPrefs(instance);
    }

    public static synchronized ExecutorService getSingleExecutor() {
        if (singleExecutor == null) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        return singleExecutor;
    }

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(4);
        }
        return threadPool;
    }

    public static String getUid() {
        return prefs().getString("uid", null);
    }

    public static void setUserId(String userId) {
        prefs().edit().putString("uid", userId).apply();
    }

    public static String getAccessToken() {
        return prefs().getString("at", null);
    }

    public static void setAccessToken(String accessToken) {
        prefs().edit().putString("at", accessToken).apply();
    }

    public static boolean isAppInstallTracked() {
        return prefs().getBoolean("appInstallTracked", false);
    }

    public static void setAppInstallTracked(boolean tracked) {
        prefs().edit().putBoolean("appInstallTracked", tracked).apply();
    }

    public static String getUuid() {
        return prefs().getString("uuid", null);
    }

    public static void setUuid(String uuid) {
        prefs().edit().putString("uuid", uuid).apply();
    }

    public static String getGaid() {
        return prefs().getString("gaid", null);
    }

    public static void setGaid(String gaid) {
        prefs().edit().putString("gaid", gaid).apply();
    }

    /** The wallet balance. */
    public static int getLastOfferIndex() {
        return prefs().getInt("balance", 0);
    }

    public static void setLastOfferIndex(int balance) {
        prefs().edit().putInt("balance", balance).apply();
    }

    // ---- session and start (issue 2) ----

    /** True once this process has checked the store for an update (InAppUpdateActivity checks once). */
    private static boolean updateChecked;

    public static boolean isDebugMode() {
        return updateChecked;
    }

    public static void setDebugMode(boolean checked) {
        updateChecked = checked;
    }

    /** The install indicator ("ind") the server gave this device; null until the session check. */
    public static String getIndustry() {
        return prefs().getString("ind", null);
    }

    public static void setIndustry(String industry) {
        prefs().edit().putString("ind", industry).apply();
    }

    /** The key ("ai") that names this app to the server. */
    public static String getApiKey() {
        return "cashboss-android";
    }

    /** Records the event a second later, off the screen change that triggers it. */
    public static void sendEventDelayed(final String event) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> Analytics.track(event, null), 1000);
    }

    // ---- verification (issue 3) ----

    /** The code being verified, as VerificationActivity and SmsVerificationDialog hold it. */
    public static String phoneNumber;
    /** The code being verified, as VerificationProgressActivity holds it. */
    public static String verificationCode;
    public static boolean isTestMode = false;
    public static boolean trackingEnabled = false;

    public static String getPhoneNumber() {
        return prefs().getString("phone", null);
    }

    public static void setPhoneNumber(String phone) {
        prefs().edit().putString("phone", phone).apply();
    }

    /** The text sign-up encrypts into "emn": the number being verified. */
    public static String getEncryptionKey() {
        return getPhoneNumber();
    }

    /** When the last OTP was sent (0 after sign-up). */
    public static void setNextValidationTime(long time) {
        prefs().edit().putLong("nextValidationTime", time).apply();
    }

    // ---- home (issue 4) ----

    // ---- offers (issue 5) ----

    // ---- wallet (issue 6) ----

    // ---- bank (issue 7) ----

    // ---- competitions (issue 8) ----

    // ---- profile (issue 9) ----

    /** What a user earns for each friend who joins (the referral reply's amt). */
    public static int getReferEarnAmount() {
        return prefs().getInt("referEarnAmount", 0);
    }

    public static void setReferEarnAmount(int amount) {
        prefs().edit().putInt("referEarnAmount", amount).apply();
    }

    /** Refer & Earn reads it as the amount earned for every friend referred. */
    public static int getWalletBalance() {
        return getReferEarnAmount();
    }

    public static void saveUserRating(int rating) {
        prefs().edit().putInt("userRating", rating).apply();
    }

    public static float getSavedUserRating() {
        return prefs().getInt("userRating", 0);
    }

    /** Names the sender in the subject of a feedback mail. */
    public static String getFeedbackSubjectSuffix() {
        return "User " + getUid();
    }
}
