/*
 * Collects the details of a new bank account, fills in the bank and branch names from an IFSC
 * lookup, and submits the account to the server. onCreateView binds the input layouts and
 * onViewCreated then attaches the listeners, so both must run before any input arrives. A valid
 * 11-character IFSC schedules runIfscLookup after a 300 ms delay, and that lookup fills the bank
 * and branch fields. The add button runs validateInput, which copies the trimmed field values into
 * the String fields that onAddAccountClicked sends and that AddAccountCallback later saves. The
 * loader sheet is shown before each request and dismissed in that request's callbacks.
 */
package app.banktransfer;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.common.BaseFragment;
import app.dialogs.LoaderBottomSheet;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.BankAccountListingActivity;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.AddNewBankAccountResponseModel;
import network.AddAccountRequest;
import network.BankAccount;
import network.IfscRequest;
import network.IfscResponseModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for entering a bank account: the IFSC lookup and the add request share the loader sheet,
 * the handler and the copied field values.
 */
public class BankAccountDetailsFragment extends BaseFragment {
    TextView addButton;
    TextInputLayout nameInput;
    TextInputLayout bankNameLayout;
    TextInputLayout ifscLayout;
    TextInputLayout accountNumberLayout;
    TextInputLayout confirmAccountLayout;
    TextInputLayout branchNameLayout;
    CheckBox confirmCheckBox;
    /**
     * Told to show the account list after a successful add; it may be null, and it is then
     * skipped.
     */
    BankAccountListingActivity.AccountActionListener accountListener;
    LoaderBottomSheet loaderSheet;
    /**
     * Trimmed copies of the inputs made by validateInput; onAddAccountClicked and
     * AddAccountCallback read these copies, not the views.
     */
    String holderName = "";
    String ifsc = "";
    String accountNumber = "";
    String confirmAccountNumber = "";
    String branchName = "";
    String bankName = "";
    /**
     * Delays the IFSC lookup; the IFSC watcher and onDetach remove lookupRunnable from it.
     */
    private Handler handler = new Handler();
    private Runnable lookupRunnable = this::runIfscLookup;
    /**
     * Kept in fields so the latest request object stays reachable; onDetach cancels the add
     * request through its asyncTask.
     */
    private IfscRequest ifscRequest;
    private AddAccountRequest addAccountRequest;

    public BankAccountDetailsFragment() {
    }

