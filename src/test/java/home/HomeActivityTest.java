/*
 * Checks the Home screen as a signed-in user sees it. It covers the offer wall's recycler rows,
 * the history tab's paged list, and the drawer's screens and titles. It also covers screen
 * switching from a new intent or an activity result, and the balance and limits fetched from the
 * stub server. Rows are bound by hand through the adapter and lists are laid out at a fixed size,
 * so no real drawing is needed. The controller field lets a test deliver a new intent to the same
 * activity.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.about.ReferToEarnFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.FeedbackActivity;
import in.welrotro.cashboss.activities.OfferDetailsActivity;
import testsupport.AppTest;

public class HomeActivityTest extends AppTest {

    private ActivityController<HomeActivity> controller;

    /** Opens the home screen as sign-up does: a signed-in user, a plain intent. */
    private HomeActivity open() {
        signIn();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get();
    }

    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder of the type the adapter reports for the position is created and bound, as the
        // RecyclerView would do for a visible row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static void layOut(View view) {
        // A fixed 1080 by 300 size lets the view position its children without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 300);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Fragment screen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private static ViewPager pager(HomeActivity home) {
        return home.findViewById(R.id.pager);
    }

    @Test
    public void offerWallShowsBannerOffersAndAdsAndOpensAnOffer() {
        HomeActivity home = open();
        RecyclerView list = home.findViewById(R.id.offer_list);
        waitFor(() -> list.getAdapter() != null);

        // the banner, then the 4 offers not finished, an ad row after the third
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(4));
        // an ad row rebound before its banner has loaded shows the new banner alone
        RecyclerView.ViewHolder adHolder = bind(list, 4);
        // The same ad holder is bound twice before the main looper runs, which checks that the
        // container ends with one banner rather than one per bind.
        list.getAdapter().bindViewHolder(adHolder, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) adHolder.itemView.findViewById(R.id.banner_container)).getChildCount());
        RecyclerView.ViewHolder offerHolder = bind(list, 1);
        View offer = offerHolder.itemView;
        assertEquals("Ludo Star", text(offer, R.id.fragment_newoffers_listitems_brand_text));
        assertEquals("₹15", text(offer, R.id.fragment_newoffers_listitems_priceval_text));

        offer.findViewById(R.id.row_layout).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The offer's id travels in the offerId extra.
        assertEquals("101", details.getStringExtra("offerId"));

        // a banner bound into a recycled offer row shows its image
        list.getAdapter().bindViewHolder(offerHolder, 0);
        View banner = offerHolder.itemView;
        assertEquals(View.VISIBLE, banner.findViewById(R.id.banner_image).getVisibility());
        banner.findViewById(R.id.row_layout).performClick();
        assertEquals("https://www.service.example/refer-and-earn",
                shadowOf(home).getNextStartedActivity().getDataString());
        // With activity checks on, nothing installed resolves the link, so the same click now
        // shows the no_app toast instead.
        shadowOf(home.getApplication()).checkActivities(true);
        banner.findViewById(R.id.row_layout).performClick();
        assertEquals(home.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyTabPagesTheUsersOffers() {
        HomeActivity home = open();
        ViewGroup tabs = home.findViewById(R.id.tabs);
        assertEquals("Offer History", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        // Clicking the second tab moves the pager to page 1 and marks that tab selected.
        assertEquals(1, pager(home).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        ListView history = home.findViewById(android.R.id.list);
        // The first page of history holds 10 offers.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 10);

        // scrolling on from the top loads the next (last) page
        layOut(history);
        // The list is laid out, moved to its second row, then laid out again, so a position past
        // the top is seen and the next page is requested. That page adds 2 offers, for 12 in all.
        history.setSelection(1);
        layOut(history);
        waitFor(() -> history.getAdapter().getCount() == 12);

        history.getAdapter().getView(0, null, history).findViewById(R.id.row_layout).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals("117", details.getStringExtra("offerId"));
        // History rows open details tagged with source history; row 0 is offer 117.
        assertEquals("history", details.getStringExtra("source"));
    }

    @Test
    public void emptyHistoryStartNowGoesBackToTheOfferWall() {
        // With the user's offers removed, the history tab shows its empty state.
        server.users.get("1001").data.remove("offers");
        HomeActivity home = open();
        pager(home).setCurrentItem(1);
        waitFor(() -> home.findViewById(R.id.empty_list_action_text_1) != null);
        TextView startNow = home.findViewById(R.id.empty_list_action_text_1);
        assertEquals("START NOW", startNow.getText().toString());

        startNow.performClick();
        // START NOW pages back to the offer wall at index 0.
        waitFor(() -> pager(home).getCurrentItem() == 0);
    }

    @Test
    public void navigationListsEveryScreenAndShowsItWithItsTitle() {
        HomeActivity home = open();
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        String[] titles = {"Offers", "Recharge", "Competitions", "Spin Wheel", "Refer & Earn", "Profile", "FAQ",
                "Support"};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        assertEquals("Offers", home.getSupportActionBar().getTitle().toString());

        // every screen is shown under its item's title, the one titleFor gives
        for (int i = titles.length - 2; i >= 0; i--) {
            assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            waitFor(() -> true);
            assertEquals(titles[i], home.getSupportActionBar().getTitle().toString());
            assertEquals(titles[i], HomeActivity.titleFor(screen(home).getClass().getSimpleName()));
        }
        menu.performIdentifierAction(R.id.nav_support, 0);
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchToFromANewIntentAndAResultSelectsTheScreen() {
        HomeActivity home = open();
        pager(home).setCurrentItem(1);
        // The new intent carries switchTo -1 with a from extra. Home must return to the offer wall
        // page even though page 1 was showing.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("switchTo", -1)
                .putExtra("from", "bank_transfer"));
        waitFor(() -> pager(home).getCurrentItem() == 0);

        // a referral competition answers 302 with -5: refer and earn
        Intent request = new Intent("competition");
        // startActivityForResult records the request, so receiveResult can deliver the 302 result
        // back to it.
        home.startActivityForResult(request, 302);
        shadowOf(home).receiveResult(request, 302, new Intent().putExtra("switchTo", -5));
        waitFor(() -> screen(home) instanceof ReferToEarnFragment);
        assertEquals("Refer & Earn", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void balanceIsTheServersAndRefreshesOnChange() {
        HomeActivity home = open();
        waitFor(() -> CashBoss.getBalance() == 500);
        // The limits are read once the balance has arrived; the expected values are the stub's.
        assertEquals(50, CashBoss.getMinRecharge());
        assertEquals(100, CashBoss.getMinWalletTransfer());
        assertEquals(200, CashBoss.getMinBankTransfer());
        assertEquals(2000, CashBoss.getWithdrawalLimits().getMaxLimit());

        server.users.get("1001").balance = 650;
        // The balance-change broadcast makes Home fetch again and pick up the 650 set on the stub.
        home.sendBroadcast(new Intent("in.welrotro.cashboss.ChangeInUserBalance"));
        waitFor(() -> CashBoss.getBalance() == 650);
    }
}
