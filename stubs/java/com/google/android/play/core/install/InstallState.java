// Stand-in for Play in-app update's InstallState (real int codes: 5 failed, 6 canceled, 11 downloaded).
package com.google.android.play.core.install;

public abstract class InstallState {

    public abstract int installStatus();
}
