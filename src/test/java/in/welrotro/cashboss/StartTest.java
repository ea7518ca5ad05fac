/*
 * Base class for startup tests: it opens SplashScreen through a full Robolectric lifecycle, seeds
 * a device that has already passed the first-run prompts, and follows the splash screen to the
 * intent it starts.
 */
package in.welrotro.cashboss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTest;

/**
 * Starts the app from SplashScreen as a launch does, and follows it to the screen it opens.
 */
public abstract class StartTest extends AppTest {

    /**
     * The app's default preferences, which the screens read, so tests can seed and inspect flags
     * such as 'ppp'.
     */
    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A device that accepted the disclosure, granted the permissions and saw the data notice. */
    protected static void setUpDevice() {
        // Each step skips one prompt: 'ppp' the disclosure, the tracked flag the data notice, the
        // grants the permission requests.
        prefs().edit().putBoolean("ppp", true).commit();
        CashBoss.setAppInstallTracked(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected static SplashScreen launch() {
        // setup() runs the lifecycle through resume, so startup prompts and requests have already
        // begun.
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    /** Waits for the session check, lets the 1 s navigation delay pass and returns the intent it started. */
    protected static Intent nextScreen(SplashScreen splash) {
        // The answer comes from another thread, hence polling; after it the screen still waits a
        // second before starting anything.
        waitFor(() -> splash.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null if nothing was started.
        return shadowOf(splash).getNextStartedActivity();
    }
}
