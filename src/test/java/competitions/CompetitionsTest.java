/*
 * Covers the competitions list, a competition's details screen and the spin wheel, each reached by
 * picking a drawer item on a freshly built Home screen. The open helper signs in and, when asked,
 * pulls remote settings until the competition switch is on. It keeps the activity controller in a
 * static field so a test can pause and resume Home. Individual tests replace stub server routes to
 * produce the not-found, error and spin-failure states, and server.reset restores the defaults.
 * Each test asserts screen text, dialog titles or the fragment shown in Home's container.
 */
package competitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.CompetitionDetailsActivity;
import in.welrotro.cashboss.fragments.HomeFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import prefs.PreferenceStore;
import server.StubServer;
import testsupport.AppTest;
import util.RemoteConfig;

/** From HomeActivity: the competitions list, a competition's details, the spin wheel. */
public class CompetitionsTest extends AppTest {

    /**
     * Set by open and used by listShowsRunningCompetitions to drive a pause and resume; it is
     * static because open is static.
     */
    private static ActivityController<HomeActivity> controller;

    /** Signs in, fetches the server's settings when asked, opens Home and picks a drawer item. */
    private static HomeActivity open(int item, boolean settings) {
        signIn();
        if (settings) {
            RemoteConfig.getInstance().fetch();
            // The competitions screen depends on this stored setting, so the fetch must have
            // written it before Home is built. When settings is false it stays unset, and the
            // screen shows Unavailable.
            waitFor(() -> PreferenceStore.getPrefs(CashBoss.getAppContext()).getBoolean("competition", false));
        }
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // performIdentifierAction runs the drawer's selection handler as a tap would. The looper
        // is then idled so the fragment change is committed before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        // The id is looked up across the whole window, which also reaches views inside the
        // fragment in Home's container.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static Fragment screen(HomeActivity home) {
        // The fragment in Home's container is the screen that the drawer or a result has switched
        // to.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /** Like waitFor, but lets the app's clock run too (animations, delayed posts). */
    private static void runUntil(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll first advances the main looper's clock by 100 ms, so work posted with a
            // delay, such as the wheel's animation, gets to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void listShowsRunningCompetitions() {
        HomeActivity home = open(R.id.nav_competitions, true);
        ListView list = home.findViewById(android.R.id.list);
        // The stub serves three running competitions. The adapter is filled asynchronously, so the
        // test waits for the count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Install 5 apps from the offer wall this week",
                text(row, R.id.fragment_competition_listitems_title));
        assertEquals("Participate Now", text(row, R.id.participate_button));
        assertEquals("Competitions", home.getSupportActionBar().getTitle().toString());

        // a resume empties the shown list for its reload; a touch meanwhile lays it out again
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        controller.pause().resume();
        list.onTouchModeChanged(true);
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void settingOffShowsUnavailable() {
        HomeActivity home = open(R.id.nav_competitions, false);
        // The competition setting was never fetched, so the screen shows Unavailable without
        // loading the list.
        assertEquals("Unavailable", text(home, R.id.empty_list_title));
    }

    @Test
    public void noneRunningShowsTheEmptyState() {
        // A 404 from the list call means no competition is running, and it leads to the empty
        // state, not the error state.
        server.route("GET", "competitions", call -> {
            throw new StubServer.Status(404, "No competition is running");
        });
        HomeActivity home = open(R.id.nav_competitions, true);
        waitFor(() -> home.findViewById(R.id.empty_list_title) != null);
        assertEquals("Hey!", text(home, R.id.empty_list_title));
    }

    @Test
    public void errorOffersRetry() {
        server.route("GET", "competitions", call -> {
            throw new StubServer.Status(500, "down");
        });
        HomeActivity home = open(R.id.nav_competitions, true);
        waitFor(() -> home.findViewById(R.id.empty_list_action_text_1) != null);
        // The default routes are restored before the retry, so the second request succeeds and the
        // list fills.
        server.reset();
        home.findViewById(R.id.empty_list_action_text_1).performClick();
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void detailsSubscribeThenGoToTheOfferWall() {
        HomeActivity home = open(R.id.nav_competitions, true);
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // A row starts the details screen for a result, with request code 302, which Home later
        // reads back.
        assertEquals(302, started.requestCode);

        CompetitionDetailsActivity details =
                Robolectric.buildActivity(CompetitionDetailsActivity.class, started.intent).setup().get();
        waitFor(() -> details.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("Install 5 apps from the offer wall this week", text(details, R.id.description_text));
        // The first competition shows three task rows.
        assertEquals(3, ((android.view.ViewGroup) details.findViewById(R.id.task_container)).getChildCount());
        Button button = details.findViewById(R.id.competition_details_participate_button);
        assertEquals("PARTICIPATE NOW", button.getText().toString());

        // The first click subscribes. The button then changes to OFFER WALL and the end date
        // appears.
        button.performClick();
        waitFor(() -> "OFFER WALL".equals(button.getText().toString()));
        assertTrue(text(details, R.id.transition_text).startsWith("ENDS ON : "));
        // The second click finishes the screen with result code 302, not RESULT_OK, and switchTo
        // -1.
        button.performClick();
        assertTrue(details.isFinishing());
        Intent result = shadowOf(details).getResultIntent();
        assertEquals(302, shadowOf(details).getResultCode());
        assertEquals(-1, result.getIntExtra("switchTo", 0));

        // The result is delivered with the same request intent so Home's result handling matches
        // it to the request. Switching to -1 shows the offer wall's HomeFragment.
        shadowOf(home).receiveResult(started.intent, 302, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(home) instanceof HomeFragment);
    }

    @Test
    public void detailsOfAnEndedCompetitionSayItIsOver() {
        signIn();
        // Opened directly by id; the stub reports competition 90 as ended.
        Intent intent = new Intent(CashBoss.getAppContext(), CompetitionDetailsActivity.class)
                .putExtra("competitionId", "90");
        CompetitionDetailsActivity details =
                Robolectric.buildActivity(CompetitionDetailsActivity.class, intent).setup().get();
        waitFor(() -> details.findViewById(R.id.empty_list_title) != null);
        assertEquals("Sorry", text(details, R.id.empty_list_title));
        assertEquals("Close", text(details, R.id.empty_list_action_text_1));
    }

    @Test
    public void spinTurnsToTheServersSlotAndCreditsTheReward() {
        HomeActivity home = open(R.id.nav_spin_wheel, false);
        TextView spin = home.findViewById(R.id.button_spin);
        waitFor(() -> home.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("You have 3 spins left", text(home, R.id.spin_descp_text2));

        spin.performClick();
        // The result dialog appears only after the wheel's animation, which runUntil lets run.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StubServer.User user = server.users.get("1001");
        // By the time the dialog shows, the balance has already been taken from the server.
        assertEquals(user.balance, CashBoss.getBalance());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog);
        // The title depends on whether the spin raised the balance above the starting 500. For
        // example, a reward of 10 gives 510 and Congratulations!, while no reward leaves 500 and
        // Better luck next time.
        assertEquals(user.balance > 500 ? "Congratulations!" : "Better luck next time",
                text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // One spin is used up, and the button is enabled again for the next one.
        assertEquals("You have 2 spins left", text(home, R.id.spin_descp_text2));
        assertTrue(spin.isEnabled());
    }

    @Test
    public void spinErrorShowsItsDialogOnly() {
        server.route("POST", "spin", call -> {
            throw new StubServer.Status(500, "down");
        });
        HomeActivity home = open(R.id.nav_spin_wheel, false);
        TextView spin = home.findViewById(R.id.button_spin);
        waitFor(() -> home.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        spin.performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        // After the failure the button comes back. The extra three seconds let any delayed dialog
        // appear, so the count below proves that only the error dialog was shown.
        runUntil(() -> spin.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Oops! Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noSpinsLeftShowsTheCountdownAndDimsTheButton() {
        StubServer.User user = server.users.get("1001");
        user.data.addProperty("spins", 0);
        // 9000 seconds is 2 hours 30 minutes, so the countdown's hours field starts with 02.
        user.data.addProperty("nextSpinAt", System.currentTimeMillis() + 9000 * 1000L);
        HomeActivity home = open(R.id.nav_spin_wheel, false);
        waitFor(() -> home.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        TextView spin = home.findViewById(R.id.button_spin);
        assertFalse(spin.isEnabled());
        assertEquals(0.3f, spin.getAlpha(), 0.01f);
        assertTrue(text(home, R.id.tvHours).startsWith("02"));

        // The link away from the wheel returns to the offer wall.
        home.findViewById(R.id.view_all_apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(home) instanceof HomeFragment);
    }
}
