// Stand-in for Play in-app update's AppUpdateInfo: the store's answer, with the real int codes (availability 1 = none, 2 = available; type 0 flexible, 1 immediate).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final int updateAvailability;
    private final int installStatus;
    private final int updatePriority;
    private final int[] allowedUpdateTypes;

    /**
     * The constructor is public so tests can build answers; Play's AppUpdateInfo is created by the
     * library, not by apps.
     */
    public AppUpdateInfo(int updateAvailability, int installStatus, int updatePriority, int... allowedUpdateTypes) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.updatePriority = updatePriority;
        this.allowedUpdateTypes = allowedUpdateTypes;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    public int updatePriority() {
        return updatePriority;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        for (int type : allowedUpdateTypes) {
            if (type == updateType) return true;
        }
        return false;
    }
}
