/*
 * Application subclass that stores itself in a static field on creation, so static accessors can
 * reach a Context from anywhere. Most accessors are thin getters and setters over the preferences
 * from PreferenceStore, written with apply, which updates memory at once and disk later. A few
 * values live only in memory and reset with the process: the update flag, verification codes, test
 * and tracking flags, and the bank account list. The executors are created on first use. onCreate
 * must have run before any accessor is called, since they all go through instance.
 */
package in.welrotro.cashboss;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analytics.Analytics;
import in.welrotro.cashboss.receivers.PackageReceiver;
import network.ApiConfig;
import network.BankAccount;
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
        // Set first, because every static accessor reads instance, including anything reached
        // while the receiver is registered below.
        instance = this;
        // A setting that points the app at another server (the local stub server); the default stays.
        String apiUrl = System.getProperty("cashboss.apiUrl");
        if (apiUrl != null) {
            ApiConfig.apiUrl = apiUrl;
        }
        registerPackageReceiver();
    }

    public static Context getAppContext() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceStore.getPrefs(instance);
    }

    /**
     * Synchronized so that threads racing on first use get the same executor; tasks submitted here
     * run one at a time, in submission order.
     */
    public static synchronized ExecutorService getSingleExecutor() {
        if (singleExecutor == null) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        return singleExecutor;
    }

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) {
            // At most four threads run at once; further tasks wait in the queue.
            threadPool = Executors.newFixedThreadPool(4);
        }
        return threadPool;
    }

    public static String getUid() {
        // Null until setUserId has stored one, e.g. before sign-up or after the preferences are
        // cleared.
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
    public static int getBalance() {
        // 0 when no balance has been stored yet.
        return prefs().getInt("balance", 0);
    }

    public static void setBalance(int balance) {
        prefs().edit().putInt("balance", balance).apply();
    }

    // ---- session and start ----

    /** True once this process has checked the store for an update (InAppUpdateActivity checks once). */
    private static boolean updateChecked;

    /**
     * Kept only in memory, so a new process starts at false and checks again.
     */
    public static boolean isUpdateChecked() {
        return updateChecked;
    }

    public static void setUpdateChecked(boolean checked) {
        updateChecked = checked;
    }

    /** The install indicator ("ind") the server gave this device; null until the session check. */
    public static String getInstallIndicator() {
        return prefs().getString("ind", null);
    }

    public static void setInstallIndicator(String indicator) {
        prefs().edit().putString("ind", indicator).apply();
    }

    /** The key ("ai") that names this app to the server. */
    public static String getApiKey() {
        return "cashboss-android";
    }

    /** Records the event a second later, off the screen change that triggers it. */
    public static void sendEventDelayed(final String event) {
        // Posted to the main looper, so the event is logged on the main thread even when this is
        // called from a background thread, 1000 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Analytics.logEvent(event, null), 1000);
    }

    // ---- verification ----

    /** The code being verified, as VerificationActivity holds it. */
    public static String otpCode;
    /** The code being verified, as VerificationProgressActivity holds it. */
    public static String verificationCode;
    /**
     * Both flags are kept only in memory and start at false in every new process.
     */
    public static boolean isTestMode = false;
    public static boolean trackingEnabled = false;

    public static String getPhoneNumber() {
        return prefs().getString("phone", null);
    }

    public static void setPhoneNumber(String phone) {
        prefs().edit().putString("phone", phone).apply();
    }

    /** When the last OTP was sent (0 after sign-up). */
    public static void setNextValidationTime(long time) {
        prefs().edit().putLong("nextValidationTime", time).apply();
    }

    // ---- home ----

    /**
     * Keeps the balance reply: the wallet balance, the balance each way of spending it needs
     * (mp recharge, mbp wallet transfer, mwp bank transfer) and the bank withdrawal limits (w).
     */
    public static void saveBalance(network.BalanceResponse balance) {
        // The balance goes through setBalance, then the three minimums and the limits go in one
        // edit; the limits object is stored as Gson JSON, which getWithdrawalLimits reads back.
        setBalance(balance.getBalance());
        prefs().edit().putInt("minRecharge", balance.getMinPayout())
                .putInt("minWalletTransfer", balance.getMinBonusPayout())
                .putInt("minBankTransfer", balance.getMinWithdrawPayout())
                .putString("withdrawalLimits", new com.google.gson.Gson().toJson(balance.withdrawBalance)).apply();
    }

    /** The balance a mobile recharge needs. */
    public static int getMinRecharge() {
        return prefs().getInt("minRecharge", 0);
    }

    /** The balance a bank transfer needs. */
    public static int getMinBankTransfer() {
        return prefs().getInt("minBankTransfer", 0);
    }

    /** The balance a wallet transfer needs. */
    public static int getMinWalletTransfer() {
        return prefs().getInt("minWalletTransfer", 0);
    }

    /** The bank withdrawal limits: min and max a time, daily. */
    public static in.welrotro.cashboss.model.BaseBalanceModel getWithdrawalLimits() {
        // With nothing saved, the default "{}" yields an object whose fields all hold their
        // default values rather than a null result.
        return new com.google.gson.Gson().fromJson(prefs().getString("withdrawalLimits", "{}"), in.welrotro.cashboss.model.BaseBalanceModel.class);
    }

    public static DeviceHelper getDeviceHelper() {
        // A new helper on every call; it holds no state of its own.
        return new DeviceHelper();
    }

    public static class DeviceHelper {
        public com.squareup.picasso.Picasso getImageLoader() {
            return com.squareup.picasso.Picasso.with(instance);
        }
    }

    // ---- offers ----

    /** From Android 8 on, package installs and removals reach only a receiver registered at run time. */
    private void registerPackageReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, so a filter without this scheme would
            // match none of them.
            filter.addDataScheme("package");
            // Registered once per process from onCreate on the application itself, so it lasts as
            // long as the process.
            registerReceiver(new PackageReceiver(), filter);
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 is enough: the lookup only has to succeed or throw NameNotFoundException.
            instance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getWifiMacAddress() {
        WifiManager wifiManager = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
        // Null when the Wi-Fi service can't be obtained.
        return wifiManager == null ? null : wifiManager.getConnectionInfo().getMacAddress();
    }

    /** Keeps an install report that failed, so that PackageReceiver.sendFailedReports sends it again. */
    public static void saveInstalledPackage(String offerId, String trackingId, int status, long time) {
        // Stored as one comma-separated line whose first word tells the kinds apart, e.g. offer
        // "42", tracking "t7", status 1, time 5000 gives install,42,t7,1,5000.
        saveFailedReport("install," + offerId + "," + trackingId + "," + status + "," + time);
    }

    /** Keeps an offer cancel that failed, so that PackageReceiver.sendFailedReports sends it again. */
    public static void saveUninstalledPackage(String offerId, long time) {
        // The same example gives cancel,42,5000.
        saveFailedReport("cancel," + offerId + "," + time);
    }

    private static void saveFailedReport(String report) {
        // The set from getStringSet is copied, because the stored instance must not be modified in
        // place. As a set, it keeps an identical report saved twice only once.
        Set<String> reports = new HashSet<>(prefs().getStringSet("failedReports", new HashSet<String>()));
        reports.add(report);
        prefs().edit().putStringSet("failedReports", reports).apply();
    }

    // ---- bank ----

    /** The user's bank accounts as last fetched or added: a cache for this process. */
    private final List<BankAccount> bankAccounts = new ArrayList<>();

    /** The cached list itself, so a selection made on its items is seen by getSelectedBankAccount. */
    public static List<BankAccount> getBankAccounts() {
        return instance.bankAccounts;
    }

    public static void setBankAccounts(List<BankAccount> accounts) {
        // The list is cleared and refilled in place rather than replaced, so lists returned
        // earlier by getBankAccounts stay current.
        instance.bankAccounts.clear();
        instance.bankAccounts.addAll(accounts);
    }

    public static void saveBankAccount(BankAccount account) {
        // Appended without a duplicate check, so the same account added twice appears twice.
        instance.bankAccounts.add(account);
    }

    public static void removeBankAccount(String accountNumber) {
        // Removes every account with this number; equals is called on each stored number, so those
        // numbers must not be null.
        instance.bankAccounts.removeIf(account -> account.accountNumber.equals(accountNumber));
    }

    /** Clears the bank account selection. */
    public static void clearBankAccountSelection() {
        for (BankAccount account : instance.bankAccounts) {
            account.isSelected = false;
        }
    }

    public static BankAccount getSelectedBankAccount() {
        // Returns the first selected account in list order, or null when none is selected or the
        // list is empty.
        for (BankAccount account : instance.bankAccounts) {
            if (account.isSelected) {
                return account;
            }
        }
        return null;
    }

    // ---- competitions ----

    public static void setUserLevel(int level) {
        prefs().edit().putInt("level", level).apply();
    }

    // ---- profile ----

    /** What a user earns for each friend who joins (the referral reply's amt). */
    public static int getReferEarnAmount() {
        return prefs().getInt("referEarnAmount", 0);
    }

    public static void setReferEarnAmount(int amount) {
        prefs().edit().putInt("referEarnAmount", amount).apply();
    }

    public static void saveUserRating(int rating) {
        prefs().edit().putInt("userRating", rating).apply();
    }

    public static float getSavedUserRating() {
        return prefs().getInt("userRating", 0);
    }

    /** Names the sender in the subject of a feedback mail. */
    public static String getFeedbackSubjectSuffix() {
        // uid is read at call time; before sign-up it is null and the suffix reads "User null".
        return "User " + getUid();
    }
}
