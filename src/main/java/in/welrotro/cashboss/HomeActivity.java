/*
 * Drawer-driven container activity: each navigation item maps to a fragment placed in
 * home_container, and the chosen item id is kept in shownItem and saved across recreation.
 * Navigation requests arrive from drawer taps, a switchTo extra on launch or on a new intent, a
 * 302 activity result and the SwitchFragment broadcast, and all of them go through switchTo and
 * show. The balance is fetched on every onStart and on each ChangeInUserBalance broadcast, with
 * the reply stored in CashBoss. Both receivers are registered in onCreate and unregistered in
 * onDestroy, so they live exactly as long as the activity.
 */
package in.welrotro.cashboss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import app.common.Availability;
import app.common.InAppUpdateActivity;
import app.common.Refreshable;

import in.welrotro.cashboss.activities.FeedbackActivity;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.fragments.HomeFragment;

import network.BalanceRequest;
import network.BalanceResponse;

/**
 * The home screen, opened by the splash screen and sign-up. It shows one screen at a time, chosen
 * from the navigation drawer, and keeps the wallet balance in CashBoss up to date.
 */
public class HomeActivity extends InAppUpdateActivity {

    public static String privacyUrl = "https://api.service.example/privacy-policy";
    public static String termsUrl = "https://api.service.example/terms";

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    /** The navigation item whose screen is shown; 0 before the first. */
    private int shownItem;

