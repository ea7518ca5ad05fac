/*
 * Exercises BankAccountListingActivity against the stub server: listing, selecting, adding and
 * deleting accounts, then a withdrawal confirmed by a one-time code. setUp signs in, stores a
 * balance of 500 and the withdrawal limits in the preference store, builds the activity and waits
 * for the account list to load. Every test therefore starts on the list with the server's single
 * account. Bank screens are fragments in R.id.container, and the tests advance the looper clock by
 * fixed amounts before checking which one is shown. OTP codes are read back from the SMS messages
 * the stub server records.
 */
package app.banktransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import app.dialogs.OtpVerificationSheet;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.BankAccountListingActivity;

import java.time.Duration;

import network.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import prefs.PreferenceStore;
import testsupport.AppTest;

/** Bank transfer, as the wallet's bank option opens it: accounts, adding, deleting, the OTP withdrawal. */
public class BankTest extends AppTest {

    /**
     * Kept so the recreate test can rebuild the activity and fetch the new instance from it.
     */
    private ActivityController<BankAccountListingActivity> controller;
    private BankAccountListingActivity activity;

    @Before
    public void setUp() {
        signIn();
        // commit() writes synchronously, so the balance and limits are in place before the
        // activity is built and reads them. mi 200 and ma 2000 reappear as "Min ₹200, Max ₹2000"
        // in the texts asserted below.
        PreferenceStore.getPrefs(CashBoss.getAppContext()).edit().putInt("balance", 500)
                .putString("withdrawalLimits", "{\"dl\":5000,\"ma\":2000,\"mi\":200}").commit();
        controller = Robolectric.buildActivity(BankAccountListingActivity.class, new Intent()).setup();
        activity = controller.get();
        // The account list loads asynchronously, and the progress bar is gone only once it has
        // finished.
        waitFor(() -> view(R.id.progressbar).getVisibility() == View.GONE);
        idle(100);
    }

    /**
     * idleFor advances the main looper's clock, so tasks posted with a delay up to that point also
     * run, not only those already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The generic return saves callers a cast. A wrong target type fails with ClassCastException
     * at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The tests tell which bank screen is showing from the type of the fragment in the container.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Only valid once the RecyclerView has laid out at least one row; with no rows, getChildAt
     * returns null and the lookup throws.
     */
    private View row(int id) {
        return ((RecyclerView) view(R.id.recyclerViewBankAccounts)).getChildAt(0).findViewById(id);
    }

    /**
     * The wrapper gives access both to the EditText and to the error shown under it.
     */
    private TextInputLayout input(int id) {
        return view(id);
    }

    @Test
    public void listShowsTheServersAccountsAndTheSelectedOneOpensTheTransfer() {
        assertEquals("Select Bank Account", activity.getTitle());
        assertEquals(1, ((RecyclerView) view(R.id.recyclerViewBankAccounts)).getAdapter().getItemCount());
        assertEquals("State Bank of India", ((TextView) row(R.id.tvBankName)).getText().toString());
        assertEquals(1, CashBoss.getBankAccounts().size());
        assertTrue(((TextView) view(R.id.robotoRegularTextView)).getText().toString()
                .contains("Min ₹200, Max ₹2000 can be withdrawn at a time."));
        // With no row selected the button only toasts and opens nothing.
        view(R.id.btnStartTransfer).performClick();
        assertEquals("Please Select Bank Account to Make Transaction.", ShadowToast.getTextOfLatestToast());
        row(R.id.cardviewBankAccountDetails).performClick();
        view(R.id.btnStartTransfer).performClick();
        idle(100);
        assertTrue(screen() instanceof BankWithdrawalFragment);
        // The withdrawal screen masks the account number, keeping its first two and last two
        // digits.
        assertEquals("12xxxxxxxx12", ((TextView) view(R.id.tvLabelBankAccountNumber)).getText().toString());
        // Going back to the list takes longer, so 1100 ms are advanced before the container is
        // checked.
        activity.onBackPressed();
        idle(1100);
        assertTrue(screen() instanceof BankTransferFragment);
    }

