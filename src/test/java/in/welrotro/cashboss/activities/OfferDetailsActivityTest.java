/*
 * Robolectric tests of the offer screen, which signed-in user 1001 opens with an 'offerId' and
 * source 'wall'. They cover the header, the task rows the list adapter binds, the countdown, retry
 * and expiry, each task button's action and the error-report form. controller keeps the last
 * opened screen's lifecycle so that tests can pause and resume it to force a reload, or destroy
 * it. Tests change progress(), the stub server's stored progress, directly to simulate work done
 * outside the app, and then bind rows into earlier views to check that reused rows take on the new
 * state.
 */
package in.welrotro.cashboss.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.receivers.PackageReceiver;

import java.time.Duration;

import network.ApiConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import testsupport.AppTest;

public class OfferDetailsActivityTest extends AppTest {

    /**
     * Belongs to the screen opened last; after a second open() the reload and teardown steps act
     * only on the new screen.
     */
    private ActivityController<OfferDetailsActivity> controller;

    private OfferDetailsActivity open(String offerId) {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferDetailsActivity.class)
                .putExtra("offerId", offerId).putExtra("source", "wall");
        controller = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup();
        return controller.get();
    }

    /** Leaves the screen and lets it load again, as a return from another app does. */
    private void reload(OfferDetailsActivity activity) {
        // Pausing and resuming is what makes the screen fetch the offer again; the wait covers
        // that fetch.
        controller.pause().resume();
        waitFor(() -> shown(activity, R.id.content_layout));
    }

    private static boolean shown(OfferDetailsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Row of task number position (the list's first row is the header). */
    private static View row(OfferDetailsActivity activity, int position) {
        return row(activity, position, null);
    }

    /** The row bound into recycled, the view of an earlier row. */
    private static View row(OfferDetailsActivity activity, int position, View recycled) {
        ListView list = activity.findViewById(R.id.offer_listview);
        // Calls getView directly with position + 1, past the header row; passing an earlier row as
        // convertView tests the adapter's reuse path, which must reset everything the earlier
        // binding set.
        return list.getAdapter().getView(position + 1, recycled, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static JsonObject progress(String offerId) {
        // Offers are keyed by offer id under user 1001; each offer's 'us' object holds task
        // statuses keyed by task id.
        return server.users.get("1001").data.getAsJsonObject("offers").getAsJsonObject(offerId);
    }

    @Test
    public void showsHeaderTasksAndCountdown() {
        OfferDetailsActivity activity = open("103");
        waitFor(() -> shown(activity, R.id.content_layout));
        assertEquals("Shop Mart", ((TextView) activity.findViewById(R.id.offer_details_app_nametext)).getText().toString());
        assertEquals("18 MB", ((TextView) activity.findViewById(R.id.tvInstallerSize)).getText().toString());
        View installed = row(activity, 0);
        assertEquals("Earned ₹10", text(installed, R.id.btnAmount));
        assertTrue(text(installed, R.id.description).endsWith("Completed on: 2026-12-01 10:00\n"));
        assertEquals("₹15", text(row(activity, 1), R.id.btnAmount));
        // The second task is not available yet, so its amount button is disabled.
        assertTrue(!row(activity, 1).findViewById(R.id.btnAmount).isEnabled());
        assertTrue(shown(activity, R.id.counter));
        assertEquals("01\nDay", ((TextView) activity.findViewById(R.id.tvDays)).getText().toString());
        assertEquals("01\nHour", ((TextView) activity.findViewById(R.id.tvHours)).getText().toString());

        // the countdown stops with the screen
        String seconds = ((TextView) activity.findViewById(R.id.tvSecs)).getText().toString();
        // Destroying the screen must stop the countdown, so after three seconds of looper time the
        // seconds text is unchanged.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(seconds, ((TextView) activity.findViewById(R.id.tvSecs)).getText().toString());
    }

    @Test
    public void reloadedTaskRowsActOnlyAsTheirNewStatusAllows() {
        // the open-app task is earned meanwhile: its reused row no longer starts the task
        OfferDetailsActivity activity = open("105");
        waitFor(() -> shown(activity, R.id.content_layout));
        View openApp = row(activity, 1);
        // Status 4 for task '1052', which the reloaded row shows as 'Earned ₹5'.
        progress("105").getAsJsonObject("us").addProperty("1052", 4);
        reload(activity);
        View earned = row(activity, 1, openApp);
        assertEquals("Earned ₹5", text(earned, R.id.btnAmount));
        // The reused row's button must no longer start the task, so clicking it raises no dialog.
        earned.findViewById(R.id.btnAmount).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a kept task waits for its date; once it can be started again, its reused row's button works
        OfferDetailsActivity shop = open("103");
        waitFor(() -> shown(shop, R.id.content_layout));
        View kept = row(shop, 1);
        assertFalse(kept.findViewById(R.id.btnAmount).isEnabled());
        // Status 1 for task '1032' makes it startable again, and the reused row's button must
        // become enabled.
        progress("103").getAsJsonObject("us").addProperty("1032", 1);
        reload(shop);
        assertTrue(row(shop, 1, kept).findViewById(R.id.btnAmount).isEnabled());
    }

    @Test
    public void failedLoadRetriesAndExpiredOfferCloses() {
        // The saved URL is restored before the retry tap, so the first load fails against a port
        // with no listener and the retry reaches the stub server.
        String apiUrl = ApiConfig.apiUrl;
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
        OfferDetailsActivity activity = open("101");
        waitFor(() -> shown(activity, R.id.empty_view_placeholder));
        ApiConfig.apiUrl = apiUrl;
        activity.findViewById(R.id.empty_list_action_text_1).performClick();
        waitFor(() -> shown(activity, R.id.content_layout));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view_placeholder).getVisibility());

        // Offer 102 is expired: the placeholder says 'Sorry' and its action closes the screen.
        OfferDetailsActivity expired = open("102");
        waitFor(() -> shown(expired, R.id.empty_view_placeholder));
        assertEquals("Sorry", ((TextView) expired.findViewById(R.id.empty_list_title)).getText().toString());
        expired.findViewById(R.id.empty_list_action_text_1).performClick();
        assertTrue(expired.isFinishing());
    }

    @Test
    public void installTaskAcceptsTermsOnceAndOpensTheStoreLink() {
        OfferDetailsActivity activity = open("101");
        waitFor(() -> shown(activity, R.id.content_layout));
        // The first press of the install task shows the terms dialog, and its checkbox must be
        // ticked before accepting.
        row(activity, 0).findViewById(R.id.btnAmount).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.findViewById(R.id.note_checkbox).performClick();
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link carries the referrer 'cb_1001', built from the user id, and the intent is
        // pinned to the store package.
        assertEquals("market://details?id=com.example.ludostar&referrer=cb_1001", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The stub server counts the click against offer 101.
        assertEquals(1, progress("101").get("clicks").getAsInt());
        // PackageReceiver keeps '101,1011' under the advertised package name.
        assertEquals("101,1011", PackageReceiver.packageOffers.get("com.example.ludostar"));

        // With the terms already accepted, a second press shows only a progress dialog and opens
        // the store again.
        row(activity, 0).findViewById(R.id.btnAmount).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void browserLinkOpensInAnInstalledBrowser() {
        // A browser package is installed, and 'showdialog' set to 'checked' means the press starts
        // the link without any terms dialog.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("showdialog", "checked").commit();
        OfferDetailsActivity activity = open("104");
        waitFor(() -> shown(activity, R.id.content_layout));
        row(activity, 0).findViewById(R.id.btnAmount).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.newsdaily", browser.getDataString());
        // The link is pinned to the installed browser package.
        assertEquals("com.android.chrome", browser.getPackage());
    }

    @Test
    public void launchTaskOpensTheInstalledAppAndReportsIt() {
        String pkg = "com.example.cricketlive";
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // The launcher activity is registered for the main/launcher intent of that package, which
        // is the query the platform uses to find an app's launch intent.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        OfferDetailsActivity activity = open("105");
        waitFor(() -> shown(activity, R.id.content_layout));
        row(activity, 1).findViewById(R.id.btnAmount).performClick();
        // The installed app is started for result, and the server then marks task '1052' with
        // status 4 and credits the user, leaving a balance of 505.
        assertEquals(pkg + ".Main", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        waitFor(() -> progress("105").getAsJsonObject("us").get("1052").getAsInt() == 4);
        assertEquals(505, server.users.get("1001").balance);
    }

    @Test
    public void launchTaskWithoutTheAppFailsTheTaskAndReloads() {
        OfferDetailsActivity activity = open("105");
        waitFor(() -> shown(activity, R.id.content_layout));
        // Without the app installed, the same press sets task '1052' to status 5 and shows 'Offer
        // Failed'.
        row(activity, 1).findViewById(R.id.btnAmount).performClick();
        waitFor(() -> progress("105").getAsJsonObject("us").get("1052").getAsInt() == 5);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer Failed", shadowOf(failed).getTitle().toString());
        // Confirming reloads the offer, so the row now reads 'Failed'.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Failed".equals(text(row(activity, 1), R.id.btnAmount)));

        // The next task's button moves the offer's 'os' field to '5'.
        row(activity, 2).findViewById(R.id.btnAmount).performClick();
        waitFor(() -> "5".equals(progress("105").get("os").getAsString()));
    }

    @Test
    public void reportErrorChecksTheFormAndSendsIt() throws Exception {
        OfferDetailsActivity activity = open("101");
        waitFor(() -> shown(activity, R.id.content_layout));
        activity.findViewById(R.id.errorReport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The form is a DialogFragment found by its tag, so its views are read from the dialog's
        // window rather than the activity.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditTextDialog");
        View form = dialog.getDialog().getWindow().getDecorView();
        form.findViewById(R.id.btnSubmit).performClick();
        // Checks run in order, with one toast each: empty mail, a mail without a dot in its
        // domain, then the description length.
        assertEquals("Mail field cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edtMail)).setText("user@mail");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter valid a valid mail id", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edtMail)).setText("user@mail.co.in");
        ((EditText) form.findViewById(R.id.edtDescription)).setText("Too short");
        form.findViewById(R.id.btnSubmit).performClick();
        // 'Too short' has 9 characters, one below the required 10.
        assertEquals("Please enter at least a 10 character long feedback", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edtDescription)).setText("The install was not tracked");
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Thank you for your feedback"));
        // The stub server stores the report under 'offerFeedback' with 'offer_id' and 'email'.
        JsonObject sent = server.users.get("1001").data.getAsJsonArray("offerFeedback").get(0).getAsJsonObject();
        assertEquals("101", sent.get("offer_id").getAsString());
        assertEquals("user@mail.co.in", sent.get("email").getAsString());
        shadowOf(Looper.getMainLooper()).idle();
        // A successful send dismisses the form.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("EditTextDialog"));

        // a report that fails after the screen is left shows no dialog
        String apiUrl = ApiConfig.apiUrl;
        // A second report goes to a port with no listener, so it fails.
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
        activity.findViewById(R.id.errorReport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditTextDialog");
        form = dialog.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.edtMail)).setText("user@mail.co.in");
        ((EditText) form.findViewById(R.id.edtDescription)).setText("The install was not tracked");
        form.findViewById(R.id.btnSubmit).performClick();
        // Awaiting an empty task on CashBoss's single executor holds the test until the report's
        // failed request has run there, before the URL is restored.
        CashBoss.getSingleExecutor().submit(() -> { }).get();
        ApiConfig.apiUrl = apiUrl;
        // The screen is destroyed before the failure is handled on the main thread, so the idle
        // that follows must not show an error dialog.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
