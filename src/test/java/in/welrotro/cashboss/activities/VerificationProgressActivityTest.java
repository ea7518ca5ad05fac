/*
 * Drives the SMS verification screen under Robolectric against the stub server from the base
 * class. Each test opens the screen for a fixed phone number and requests a code through the
 * resend dialog. It then either feeds that code back as an incoming SMS broadcast or types a wrong
 * one. The SMS path builds a raw PDU, so the app's own receiver has to parse it, and the main
 * looper is idled after each broadcast or timed step so the asserts see the UI changes. Results
 * are read from views, the latest alert dialog, CashBoss's stored session and the stub server's
 * sms and users records.
 */
package in.welrotro.cashboss.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.StartTest;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class VerificationProgressActivityTest extends StartTest {

    /**
     * The stub server's SMS log puts this number and ": " before each message, and the resend test
     * strips that prefix.
     */
    private static final String PHONE = "9123456780";

    private VerificationProgressActivity screen;

    /** After SplashScreen's session check on a new device, the screen opened by an explicit intent. */
    @Before
    public void openProgressScreen() {
        setUpDevice();
        nextScreen(launch());
        CashBoss.setPhoneNumber(PHONE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerificationProgressActivity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test step.
        screen = Robolectric.buildActivity(VerificationProgressActivity.class, intent).setup().get();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the most recently shown dialog; the cast exposes getButton for
        // pressing the dialog's positive button.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** An SMS-DELIVER PDU (GSM 7-bit) as the radio hands it to SMS_RECEIVED. */
    private static byte[] pdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x81});
        for (int i = 0; i < from.length(); i += 2) {
            // Packs the sender two digits per byte, with the later digit in the high nibble:
            // "5551234567" becomes 0x55, 0x15, 0x32, 0x54, 0x76. An odd-length number would throw
            // at charAt(i + 1).
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(new byte[]{0x00, 0x00, 0x52, 0x20, 0x11, 0x21, 0x43, 0x65, 0x00});
        // The platform's GsmAlphabet packs the body as GSM 7-bit septets, which the "3gpp" format
        // extra below matches.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    private static void receive(String text) throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("5551234567", text)})
                .putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Idling the main looper runs the app's SMS receiver before the caller asserts on the code
        // field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resendThenTheReceivedSmsSignsUp() throws Exception {
        assertFalse(view(R.id.button_verify).isEnabled());
        assertEquals(0.4f, view(R.id.button_verify).getAlpha(), 0.001);
        // Moves the paused main looper's clock on a full minute, after which the resend option
        // must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, view(R.id.resend_layout).getVisibility());

        view(R.id.resend_text).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The resend is done once the stub server has logged an SMS and the screen has hidden its
        // resend row again.
        waitFor(() -> !server.sms.isEmpty() && view(R.id.resend_layout).getVisibility() == View.GONE);
        // Leaves only the SMS body by cutting off the "9123456780: " prefix.
        String text = server.sms.get(0).substring((PHONE + ": ").length());

        // a message with the pattern but no whole code after it is passed over
        receive(text.substring(0, text.length() - 3));
        assertEquals("", ((EditText) view(R.id.editTextSmsCode)).getText().toString());
        receive(text);
        // The code is the body's last six characters; a complete one fills the field, and the
        // screen then verifies, finishes and opens HomeActivity without another click.
        assertEquals(text.substring(text.length() - 6), ((EditText) view(R.id.editTextSmsCode)).getText().toString());
        waitFor(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Sign-up counts only if the token CashBoss stores equals the one the stub server issued
        // to the new uid.
        assertEquals(server.users.get(CashBoss.getUid()).token, CashBoss.getAccessToken());
    }

    @Test
    public void wrongCodeShowsTheMismatchDialog() {
        view(R.id.resend_text).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.sms.isEmpty());
        // The real code is the last six characters of the logged SMS.
        String code = server.sms.get(0).substring(server.sms.get(0).length() - 6);

        ((EditText) view(R.id.editTextSmsCode)).setText(code.equals("000000") ? "111111" : "000000");
        // Six digits in the field enable the verify button, which starts out disabled and dimmed
        // to 0.4 alpha.
        assertTrue(view(R.id.button_verify).isEnabled());
        view(R.id.button_verify).performClick();
        // Waits for the latest alert dialog's message to become the mismatch string, which appears
        // only after the server has answered.
        waitFor(() -> screen.getString(R.string.verification_code_mismatch).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // A rejected code must leave no uid stored in CashBoss.
        assertEquals(null, CashBoss.getUid());
    }
}