    @Test
    public void addAccountLooksUpTheIfscChecksTheFieldsAndReturnsToTheList() {
        view(R.id.constrainLayoutAddNewBankAccount1).performClick();
        idle(100);
        assertEquals("Add New Bank Account", activity.getTitle());
        // The stub server knows no branch for this code, so the field shows an error. Advancing
        // 400 ms runs any delayed lookup that the text change started.
        input(R.id.ifscInput).getEditText().setText("HDFC0000999");
        idle(400);
        waitFor(() -> input(R.id.ifscInput).getError() != null && input(R.id.ifscInput).getError().toString().contains("No bank branch"));
        input(R.id.ifscInput).getEditText().setText("HDFC0000123");
        idle(400);
        // A known code fills the bank and branch fields from the lookup result.
        waitFor(() -> "HDFC Bank".equals(input(R.id.bankNameInput).getEditText().getText().toString()));
        assertEquals("Fort, Mumbai", input(R.id.branchNameInput).getEditText().getText().toString());

        // With the form empty, validation stops at the first field, the holder's name.
        view(R.id.btnAddBankAccount).performClick();
        assertEquals("Please provide account holder full name.", input(R.id.fullNameInput).getError().toString());
        input(R.id.fullNameInput).getEditText().setText("Asha Rao");
        input(R.id.accountNumberInput).getEditText().setText("5555666677");
        // The confirmation differs in its last digit, so the match check fails before the checkbox
        // is looked at.
        input(R.id.confirmAccountNumberInput).getEditText().setText("5555666678");
        view(R.id.btnAddBankAccount).performClick();
        assertEquals("Account number doesn't match.", input(R.id.confirmAccountNumberInput).getError().toString());
        input(R.id.confirmAccountNumberInput).getEditText().setText("5555666677");
        ((CheckBox) view(R.id.checkboxConfirmation)).setChecked(true);
        // With matching numbers and the box ticked, the account is sent to the server and the list
        // screen returns.
        view(R.id.btnAddBankAccount).performClick();
        waitFor(() -> screen() instanceof BankTransferFragment);
        idle(1100);
        assertEquals(2, ((RecyclerView) view(R.id.recyclerViewBankAccounts)).getAdapter().getItemCount());
        // The new account is the second entry. 5555666677 is masked as its first two digits, six
        // x's and its last two: "55xxxxxx77".
        assertEquals("55xxxxxx77", CashBoss.getBankAccounts().get(1).accountNumber);

        // the form left while a typed IFSC waits for its lookup
        view(R.id.constrainLayoutAddNewBankAccount1).performClick();
        idle(100);
        input(R.id.ifscInput).getEditText().setText("HDFC0000123");
        // Back is pressed while the lookup for the typed code is still pending, and the list must
        // still be what remains shown afterwards.
        activity.onBackPressed();
        idle(400);
        assertTrue(screen() instanceof BankTransferFragment);
    }

