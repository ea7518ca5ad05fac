package in.welrotro.cashboss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import prefs.PreferenceStore;

import util.ActivityHelper;
import helpers.JsonSerializer;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ApiCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import network.ApiClient;
import network.ApiRequest;
import network.InstallRequest;
import network.InstallResponse;
import network.OfferCancelRequest;
import network.OfferCancelResponse;

public class PackageReceiver extends BroadcastReceiver
{
    /**
     * Shared by every receiver instance and keyed by package name. Each value is "offerId" or
     * "offerId,trackingId". It is kept as JSON under "lpkgs".
     */
    public static HashMap<String, String> packageOffers = new HashMap<>();

    private String offerId = "";
    private String trackingId = "";

    // Load the saved package-to-offer map.
    public PackageReceiver()
    {
        super();
        // Every new instance reloads the map from preferences, replacing whatever the static field
        // held before.
        loadPendingPackages();
    }

    static void savePackageMap()
    {
        commitPackageMap();
    }

    @SuppressWarnings("unchecked")
    private static void loadPendingPackages()
    {
        try
        {
            SharedPreferences preferences = PreferenceStore.getPrefs(CashBoss.getAppContext());
            String savedJsonMap = preferences.getString("lpkgs", null);
            // A missing key gives an empty map. A parse or cast failure also ends in the catch
            // with an empty map, so stored data that cannot be read is dropped.
            packageOffers = (savedJsonMap == null) ?
                    new HashMap<String, String>() :
                    (HashMap<String, String>) JsonSerializer.fromJson(savedJsonMap);
        }
        catch (Exception e)
        {
            packageOffers = new HashMap<>();
        }
    }

    /**
     * A serialization IOException is swallowed, so the map then lives only in memory. apply()
     * writes asynchronously.
     */
    private static void commitPackageMap()
    {
        try
        {
            String packageString = JsonSerializer.toJson(packageOffers);
            PreferenceStore.getPrefs(CashBoss.getAppContext()).
                    edit().putString("lpkgs", packageString).apply();
        }
        catch (IOException e)
        {
        }
    }


    /**
     * The first offer recorded for a package wins. Later calls for the same package change nothing
     * and write nothing.
     */
    public static void addPendingPackage(String pkg, String offerInfo)
    {
        if (!packageOffers.containsKey(pkg))
        {
            packageOffers.put(pkg, offerInfo);
            commitPackageMap();
        }
    }

    /**
     * The offer screen's name for addPendingPackage. The stored map is read first, so a call in a
     * process that has no receiver yet keeps the offers recorded before.
     */
    public static void savePendingInstall(String pkg, String offerInfo)
    {
        loadPendingPackages();
        addPendingPackage(pkg, offerInfo);
    }

    /**
     * Sends again the reports that failed before (kept by CashBoss.saveInstalledPackage and
     * saveUninstalledPackage). A report that fails again is kept again.
     */
    public static void sendFailedReports()
    {
        SharedPreferences preferences = PreferenceStore.getPrefs(CashBoss.getAppContext());
        Set<String> reports = preferences.getStringSet("failedReports", new HashSet<String>());
        preferences.edit().remove("failedReports").apply();
        for (String report : reports)
        {
            final String[] r = report.split(",", -1);
            if (r[0].equals("install"))
                new InstallRequest(CashBoss.getUid(), new InstallResponse(CashBoss.getAppContext()),
                        new ApiCallback<InstallResponse>()
                        {
                            @Override
                            public void onFailure(int errorCode, Throwable t)
                            {
                                CashBoss.saveInstalledPackage(r[1], r[2], Integer.parseInt(r[3]), Long.parseLong(r[4]));
                            }

                            @Override
                            public void onSuccess(int status, InstallResponse response)
                            {
                            }
                        }).addParam("uid", CashBoss.getUid()).addParam("at", CashBoss.getAccessToken()).
                        addParam("ti", r[2]).addParam("ts", Integer.parseInt(r[3])).addParam("oi", r[1]).build().
                        execute(CashBoss.getSingleExecutor());
            else
                new OfferCancelRequest(CashBoss.getUid(), new OfferCancelResponse(CashBoss.getAppContext()),
                        new ApiCallback<OfferCancelResponse>()
                        {
                            @Override
                            public void onFailure(int errorCode, Throwable t)
                            {
                                CashBoss.saveUninstalledPackage(r[1], Long.parseLong(r[2]));
                            }

                            @Override
                            public void onSuccess(int status, OfferCancelResponse response)
                            {
                            }
                        }).addParam("uid", CashBoss.getUid()).addParam("at", CashBoss.getAccessToken()).
                        addParam("oi", r[1]).build().execute(CashBoss.getSingleExecutor());
        }
    }

