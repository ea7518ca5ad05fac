/*
 * Drives HomeActivity under Robolectric against the stub server in AppTest, opening the profile,
 * referral and FAQ screens through the navigation drawer and checking what they render. Each test
 * starts with open, which signs in, fixes the phone number, builds the activity and fires a drawer
 * item. The helpers text, click, pickDate and select then act on views in that activity and idle
 * the main looper, so posted work and listeners have run before the next assertion. The profile
 * tests also read what the stub server holds for user "1001", so they depend on that user's state
 * on the server.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.FAQ;

import java.util.Calendar;

import network.ApiConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;

/** Profile, Refer & Earn and FAQ, each opened from Home's navigation. */
public class ProfileScreensTest extends AppTest {

    /**
     * Set by the latest open call; every other helper looks views up in it, so none may run before
     * open.
     */
    private HomeActivity home;

    /**
     * The phone number is set before the activity is built so the profile has a number to show.
     * setup() takes the activity through create, start and resume. The drawer item is fired
     * straight on the menu, and idling the looper lets the fragment change it causes complete.
     */
    private void open(int item) {
        signIn();
        CashBoss.setPhoneNumber("9876543210");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView's text as a String. An id that names another view type fails with
     * ClassCastException, and an id missing from the current layout fails with
     * NullPointerException.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so anything the click posted to the main looper (toasts, fragment
     * changes, callbacks) has run before the caller asserts.
     */
    private void click(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts as a user would: it opens the picker through the date field, expects a
     * DateOfBirthDialog tagged "date_picker", sets the date and presses OK. month is zero-based as
     * in DatePickerDialog, so pickDate(1995, 2, 20) shows "1995-03-20".
     */
    private void pickDate(int year, int month, int day) {
        click(R.id.textview_dob);
        DateOfBirthDialog picker = (DateOfBirthDialog) home.getSupportFragmentManager().findFragmentByTag("date_picker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles so any selection-listener work posted to the looper has run before the caller saves or
     * asserts.
     */
    private void select(int spinner, int position) {
        ((Spinner) home.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The profile fields are filled after an asynchronous load, so the test polls until
     * content_layout is visible before it reads them.
     */
    private void openProfile() {
        open(R.id.nav_profile);
        waitFor(() -> home.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Checks the loaded values, then a date in the future, then a missing gender, and finally a
     * valid save whose stored JSON is checked before the screen is opened again.
     */
    @Test
    public void profileLoadsChecksAndSavesTheFields() {
        openProfile();
        assertEquals("Profile", home.getSupportActionBar().getTitle().toString());
        assertEquals("My Number : 9876543210", text(R.id.tvPhoneNumber));
        assertEquals("1992-08-15", text(R.id.textview_dob));
        assertEquals("Male", ((Spinner) home.findViewById(R.id.spinner_gender)).getSelectedItem());
        assertEquals("Student", ((Spinner) home.findViewById(R.id.spinnerOccupation)).getSelectedItem());

        // 1 January of next year is always after today, so the pick is refused: the field falls
        // back to its "Date of Birth" placeholder and the alert explains why.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals("Date of Birth", text(R.id.textview_dob));
        assertEquals("Date of Birth should precede the current date", text(R.id.dob_alert_text));
        // With only the placeholder shown, saving reports the date as missing, and this text
        // replaces the earlier alert.
        click(R.id.button_update_now);
        assertEquals("Please enter Date of Birth", text(R.id.dob_alert_text));
        assertEquals(View.VISIBLE, home.findViewById(R.id.dob_alert_text).getVisibility());

        pickDate(1995, 2, 20);
        assertEquals("1995-03-20", text(R.id.textview_dob));
        // Position 0 of the gender spinner counts as no choice, so the save stops at the gender
        // alert.
        select(R.id.spinner_gender, 0);
        click(R.id.button_update_now);
        assertEquals("Please enter Gender", text(R.id.gender_alert_text));

        // Gender position 2 reads back as "Female" but is stored as gn "0", so spinner position
        // and stored code are not the same number. Occupation position 2 is "Salaried".
        select(R.id.spinner_gender, 2);
        select(R.id.spinnerOccupation, 2);
        click(R.id.button_update_now);
        // The toast appears only after the asynchronous save returns, so the test polls for it
        // rather than idling once.
        waitFor(() -> "Successfully Updated".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject saved = server.users.get("1001").data.getAsJsonObject("profile");
        // Gson's JsonObject keeps insertion order, so this exact string also pins the order of the
        // stored keys.
        assertEquals("{\"dob\":\"1995-03-20\",\"gn\":\"0\",\"oc\":\"Salaried\"}", saved.toString());

        // A new activity is built here, so these values come back from the server and not from the
        // previous screen's views.
        openProfile();
        assertEquals("1995-03-20", text(R.id.textview_dob));
        assertEquals("Female", ((Spinner) home.findViewById(R.id.spinner_gender)).getSelectedItem());
        assertEquals("Salaried", ((Spinner) home.findViewById(R.id.spinnerOccupation)).getSelectedItem());
    }

    /**
     * An update fails and leaves the error view, and the profile then fails to load again. Once
     * the address is restored, the retry must only reload, so the server still holds the original
     * occupation.
     */
    @Test
    public void aRetryAfterAFailedLoadLoadsEvenWhenAnUpdateFailedBefore() {
        openProfile();
        // ApiConfig.apiUrl is a static field that all code in the run shares, so the real value is
        // kept for restoring. Loopback port 1 makes every request fail.
        String apiUrl = ApiConfig.apiUrl;
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
        select(R.id.spinnerOccupation, 2);
        click(R.id.button_update_now);
        // A failed request swaps the content for an empty state whose action text is the retry, so
        // the test waits until that view exists.
        waitFor(() -> home.findViewById(R.id.empty_list_action_text_1) != null);

        // the profile is opened again and fails to load: its retry loads it, and sends no update
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor(() -> home.findViewById(R.id.empty_list_action_text_1) != null);
        // The address is restored only after the second failure, so the retry is the first request
        // that can reach the server.
        ApiConfig.apiUrl = apiUrl;
        click(R.id.empty_list_action_text_1);
        waitFor(() -> home.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("Student", ((Spinner) home.findViewById(R.id.spinnerOccupation)).getSelectedItem());
        // The server still holds "Student", which shows the retry sent no leftover "Salaried"
        // update.
        assertEquals("Student", server.users.get("1001").data.getAsJsonObject("profile").get("oc").getAsString());
    }

    @Test
    public void referAndEarnSharesTheServersMessage() throws Exception {
        // Registers one activity under the package the first share button targets, accepting
        // plain-text ACTION_SEND. Activity checking is then turned on, so intents that match no
        // registered activity are not treated as started; the other share buttons end in the
        // toasts asserted below.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.composer.Share");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(facebook);
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        sendText.addDataType("text/plain");
        packages.addIntentFilterForActivity(facebook, sendText);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(R.id.nav_refer_earn);
        assertEquals("Refer & Earn", home.getSupportActionBar().getTitle().toString());
        // The referral code and steps arrive from the server, so the test waits for the content
        // before reading them.
        waitFor(() -> home.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("CB1001", text(R.id.tvCode));
        assertEquals("1. Share your code with your friends.", text(R.id.referral_point1));
        // The copied text, the targeted share and the chooser must all carry this whole message,
        // link included, unchanged.
        String message = "Hey! I am using the CashBoss app and it's the best way to get free recharge. Use my code to join:"
                + " https://cashboss.example/r/CB1001";

        click(R.id.copy_code_text);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Successfully copied", ShadowToast.getTextOfLatestToast());

        click(R.id.refferal_facebook_text);
        // getNextStartedActivity removes the intent it returns, so later calls only see activities
        // started after this one.
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals("com.facebook.katana", shared.getPackage());
        assertEquals(message, shared.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.refferal_whatsapp_text);
        assertEquals("WhatsApp not installed", ShadowToast.getTextOfLatestToast());
        click(R.id.refferal_twitter_text);
        assertEquals("Twitter not installed", ShadowToast.getTextOfLatestToast());
        click(R.id.refferal_sms_text);
        assertEquals("App Not Found", ShadowToast.getTextOfLatestToast());
        // Its inner intent, read from EXTRA_INTENT, carries the share text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // the system chooser always opens
        click(R.id.refferal_more_options_text);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(message, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void faqQuestionsExpandAndCollapse() {
        // Expected strings come from a new FAQ model, so the test follows the model's lists rather
        // than fixed text. Once group 0 is expanded, list child 1 is its answer row, and a second
        // click on the same header collapses it.
        open(R.id.nav_faq);
        assertEquals("FAQ", home.getSupportActionBar().getTitle().toString());
        ExpandableListView list = home.findViewById(R.id.expandable_list_view);
        FAQ faq = new FAQ();
        assertEquals(faq.getQuestionList().get(0), ((TextView) list.getChildAt(0)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isGroupExpanded(0));
        assertEquals(faq.getAnswerList().get(0), ((TextView) list.getChildAt(1)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertFalse(list.isGroupExpanded(0));
    }
}