    @Test
    public void deleteShowsTheLoaderAndTheToastAndReloadsTheList() {
        // Deleting adds a loader sheet to the list screen's child fragment manager.
        // executePendingTransactions commits it at once so the tag lookup can find it.
        row(R.id.frameLayoutDeleteBankAccount).performClick();
        screen().getChildFragmentManager().executePendingTransactions();
        assertNotNull(screen().getChildFragmentManager().findFragmentByTag("bottom_loader_sheet"));
        waitFor(() -> "Bank account deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // After the reload finds no accounts, the empty layout with its own add button is shown.
        waitFor(() -> view(R.id.linearLayoutAddNewBankAccount).getVisibility() == View.VISIBLE);
        assertTrue(CashBoss.getBankAccounts().isEmpty());
        view(R.id.constrainLayoutAddNewBankAccount).performClick();
        idle(100);
        assertTrue(screen() instanceof BankAccountDetailsFragment);
    }

    /**
     * Selects the first account and opens the withdrawal screen, the state that requestOtp
     * expects.
     */
    private void openTransfer() {
        row(R.id.cardviewBankAccountDetails).performClick();
        view(R.id.btnStartTransfer).performClick();
        idle(100);
    }

    /**
     * On the withdrawal screen fullNameInput holds the phone number. 50 is below the minimum of
     * 200, and the error shows as soon as the text changes. The SMS count is taken before the
     * request so the wait can detect the one new message.
     */
    private OtpVerificationSheet requestOtp(String amount) {
        input(R.id.fullNameInput).getEditText().setText("9876543210");
        input(R.id.withdrawalAmount).getEditText().setText("50");
        assertEquals("Please provide valid amount to be withdrawn. Min Rs.200 and Max Rs.2000",
                input(R.id.withdrawalAmount).getError().toString());
        input(R.id.withdrawalAmount).getEditText().setText(amount);
        int sent = server.sms.size();
        view(R.id.tvRequestOtp).performClick();
        idle(100);
        OtpVerificationSheet sheet = (OtpVerificationSheet) screen().getChildFragmentManager().findFragmentByTag("otp_verification_bottomsheet");
        // The sheet is found right after the request, but the code is sent later, so both the new
        // SMS and the visible submit button are awaited.
        waitFor(() -> server.sms.size() == sent + 1 && sheet.requireView().findViewById(R.id.submitButton).getVisibility() == View.VISIBLE);
        return sheet;
    }

    /**
     * Takes the six characters after the first ": " in the newest recorded SMS; a message ending
     * "code: 482913" gives "482913".
     */
    private static String code() {
        String sms = server.sms.get(server.sms.size() - 1);
        return sms.substring(sms.indexOf(": ") + 2, sms.indexOf(": ") + 8);
    }

    /**
     * n runs from 1 to 6; any other value throws ArrayIndexOutOfBoundsException.
     */
    private static EditText box(OtpVerificationSheet sheet, int n) {
        int[] ids = {R.id.otpBox1, R.id.otpBox2, R.id.otpBox3, R.id.otpBox4, R.id.otpBox5, R.id.otpBox6};
        return sheet.requireView().findViewById(ids[n - 1]);
    }

    private static String text(OtpVerificationSheet sheet, int id) {
        return ((TextView) sheet.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void transferVerifiesTheOtpFromTheBoxesOrTheSmsAndWithdraws() {
        openTransfer();
        OtpVerificationSheet sheet = requestOtp("300");
        assertEquals("Enter OTP code sent to your number +91 9876543210", text(sheet, R.id.subtitleText));
        box(sheet, 1).setText("1");
        // Typing a digit moves focus to the next box.
        assertTrue(box(sheet, 2).hasFocus());
        box(sheet, 3).requestFocus();
        // DEL in the empty third box moves focus back to the second.
        box(sheet, 3).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(box(sheet, 2).hasFocus());
        // If the code starts with 9 the boxes read 111111, otherwise 199999.
        String wrong = code().startsWith("9") ? "1" : "9";
        for (int n = 2; n <= 6; n++) {
            box(sheet, n).setText(wrong);
        }
        sheet.requireView().findViewById(R.id.submitButton).performClick();
        waitFor(() -> sheet.requireView().findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
        assertEquals("Invalid OTP. Please check the code and try again.", text(sheet, R.id.errorText));

        // Delivers a successful SMS Retriever broadcast carrying the text of the first recorded
        // SMS, trimmed at its start. The sheet fills the boxes from it and submits without a tap.
        activity.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.sms.get(0).substring(12)));
        waitFor(() -> sheet.requireView().findViewById(R.id.statusPanel).getVisibility() == View.VISIBLE);
        // The sixth box holds the code's last digit, which shows the broadcast filled the boxes.
        assertEquals(code().substring(5), box(sheet, 6).getText().toString());
        assertEquals("Success", text(sheet, R.id.statusTitle));
        // 500 minus the 300 withdrawn is 200, both locally and on the server.
        assertEquals(200, CashBoss.getBalance());
        assertEquals(200, server.users.get("1001").balance);

        // Done returns to HomeActivity with switchTo -1 and finishes this activity.
        sheet.requireView().findViewById(R.id.doneButton).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(-1, home.getIntExtra("switchTo", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedWithdrawalResendAndTheSheetsBackAndCloseButtons() throws Exception {
        openTransfer();
        OtpVerificationSheet sheet = requestOtp("300");
        // Resend cannot be clicked right after a code is sent.
        assertFalse(sheet.requireView().findViewById(R.id.resendText).isClickable());
        // After 61 s of looper time resend is enabled. The second SMS then becomes the newest, and
        // code() reads that one.
        idle(61000);
        sheet.requireView().findViewById(R.id.resendText).performClick();
        waitFor(() -> server.sms.size() == 2 && sheet.requireView().findViewById(R.id.submitButton).getVisibility() == View.VISIBLE);

        // The server's balance of 100 is below the 300 requested, so verification succeeds but the
        // withdrawal fails with the server's message.
        server.users.get("1001").balance = 100;
        for (int n = 1; n <= 6; n++) {
            box(sheet, n).setText(code().substring(n - 1, n));
        }
        sheet.requireView().findViewById(R.id.submitButton).performClick();
        waitFor(() -> sheet.requireView().findViewById(R.id.statusPanel).getVisibility() == View.VISIBLE);
        assertEquals("Failed", text(sheet, R.id.statusTitle));
        assertEquals("Insufficient balance", text(sheet, R.id.statusMessage));
        // Tapping the overlay removes the sheet while the withdrawal screen stays open.
        sheet.requireView().findViewById(R.id.overlay).performClick();
        idle(100);
        assertFalse(sheet.isAdded());
        assertFalse(activity.isFinishing());

        server.users.get("1001").balance = 500;
        OtpVerificationSheet again = requestOtp("300");
        // closed while its code is being verified: the failure that follows touches nothing
        for (int n = 1; n <= 6; n++) {
            box(again, n).setText(code().substring(n - 1, n));
        }
        // The address is left unreachable, and back is pressed right after submit, so the sheet
        // closes while verification is still in flight.
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
        again.requireView().findViewById(R.id.submitButton).performClick();
        again.requireView().findViewById(R.id.backButton).performClick();
        screen().getChildFragmentManager().executePendingTransactions();
        // Waits on an empty task on CashBoss.getSingleExecutor(). If that executor runs tasks one
        // at a time in order, any work queued on it earlier has finished. The idle then runs
        // whatever that work posted to the main thread.
        CashBoss.getSingleExecutor().submit(() -> { }).get();
        idle(100);
        assertFalse(again.isAdded());
        // Closing the sheet returns focus to the phone field.
        assertTrue(input(R.id.fullNameInput).getEditText().hasFocus());
    }

    @Test
    public void aRecreatedScreenDropsTheOtpSheetItCannotRebuild() {
        openTransfer();
        requestOtp("300");
        controller.recreate();
        activity = controller.get();
        idle(100);
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            assertNull(shown.getChildFragmentManager().findFragmentByTag("otp_verification_bottomsheet"));
        }
    }
}
