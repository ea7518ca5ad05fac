/*
 * Base activity that finishes itself when it receives the close broadcast, restyles its action bar
 * and asks the Play in-app update service whether an update exists. The update check runs only
 * while CashBoss.isUpdateChecked() is false. onCreate registers the close receiver and, when a
 * check is due, creates the AppUpdateManager and requests update info; a result may start an
 * update flow, and a failure opens the store listing. While the activity is resumed, an
 * install-state listener is registered, and a finished download shows a snackbar whose action
 * completes the update. Every update path either checks appUpdateManager or runs only after it was
 * set.
 */
package app.common;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;

import util.ActivityHelper;
import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

import java.lang.reflect.Field;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Base activity that closes itself on the CLOSE_ACTIVITY broadcast and, once a process, checks
 * for app updates.
 */
public abstract class InAppUpdateActivity extends AppCompatActivity {

    private final String token = "YOUR_TOKEN";
    
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateListener;

    @Override
    public AssetManager getAssets() {
        // Returns the assets of getResources(), so any resources this activity supplies also
        // provide its AssetManager.
        return getResources().getAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so a created activity finishes on
        // the broadcast even while it is stopped.
        registerReceiver(closeReceiver, closeFilter);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        try {
            // Looks up the platform action bar title view by id; if it is absent, the support
            // action bar's private title field is read instead.
            int id = getResources().getIdentifier("action_bar_title", "id", "android");
            TextView titleView = (TextView) findViewById(id);
            if (titleView == null) {
                // Fall back to the action bar's title view via reflection
                Field titleField = getSupportActionBar().getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                titleView = (TextView) titleField.get(getSupportActionBar());
            }
            // Any failure here, such as a null title view or a missing field, is caught below and
            // leaves the default typeface.
            titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        } catch (Throwable e) {
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        // appUpdateManager stays null after the first check, and the lifecycle methods and the snackbar
        // check for that.
        if (!CashBoss.isUpdateChecked()) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            checkForUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            unregisterReceiver(closeReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }

        ActivityHelper.releaseViews(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Removes the listener registered in onResume, so install events reach only a resumed
        // activity.
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new listener is made on each resume. The one unregistered in onPause was the previous
        // instance, so registration and removal stay paired.
        createInstallListener();
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.registerListener(installStateListener);
            // Covers a download that finished while the activity was paused, when no listener was
            // registered to report it.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onUpdateInfoResumed);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Only broadcasts with this exact action match the filter.
     */
    private IntentFilter closeFilter = new IntentFilter("in.welrotro.cashboss.CLOSE_ACTIVITY");

    /*
    * Update tasks
    * */

    private void checkForUpdate() {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(this::onUpdateInfo)
                .addOnFailureListener(this::onUpdateCheckFailed);
    }

    private void createInstallListener() {
        try {
            installStateListener = this::onInstallStateChanged;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void onUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // Marks the update checked whenever a result arrives, even if no flow starts. onCreate checks for
        // updates only while isUpdateChecked() is false.
        CashBoss.setUpdateChecked(true);
        if (appUpdateInfo.updateAvailability() == 2) {
            // Type 0 is used only while updatePriority() is under 4; otherwise type 1 is tried. Each
            // type has its own request code, 111 or 112.
            if (appUpdateInfo.isUpdateTypeAllowed(0) && appUpdateInfo.updatePriority() < 4) {
                // Example: priority 2 with both types allowed starts type 0 with code 111.
                // Priority 5 skips type 0 and starts type 1 with code 112 if that type is allowed;
                // otherwise nothing starts.
                startUpdateFlow(appUpdateInfo, 0, 111);
            } else if (appUpdateInfo.isUpdateTypeAllowed(1)) {
                startUpdateFlow(appUpdateInfo, 1, 112);
            }
        }
    }

    private void onUpdateCheckFailed(Exception e) {
        CashBoss.setUpdateChecked(true);
        Logger.logException(e);
        // A failed check sends the user to the store listing instead of retrying, and the flag set
        // above keeps later activities from checking again.
        openPlayStore();
    }

    private void onInstallStateChanged(InstallState installState) {
        // Status 11 brings up the restart snackbar, 5 and 6 fall back to the store listing, and
        // any other status is ignored.
        if (installState.installStatus() == 11) {
            showUpdateReadySnackbar();
        } else if (installState.installStatus() == 5 || installState.installStatus() == 6) {
            openPlayStore();
        }
    }

    private void onUpdateInfoResumed(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == 11) {
            showUpdateReadySnackbar();
        }
    }

    private void onRestartClicked(View view) {
        // Only reachable from the snackbar, which is shown only when appUpdateManager is set.
        appUpdateManager.completeUpdate();
    }

    private void openPlayStore() {
        // A referrer parameter is appended to the market_uri string, so store visits from this
        // path carry their own source and medium.
        final String uri = getString(R.string.market_uri) + "&referrer=utm_source%3DAppUpdate%26utm_medium%3DInAppFailFallback";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException anfe) {
            String msg = CashBoss.getAppContext().getString(R.string.playstore_not_found);
            Toast.makeText(CashBoss.getAppContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpdateReadySnackbar() {
        if (this.appUpdateManager != null) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "An update is ready for install", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("RESTART", this::onRestartClicked);
            snackbar.setActionTextColor(getResources().getColor(R.color.color_inappupdate_snackbar_action));
            snackbar.setTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        }
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType, int requestId) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, this, requestId);
        } catch (IntentSender.SendIntentException e) {
            Logger.logException(e);
        }
    }

    /** The action bar, under the name VerificationProgressActivity uses; null without one. */
    public ActionBarCompat getActionBarCompat() {
        // The lambda calls getSupportActionBar() each time a title is set, rather than keeping the
        // instance checked here.
        return getSupportActionBar() == null ? null : title -> getSupportActionBar().setTitle(title);
    }

    public interface ActionBarCompat {
        void setActionBarTitle(String title);
    }
}
