/*
 * Drives the wallet section of HomeActivity: a RechargeFragment in home_container whose child
 * container swaps the hub for the mobile recharge and wallet transfer screens, with a bottom sheet
 * for the bank option. openWallet signs in, builds the activity, waits until the minimums have
 * been fetched, then picks the drawer item. The tests change the stub server's balance for user
 * "1001" or the local one through CashBoss.setBalance. They then check the alerts, empty states
 * and dialogs shown, and both balances afterwards. The nested Contacts provider answers the
 * contact picker's query with one number.
 */
package app.banktransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import app.dialogs.CashbackWithdrawSheet;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.BankAccountListingActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import testsupport.AppTest;

/** The wallet screen of HomeActivity: the hub, mobile recharge, wallet transfer and the bank option. */
public class WalletTest extends AppTest {

    /**
     * Kept so a test can recreate the activity and fetch the new instance.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    /**
     * Must be looked up again after recreate, since this instance belongs to the old activity.
     */
    private RechargeFragment wallet;

    /** Home fetches the balance and the minimums (50 / 100 / 200); then its wallet item is picked. */
    private void openWallet() {
        signIn();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        // Waiting for the minimum recharge shows the startup fetch is done; the shortfall messages
        // below are computed from these minimums.
        waitFor(() -> CashBoss.getMinRecharge() == 50);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_recharge, 0);
        idle();
        wallet = (RechargeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /**
     * Advances the looper clock 100 ms so short delayed posts have run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The wallet's current sub-screen, taken from its child fragment manager.
     */
    private Fragment screen() {
        return wallet.getChildFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The message view of the most recent dialog, where the shortfall alerts appear.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void hubShowsTheBalanceAndTheShortfallOfAnOptionTheBalanceDoesNotReach() {
        server.users.get("1001").balance = 80;
        openWallet();
        assertEquals("Balance: ₹80", text(R.id.tvUserBalance));
        view(R.id.layoutWalletTransfer).performClick();
        assertEquals("You need ₹20 more to make a wallet transfer", dialogMessage());
        view(R.id.layoutBankTransfer).performClick();
        idle();
        CashbackWithdrawSheet sheet = (CashbackWithdrawSheet) wallet.getChildFragmentManager().findFragmentByTag("bank_transfer_info_bottomsheet");
        // The balance is checked only at proceed, after the info sheet has been shown.
        sheet.requireView().findViewById(R.id.proceedButton).performClick();
        assertEquals("You need ₹120 more to make a bank transfer", dialogMessage());
        view(R.id.layoutMobileRecharge).performClick();
        idle();
        assertTrue(screen() instanceof MobileRechargeFragment);
    }

    @Test
    public void mobileRechargeChecksTheFieldsRechargesAndUpdatesTheBalance() {
        openWallet();
        view(R.id.layoutMobileRecharge).performClick();
        // Operators arrive asynchronously; five entries mean the list has loaded.
        waitFor(() -> view(R.id.spinner_operator) != null && ((Spinner) view(R.id.spinner_operator)).getCount() == 5);
        Spinner operator = view(R.id.spinner_operator);
        Spinner type = view(R.id.spinner_recharge_type);
        // Operator position 2 offers three recharge types, the third being "Special".
        operator.setSelection(2);
        idle();
        assertEquals(3, type.getCount());
        assertEquals("Special", type.getItemAtPosition(2));

        // the contact picker's number, normalised
        view(R.id.icon_mobile_number).performClick();
        // peekNextStartedActivityForResult leaves the intent queued, and receiveResult answers
        // that same intent.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The provider is registered under the real contacts authority, so the screen's query for
        // the returned URI reaches Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1")));
        // "+91-98765-43210" arrives as "9876543210", without separators or the country prefix.
        assertEquals("9876543210", text(R.id.edittext_mobile_number));

        ((EditText) view(R.id.edittext_mobile_number)).setText("98765");
        // Five digits are rejected.
        view(R.id.button_recharge_now).performClick();
        assertEquals(View.VISIBLE, view(R.id.mobile_number_alert_text).getVisibility());
        assertEquals("Please enter valid mobile number", text(R.id.mobile_number_alert_text));
        ((EditText) view(R.id.edittext_mobile_number)).setText("987654");
        // Six digits are rejected as well.
        view(R.id.button_recharge_now).performClick();
        assertEquals(View.VISIBLE, view(R.id.mobile_number_alert_text).getVisibility());
        ((EditText) view(R.id.edittext_mobile_number)).setText("9876543210");
        // 600 is above the 500 balance, so the amount alert fires before any request.
        type.setSelection(1);
        ((EditText) view(R.id.edittext_amount)).setText("600");
        view(R.id.button_recharge_now).performClick();
        assertEquals("Sorry, you don't have enough amount in your wallet", text(R.id.amount_alert_text));
        // With 40 locally, even a 30 recharge is refused because the wallet must hold at least 50.
        // Only the local balance changes; the server keeps its own value.
        CashBoss.setBalance(40);
        ((EditText) view(R.id.edittext_amount)).setText("30");
        view(R.id.button_recharge_now).performClick();
        assertEquals("You need minimum Rs. 50 in your wallet to make a recharge", text(R.id.amount_alert_text));

        CashBoss.setBalance(500);
        // With 500 locally, the 30 recharge goes through: 500 − 30 = 470 on both sides.
        view(R.id.button_recharge_now).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your recharge is successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(470, CashBoss.getBalance());
        assertEquals(470, server.users.get("1001").balance);
        // Success also broadcasts the balance change for other screens.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "in.welrotro.cashboss.ChangeInUserBalance".equals(i.getAction())));
        // The number field is cleared after the recharge.
        assertEquals("", text(R.id.edittext_mobile_number));

        // a tracked recharge reaching the open screen
        activity.sendBroadcast(new Intent("in.welrotro.cashboss.ACTION_TRACK_RECHARGE_EVENT"));
        // The screen reacts to the broadcast by requesting the notification permission.
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void walletTransferChecksTheFieldsAndTransfers() {
        openWallet();
        view(R.id.layoutWalletTransfer).performClick();
        idle();
        // An empty form fails on the mobile number first.
        view(R.id.btnStartTransfer).performClick();
        assertEquals("Please enter a mobile number", text(R.id.tvAlertMobileNumber));
        ((EditText) view(R.id.edtMobileNumber)).setText("9876543210");
        ((EditText) view(R.id.edtAmount)).setText("501");
        view(R.id.btnStartTransfer).performClick();
        assertEquals("Amount is greater than balance", text(R.id.tvAlertAmount));
        ((EditText) view(R.id.edtAmount)).setText("120");
        // 500 − 120 leaves 380 locally and on the server.
        view(R.id.btnStartTransfer).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("₹120 sent to the wallet of 9876543210", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(380, CashBoss.getBalance());
        assertEquals(380, server.users.get("1001").balance);
    }

    @Test
    public void walletTransferShowsServerErrorsAsEmptyStates() {
        openWallet();
        view(R.id.layoutWalletTransfer).performClick();
        idle();
        // Only the server's balance drops to 60. The local 500 passes the screen's checks, so the
        // refusal comes from the server and is shown as an empty state.
        server.users.get("1001").balance = 60;
        ((EditText) view(R.id.edtMobileNumber)).setText("9876543210");
        ((EditText) view(R.id.edtAmount)).setText("50");
        view(R.id.btnStartTransfer).performClick();
        waitFor(() -> view(R.id.empty_list_text) != null);
        assertEquals("You need minimum Rs. 100 in your wallet to make a wallet transfer", text(R.id.empty_list_text));

        // The action text restores the form.
        view(R.id.empty_list_action_text_1).performClick();
        assertEquals(View.VISIBLE, view(R.id.layoutMain).getVisibility());
        // The stub now answers every wallet transfer with 503, which the screen shows with its
        // service-unavailable title.
        server.route("POST", "walletTransfer", call -> {
            throw new StubServer.Status(503, "down");
        });
        view(R.id.btnStartTransfer).performClick();
        waitFor(() -> view(R.id.empty_list_title) != null);
        assertEquals(activity.getString(R.string.ev_service_unavailable_title), text(R.id.empty_list_title));
    }

    @Test
    public void bankOptionShowsTheLimitsAndProceedOpensTheAccounts() {
        openWallet();
        view(R.id.layoutBankTransfer).performClick();
        idle();
        CashbackWithdrawSheet sheet = (CashbackWithdrawSheet) wallet.getChildFragmentManager().findFragmentByTag("bank_transfer_info_bottomsheet");
        assertTrue(((TextView) sheet.requireView().findViewById(R.id.infoText)).getText().toString()
                .contains("Min ₹200, Max ₹2000, Daily Limit ₹5000"));
        // Closing removes the sheet from the wallet's child fragment manager.
        sheet.requireView().findViewById(R.id.closeButton).performClick();
        idle();
        assertNull(wallet.getChildFragmentManager().findFragmentByTag("bank_transfer_info_bottomsheet"));

        view(R.id.layoutBankTransfer).performClick();
        idle();
        sheet = (CashbackWithdrawSheet) wallet.getChildFragmentManager().findFragmentByTag("bank_transfer_info_bottomsheet");
        // The default balance reaches the 200 minimum, so proceed starts the account list instead
        // of a shortfall alert.
        sheet.requireView().findViewById(R.id.proceedButton).performClick();
        assertEquals(BankAccountListingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBankInfoSheetOutlivesARecreatedScreen() {
        openWallet();
        view(R.id.layoutBankTransfer).performClick();
        idle();
        // The fragment manager restores the info sheet, and its close button must still work on
        // the new instance.
        controller.recreate();
        activity = controller.get();
        idle();
        wallet = (RechargeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
        CashbackWithdrawSheet sheet = (CashbackWithdrawSheet) wallet.getChildFragmentManager().findFragmentByTag("bank_transfer_info_bottomsheet");
        sheet.requireView().findViewById(R.id.closeButton).performClick();
        idle();
        assertNull(wallet.getChildFragmentManager().findFragmentByTag("bank_transfer_info_bottomsheet"));
    }

    @Test
    public void backFromASubScreenReturnsToTheHub() {
        openWallet();
        view(R.id.layoutWalletTransfer).performClick();
        idle();
        assertTrue(screen() instanceof WalletTransferFragment);
        // Back pops the sub-screen to the hub.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof RechargeSelectorFragment);
        // handleBack returns false on the hub, leaving the back press to the activity.
        assertFalse(wallet.handleBack());

        // a balance that no longer reaches a recharge takes an open sub-screen back to the hub
        view(R.id.layoutWalletTransfer).performClick();
        idle();
        // Setting both balances to 10, below every minimum, means the screen sees 10 whichever
        // value it reads.
        server.users.get("1001").balance = 10;
        CashBoss.setBalance(10);
        activity.sendBroadcast(new Intent("in.welrotro.cashboss.ChangeInUserBalance"));
        idle();
        assertTrue(screen() instanceof RechargeSelectorFragment);
    }

    /** The contacts provider with one picked phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+91-98765-43210"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations do nothing: no type, no inserted URI, and zero rows deleted or
         * updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
