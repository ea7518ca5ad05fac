// Stand-in for Play in-app update's AppUpdateManagerFactory (com.google.android.play:app-update).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
