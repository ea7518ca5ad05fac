/*
 * Lets the user send an amount from their balance to a 10-digit mobile number, typed or picked
 * from contacts. The button handler validates the form, then submitTransfer hides the form behind
 * a progress bar and sends a TransferRequest on CashBoss's single executor. The callback either
 * shows an empty-state placeholder for errors, from which showMainView restores the form, or shows
 * a status dialog. For completed or pending transfers it also clears the inputs, stores the new
 * balance in CashBoss and broadcasts the change. Views are looked up once in onCreateView and
 * shared by all the handlers.
 */
package app.banktransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import util.ActivityHelper;
import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import app.common.BaseFragment;
import app.common.EmptyStateViews;

import network.TransferRequest;
import network.TransferResponse;

public class WalletTransferFragment extends BaseFragment {

    public static final String TAG = Logger.tagFor(WalletTransferFragment.class);
    /**
     * Holds the most recent request; each submit replaces it with a new one.
     */
    TransferRequest transferRequest;
    private View progressBar;
    private View mainLayout;
    private ViewGroup emptyViewPlaceholder;
    private TextView mobileAlertText;
    private EditText mobileNumberInput;
    private TextView amountAlertText;
    private RelativeLayout mobileNumberLayout;
    private EditText amountInput;
    private ImageView contactIcon;
    private TextView startTransferButton;