    public static void sendInstalledPackages(final String packageName)
    {
        Context context = CashBoss.getAppContext();
        String persistedPackage = PreferenceStore.getPrefs(context)
                .getString("activityInstalledPackages", null);
        JSONArray array;
        try
        {
            // A missing value becomes "", which JSONArray rejects. The catch then starts an empty
            // array, and unreadable stored data is handled the same way.
            persistedPackage = persistedPackage == null ? "" : persistedPackage;
            array = new JSONArray(persistedPackage);
        }
        catch (Exception e)
        {
            array = new JSONArray();
        }

        // A null or empty name adds nothing, so such a call only resends the stored backlog.
        if (!TextUtils.isEmpty(packageName))
            array.put(packageName);

        if (array.length() == 0)
            return;

        final JSONArray jsonArray = array;
        new ApiRequest(new ApiClient(CashBoss.getAppContext()),
                new ApiCallback<ApiClient>()
                {
                    @Override
                    public void onFailure(int errorCode, Throwable t)
                    {
                        // On failure the whole batch, including the new name, is stored for the
                        // next call. On success the stored backlog is cleared.
                        PreferenceStore.getPrefs(CashBoss.getAppContext())
                                .edit().putString("activityInstalledPackages", jsonArray.toString()).apply();
                    }

                    @Override
                    public void onSuccess(int status, ApiClient response)
                    {
                        PreferenceStore.getPrefs(CashBoss.getAppContext())
                                .edit().remove("activityInstalledPackages").apply();
                    }
                })
                .setParams(1, array)
                .execute(CashBoss.getSingleExecutor());
    }

