/*
 * Robolectric tests that build each component on a bare AppCompatActivity, drive it the way a user
 * would, and check its texts, visibility, listeners and started intents. setUp signs in and
 * creates a fresh activity before every test, so nothing carries over between tests except what
 * components persist themselves, such as the saved feedback rating. Intents are read back from the
 * Robolectric shadows, and the main looper is idled where a dialog posts its result.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GamezopAdapter;
import app.adapter.TransactionAdapter;
import app.common.EmptyStateViews;
import app.common.PrivacyPolicyDialog;
import app.dialogs.EditTextDialog;
import app.dialogs.FeedbackDialog;
import app.dialogs.ReferEarnDialog;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.CashbossFriend;
import in.welrotro.cashboss.model.GamezopCategories;
import in.welrotro.cashboss.model.Transaction;
import in.welrotro.cashboss.util.CustomViewPager;
import in.welrotro.cashboss.widgets.ContactsReferralRow;
import in.welrotro.cashboss.widgets.InviteRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

/** The dialogs, rows and empty states no screen shows yet, each with its own layout. */
public class ComponentsTest extends AppTest {

    /**
     * A fresh, fully set-up activity for each test; every component is built inside it.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        signIn();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * An adapter with no pages; two separate instances let the pager test tell them apart by
     * identity.
     */
    private static PagerAdapter noPages() {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
    }

    @Test
    public void customViewPagerKeepsTheAdapterSetAfterAttaching() {
        CustomViewPager pager = new CustomViewPager(activity, null);
        PagerAdapter early = noPages();
        PagerAdapter late = noPages();
        // Set before attaching, this adapter must survive the attach.
        pager.setAdapter(early);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(pager);
        assertSame(early, pager.getAdapter());
        // Replaced while attached: detaching and reattaching must keep the newer adapter, not
        // restore the first.
        pager.setAdapter(late);
        content.removeView(pager);
        content.addView(pager);
        assertSame(late, pager.getAdapter());
    }

