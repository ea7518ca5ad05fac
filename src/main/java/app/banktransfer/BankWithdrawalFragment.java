/*
 * Lets the user withdraw from one bank account. The screen shows the account's details and the
 * withdrawal limits, checks a mobile number and an amount on every keystroke to enable or disable
 * the Request OTP button, and opens an OtpVerificationSheet on a valid click. validateInputs is
 * the single check behind both the live button state and the click, and it reads the fields afresh
 * each time into mobileNumber and amount. Without an account set, the screen shows only an error
 * toast.
 */
package app.banktransfer;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.BankAccountListingActivity.AccountActionListener;

import java.util.Objects;

import app.common.BaseFragment;
import app.dialogs.OtpVerificationSheet;
import network.BankAccount;

/**
 * Withdrawal screen for one bank account. The account must be set before the view is created, and
 * the listener before an OTP result arrives, because BankTransferOtpListener calls it directly.
 */
public class BankWithdrawalFragment extends BaseFragment {
    /**
     * Package-private, like the fields below, so other classes in app.banktransfer can read it.
     */
    BankAccount account;
    AccountActionListener listener;

    // views
    LinearLayout accountInfoLayout;
    TextView accountNumberLabel;
    TextView bankNameLabel;
    TextView branchLabel;
    TextView requestOtpButton;
    TextView withdrawalNote;
    TextView ifscLabel;

    TextInputLayout mobileInput;
    TextInputLayout amountInput;

    // entered data
    String mobileNumber;
    /**
     * Hold the trimmed text last read by validateInputs; the sheet gets these values, not the live
     * fields.
     */
    String amount;

    /**
     * This function changes the state of Request OTP button based on the validations
     */
    private void updateButtonState() {
        // Passing true hides the missing-input and mobile errors while the user types, but the
        // amount range error can still be set here.
        if (validateInputs(true)) {
            requestOtpButton.setBackground(getResources().getDrawable(R.drawable.btn_selector_blue,getResources().newTheme()));
            // Clickability alone controls the button; its click listener stays attached from
            // onViewCreated.
            requestOtpButton.setClickable(true);
        }
        else {
            requestOtpButton.setBackground(getResources().getDrawable(R.drawable.bg_otp_editbox_rounded_corner,getResources().newTheme()));
            requestOtpButton.setClickable(false);
        }
    }

    /**
     * This function validates the inputs user provided. Shows error message if user has not provided complete
     * or valid data, hideErrors decides if the errors to be shown or not. The amount range error is always shown.
     *
     * @param hideErrors set it to true to check the validity without showing the missing-input and mobile number error messages
     * @return returns true if all inputs are valid else false
     */
    private boolean validateInputs(boolean hideErrors) {
        // Both fields are re-read each time, so mobileNumber and amount never lag behind what is
        // on screen.
        mobileNumber = Objects.requireNonNull(mobileInput.getEditText()).getText().toString().trim();
        // Objects.requireNonNull throws NullPointerException at once if a TextInputLayout has no
        // EditText child.
        amount = Objects.requireNonNull(amountInput.getEditText()).getText().toString().trim();

        // The checks run in order and stop at the first failure, so the amount is not checked
        // until the mobile field holds exactly ten characters after trimming. Only the length of
        // the mobile number is checked.
        if (mobileNumber.isEmpty()) {
            if (!hideErrors)
                mobileInput.setError("Please provide mobile number.");
            return false;
        } else if (mobileNumber.length() != 10) {
            if (!hideErrors)
                mobileInput.setError("Please provide valid 10 digit mobile number.");
            return false;
        } else if (amount.isEmpty()) {
            if (!hideErrors)
                amountInput.setError("Please provide amount to be withdrawn.");
            return false;
        } else if (Integer.parseInt(amount) < CashBoss.getWithdrawalLimits().getMinLimit()
                || Integer.parseInt(amount) > CashBoss.getWithdrawalLimits().getMaxLimit()) {
            // Both bounds are inclusive. With limits of 100 and 5000, the amounts 100 and 5000
            // pass, while 99 and 5001 fail.
            amountInput.setError("Please provide valid amount to be withdrawn. Min Rs." + CashBoss.getWithdrawalLimits().getMinLimit() + " and Max Rs." +
                    "" + CashBoss.getWithdrawalLimits().getMaxLimit());
            return false;
        }
        return true;
    }