    /**
     * Reads the IFSC again when the delayed lookup fires, so it uses the text as it is then, not
     * as it was when the lookup was scheduled.
     */
    private void fetchIfscDetails() {
        // The sheet is created in onViewCreated, so this needs the view to have been set up.
        this.loaderSheet.show(getChildFragmentManager(), "bottom_loader_sheet");
        String ifsc = ifscLayout.getEditText().getText().toString().trim();
        FragmentActivity activity = this.getActivity();
        IfscResponseModel responseModel = new IfscResponseModel(activity);
        ApiCallback<IfscResponseModel> mCallback = new ApiCallback<IfscResponseModel>() {
            @Override
            public void onFailure(int statusCode, Throwable t) {
                loaderSheet.dismiss();
                ifscLayout.setError("Due to some technical issue, we failed to make request at this moment. Please try again after some time.");
            }

            @Override
            public void onError(int statusCode, String error) {
                super.onError(statusCode, error);
                loaderSheet.dismiss();
                // A 400 response shows the server's own message under the IFSC field; any other
                // status shows the generic message.
                if (statusCode == 400) {
                    ifscLayout.setError(error);
                } else {
                    ifscLayout.setError("Due to some technical issue, we failed to make request at this moment. Please try again after some time.");
                }
            }

            @Override
            public void onSuccess(int statusCode, IfscResponseModel model) {
                loaderSheet.dismiss();
                // The response can arrive after the view is gone, so the fields are filled only
                // while the fragment has both an activity and a view.
                if (getActivity() != null && getView() != null) {
                    bankNameLayout.getEditText().setText(model.getModel().bankName);
                    branchNameLayout.getEditText().setText(model.getModel().branchName);
                    // The bank and branch fields are made visible only once they hold looked-up
                    // values or validation asks for them.
                    bankNameLayout.setVisibility(View.VISIBLE);
                    branchNameLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        ifscRequest = new IfscRequest(ifsc, responseModel, mCallback);
        // Runs on the app's thread pool with the user's id and access token.
        ifscRequest.execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }


    /**
     * Returns true only when every field passes. Otherwise it puts an error on the first failing
     * field, in the order name, IFSC, account number, confirmation, bank or branch. An unchecked
     * box gets a toast instead, because it has no layout. Account numbers are compared with
     * equalsIgnoreCase.
     */
    private boolean validateInput() {
        holderName = nameInput.getEditText().getText().toString().trim();
        ifsc = ifscLayout.getEditText().getText().toString().trim();
        accountNumber = accountNumberLayout.getEditText().getText().toString().trim();
        confirmAccountNumber = confirmAccountLayout.getEditText().getText().toString().trim();
        branchName = branchNameLayout.getEditText().getText().toString().trim();
        bankName = bankNameLayout.getEditText().getText().toString().trim();
        TextInputLayout inputLayout = null;
        String errorText = "";
        boolean valid = true;

        // Fast path: when all conditions hold, no error is set and valid stays true.
        if (!(holderName.length() > 0 && ifsc.length() == 11 && accountNumber.length() > 0 && accountNumber.equalsIgnoreCase(confirmAccountNumber) && branchName.length() > 0 && bankName.length() > 0 && confirmCheckBox.isChecked())) {
            if (holderName.length() == 0) {
                inputLayout = nameInput;
                errorText = "Please provide account holder full name.";
            } else if (ifsc.length() == 0 || !isValidIfsc(ifsc)) {
                inputLayout = ifscLayout;
                errorText = "Please provide valid ifsc.";
            } else if (accountNumber.length() == 0) {
                inputLayout = accountNumberLayout;
                errorText = "Please provide valid account number.";
            } else if (confirmAccountNumber.length() == 0) {
                inputLayout = confirmAccountLayout;
                errorText = "Please provide valid account number.";
            } else if (!confirmAccountNumber.equalsIgnoreCase(accountNumber)) {
                inputLayout = confirmAccountLayout;
                errorText = "Account number doesn't match.";
            } else if (bankName.length() == 0 || branchName.length() == 0) {
                // Bank and branch names normally come from the lookup, so the hidden fields are
                // shown here to let the user see and fill them.
                bankNameLayout.setVisibility(View.VISIBLE);
                branchNameLayout.setVisibility(View.VISIBLE);
                inputLayout = branchNameLayout;
                errorText = "Please provide valid branch name.";
            } else if (!confirmCheckBox.isChecked()) {
                Toast.makeText(requireContext(), "Please confirm that this account belongs to you.", Toast.LENGTH_SHORT).show();
            }
            // Set for every failing case, including one whose branch sets no layout.
            valid = false;
        }

        // Exactly one error is shown per call, even when several fields are wrong.
        if (inputLayout != null) inputLayout.setError(errorText);
        return valid;
    }

    /**
     * Body of lookupRunnable, which is posted to the handler.
     */
    private void runIfscLookup() {
        fetchIfscDetails();
    }

    private void onIfscFocusChanged(View v, boolean hasFocus) {
        // On leaving the field, only the length is checked here; the format is checked by
        // isValidIfsc in the text watcher.
        if (!hasFocus && ifscLayout.getEditText().getText().toString().trim().length() != 11) {
            ifscLayout.setError("Please provide a valid IFSC.");
        }
    }

    /**
     * Switches the account field's input type by focus: 18 when the field has no focus and 194
     * while it has focus.
     */
    private void onAccountFocusChanged(View v, boolean hasFocus) {
        // 18 is a masked numeric input, used while the field has no focus
        int inputType = 18;
        if (hasFocus) {
            inputType = 194;
        }
        accountNumberLayout.getEditText().setInputType(inputType);
    }

    /**
     * Does nothing unless validateInput passes, and it relies on the values that call copies into
     * the fields. The request carries the token, the uid and the five account fields under short
     * parameter keys, and it runs on the app's single executor.
     */
    private void onAddAccountClicked(View v) {
        if (validateInput()) {
            this.loaderSheet.show(getChildFragmentManager(), "bottom_loader_sheet");
            AddNewBankAccountResponseModel responseModel = new AddNewBankAccountResponseModel(getActivity());
            addAccountRequest = new AddAccountRequest(responseModel, new AddAccountCallback(this));
            addAccountRequest.addParam("at", CashBoss.getAccessToken())
                    .addParam("uid", CashBoss.getUid())
                    .addParam("achn", this.holderName)
                    .addParam("acn", this.accountNumber)
                    .addParam("if", this.ifsc)
                    .addParam("bn", this.bankName)
                    .addParam("bb", this.branchName)
                    .execute(CashBoss.getSingleExecutor());
        }
    }

    /**
     * Example: "ABCD0123456" matches, while "ABCD1123456" fails on its fifth character; letters of
     * either case are accepted. The pattern is compiled on each call.
     */
    public static boolean isValidIfsc(String ifsc) {
        // four letters, a zero, then six letters or digits
        String regex = "^[A-Za-z]{4}[0]{1}[A-Za-z0-9]{6}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ifsc);
        return m.matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_new_bank_account_details, container, false
        );

        // Every listener set up in onViewCreated dereferences these fields, so they must be bound
        // here first.
        addButton = view.findViewById(R.id.btnAddBankAccount);
        nameInput = view.findViewById(R.id.fullNameInput);
        ifscLayout = view.findViewById(R.id.ifscInput);
        bankNameLayout = view.findViewById(R.id.bankNameInput);
        accountNumberLayout = view.findViewById(R.id.accountNumberInput);
        confirmAccountLayout = view.findViewById(R.id.confirmAccountNumberInput);
        branchNameLayout = view.findViewById(R.id.branchNameInput);
        confirmCheckBox = view.findViewById(R.id.checkboxConfirmation);
        return view;
    }

    @Override
    public void onDetach() {
        // Cancels a pending add request and an IFSC lookup still waiting for its delay when the
        // fragment leaves its activity.
        if (addAccountRequest != null && addAccountRequest.asyncTask != null) {
            addAccountRequest.asyncTask.cancel(true);
        }
        // Without this, a lookup posted just before detach would still run fetchIfscDetails on a
        // fragment with no activity.
        handler.removeCallbacks(lookupRunnable);
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, so a lookup or submit that ran before this point would find a null sheet.
        loaderSheet = new LoaderBottomSheet();
        nameInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke clears the field's error, which validateInput may set again on
                // the next submit.
                nameInput.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ifscLayout.getEditText().setOnFocusChangeListener(this::onIfscFocusChanged);
        ifscLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit clears the error, cancels any pending lookup and empties the bank and
                // branch fields, so stale names never stay beside a changed IFSC. Emptying those
                // fields also fires their watchers, which clear their own errors.
                ifscLayout.setError(null);
                if (handler != null && lookupRunnable != null) {
                    handler.removeCallbacks(lookupRunnable);
                }
                bankNameLayout.getEditText().setText("");
                branchNameLayout.getEditText().setText("");
                // The lookup is only considered at exactly 11 characters. For example, typing the
                // 11th character and deleting it within 300 ms cancels the lookup before it runs.
                if (s.length() == 11) {
                    if (isValidIfsc(s.toString())) {
                        // short delay so the lookup only runs once typing has settled
                        handler.postDelayed(lookupRunnable, 300);
                    } else {
                        ifscLayout.setError("Please provide a valid IFSC.");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        accountNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                accountNumberLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        accountNumberLayout.getEditText().setOnFocusChangeListener(this::onAccountFocusChanged);
        confirmAccountLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is cleared first and then set again only when the confirmation is no
                // longer than the account number and differs from it. Example: account "123456"
                // with confirmation "123" shows a mismatch, and "1234567" leaves it cleared.
                confirmAccountLayout.setError(null);

                int accountLength = accountNumberLayout.getEditText().getText().toString().trim().length();
                if (accountLength > 0 && accountLength >= confirmAccountLayout.getEditText().getText().toString().trim().length()) {
                    if (!accountNumberLayout.getEditText().getText().toString().trim().equalsIgnoreCase(confirmAccountLayout.getEditText().getText().toString().trim())) {
                        confirmAccountLayout.setError("Account number doesn't match.");
                    } else {
                        confirmAccountLayout.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bankNameLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bankNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        branchNameLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                branchNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Wired last, after every field listener is in place.
        addButton.setOnClickListener(this::onAddAccountClicked);
    }

    /**
     * Stored for AddAccountCallback.onSuccess, which calls onAccountList after a successful add.
     */
    public void setAccountListener(BankAccountListingActivity.AccountActionListener accountListener) {
        this.accountListener = accountListener;
    }

    /**
     * Callback for the add request. It holds the fragment for the context and the loader
     * sheet.
     */
    class AddAccountCallback extends ApiCallback<AddNewBankAccountResponseModel> {
        /**
         * The fragment whose loader sheet and context the callbacks use.
         */
        final BankAccountDetailsFragment fragment;

        AddAccountCallback(BankAccountDetailsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(int statusCode, String error) {
            // A null error text falls back to the generic message, so the toast always has text.
            if (null == error) {
                error = "Due to some technical issue, we failed to make request at this moment. Please try again after some time.";
            }
            Toast.makeText(fragment.requireContext(), error, Toast.LENGTH_LONG).show();
            fragment.loaderSheet.dismiss();
        }

        @Override
        public void onFailure(int statusCode, Throwable t) {
            // A failure only dismisses the loader and shows no message.
            fragment.loaderSheet.dismiss();
        }

        @Override
        public void onSuccess(int statusCode, AddNewBankAccountResponseModel model) {
            // When the fragment has lost its activity or view, nothing below runs, including the
            // loader dismissal.
            if (getActivity() != null && getView() != null) {
                // The account is saved locally only when the server returns a positive id; the
                // loader is dismissed and the listener notified either way.
                if (model.getModel() != null && model.getModel().id > 0) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        int len = accountNumber.length();
                        // Numbers of 8 or more characters keep their first and last two
                        // characters, so "1234567890" becomes "12xxxxxx90". Shorter numbers leave
                        // the builder empty, and an empty masked number is saved.
                        if (len >= 8) {

                            //  build masked account number
                            for (int i = 0; i < accountNumber.length(); i++) {
                                if (i < 2 || i >= (accountNumber.length() - 2)) {
                                    builder.append(accountNumber.charAt(i));
                                } else {
                                    builder.append("x");
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                    // Saves the account with the id as a string, the masked number and the copied
                    // bank name, branch name and IFSC.
                    CashBoss.saveBankAccount(new BankAccount(String.valueOf(model.getModel().id), builder.toString(), bankName, branchName, ifsc, false));
                }
                fragment.loaderSheet.dismiss();
                if (null != accountListener) {
                    accountListener.onAccountList();
                }
            }
        }
    }
}
