/*
 * Runs the app's launch sequence: a privacy disclosure shown until it is accepted, then phone and
 * location permission requests, a notice about installed-app data sharing, an optional or forced
 * update prompt, a connectivity check, advertising id and Firebase instance id lookups, and
 * finally a session check that picks the verification screen or the home screen. Most steps start
 * the next one from a dialog button or an asynchronous callback, in the order checkPermissions,
 * onRequestPermissionsResult, promptForUpdateOrProceed, checkNetworkAndProceed, registerDevice,
 * checkSessionAndNavigate, navigateTo. Progress across launches is kept in default shared
 * preferences under keys such as "ppp", "gi", "av" and "updatePromptShown". Declining the
 * disclosure, cancelling a mandatory permission dialog or the data sharing notice, or leaving a
 * deprecated build finishes the activity.
 */
package in.welrotro.cashboss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import android.preference.PreferenceManager;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import util.Logger;
import util.ActivityHelper;
import util.SessionFlags;
import util.UuidGenerator;
import util.RemoteConfig;
import util.PermissionUtil;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import app.common.InAppUpdateActivity;
import network.InstallInfoResponse;

import in.welrotro.cashboss.activities.AboutUsActivity;
import in.welrotro.cashboss.activities.VerificationActivity;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SplashScreen extends InAppUpdateActivity {
    private static final String TAG = "CashBoss";
    private final String appName = "CashBoss";
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the delayed navigation runnable posted here runs on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Delay applied to every navigateTo call in this class, so the splash stays visible for one
     * second after the session check answers.
     */
    private static int delayMillis = 1000; //1 Second
    /**
     * Holds the last runnable posted by navigateTo so onBackPressed can remove it before it starts
     * the next screen.
     */
    private Runnable pendingRunnable;
    private Context appContext;
    /**
     * Set from saved preferences or from a fresh Firebase token in registerDevice;
     * getSavedRegistrationId returns an empty string rather than null when nothing usable is
     * stored.
     */
    private String registrationId;
    private LinearLayout progressLayout;
    private boolean isDeprecated = false;
    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences;

        setContentView(R.layout.activity_splash);
        ActivityHelper.configure(this);

        appContext = getApplicationContext();

        RelativeLayout parentLayout = findViewById(R.id.parent_layout);
        try {
            // A failure to load the background, including an OutOfMemoryError, is swallowed so the
            // splash still continues with its default background.
            parentLayout.setBackgroundResource(R.drawable.bg_splash);
        } catch (OutOfMemoryError | Exception e) {
        }

        progressLayout = findViewById(R.id.progress_layout);

        preferences = getPreferences();

        // "ppp" is written as true only by onDisclosureAccepted, so the disclosure dialog appears
        // on every launch until the user agrees once.
        if (preferences.getBoolean("ppp", false)) {
            checkPermissions();
        } else {
            showDisclosureDialog(preferences);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;

        // The remote config fetch is started again on every resume, not only on the first launch.
        RemoteConfig.getInstance().fetch();
    }

    @Override
    public void onBackPressed() {
        try {
            // Removing the queued navigation first means pressing back during the one second delay
            // leaves the app instead of opening the next screen after the splash is gone.
            if (pendingRunnable != null)
                handler.removeCallbacks(pendingRunnable);
        } catch (Throwable t) {
            // If removing the callback throws, the activity is finished directly and the default
            // back handling below still runs.
            finish();
        }

        super.onBackPressed();
    }

    private void retryPermissionRequest(final int permissionRequestId, final String[] permissions, DialogInterface dialog, int which) {
        requestPermissions(permissionRequestId, permissions);
    }

    private void exitOnPermissionCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void exitOnUpdateLater(DialogInterface dialog, int which) {
        finish();
    }

    private void onDataSharingAccepted(DialogInterface dialog, int which) {
        // The update prompt or the rest of the launch is started before the install tracking flag
        // is set, and after acceptance checkPermissions and onRequestPermissionsResult skip this
        // notice.
        promptForUpdateOrProceed();
        CashBoss.setAppInstallTracked(true);
    }

    private void exitOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void promptForUpdateOrProceed() {
        // All three update values come from default shared preferences; both flags default to
        // false, so with nothing stored the method falls through to checkNetworkAndProceed.
        boolean canUpdate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("canUpdate", false),
                updatePromptShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("updatePromptShown", false);

        int lastVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("lastVersionCode", 0);

        // The deprecation flag comes only from the launching intent, so a normal launcher start
        // without that extra never shows the forced update dialog.
        isDeprecated = getIntent().getBooleanExtra("isDeprecated", false);
        // A stored version code below -1 resets the update state: for example a stored -5 becomes
        // -1 and both update flags are cleared, so this launch goes straight to
        // checkNetworkAndProceed.
        if (lastVersionCode < -1) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("lastVersionCode", -1);
            editor.putBoolean("canUpdate", false);
            editor.putBoolean("updatePromptShown", false);
            editor.apply();
            canUpdate = false;
        }

        // The optional update prompt appears only once: either button stores updatePromptShown as
        // true, so later launches skip to the network check until that flag is cleared.
        if (canUpdate && !updatePromptShown && !isDeprecated) {

            DialogInterface.OnClickListener noClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkNetworkAndProceed();
                    // Choosing "Maybe later" continues the normal launch; choosing "Yes!" opens
                    // the Play Store listing and finishes the splash, so the launch sequence stops
                    // there.
                    PreferenceManager.getDefaultSharedPreferences(SplashScreen.this).edit().putBoolean("updatePromptShown", true).apply();
                }
            };

            DialogInterface.OnClickListener yesClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=in.welrotro.cashboss"));
                    startActivity(intent);
                    PreferenceManager.getDefaultSharedPreferences(SplashScreen.this).edit().putBoolean("updatePromptShown", true).apply();
                    finish();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("New update available")
                    .setMessage("There's a new version of " + appName + " available on the Play Store. Would you like to update now?")
                    .setPositiveButton("Yes!", yesClicked)
                    .setNegativeButton("Maybe later", noClicked);

            builder.show();
        }  else if (isDeprecated) {

            DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=in.welrotro.cashboss"));
                    startActivity(intent);
                    finish();
                }
            };

            // A deprecated build cannot go further: the dialog cannot be dismissed, and both of
            // its buttons finish the activity, the positive one after opening the store listing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("App too old")
                    .setMessage("This app is too old. Please update the app to get new exciting offers.")
                    .setPositiveButton("Alright", clicked)
                    .setNegativeButton("Maybe later", (dialog, which) -> exitOnUpdateLater(dialog, which))
                    .setCancelable(false);
            builder.show();
        } else {
            checkNetworkAndProceed();
        }
    }

    /*
    Use the saved registration id.
    If not found, fetch a new one from Firebase and save it.
     */
    private void registerDevice() {
        // A stored id is reused only if it was saved by the installed version code; otherwise a
        // new Firebase instance id is requested before the session check.
        registrationId = getSavedRegistrationId(appContext);
        if (registrationId.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // On failure nothing is saved, so the next launch fetches an id again, and the
                    // session is checked without one.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        checkSessionAndNavigate();
                        return;
                    }

                    // The fresh token is saved together with the current version code so a later
                    // upgrade forces a new lookup.
                    registrationId = task.getResult().getToken();
                    saveRegistration(appContext, registrationId);

                    checkSessionAndNavigate();
                }
            });
        } else {
            checkSessionAndNavigate();
        }
    }

    private void checkSessionAndNavigate() {
        // The outcome of the refresh decides the next screen; on success the choice is read from
        // SessionFlags.needsVerification after the refresh completes.
        SessionFlags.refresh(this, new ApiCallback<InstallInfoResponse>() {
            @Override
            public void onSuccess(int what, InstallInfoResponse data) {
                if (SessionFlags.needsVerification) {
                    // User needs to verify their number.
                    navigateTo(VerificationActivity.class, delayMillis);

                    Analytics.logEvent("P_VerfiyNumberPage", new AnalyticsEvent("Source", "R_AppOpen"));
                } else {
                    navigateTo(HomeActivity.class, delayMillis);

                    Analytics.logEvent("P_OfferWall", new AnalyticsEvent("Source", "R_AppOpen"));
                }
            }

            @Override
            public void onError(int what, Throwable t) {
                boolean isPhoneNumberVerifiedOnce = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this).getBoolean("isVerifiedAtLeastOnce", false);

                // The session check failed, but if the number was verified
                // at least once before, continue to the home screen.
                if (isPhoneNumberVerifiedOnce) {
                    navigateTo(HomeActivity.class, delayMillis);
                    Analytics.logEvent("P_OfferWall", new AnalyticsEvent("Source", "R_AppOpen"));
                } else {
                    navigateTo(VerificationActivity.class, delayMillis);
                    Analytics.logEvent("P_VerfiyNumberPage", new AnalyticsEvent("Source", "R_AppOpen"));
                }
            }
        });
    }

    private void navigateTo(final Class<? extends Activity> clazz, long timeoutMillis) {
        // Hiding the progress view signals that the decision is made, while the actual screen
        // change waits for the handler delay.
        progressLayout.setVisibility(View.GONE);

        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this, clazz);
                // Both target screens receive isVerified as true and ACTION_MAIN, whichever branch
                // chose them.
                intent.putExtra("isVerified", true);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so back from the next screen
                // does not return here.
                finish();
            }
        };
        handler.postDelayed(pendingRunnable, timeoutMillis);
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is turned into an unchecked exception,
            // which ends whichever caller asked for the version code.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the saved registration id, or an empty string
     * if none is saved or the app version changed.
     */
    private String getSavedRegistrationId(Context context) {
        final SharedPreferences prefs = this.getPreferences();
        String registrationId = prefs.getString("gi", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Ignore the saved id if it was stored by another app version.
        int registeredVersion = prefs.getInt("av", Integer.MIN_VALUE);
        int currentVersion = getVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getPreferences() {
        // Reads the default shared preferences through the application context, so the result does
        // not depend on this activity instance.
        return PreferenceManager.getDefaultSharedPreferences(CashBoss.getAppContext());
    }

    /**
     * Request GPS and Phone permissions.
     */
    private void checkPermissions() {
        List<Integer> resultsList = new ArrayList<>();
        String dialogMessage = "", dialogMessageTitle = "";
        // Picks which group is requested first: the phone group wins when both are missing, and -1
        // means nothing is missing.
        int forceRequestId = -1;

        if (!PermissionUtil.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            resultsList.add(126);
            dialogMessage += "<b>DEVICE</b><br>" + getString(R.string.permission_phone_message) + "<p></p>";
            dialogMessage += "<b>PHONE NUMBER</b><br>" + getString(R.string.permission_phone_message_1) + "<p></p>";
            // Only the phone case sets a title; onPermissionDenied uses that title as the
            // follow-up message, and its absence lets a denied location request continue without
            // the permission.
            dialogMessageTitle = "Phone permission is mandatory for proper working of this app.";
            forceRequestId = 126;
        }
        if (!PermissionUtil.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            resultsList.add(125);
            dialogMessage += "<b>LOCATION</b><br>" + getString(R.string.permission_location_message) + "<p></p>";
            if (forceRequestId == -1)
                forceRequestId = 125;
        }

        // Example: with neither phone nor location granted, the list holds 126 and 125, the
        // message has three sections, and only the phone permission is requested now; location is
        // asked for in onRequestPermissionsResult after phone is granted.
        if (resultsList.size() > 0) {
            if (forceRequestId == 126) {
                requestPermissionsWithDialog(dialogMessage, dialogMessageTitle, forceRequestId, Manifest.permission.READ_PHONE_STATE);
            } else if (forceRequestId == 125) {
                requestPermissionsWithDialog(dialogMessage, dialogMessageTitle, forceRequestId, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            // With both permissions already granted the permission dialogs are skipped, and the
            // data sharing notice appears only while install tracking is not yet recorded.
            if (CashBoss.isAppInstallTracked()) {
                promptForUpdateOrProceed();
            } else {
                showDataSharingNotice(
                        "<p>We track which apps are installed on your device to confirm your task completion and provide you with better offers." +
                                "<br><br>" +
                                "<b>Data Sharing With Third Parties</b><br>" +
                                "We also share user's installed application data with our third-party partners, who are primarily survey partners.<br>This data is utilized to display personalized surveys within the app and help you earn more money." +
                                "</p>"
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are judged by checking the permissions again instead of reading grantResults,
        // and the phone grant must come before the device id is generated from the now readable
        // phone state.
        if (requestCode == 126 && PermissionUtil.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            try {
                CashBoss.setUuid(new UuidGenerator(this).generate().toString());
            } catch (Exception e) {
                Logger.logException(e);
            }

            // Location is requested right after a phone grant, so the 125 branches below handle
            // the second step of the chain.
            requestPermissions(125, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (
                requestCode == 126 &&
                        !PermissionUtil.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            // A denied phone permission is asked for again through a dialog whose cancel button
            // finishes the activity, so the launch cannot continue without it.
            requestPermissionsWithRationale(
                    "Phone permission is mandatory for proper working of this app.",
                    126,
                    Manifest.permission.READ_PHONE_STATE
            );
        } else if (
                requestCode == 125 &&
                        PermissionUtil.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (CashBoss.isAppInstallTracked()) {
                promptForUpdateOrProceed();
            } else {
                showDataSharingNotice(
                        "<p>We track which apps are installed on your device to confirm your task completion and provide you with better offers." +
                                "<br><br>" +
                                "<b>Data Sharing With Third Parties</b><br>" +
                                "We also share user's installed application data with our third-party partners, who are primarily survey partners.<br>This data is utilized to display personalized surveys, provide better tasks/offers within the app and help you earn more money." +
                                "</p>"
                );
            }
        } else {
            // Reached for a location result without fine location and for any other request code;
            // cancelling this dialog also finishes the activity.
            requestPermissionsWithRationale(
                    "We need location data because we send location specific offers and surveys.",
                    125,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            );
        }
    }

    private void requestPermissionsWithRationale(String message, int requestId, String... permissions) {
        DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same request code and permission list are reused, so the result comes back
                // into onRequestPermissionsResult on the matching branch.
                requestPermissions(requestId, permissions);
            }
        };

        PermissionUtil.showDialog(this, message, okClicked, ((dialog, which) -> exitOnPermissionCancel(dialog, which)));
    }

    private void requestPermissionsWithDialog(String message, String permissionDenyMessage, int requestId, String... permissions) {
        PermissionUtil.showRationaleDialog(
                this,
                message,
                ((dialog, which) -> retryPermissionRequest(requestId, permissions, dialog, which)),
                ((dialog, which) -> onPermissionDenied(requestId, permissionDenyMessage, permissions, dialog, which))
        );
    }

    private void onPermissionDenied(int requestId, String permissionDenyMessage, String[] permissions, DialogInterface dialog, int which) {
        // Declining the location rationale, or any rationale with no follow-up message, proceeds
        // without the permission; declining the phone rationale leads to the stricter dialog whose
        // cancel finishes the activity.
        if (requestId == 125 || TextUtils.isEmpty(permissionDenyMessage)) {
            promptForUpdateOrProceed();
        } else {
            requestPermissionsWithRationale(permissionDenyMessage, requestId, permissions);
        }
    }

    /**
     * Alerts the user about data sharing.
     */
    private void showDataSharingNotice(String message) {
        // Accepting continues the launch and records install tracking; cancelling finishes the
        // activity.
        PermissionUtil.showDialog(this, message, (dialog, which) -> onDataSharingAccepted(dialog, which), ((dialog, which) -> exitOnCancel(dialog, which)));
    }

    private void onDisclosureAccepted(SharedPreferences preferences, DialogInterface dialog, int which) {
        dialog.cancel();
        // The flag is stored before permissions are checked, so a crash or exit during the
        // permission steps does not bring the disclosure back on the next launch.
        preferences.edit().putBoolean("ppp", true).apply();
        checkPermissions();
    }

    private void onDisclosureDeclined(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    private void showDisclosureDialog(final SharedPreferences preferences) {
        // The whole phrase "privacy policy" becomes a clickable span that opens the privacy page
        // in AboutUsActivity.
        CharSequence msg = TextUtils.concat("By using the app, you agree to the ", makePrivacyLink("privacy policy"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Disclosure")
                .setMessage(msg)
                .setPositiveButton("YES, I AGREE", (dialog, which) -> onDisclosureAccepted(preferences, dialog, which))
                .setNegativeButton("NO", (dialog, which) -> onDisclosureDeclined(dialog, which));
        try {
            final AlertDialog dialog = builder.show();
            final TextView message = dialog.findViewById(android.R.id.message);
            // The message view exists only after show, and without LinkMovementMethod the
            // clickable span would not receive taps; any failure here, such as a missing view, is
            // sent to Crashlytics and the dialog stays shown without a working link.
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (final Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private CharSequence makePrivacyLink(final CharSequence message) {
        final SpannableString spanString = new SpannableString(message);
        final ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                Intent intent = new Intent(SplashScreen.this, AboutUsActivity.class);
                intent.putExtra("url", HomeActivity.privacyUrl);
                SplashScreen.this.startActivity(intent);
            }
        };
        // The span covers the whole text from index 0 to its length, with no extra span flags.
        spanString.setSpan(termsSpan, 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * Check internet connection and proceed.
     */
    private void checkNetworkAndProceed() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only a network in the CONNECTED state counts; when it is missing or still connecting, a
        // toast is shown and the launch stops on the splash with nothing else started.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        if (isConnected) {
            // The advertising id is looked up only when none is held yet; both paths end in
            // registerDevice.
            if (CashBoss.getGaid() != null)
                registerDevice();
            else
                fetchAdvertisingId();
        } else {
            Toast.makeText(this, "Please Check Internet Connection. And try again", Toast.LENGTH_LONG).show();
        }
    }

    /*
    Fetch the AAID
     */
    private void fetchAdvertisingId() {
        ApiTask<Void, Void, Void> adTask = new ApiTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;

                try {
                    // The advertising id lookup blocks, so it runs in the background step of the
                    // task; the listed Play services and I/O failures are ignored, and any other
                    // failure is reported to Crashlytics.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplashScreen.this.getBaseContext());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignored) {
                } catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }

                if (adInfo != null) {
                    String advertisingId = adInfo.getId();
                    adInfo.isLimitAdTrackingEnabled();

                    // When no info was obtained the stored advertising id is left unchanged, and a
                    // later launch tries the lookup again.
                    CashBoss.setGaid(advertisingId);
                }

                // registerDevice is sent back to the UI thread whether or not the advertising id
                // was obtained, so a failed lookup does not stall the launch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerDevice();
                    }
                });

                return null;
            }
        };
        adTask.execute();
    }

    private void saveRegistration(Context context, String gcmRegistrationId) {
        final SharedPreferences prefs = getPreferences();
        int appVersion = getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gi", gcmRegistrationId);
        // The version code is stored beside the id so getSavedRegistrationId can reject an id
        // saved by a different build.
        editor.putInt("av", appVersion);
        editor.apply();
    }

    public void requestPermissions(final int requestCode, final String... permissions) {
        // The varargs are copied into a fresh array before being passed on.
        String[] payload = new String[permissions.length];
        int i = 0;

        for (String s : permissions)
            payload[i++] = s;

        // The request code passed here comes back unchanged to onRequestPermissionsResult, which
        // is how the phone request 126 and the location request 125 are told apart.
        ActivityCompat.requestPermissions(this, payload, requestCode);
    }
}
