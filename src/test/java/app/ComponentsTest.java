package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.common.EmptyStateViews;
import app.common.PrivacyPolicyDialog;
import app.dialogs.EditTextDialog;
import app.dialogs.FeedbackDialog;
import app.dialogs.ReferEarnDialog;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

/** The dialogs, rows and empty states no screen shows yet, each with its own layout. */
public class ComponentsTest extends AppTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        signIn();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void referEarnDialogShowsTheAmountAndItsButtonCallsTheListener() {
        CashBoss.setReferEarnAmount(25);
        boolean[] referred = {false};
        ReferEarnDialog dialog = new ReferEarnDialog(activity).setListener(d -> referred[0] = true);
        dialog.show();
        assertEquals("Invite your friends and earn ₹25 for every friend who joins!",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnOpenReferEarn).performClick();
        assertTrue(referred[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateAppDialogSendsHighRatingsToTheStoreAndOthersToMail() {
        FeedbackDialog dialog = new FeedbackDialog(activity);
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        assertEquals("Sure! Lets go!", ((TextView) dialog.findViewById(R.id.btnSubmit)).getText().toString());
        dialog.findViewById(R.id.btnSubmit).performClick();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.market_uri)), store.getData());
        assertFalse(dialog.isShowing());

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
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        Bundle args = new Bundle();
        args.putCharSequence("TITLE", "Your name");
        args.putCharSequence("SUBMIT_TEXT", "Save");
        args.putString("PREFILL", "Asha");
        args.putInt("INPUT_TYPE", InputType.TYPE_CLASS_TEXT);
        args.putInt("MIN_LINES", 1);
        args.putInt("MAX_LINES", 1);
        EditTextDialog dialog = new EditTextDialog();
        dialog.setArguments(args);
        dialog.showNow(host.getChildFragmentManager(), "edit");

        View root = dialog.getView();
        assertEquals("Your name", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.tvMessage).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnCancel).getVisibility());
        assertEquals("Save", ((TextView) root.findViewById(R.id.btnSubmit)).getText().toString());
        dialog.inputField.append(" Rao");
        root.findViewById(R.id.btnSubmit).performClick();
        assertEquals(List.of("Asha Rao"), host.submitted);
    }

    @Test
    public void privacyPolicyDialogShowsTheHtmlAndBackClosesIt() {
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
        new PrivacyPolicyDialog(activity, "<b>Privacy</b> matters", handler).show();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Privacy matters", ((TextView) dialog.findViewById(R.id.privacy)).getText().toString());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(1), messages);
    }

    @Test
    public void everyEmptyStateCode() {
        int[] codes = {1, 2, 3, 4, 5, 6, 503, 999};
        String[] titles = {"No Internet", "Server Down", "Something went wrong", "Nothing here", "Slow Connection",
                "No Invite Contacts", "Service Unavailable", "Unavailable"};
        boolean[] retry = {true, true, true, false, true, false, false, false}; // a default button text
        int[] clicks = {0};
        for (int i = 0; i < codes.length; i++) {
            FrameLayout container = new FrameLayout(activity);
            View view = EmptyStateViews.createEmptyState(codes[i], activity, container, v -> clicks[0]++);
            TextView title = view.findViewById(R.id.empty_list_title);
            TextView action = view.findViewById(R.id.empty_list_action_text_1);
            assertEquals(titles[i], title.getText().toString());
            assertEquals("code " + codes[i], retry[i], action.getText().length() > 0);
            assertEquals(codes[i] == 6 ? View.GONE : View.VISIBLE, action.getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.empty_list_action_text_2).getVisibility());
            action.performClick();
        }
        assertEquals(7, clicks[0]);
        assertNull(EmptyStateViews.createEmptyState(7, activity, new FrameLayout(activity), null));
    }
}