    /** "in.welrotro.cashboss.SwitchFragment": shows the screen its "page" extra names. */
    private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which switchTo treats as the first item.
            switchTo(intent.getIntExtra("page", -1));
        }
    };

    private final BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchBalance();
        }
    };

    /** The screen of a navigation item; null for Support, which opens FeedbackActivity instead. */
    private Fragment screenFor(int itemId) {
        // Every call builds a new fragment, so leaving a screen and coming back starts it afresh.
        switch (itemId) {
            case R.id.nav_offers: return new HomeFragment();
            case R.id.nav_refer_earn: return new app.about.ReferToEarnFragment();
            case R.id.nav_profile: return new app.about.ProfileFragment();
            case R.id.nav_faq: return new app.about.FaqFragment();
            // Support starts an activity and returns null, so show leaves shownItem and the
            // checked item as they were.
            case R.id.nav_support: startActivity(new Intent(this, FeedbackActivity.class)); return null;
            case R.id.nav_competitions: return new app.about.CompetitionFragment();
            case R.id.nav_spin_wheel: return new app.about.SpinWheelFragment();
            case R.id.nav_recharge: return new app.banktransfer.RechargeFragment();
        }
        // Ids that are not listed also give null.
        return null;
    }

    /** The title of the screen whose fragment has this TAG (the simple name of its class). */
    public static String titleFor(String tag) {
        int title = R.string.app_name;
        // String.valueOf turns a null tag into "null", which matches no case, so the app name is
        // used instead of the switch throwing a NullPointerException.
        switch (String.valueOf(tag)) {
            case "HomeFragment": title = R.string.nav_offers; break;
            case "RechargeFragment": title = R.string.nav_recharge; break;
            case "CompetitionFragment": title = R.string.nav_competitions; break;
            case "SpinWheelFragment": title = R.string.nav_spin_wheel; break;
            case "ReferToEarnFragment": title = R.string.nav_refer_earn; break;
            case "ProfileFragment": title = R.string.nav_profile; break;
            case "FaqFragment": title = R.string.nav_faq; break;
        }
        return CashBoss.getAppContext().getString(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        // Returning show's result tells NavigationView whether to mark the tapped item selected;
        // for Support it is false, so the highlight stays on the current screen.
        navigationView.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawer(GravityCompat.START);
            return show(item.getItemId());
        });
        // The toggle becomes a drawer listener and drives the home icon; syncState after setup
        // matches the icon to the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_open, R.string.navigation_close);
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        register(switchReceiver, "in.welrotro.cashboss.SwitchFragment");
        register(balanceReceiver, "in.welrotro.cashboss.ChangeInUserBalance");

        // 0 means no screen yet: either a fresh start or a state saved before any screen was
        // shown.
        shownItem = savedInstanceState == null ? 0 : savedInstanceState.getInt("shownItem");
        if (shownItem == 0) {
            // Without a switchTo extra the value is -1, so the first menu item is shown.
            switchTo(getIntent().getIntExtra("switchTo", -1));
        } else {
            // On recreation the fragment manager brings the fragment back by itself, so only the
            // action bar title is set again here.
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(shownItem).getTitle());
        }
    }

    private void register(BroadcastReceiver receiver, String action) {
        // RECEIVER_NOT_EXPORTED exists from Android 13 on and restricts delivery to broadcasts
        // from this app; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the balance is refreshed after screens that
        // spend it.
        fetchBalance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch intent.
        setIntent(intent);
        // A new intent without switchTo keeps the current screen.
        if (intent.hasExtra("switchTo")) {
            switchTo(intent.getIntExtra("switchTo", -1));
        }
    }

    /** CompetitionDetailsActivity answers 302 with the screen to go to in "switchTo". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 302; any other result, or a null data intent, leaves the screen
        // unchanged.
        if (requestCode == 302 && resultCode == 302 && data != null) {
            switchTo(data.getIntExtra("switchTo", -1));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("shownItem", shownItem);
    }

    @Override
    protected void onDestroy() {
        // These match the two registrations in onCreate; unregistering a receiver that is not
        // registered would throw.
        unregisterReceiver(switchReceiver);
        unregisterReceiver(balanceReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items go to the
        // default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Back closes the drawer, else goes back inside the screen when it can (Availability). */
    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.home_container);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!(screen instanceof Availability && ((Availability) screen).handleBack())) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the screen a "switchTo" or "page" value names: -n is the n-th navigation item (-1 the
     * offer wall, -5 refer and earn); any other value the offer wall.
     */
    private void switchTo(int page) {
        Menu menu = navigationView.getMenu();
        // With 8 menu items, page -5 gives index 4, the fifth item, while -9, 0 or 3 give index 0;
        // the range check keeps getItem inside the menu.
        show(menu.getItem(page < 0 && -page <= menu.size() ? -page - 1 : 0).getItemId());
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.home_container);
        // Only -1 also resets the offer wall to its first page; other ways of reaching
        // HomeFragment keep its page.
        if (page == -1 && screen instanceof HomeFragment) {
            ((HomeFragment) screen).selectPage(0);
        }
    }

    /** Shows an item's screen; the shown one is refreshed instead. False when there is none. */
    private boolean show(int itemId) {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.home_container);
        // Choosing the shown item again refreshes it in place when it is Refreshable, instead of
        // building a new fragment; the null test covers shownItem being set while no fragment is
        // in the container.
        if (itemId == shownItem && screen != null) {
            if (screen instanceof Refreshable) {
                ((Refreshable) screen).refresh();
            }
            return true;
        }
        screen = screenFor(itemId);
        // The false result goes back to the drawer listener, and nothing else changes.
        if (screen == null) {
            return false;
        }
        shownItem = itemId;
        navigationView.setCheckedItem(itemId);
        getSupportActionBar().setTitle(navigationView.getMenu().findItem(itemId).getTitle());
        // replace takes out whatever fragment is in home_container before adding the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, screen).commit();
        return true;
    }

    /** Fetches the wallet balance and the limits into CashBoss; a failure keeps the last ones. */
    private void fetchBalance() {
        // uid and token are read at call time and passed with the single executor.
        new BalanceRequest(new BalanceResponse(this), new ApiCallback<BalanceResponse>() {
            @Override
            public void onSuccess(int statusCode, BalanceResponse response) {
                // Only success is handled, so a failure goes to ApiCallback's default methods and
                // the stored balance stays as it was.
                CashBoss.saveBalance(response);
            }
        }).execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getSingleExecutor());
    }
}