    /**
     * Mirrors sendInstalledPackages, but uses its own preference key and passes 0 instead of 1 as
     * the first parameter.
     */
    public static void sendUninstalledPackages(final String packageName)
    {
        Context context = CashBoss.getAppContext();
        String persistedPackage = PreferenceStore.getPrefs(context)
                .getString("activityUninstalledPackages", null);
        JSONArray array;
        try
        {
            persistedPackage = persistedPackage == null ? "" : persistedPackage;
            array = new JSONArray(persistedPackage);
        }
        catch (Exception e)
        {
            array = new JSONArray();
        }

        if (!TextUtils.isEmpty(packageName))
            array.put(packageName);

        if (array.length() == 0)
            return;

        final JSONArray jsonArray = array;
        new ApiRequest(new ApiClient(CashBoss.getAppContext()),
                new ApiCallback<ApiClient>()
                {
                    @Override
                    public void onFailure(int errorCode, Throwable t)
                    {
                        PreferenceStore.getPrefs(CashBoss.getAppContext())
                                .edit().putString("activityUninstalledPackages", jsonArray.toString()).apply();
                    }

                    @Override
                    public void onSuccess(int status, ApiClient response)
                    {
                        PreferenceStore.getPrefs(CashBoss.getAppContext())
                                .edit().remove("activityUninstalledPackages").apply();
                    }
                })
                .setParams(0, array)
                .execute(CashBoss.getSingleExecutor());
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        sendFailedReports();
        String packageName = null;
        String dataString = intent.getDataString();
        // For data "package:com.example.app", splitting on the quoted literal gives ["",
        // "com.example.app"], so index 1 is the name.
        boolean startsWithPackage = dataString != null && dataString.startsWith("package:");
        if (startsWithPackage)
            packageName = dataString.split(Pattern.quote("package:"))[1];

        if (Intent.ACTION_PACKAGE_REMOVED.contentEquals(intent.getAction()))
        {
            // A removal that is part of a replace, such as an app update, is skipped, so updating
            // an app never cancels its offer.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!replacing && packageName != null)
            {
                for (Map.Entry entry : packageOffers.entrySet())
                {
                    // Names are matched ignoring case. Only the first match is handled because of
                    // the break.
                    if (((String) entry.getKey()).equalsIgnoreCase(packageName))
                    {
                        String s = (String) entry.getValue();
                        if (s.contains(","))
                        {
                            String[] details = s.split(",");
                            offerId = details[0] != null ? details[0] : "";
                        }
                        else
                            offerId = s;

                        final String removedPackage = packageName;
                        new OfferCancelRequest(CashBoss.getUid(), new OfferCancelResponse(context),
                                new ApiCallback<OfferCancelResponse>()
                                {
                                    @Override
                                    public void onFailure(int errorCode, Throwable t)
                                    {
                                        // The entry is removed inside the callback, which runs
                                        // after the loop has already stopped at the break. The
                                        // mapping is dropped whether the request succeeds or
                                        // fails.
                                        packageOffers.remove(removedPackage);
                                        savePackageMap();
                                        // On failure the uninstall is also recorded locally with
                                        // the current time.
                                        CashBoss.saveUninstalledPackage(offerId, ActivityHelper.currentTime());
                                    }

                                    @Override
                                    public void onSuccess(int status, OfferCancelResponse response)
                                    {
                                        packageOffers.remove(removedPackage);
                                        savePackageMap();
                                    }
                                }).addParam("uid", CashBoss.getUid()).addParam("at", CashBoss.getAccessToken()).
                                addParam("oi", offerId).build().execute(CashBoss.getSingleExecutor());
                        break;
                    }
                }
                // Reported to the uninstall batch whether or not an offer matched.
                sendUninstalledPackages(packageName);
            }
        }
        else if (Intent.ACTION_PACKAGE_ADDED.contentEquals(intent.getAction()))
        {
            if (packageName != null)
            {
                for (Map.Entry entry : packageOffers.entrySet())
                {
                    if (((String) entry.getKey()).equalsIgnoreCase(packageName))
                    {
                        // Stored value is either "offerId" or "offerId,trackingId".
                        String s = (String) entry.getValue();
                        if (s.contains(","))
                        {
                            String[] details = s.split(",");
                            offerId = details[0] == null ? "" : details[0];
                            trackingId = details[1] != null ? details[1] : "";
                        }
                        else
                            offerId = s;

                        // The mapping is kept after an install, so a later removal can still
                        // cancel the offer.
                        new InstallRequest(CashBoss.getUid(),
                                new InstallResponse(context),
                                new ApiCallback<InstallResponse>()
                                {
                                    @Override
                                    public void onFailure(int errorCode, Throwable t)
                                    {
                                        // Only a failed request is recorded locally. Success
                                        // leaves no local trace.
                                        CashBoss.saveInstalledPackage(offerId, trackingId, 4, ActivityHelper.currentTime());
                                    }

                                    @Override
                                    public void onSuccess(int status, InstallResponse response)
                                    {
                                    }
                                }).addParam("uid", CashBoss.getUid()).
                                addParam("at", CashBoss.getAccessToken()).addParam("ti", trackingId).
                                addParam("ts", 4).addParam("oi", offerId).build().
                                execute(CashBoss.getSingleExecutor());
                        Analytics.logEvent("R_InstallApp",
                                new AnalyticsEvent("OfferId", offerId), 1L);
                        break;
                    }
                }
                // Reported to the install batch whether or not an offer matched.
                sendInstalledPackages(packageName);
            }
        }
    }
}