    /**
     * This function is called when user clicks on Request OTP button
     *
     * @param view view clicked.
     */
    private void onRequestOtpClicked(View view) {
        if (validateInputs(false)) {
            // The amount has just passed the range check, so it parses to a value within the
            // limits. The listener keeps this fragment so sheet outcomes reach its fields.
            OtpVerificationSheet otpSheet = new OtpVerificationSheet(account, mobileNumber, Integer.parseInt(amount), new BankTransferOtpListener(this));
            // The sheet is shown in the child fragment manager, so it belongs to this fragment and
            // goes away with it.
            otpSheet.show(getChildFragmentManager(), "otp_verification_bottomsheet");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up only here, so validateInputs and updateButtonState must not run
        // before onCreateView.
        View layout = inflater.inflate(R.layout.fragment_transfer_bank_account, container, false);
        accountInfoLayout = layout.findViewById(R.id.linearLayoutAccountInfo);
        accountNumberLabel = layout.findViewById(R.id.tvLabelBankAccountNumber);
        bankNameLabel = layout.findViewById(R.id.tvLabelBank);
        branchLabel = layout.findViewById(R.id.tvLabelBranch);
        requestOtpButton = layout.findViewById(R.id.tvRequestOtp);
        withdrawalNote = layout.findViewById(R.id.tvWithdrawalAmountNote);
        ifscLabel = layout.findViewById(R.id.tvLabelIfsc);
        mobileInput = layout.findViewById(R.id.fullNameInput);
        amountInput = layout.findViewById(R.id.withdrawalAmount);
        return layout;
    }

    @Override
    public void onResume() {
        // onResume follows onViewCreated, where setOnClickListener made the button clickable. The
        // updateButtonState call that follows resets clickability to match validity, even on the
        // first display.
        super.onResume();
        // Re-evaluates the button whenever onResume runs, so its look matches the current field
        // contents.
        updateButtonState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an account no watchers or click handler are attached, so the button never acts
        // and only the toast appears.
        if (account != null) {
            // These labels are set once, from the account as it was when the view was created.
            accountNumberLabel.setText(account.accountNumber);
            bankNameLabel.setText(account.bankName);
            branchLabel.setText(account.branchName);
            ifscLabel.setText(account.ifscCode);
            // The limits are read once here, so this note does not follow later changes to the
            // balance model.
            withdrawalNote.setText(Html.fromHtml("<b>Note:</b> Min ₹" + CashBoss.getWithdrawalLimits().getMinLimit() + ", Max ₹" + CashBoss.getWithdrawalLimits().getMaxLimit() + " can be withdrawn at a time.<br>Daily limit ₹" + CashBoss.getWithdrawalLimits().getDailyLimit()));
            mobileInput.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Each keystroke runs the full validation chain, so editing the mobile field
                    // can also show the amount range error once the mobile number is valid.
                    mobileInput.setError(null);
                    // The error is cleared first because updateButtonState passes hideErrors as
                    // true and so never clears the mobile message itself.
                    updateButtonState();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            amountInput.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Cleared first so that updateButtonState can set the range error again if the
                    // new amount is still out of bounds.
                    amountInput.setError(null);
                    // Runs on every change, including a cleared field, which fails the check and
                    // disables the button.
                    updateButtonState();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Clicking validates again with errors shown, and the OTP sheet opens only if
            // everything passes.
            requestOtpButton.setOnClickListener(this::onRequestOtpClicked);
        } else {
            // This runs during view creation, while the fragment is attached, so requireContext
            // has a context to return.
            Toast.makeText(requireContext(), "Technical Error!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be called before the view is created. A later call neither refreshes the labels nor
     * attaches the watchers.
     */
    public void setAccount(BankAccount account) {
        this.account = account;
    }

    public void setListener(AccountActionListener listener) {
        this.listener = listener;
    }

}
