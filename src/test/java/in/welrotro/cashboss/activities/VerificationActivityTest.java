/*
 * Robolectric tests of phone verification, reached as a new device from SplashScreen.
 * openVerification clears the hub's observers, sets up the device and builds VerificationActivity
 * from the intent the splash screen starts. submit fills the form, sendOtp also confirms the
 * number and waits for the SmsVerificationDialog fragment, and lastCode reads the code from the
 * stub server's recorded SMS. Tests cover form checks, send errors, a number linked to another
 * account, the attempt limit, slow connections, sign-up by typed or retrieved code, a 401
 * resetting the session, the code dialog's buttons, and back navigation.
 */
package in.welrotro.cashboss.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.common.ObservableHub;
import app.dialogs.SmsVerificationDialog;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.StartTest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import network.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;
import util.SessionFlags;

public class VerificationActivityTest extends StartTest {

    /**
     * Ten digits, which the form accepts, unlike '12345'.
     */
    private static final String PHONE = "9123456780";

    /**
     * Reassigned when a test opens another verification screen, so the helpers always act on the
     * newest one.
     */
    private VerificationActivity screen;

    /** From SplashScreen on a new device to the phone form it opens. */
    @Before
    public void openVerification() {
        // Screens of earlier tests are never destroyed, so they would still observe the hub.
        ObservableHub.getInstance().deleteObservers();
        setUpDevice();
        Intent next = nextScreen(launch());
        screen = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
    }

