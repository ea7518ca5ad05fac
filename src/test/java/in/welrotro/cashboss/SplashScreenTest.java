/*
 * Robolectric tests drive SplashScreen through each startup gate in turn: the first-run
 * disclosure, the permission explanation and requests, the data-sharing notice, the update
 * prompts, the connectivity check, and the session check that routes to VerificationActivity or
 * HomeActivity. Each test seeds state that outlives a launch, such as shared preferences, static
 * CashBoss flags, stub-server routes or shadows. It then launches through the StartTest helpers
 * and answers the latest dialog with click. Several tests launch twice, because a prompt accepted
 * once must not return, and tests that change static fakes reset them in finally blocks.
 */
package in.welrotro.cashboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.iid.FirebaseInstanceId;

import in.welrotro.cashboss.activities.AboutUsActivity;
import in.welrotro.cashboss.activities.VerificationActivity;

import java.io.IOException;

import network.ApiConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.SessionApi;
import server.StubServer;
import util.SessionFlags;

public class SplashScreenTest extends StartTest {

    /**
     * Robolectric keeps the most recently created dialog, so after a launch that creates none this
     * still returns the earlier one; the assertSame checks below rely on that to prove no new
     * dialog appeared.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles the main looper after the press so that whatever the button listener posts, such as a
     * next dialog or a finish, has happened before the next assertion.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reduces a started intent to its target class name; an implicit or null intent would throw
     * here.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstRunShowsTheDisclosure() {
        // No 'ppp' preference is stored yet, so the launch opens with the disclosure.
        SplashScreen splash = launch();
        assertEquals("Disclosure", shadowOf(dialog()).getTitle());
        // The link is simulated by calling the first ClickableSpan of the Spanned message
        // directly; it must open AboutUsActivity with the privacy URL in the 'url' extra.
        TextView message = dialog().findViewById(android.R.id.message);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        Intent about = shadowOf(splash).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), screen(about));
        assertEquals(HomeActivity.privacyUrl, about.getStringExtra("url"));

        // Accepting stores 'ppp' as true and moves straight on to the permissions explanation.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("ppp", false));
        assertEquals("Permissions required", shadowOf(dialog()).getTitle());

        // Removing 'ppp' makes the next launch a first run again, so the decline path runs on a
        // fresh activity.
        prefs().edit().remove("ppp").commit();
        SplashScreen declined = launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertFalse(prefs().getBoolean("ppp", false));
    }

    @Test
    public void permissionsAreExplainedAndRequested() {
        // 'ppp' skips the disclosure, and without setUpDevice no permission is granted, so the
        // explanation dialog comes first.
        prefs().edit().putBoolean("ppp", true).commit();
        SplashScreen denied = launch();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("LOCATION"));
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button requests permissions with code 126; Robolectric only records the
        // request, so the test delivers the denial itself.
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(126, request.requestCode);
        denied.onRequestPermissionsResult(126, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Phone permission is mandatory for proper working of this app.", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(denied.isFinishing());

        // A second launch repeats the request; READ_PHONE_STATE is granted in the shadow
        // application before the result is reported, so the granted result and the package manager
        // agree.
        SplashScreen splash = launch();
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(126, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted phone permission leads to a stored uuid and then a second request, with code
        // 125, whose two location results are both denied here.
        assertNotNull(CashBoss.getUuid());
        request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(125, request.requestCode);
        splash.onRequestPermissionsResult(125, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("We need location data"));
    }

    @Test
    public void dataSharingNoticeUntilAcceptedOnce() {
        setUpDevice();
        // setUpDevice marks the install as tracked; clearing the flag brings the data-sharing
        // notice back.
        CashBoss.setAppInstallTracked(false);
        SplashScreen splash = launch();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Data Sharing With Third Parties"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(CashBoss.isAppInstallTracked());
        assertNotNull(nextScreen(splash));

        // The next launch goes straight to a screen, and the latest dialog is still this same
        // notice object, so it was not shown again.
        AlertDialog notice = dialog();
        assertNotNull(nextScreen(launch()));
        assertSame(notice, dialog());
    }

    @Test
    public void updatePrompts() {
        setUpDevice();
        // The stub server reports latestVersionCode 2, and the first launch only records it.
        SessionApi.settings.addProperty("latestVersionCode", 2);
        launch();
        // The settings answer arrives off the main thread, so the test polls until 'canUpdate' is
        // stored.
        waitFor(() -> prefs().getBoolean("canUpdate", false));
        assertEquals(2, prefs().getInt("lastVersionCode", 0));
        assertTrue(prefs().getBoolean("competition", false));
        // The update prompt appears on the launch after the one that stored 'canUpdate'.
        SplashScreen splash = launch();
        assertEquals("New update available", shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(VerificationActivity.class.getName(), screen(nextScreen(splash)));
        // A further launch creates no new prompt, just as with the data-sharing notice.
        AlertDialog prompt = dialog();
        assertNotNull(nextScreen(launch()));
        assertSame(prompt, dialog());

        // With the 'isDeprecated' extra the splash screen shows a non-cancelable dialog whose two
        // buttons both finish it; only the positive one opens the store link for the app's own
        // package.
        Intent old = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("isDeprecated", true);
        SplashScreen deprecated = Robolectric.buildActivity(SplashScreen.class, old).setup().get();
        assertEquals("App too old", shadowOf(dialog()).getTitle());
        assertFalse(shadowOf(dialog()).isCancelable());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=in.welrotro.cashboss", shadowOf(deprecated).getNextStartedActivity().getDataString());
        assertTrue(deprecated.isFinishing());
        SplashScreen later = Robolectric.buildActivity(SplashScreen.class, old).setup().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(later.isFinishing());
    }

    @Test
    public void connectivityGate() {
        setUpDevice();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Keeps the shadow's default network so that it can be restored after the offline launch.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen offline = launch();
        assertEquals("Please Check Internet Connection. And try again", ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time pass with nothing started and 'gi' never written, so an
        // offline device stays on the splash screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertFalse(prefs().contains("gi"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once online, startup reaches a screen, stores a non-empty 'gi' and sets 'av' to 1.
        assertNotNull(nextScreen(launch()));
        assertFalse(prefs().getString("gi", "").isEmpty());
        assertEquals(1, prefs().getInt("av", 0));
        assertNull(CashBoss.getGaid());
    }

    @Test
    public void sessionCheckRoutesNewDeviceToVerificationAndSignedInUserHome() {
        setUpDevice();
        SplashScreen splash = launch();
        assertEquals(VerificationActivity.class.getName(), screen(nextScreen(splash)));
        assertTrue(splash.isFinishing());
        assertTrue(SessionFlags.needsVerification);
        assertNotNull(CashBoss.getInstallIndicator());

        // signIn stores a session that the check accepts, so the same device now routes to
        // HomeActivity.
        signIn();
        assertEquals(HomeActivity.class.getName(), screen(nextScreen(launch())));
        assertTrue(SessionFlags.isRegistered);
    }

    @Test
    public void failedPushTokenFetchStillChecksTheSession() {
        setUpDevice();
        // The static fake FirebaseInstanceId fails every token fetch until it is cleared in
        // finally; startup must still reach the session check and leave 'gi' empty.
        FirebaseInstanceId.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        try {
            assertEquals(VerificationActivity.class.getName(), screen(nextScreen(launch())));
            assertEquals("", prefs().getString("gi", ""));
        } finally {
            FirebaseInstanceId.setFailure(null);
        }
    }

    @Test
    public void failedSessionCheckFallsBackOnEarlierVerification() {
        setUpDevice();
        // An install answer that is not JSON, on a device never verified, routes to verification.
        server.route("POST", "install", call -> "not json");
        assertEquals(VerificationActivity.class.getName(), screen(nextScreen(launch())));

        // Once 'isVerifiedAtLeastOnce' is true, both a 500 and an unreachable address fall back to
        // HomeActivity.
        prefs().edit().putBoolean("isVerifiedAtLeastOnce", true).commit();
        server.route("POST", "install", call -> {
            throw new StubServer.Status(500, "down");
        });
        assertEquals(HomeActivity.class.getName(), screen(nextScreen(launch())));

        // Nothing listens on loopback port 1, so this case fails at connect time rather than with
        // an HTTP status.
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
        assertEquals(HomeActivity.class.getName(), screen(nextScreen(launch())));
    }

    @Test
    public void everyScreenChecksTheStoreForAnUpdate() {
        try {
            // Each case starts from a cleared flag; the second case expects the splash screen to
            // set it again.
            CashBoss.setUpdateChecked(false);
            // With this five-argument info, AboutUsActivity starts an activity for result with
            // code 111; with the three-argument info below, SplashScreen starts none.
            AppUpdateManager.setUpdateInfo(new AppUpdateInfo(2, 0, 0, 0, 1));
            AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(111, shadowOf(about).getNextStartedActivityForResult().requestCode);

            CashBoss.setUpdateChecked(false);
            AppUpdateManager.setUpdateInfo(new AppUpdateInfo(1, 0, 0));
            SplashScreen splash = launch();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(splash).getNextStartedActivityForResult());
            assertTrue(CashBoss.isUpdateChecked());
        } finally {
            // Puts back the three-argument info that the second case treats as starting nothing.
            AppUpdateManager.setUpdateInfo(new AppUpdateInfo(1, 0, 0));
        }
    }

    @Test
    public void closeBroadcastClosesEveryScreen() {
        SplashScreen splash = launch();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // A single application-wide broadcast finishes both kinds of screen; the idle lets the
        // receivers run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("in.welrotro.cashboss.CLOSE_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertTrue(about.isFinishing());
    }
}
