/*
 * Robolectric tests of the Support form, which is reached through Home's navigation menu for a
 * signed-in user. Each submission goes through fill, which sets the spinner, the email and the
 * comments before pressing send. The tests check each field's error in the order the form reports
 * them, then a valid send stored on the stub server, and last a server failure that leaves the
 * form on screen.
 */
package in.welrotro.cashboss.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import testsupport.AppTest;

public class FeedbackActivityTest extends AppTest {

    /** Opens Support from Home's navigation, with the intent Home starts. */
    private FeedbackActivity open() {
        // Home needs a signed-in user, and opening Support from its menu tests the exact intent
        // Home builds, extras included.
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_support, 0);
        Intent support = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, support).setup().get();
    }

    /**
     * Idles after the selection because a spinner delivers its selection callback through the
     * looper; pressing send first could see the old type.
     */
    private static void fill(FeedbackActivity activity, int type, String email, String comments) {
        ((Spinner) activity.findViewById(R.id.spinner_feedback_type)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.emailId_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.activity_send_feedback_edittext)).setText(comments);
        activity.findViewById(R.id.activity_send_feedback).performClick();
    }

    private static String text(FeedbackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checksTheFormAndSendsIt() {
        FeedbackActivity activity = open();
        assertEquals("Support", activity.getSupportActionBar().getTitle());
        // Position 0 counts as no type chosen, so its error appears even though the email and
        // comments are valid.
        fill(activity, 0, "asha@mail.com", "Reward missing");
        assertEquals("Select support type", text(activity, R.id.spinner_alert_text));
        fill(activity, 1, "", "Reward missing");
        assertEquals("Please enter Email", text(activity, R.id.email_alert_text));
        // An email with no dot after the @ is rejected as invalid.
        fill(activity, 1, "asha@mail", "Reward missing");
        assertEquals("Please enter Valid Email ID", text(activity, R.id.email_alert_text));
        // The comment is a single space, so comments are trimmed before the empty check.
        fill(activity, 1, "asha@mail.com", " ");
        assertEquals("Please enter your comments", text(activity, R.id.feedback_alert_text));

        // a domain of several levels, with a hyphen, a digit and capitals
        fill(activity, 1, "Asha.Rao@Mail-Box2.co.in", "My referral reward is missing");
        // Sending is asynchronous; the activity finishes only after the server accepts.
        waitFor(activity::isFinishing);
        assertEquals("Thank you for your feedback. We will get back to you within 24hrs", ShadowToast.getTextOfLatestToast());
        // The stub server appends the feedback to user 1001's record, with keys 'ei', 'msg' and
        // 'tp'.
        JsonObject stored = server.users.get("1001").data.getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals("Asha.Rao@Mail-Box2.co.in", stored.get("ei").getAsString());
        assertEquals("My referral reward is missing", stored.get("msg").getAsString());
        assertEquals(1, stored.get("tp").getAsInt()); // Referral Reward
    }

    @Test
    public void aServerErrorShowsTheDialogAndTheFormAgain() {
        // Replacing the feedback route makes every send fail with status 500.
        server.route("POST", "feedback", call -> {
            throw new StubServer.Status(500, "Down");
        });
        FeedbackActivity activity = open();
        fill(activity, 5, "asha@mail.com", "The app closes");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops! Sorry", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Something went wrong"));
        // After the error the form is visible again, so the user can retry without re-entering
        // anything.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_layout).getVisibility());
    }
}