    private static AlertDialog dialog() {
        // Latest dialog Robolectric created; it may be one shown by an earlier step.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // Idles so dialogs or fragments posted by the listener exist before the next check.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Ticks the terms box first, because pressing verify without it shows only the terms alert.
     */
    private void submit(String phone, String referral) {
        ((CheckBox) view(R.id.TnCInput)).setChecked(true);
        ((EditText) view(R.id.edittext_phonenumber)).setText(phone);
        ((EditText) view(R.id.edtReferralCode)).setText(referral);
        view(R.id.button_verify).performClick();
    }

    /** Confirms the number and waits for the code dialog. */
    private SmsVerificationDialog sendOtp(String phone, String referral) {
        submit(phone, referral);
        click(DialogInterface.BUTTON_POSITIVE);
        return codeDialog();
    }

    private SmsVerificationDialog codeDialog() {
        // The code dialog is added only after the server answers, off the main thread, hence
        // polling.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("SmsVerificationDialog") != null);
        return (SmsVerificationDialog) screen.getSupportFragmentManager().findFragmentByTag("SmsVerificationDialog");
    }

    private static String lastSms() {
        // The stub records each message as 'phone: text', newest last; this throws if none was
        // sent.
        return server.sms.get(server.sms.size() - 1);
    }

    private static String lastCode() {
        String sms = lastSms();
        // The code is the message's last six characters.
        return sms.substring(sms.length() - 6);
    }

    /**
     * 'isVerifiedAtLeastOnce' is what lets SplashScreenTest's failed session check fall back to
     * HomeActivity.
     */
    private void waitForHome() {
        waitFor(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.users.get(CashBoss.getUid()).token, CashBoss.getAccessToken());
        assertTrue(prefs().getBoolean("isVerifiedAtLeastOnce", false));
    }

    @Test
    public void phoneForm() {
        // Verify with the box unticked shows the terms alert.
        view(R.id.button_verify).performClick();
        assertEquals(View.VISIBLE, view(R.id.tncAlertRelativeLayout).getVisibility());

        // A five-digit number hides the terms alert and shows the number alert.
        submit("12345", "");
        assertEquals(View.GONE, view(R.id.tncAlertRelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.alert_layout).getVisibility());

        submit(PHONE, "");
        assertEquals(PHONE, ((TextView) dialog().findViewById(R.id.dialog_phonenum_text)).getText().toString());
        // Declining the confirmation returns to the form without sending anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.content_layout).getVisibility());
        assertTrue(server.sms.isEmpty());
    }

    @Test
    public void yesSendsTheCodeWithTheReferral() {
        SmsVerificationDialog codeDialog = sendOtp(PHONE, "CB1001");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, codeDialog.getDialog().getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, codeDialog.getDialog().getWindow().getAttributes().height);
        assertTrue(lastSms().startsWith(PHONE + ": Your CashBoss verification code is "));
        // The referral code is kept in 'ref' once the code has been sent.
        assertEquals("CB1001", prefs().getString("ref", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the countdown reads '01m 5…'; codeDialogButtons shows it runs out
        // within two minutes.
        assertTrue(((TextView) codeDialog.getView().findViewById(R.id.tvCountdown)).getText().toString().startsWith("01m 5"));
    }

    @Test
    public void sendErrorsAndTheLinkedNumber() throws IOException {
        // The server rejects referral 'NOPE', and the error dialog shows the invalid-referral
        // text.
        submit(PHONE, "NOPE");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Error!".equals(shadowOf(dialog()).getTitle()));
        assertEquals(screen.getText(R.string.error_invalid_referral), shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);

        // A .invalid host never resolves, so the request fails as if offline and the no-internet
        // text is shown.
        ApiConfig.apiUrl = "http://nohost.invalid/api/rest/";
        submit(PHONE, "");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen.getString(R.string.ev_no_internet_description).equals(shadowOf(dialog()).getMessage().toString()));
        click(DialogInterface.BUTTON_POSITIVE);
        ApiConfig.apiUrl = server.apiUrl();

        // The first seeded user's number belongs to another account, so the update prompt appears
        // before any SMS is sent.
        submit(StubServer.seed("users").getAsJsonArray("users").get(0).getAsJsonObject().get("phone").getAsString(), "");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Update Mobile Number?".equals(shadowOf(dialog()).getTitle()));
        assertTrue(server.sms.isEmpty());
        click(DialogInterface.BUTTON_POSITIVE);
        codeDialog();
        assertTrue(lastSms().startsWith("9876543210: "));
        // Confirming sends the code to that number and stores 'nd' as false.
        assertFalse(prefs().getBoolean("nd", true));

        // Three sends for PHONE outside the form raise its attempt count, so the next send through
        // the form is refused and the screen closes.
        for (int i = 0; i < 3; i++) {
            requestOtp(PHONE);
        }
        screen.getSupportFragmentManager().findFragmentByTag("SmsVerificationDialog").getView().findViewById(R.id.btnChangeNumber).performClick();
        submit(PHONE, "");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen.getString(R.string.too_many_attempts).equals(shadowOf(dialog()).getMessage().toString()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void slowConnection() {
        // The OTP route answers after 1.5 s while the client timeout is 1 s, so the
        // slow-connection text is shown.
        server.route("POST", "otp", call -> {
            Thread.sleep(1500);
            return "{}";
        });
        ApiConfig.timeoutSeconds = 1;
        try {
            submit(PHONE, "");
            click(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> screen.getString(R.string.slow_internet_connection).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        } finally {
            // Sets the timeout back to 15 seconds even if the wait fails.
            ApiConfig.timeoutSeconds = 15;
        }
    }

    private static void requestOtp(String phone) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + "otp").openConnection();
        connection.setDoOutput(true);
        // Sends the same 'mn' and 'ind' fields as the app, so the server counts these sends
        // against this device's number.
        connection.getOutputStream().write(("{\"mn\":\"" + phone + "\",\"ind\":\"" + CashBoss.getInstallIndicator() + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void typedCodeSignsUp() {
        SmsVerificationDialog codeDialog = sendOtp(PHONE, "");
        // Picks a code that cannot match the real one.
        String wrong = lastCode().equals("000000") ? "111111" : "000000";
        ((EditText) codeDialog.getView().findViewById(R.id.edtVerificationCode)).setText(wrong);
        // Typing a full code verifies it without a button; a wrong one shows the error dialog and
        // stores no uid.
        waitFor(() -> "Oops! Sorry".equals(shadowOf(dialog()).getTitle()));
        assertNull(CashBoss.getUid());
        click(DialogInterface.BUTTON_POSITIVE);

        // A fresh code, typed correctly, signs up and links PHONE to the new user.
        codeDialog = sendOtp(PHONE, "");
        ((EditText) codeDialog.getView().findViewById(R.id.edtVerificationCode)).setText(lastCode());
        waitForHome();
        assertEquals(PHONE, server.users.get(CashBoss.getUid()).phone);
    }

    @Test
    public void unauthorizedRequestClearsTheSessionAndVerificationSendsACode() {
        // a user who signed up in this run (a new device at start)
        SmsVerificationDialog codeDialog = sendOtp(PHONE, "");
        ((EditText) codeDialog.getView().findViewById(R.id.edtVerificationCode)).setText(lastCode());
        waitForHome();
        // Revoking the token on the server makes every one of Home's requests unauthorized.
        server.users.get(CashBoss.getUid()).token = "revoked";
        Robolectric.buildActivity(HomeActivity.class).setup();
        // each of Home's three requests (balance, offer wall, history) gets a 401 and resets the session
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            // Drains every intent started anywhere in the application until exactly three have
            // arrived.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(i);
            }
            return started.size() == 3;
        });
        assertTrue(SessionFlags.sessionExpired);
        assertNull(CashBoss.getAccessToken());
        // The first reset started VerificationActivity, and the session token is gone.
        Intent next = started.get(0);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
        // Counts messages so that the check below proves exactly one new SMS.
        int sent = server.sms.size();
        // the reset cleared the device id too, so the number counts as another device's
        submit(PHONE, "");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Update Mobile Number?".equals(shadowOf(dialog()).getTitle()));
        click(DialogInterface.BUTTON_POSITIVE);
        codeDialog();
        assertEquals(sent + 1, server.sms.size());
        assertTrue(lastSms().startsWith(PHONE + ": "));
    }

    @Test
    public void retrievedSmsSignsUp() {
        // from a stale session at start (a uid/at the server no longer knows): the check says verify
        prefs().edit().putString("uid", "1001").putString("at", "stale").commit();
        // The stale session fails the check, so the splash screen routes to verification.
        screen = Robolectric.buildActivity(VerificationActivity.class, nextScreen(launch())).setup().get();
        sendOtp(PHONE, "");
        Intent sms = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, lastSms().substring((PHONE + ": ").length()));
        // Play services, the real sender, holds the permission the manifest receiver requires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        // The broadcast carries the message without the 'phone: ' prefix; its code alone must
        // complete sign-up.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        waitForHome();
    }

    @Test
    public void codeDialogButtons() {
        SmsVerificationDialog codeDialog = sendOtp(PHONE, "");
        // Two minutes without a code show the failure layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(View.VISIBLE, codeDialog.getView().findViewById(R.id.layoutFailedMessage).getVisibility());
        // Retry removes the code dialog and shows the confirmation again for the same number.
        codeDialog.getView().findViewById(R.id.btnRetry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(codeDialog.isAdded());
        assertEquals(PHONE, ((TextView) dialog().findViewById(R.id.dialog_phonenum_text)).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, view(R.id.content_layout).getVisibility());

        codeDialog = sendOtp(PHONE, "");
        // Change number returns to the form with the progress bar hidden.
        codeDialog.getView().findViewById(R.id.btnChangeNumber).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.content_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());

        codeDialog = sendOtp(PHONE, "");
        // Dismiss removes the code fragment and leaves the form visible.
        codeDialog.getView().findViewById(R.id.btnLoadingDismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("SmsVerificationDialog"));
        assertEquals(View.VISIBLE, view(R.id.content_layout).getVisibility());
    }

    @Test
    public void termsLinkAndBack() {
        view(R.id.fragment_verificationpage_privacypolicy).performClick();
        // The terms link opens AboutUsActivity for result with the terms URL.
        Intent terms = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.termsUrl, terms.getStringExtra("url"));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, terms).setup().get();

        // Back on verification finishes both itself and the opened AboutUsActivity.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(about.isFinishing());
    }
}