    private void openContactPicker(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            // Limiting the pick to phone items makes the returned URI carry the NUMBER column that
            // onActivityResult queries.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle the pick intent; the form stays as it was.
            Toast.makeText(getActivity(), getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Retry callback handed to every empty state: it hides the placeholder and shows the form
     * again, and does nothing before onCreateView has run.
     */
    private void showMainView(View v) {
        if (mainLayout != null) {
            emptyViewPlaceholder.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after a completed or pending transfer so the next one starts from blank fields; the
     * null checks cover a call before onCreateView.
     */
    private void clearInputs() {
        if (mobileNumberInput != null)
            mobileNumberInput.setText("");
        if (amountInput != null)
            amountInput.setText("");
    }


    private View showPlaceholder(int placeholderType) {
        // Returns null when getActivity() or getView() is null, so callers that use the returned
        // view must check for it.
        if (getActivity() == null || getView() == null)
            return null;
        // The request that showed the progress bar has ended, so it is hidden before the
        // placeholder appears.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        emptyViewPlaceholder.setVisibility(View.VISIBLE);
        // Placeholder types used in this class are 1, 3, 5 and 503; EmptyStateViews builds the
        // view for each and wires showMainView as its action.
        return EmptyStateViews.createEmptyState(placeholderType, getActivity(), emptyViewPlaceholder, this::showMainView);
    }

    private void showTransferStatus(String transferStatusMessage, String status) {
        // Not cancelable, so only the positive button closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle("Transfer Status")
                .setMessage(transferStatusMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void submitTransfer() {
        // Old placeholder views are removed first so a new empty state does not stack on a
        // previous one, and the form stays hidden until the callback shows either it or a
        // placeholder.
        emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        mainLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        transferRequest = new TransferRequest(new TransferResponse(getActivity()), new ApiCallback<TransferResponse>() {
            @Override
            public void onHttpError(int statusCode, String errorMessage) {
                // HTTP failures: 503 gets its own placeholder, 400 gets the type-3 placeholder
                // retitled with the server's message, and any other status is passed to onError as
                // its error code.
                String customErrorMessage = null;
                switch (statusCode) {
                    case 503:
                        showPlaceholder(503);
                        break;
                    case 400:
                        View errorView = showPlaceholder(3);
                        // If the fragment is detached, showPlaceholder returns null and the text
                        // update is skipped.
                        if (errorView == null)
                            break;
                        // The framework hands on the server's "msg" text (or its own default),
                        // not the raw body; an empty one gives the generic description.
                        customErrorMessage = errorMessage;

                        if (TextUtils.isEmpty(customErrorMessage))
                            customErrorMessage = getContext().getResources().getString(R.string.ev_something_wrong_description);

                        TextView titleView = errorView.findViewById(R.id.empty_list_title);
                        TextView messageView = errorView.findViewById(R.id.empty_list_text);
                        titleView.setText("Sorry");
                        messageView.setText(customErrorMessage);
                        break;

                    default:
                        // For example a 500 falls through onError's default and shows the type-3
                        // placeholder.
                        onError(statusCode, (Throwable) null);
                }
            }

            @Override
            public void onError(int code, Throwable e) {
                // Framework error codes map to placeholder types: 1 to 1, 4 to 5, 503 to 503, and
                // anything else to 3.
                switch (code) {
                    case 1:
                        showPlaceholder(1);
                        break;
                    case 4:
                        showPlaceholder(5);
                        break;
                    case 503:
                        showPlaceholder(503);
                        break;
                    default:
                        showPlaceholder(3);
                }
            }

            @Override
            public void onSuccess(int code, TransferResponse response) {
                // The reply can arrive after the fragment has left its activity; touching views or
                // broadcasting then would fail, so it stops here.
                if (getActivity() == null || getView() == null)
                    return;

                progressBar.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);

                // status "1" = completed, "2" = failed, "3" = pending
                String status = String.valueOf(response.getStatus()).trim();
                String transferStatusMessage = response.getMessage();

                // A server message wins; only an empty one is replaced by the default text for
                // status 1, 2 or 3, and any other status leaves the message empty. The status is
                // compared as trimmed text, so a numeric 1 and " 1 " both match "1".
                if (TextUtils.isEmpty(transferStatusMessage)) {
                    if (status.equals("1")) {
                        transferStatusMessage = "Your transfer was successful";
                    } else if (status.equals("2")) {
                        transferStatusMessage = "Your transfer failed for some reason. Please try again. Sorry for the inconvenience";
                    } else if (status.equals("3")) {
                        transferStatusMessage = "Your transfer will take some time to process. We will notify as soon once its successful";
                    }
                }

                showTransferStatus(transferStatusMessage, status);

                // Completed and pending transfers both clear the form and store the server's
                // updated balance; a failed one keeps the inputs for another try. The balance is
                // set before the broadcast, which carries no extras, so receivers must read the
                // new value from CashBoss.
                if (status.equals("1") || status.equals("3")) {
                    clearInputs();
                    CashBoss.setBalance(response.getUpdatedBalance());
                    Intent i = new Intent("in.welrotro.cashboss.ChangeInUserBalance");
                    getActivity().sendBroadcast(i);
                }
            }
        });
        // Amount and number are sent exactly as typed, after validateForm has checked them; the
        // other parameters are the same on every request.
        transferRequest.addParam("at", CashBoss.getAccessToken())
                .addParam("uid", CashBoss.getUid())
                .addParam("amt", amountInput.getText().toString())
                .addParam("rn", mobileNumberInput.getText().toString())
                .addParam("rt", "3")
                .addParam("ot", "17")
                .execute(CashBoss.getSingleExecutor());
    }

    /**
     * Any edit hides the field's alert; INVISIBLE rather than GONE keeps its space so the layout
     * does not shift.
     */
    private void hideAlertOnTextChange(EditText et, final View alertText) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alertText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, shown on that field's alert. Example:
     * number "98765" fails the length check before the amount is read; amount "12.5", or one
     * beyond int range, fails parseInt; "500" with a balance of 300 fails the balance check.
     */
    private boolean validateForm() {
        if (mobileNumberInput.length() == 0) {
            ActivityHelper.showFieldError(getActivity(), "Please enter a mobile number", mobileNumberInput, mobileAlertText);
            return false;
        } else if (mobileNumberInput.length() != 10) {
            ActivityHelper.showFieldError(getActivity(), "Please enter a valid mobile number", mobileNumberInput, mobileAlertText);
            return false;
        } else if (amountInput.length() == 0) {
            ActivityHelper.showFieldError(getActivity(), "Please enter a valid amount", amountInput, amountAlertText);
            return false;
        } else {
            int amount;
            try {
                amount = Integer.parseInt(amountInput.getText().toString());
            } catch (NumberFormatException nfe) {
                ActivityHelper.showFieldError(getActivity(), "Please enter a valid amount", amountInput, amountAlertText);
                return false;
            }
            if (amount == 0) {
                ActivityHelper.showFieldError(getActivity(), "Please enter a valid amount", amountInput, amountAlertText);
                return false;
            } else if (amount > CashBoss.getBalance()) {
                ActivityHelper.showFieldError(getActivity(), "Amount is greater than balance", amountInput, amountAlertText);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The content resolver and the toast both need the activity, and a result can arrive after
        // the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        // Request code 1 is the one openContactPicker uses.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cursor = getActivity().getContentResolver().query(contactData, projection, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phone;
                    if (column != -1) {
                        phone = cursor.getString(column);

                        // Normalises the first number: "+91-98765-43210" loses "+91" and the
                        // dashes to give "9876543210", and "09876543210" loses its leading zero.
                        // Spaces are not removed, so "+91 98765 43210" stays 15 characters long
                        // and ends in the toast.
                        phone = phone.replace("+91", "");
                        phone = phone.replaceAll("-", "");
                        if (phone.startsWith("0") && phone.length() > 1) {
                            phone = phone.substring(1);
                        }
                        // Only a 10-digit result is accepted, matching validateForm; the cursor is
                        // closed on this early return as well as below.
                        if (phone.length() == 10) {
                            if (mobileNumberInput != null) {
                                mobileNumberInput.setText(phone);
                            }
                            cursor.close();
                            return;
                        }
                    }
                }
                // Reached when there are no rows, no NUMBER column, or the cleaned number is not
                // 10 characters.
                cursor.close();
                Toast.makeText(getActivity(), "Sorry, Invalid mobile number", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wallet_transfer, container, false);
        progressBar = rootView.findViewById(R.id.progressbar);
        mainLayout = rootView.findViewById(R.id.layoutMain);
        emptyViewPlaceholder = rootView.findViewById(R.id.empty_view_placeholder);

        mobileAlertText = rootView.findViewById(R.id.tvAlertMobileNumber);
        mobileNumberLayout = rootView.findViewById(R.id.mobile_number_layout);
        contactIcon = rootView.findViewById(R.id.icon_mobile_number);
        mobileNumberInput = rootView.findViewById(R.id.edtMobileNumber);
        // Each input gets a watcher that hides its alert as soon as the user edits it.
        hideAlertOnTextChange(mobileNumberInput, mobileAlertText);
        contactIcon.setOnClickListener(this::openContactPicker);

        amountAlertText = rootView.findViewById(R.id.tvAlertAmount);
        amountInput = rootView.findViewById(R.id.edtAmount);
        hideAlertOnTextChange(amountInput, amountAlertText);

        startTransferButton = rootView.findViewById(R.id.btnStartTransfer);
        startTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.hideKeyboard(getActivity());
                // The request goes out only when validateForm passes; otherwise the first invalid
                // field shows its alert and nothing is sent or logged.
                if (validateForm()) {
                    Analytics.logEvent("A_GetRecharge", new AnalyticsEvent("Destination", "R_RechargeNow"));
                    submitTransfer();
                }
            }
        });

        return rootView;
    }


}