    @Test
    public void referEarnDialogShowsTheAmountAndItsButtonCallsTheListener() {
        // With an amount of 25, the message must read ₹25.
        CashBoss.setReferEarnAmount(25);
        // A one-element array lets the lambda record the call.
        boolean[] referred = {false};
        ReferEarnDialog dialog = new ReferEarnDialog(activity).setListener(d -> referred[0] = true);
        dialog.show();
        assertEquals("Invite your friends and earn ₹25 for every friend who joins!",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        // The button both calls the listener and closes the dialog.
        dialog.findViewById(R.id.btnOpenReferEarn).performClick();
        assertTrue(referred[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateAppDialogSendsHighRatingsToTheStoreAndOthersToMail() {
        FeedbackDialog dialog = new FeedbackDialog(activity);
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // A top rating of 5 changes the button label and sends the click to the store page.
        assertEquals("Sure! Lets go!", ((TextView) dialog.findViewById(R.id.btnSubmit)).getText().toString());
        dialog.findViewById(R.id.btnSubmit).performClick();
        // The store intent is read from the application's shadow, and the mail intent below from
        // the activity's.
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.market_uri)), store.getData());
        assertFalse(dialog.isShowing());

        // Registers an app for SENDTO mailto:, which the low-rating path sends.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        dialog = new FeedbackDialog(activity);
        dialog.show();
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        assertEquals(5f, ratingBar.getRating(), 0f); // the saved rating comes back
        // A rating of 3 takes the mail path; the typed message becomes the mail body, and the
        // subject must name user 1001.
        ratingBar.setRating(3);
        ((EditText) dialog.findViewById(R.id.edtMessage)).setText("Offers load slowly");
        dialog.findViewById(R.id.btnSubmit).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("CashBoss Feedback - User 1001", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Offers load slowly", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Hosts the dialog as its child, so the dialog reports to it. */
    public static class Host extends Fragment implements EditTextDialog.EditTextListener {
        /**
         * Every submitted text, in order, for the test to read.
         */
        final List<String> submitted = new ArrayList<>();

        @Override
        public void onCancel() {
        }

        @Override
        public void onSubmit(EditTextDialog dialog, CharSequence text) {
            submitted.add(text.toString());
            dialog.dismiss();
        }
    }

    @Test
    public void editTextDialogShowsItsArgumentsAndSubmitsTheText() {
        Host host = new Host();
        // commitNow attaches the host at once, so its child fragment manager is ready for the
        // dialog.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        Bundle args = new Bundle();
        args.putCharSequence("TITLE", "Your name");
        args.putCharSequence("SUBMIT_TEXT", "Save");
        args.putString("PREFILL", "Asha");
        // Plain text input on a single line.
        args.putInt("INPUT_TYPE", InputType.TYPE_CLASS_TEXT);
        args.putInt("MIN_LINES", 1);
        args.putInt("MAX_LINES", 1);
        EditTextDialog dialog = new EditTextDialog();
        dialog.setArguments(args);
        // showNow shows the dialog synchronously, so its view exists for the checks below.
        dialog.showNow(host.getChildFragmentManager(), "edit");

        View root = dialog.getView();
        assertEquals("Your name", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        // No message or cancel text was given, and both views are expected to be hidden.
        assertEquals(View.GONE, root.findViewById(R.id.tvMessage).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnCancel).getVisibility());
        assertEquals("Save", ((TextView) root.findViewById(R.id.btnSubmit)).getText().toString());
        // The prefill "Asha" plus " Rao" must reach the host as "Asha Rao".
        dialog.inputField.append(" Rao");
        root.findViewById(R.id.btnSubmit).performClick();
        assertEquals(List.of("Asha Rao"), host.submitted);
    }

    @Test
    public void privacyPolicyDialogShowsTheHtmlAndBackClosesIt() {
        List<Integer> messages = new ArrayList<>();
        // Records the what code of each message the dialog sends to this main-looper handler.
        Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
        new PrivacyPolicyDialog(activity, "<b>Privacy</b> matters", handler).show();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The HTML is rendered, so the tags drop out of the text.
        assertEquals("Privacy matters", ((TextView) dialog.findViewById(R.id.privacy)).getText().toString());
        // A full back press: key down, then key up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the messages posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Exactly one message, with what 1, must come back for the back press.
        assertEquals(List.of(1), messages);
    }

    @Test
    public void everyEmptyStateCode() {
        // Parallel arrays: entry i of each belongs to code i.
        int[] codes = {1, 2, 3, 4, 5, 6, 503, 999};
        String[] titles = {"No Internet", "Server Down", "Something went wrong", "Nothing here", "Slow Connection",
                "No Invite Contacts", "Service Unavailable", "Unavailable"};
        // True where the action has a default button text, that is codes 1, 2, 3 and 5.
        boolean[] retry = {true, true, true, false, true, false, false, false}; // a default button text
        int[] clicks = {0};
        for (int i = 0; i < codes.length; i++) {
            FrameLayout container = new FrameLayout(activity);
            // Each state is built into a new container; the listener counts every action click.
            View view = EmptyStateViews.createEmptyState(codes[i], activity, container, v -> clicks[0]++);
            TextView title = view.findViewById(R.id.empty_list_title);
            TextView action = view.findViewById(R.id.empty_list_action_text_1);
            assertEquals(titles[i], title.getText().toString());
            assertEquals("code " + codes[i], retry[i], action.getText().length() > 0);
            // Code 6 hides the action; every other code shows it, even with empty text.
            assertEquals(codes[i] == 6 ? View.GONE : View.VISIBLE, action.getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.empty_list_action_text_2).getVisibility());
            // Clicked even when hidden, since performClick does not check visibility.
            action.performClick();
        }
        // Eight actions are clicked but only seven count, so one code's action does not call the
        // listener.
        assertEquals(7, clicks[0]);
        // Code 7 has no empty state and gives null.
        assertNull(EmptyStateViews.createEmptyState(7, activity, new FrameLayout(activity), null));
    }

    @Test
    public void transactionRowShowsTheAlertAndOpensItsDeepLink() {
        Transaction transaction = new Transaction();
        transaction.setUserTransactionAlert("₹10 added for Offer A");
        // Only the year is asserted, so the test holds however much time has passed since.
        transaction.setTransactionTime("2020-01-01 10:00:00");
        transaction.setDeeplink("cashboss://offers/12");
        ArrayList<Transaction> transactions = new ArrayList<>(List.of(transaction));
        // getView with no recycled view inflates a new row.
        View row = new TransactionAdapter(activity, transactions).getView(0, null, new FrameLayout(activity));
        assertEquals("₹10 added for Offer A", ((TextView) row.findViewById(R.id.row_description_text)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.row_duratoin_text)).getText().toString().contains("2020"));
        // The row opens its deep link as the intent data and marks it as coming from the inbox.
        row.findViewById(R.id.row_layout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("cashboss://offers/12"), opened.getData());
        assertEquals("inbox", opened.getStringExtra("from"));
    }

    @Test
    public void gameCategoryTapHandsOnItsUrl() {
        GamezopAdapter adapter = new GamezopAdapter();
        List<String> opened = new ArrayList<>();
        // The adapter hands the tapped category's url to this list.
        adapter.setListener(opened::add);
        adapter.replaceCategories(new ArrayList<>(List.of(
                new GamezopCategories(R.drawable.ic_app_icon, "Puzzle", "https://games.example/puzzle"))));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The holder is created and bound by hand, without a layout pass.
        GamezopAdapter.GamezopViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Puzzle", ((TextView) holder.itemView.findViewById(R.id.tvName)).getText().toString());
        holder.itemView.performClick();
        assertEquals(List.of("https://games.example/puzzle"), opened);
    }

    @Test
    public void referralRowsShowTheFriend() {
        CashbossFriend joined = new CashbossFriend();
        joined.name = "Ravi";
        // A joined friend: status Successful and 25 earned.
        joined.status = "Successful";
        joined.earned = "25";
        ContactsReferralRow contact = new ContactsReferralRow(activity, Robolectric.buildAttributeSet().build());
        contact.setData(joined);
        TextView status = contact.findViewById(R.id.tv_status);
        // Successful is shown in dark green, and the amount with a rupee sign.
        assertEquals(ContextCompat.getColor(activity, R.color.dark_green), status.getCurrentTextColor());
        assertEquals("₹25", ((TextView) contact.findViewById(R.id.tv_amount)).getText().toString());

        CashbossFriend invitee = new CashbossFriend();
        invitee.name = "Meena";
        invitee.number = "9000000001";
        InviteRow invite = new InviteRow(activity, Robolectric.buildAttributeSet().build());
        invite.setData(invitee);
        // Tapping an invite row selects the friend in the model and ticks its checkbox.
        invite.performClick();
        assertTrue(invitee.selected);
        assertTrue(((CheckBox) invite.findViewById(R.id.cboxSelection)).isChecked());
        // The same row rebound to a joined friend turns disabled and shows what was earned.
        invite.setData(joined);
        assertFalse(invite.isEnabled());
        assertEquals("Earned ₹25", ((TextView) invite.findViewById(R.id.tvInviteAmount)).getText().toString());
    }
}
