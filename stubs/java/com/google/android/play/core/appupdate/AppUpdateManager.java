// Stand-in for Play in-app update's AppUpdateManager: the store answers "no update available" unless a test calls setUpdateInfo.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public class AppUpdateManager {

    private static AppUpdateInfo updateInfo = new AppUpdateInfo(1, 0, 0);

    /** For tests: the store's next answers; null makes the check fail. */
    public static void setUpdateInfo(AppUpdateInfo info) {
        updateInfo = info;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return updateInfo != null ? Tasks.forResult(updateInfo) : Tasks.forException(new Exception("Play store not reachable"));
    }

    // Nothing is ever downloaded, so no install state reaches the listeners.
    public void registerListener(InstallStateUpdatedListener listener) {
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
    }

    public Task<Void> completeUpdate() {
        return Tasks.forResult(null);
    }

    // The update flow is the app's store page, opened for the caller's request code.
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Opens the store page instead of Play's update screen, and returns true even for a
        // disallowed update type, where Play's returns false.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        return true;
    }
}
