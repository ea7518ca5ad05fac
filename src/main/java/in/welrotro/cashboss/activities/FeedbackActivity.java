/*
 * Shows a support form where the user picks a support category, enters an email and a message, and
 * sends them to the server. The spinner listener records the chosen category and its position, and
 * the send button runs validateForm before sendFeedback. Validation checks the fields in a fixed
 * order and shows only the first problem inline. validateForm fills the shared email and message
 * fields, and sendFeedback reads them, so validation must always run first. On success the screen
 * closes with a toast; on failure the form comes back and an error dialog opens.
 */
package in.welrotro.cashboss.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;

import util.ActivityHelper;

import app.common.InAppUpdateActivity;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.FeedbackRequest;
import network.StatusResponse;

public class FeedbackActivity extends InAppUpdateActivity {
    private EditText feedbackEditText;
    private EditText emailEditText;
    private Button sendButton;
    private ArrayList<String> supportTypes;
    private String selectedType;
    private Spinner feedbackTypeSpinner;
    private String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
    private RelativeLayout feedbackAlertLayout;
    private TextView feedbackAlertText;
    /**
     * Only supportTypeIndex starts as an empty string. email and message stay null until
     * validateForm assigns them.
     */
    private String email, message, supportTypeIndex = "";
    private RelativeLayout spinnerAlertLayout;
    private TextView spinnerAlertText;
    private RelativeLayout emailAlertLayout;
    private TextView emailAlertText;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private View separatorView;
    private FeedbackRequest feedbackRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the layout has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_feedback);
        ActivityHelper.setup(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Support");
        }

        Analytics.trackScreen(this, "Feedback Activity");
        feedbackAlertLayout = findViewById(R.id.feedback_alert_layout);
        emailAlertLayout = findViewById(R.id.email_alert_layout);
        spinnerAlertLayout = findViewById(R.id.spinner_alert_layout);

        feedbackAlertText = findViewById(R.id.feedback_alert_text);
        spinnerAlertText = findViewById(R.id.spinner_alert_text);
        emailAlertText = findViewById(R.id.email_alert_text);

        emailEditText = findViewById(R.id.emailId_edit_text);
        feedbackEditText = findViewById(R.id.activity_send_feedback_edittext);

        contentLayout = findViewById(R.id.content_layout);
        progressBar = findViewById(R.id.progress_bar);

        sendButton = findViewById(in.welrotro.cashboss.R.id.activity_send_feedback);
        feedbackTypeSpinner = findViewById(in.welrotro.cashboss.R.id.spinner_feedback_type);
        separatorView = findViewById(R.id.horiz_sep1);

        supportTypes = new ArrayList<String>();
        // Index 0 is a placeholder prompt, not a real category, so the real types sit at positions
        // 1 to 5.
        supportTypes.add("Support Type");
        supportTypes.add("Referral Reward");
        supportTypes.add("Offers Not Available");
        supportTypes.add("App Reward");
        supportTypes.add("Recharge Failure");
        supportTypes.add("Others");

        ArrayAdapter<String> feedbackTypeAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, supportTypes);
        feedbackTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feedbackTypeSpinner.setSelection(0);
        feedbackTypeSpinner.setAdapter(feedbackTypeAdapter);

        feedbackTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinnerAlertLayout.getVisibility() == View.VISIBLE) {
                    spinnerAlertLayout.setVisibility(View.INVISIBLE);
                    // Restores the separator colour that showSpinnerError turned red, so picking
                    // any item clears the category error.
                    separatorView.setBackgroundColor(getBaseContext().getResources().getColor(R.color.light_gray));
                }
                selectedType = (String) parent.getItemAtPosition(position);
                // The placeholder never overwrites supportTypeIndex. Picking "App Reward" at
                // position 3 stores "3", and going back to the placeholder keeps "3", but
                // validateForm still rejects the placeholder.
                if (!selectedType.equalsIgnoreCase(supportTypes.get(0)))
                    supportTypeIndex = Integer.toString(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the request sent only when every check passes;
                // otherwise validateForm has already shown an inline error.
                if (validateForm()) {
                    hideKeyboard();
                    sendFeedback();
                }
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the alert's space in the layout, so the form does not jump when
                // the error is cleared on the first keystroke.
                if (emailAlertLayout.getVisibility() == View.VISIBLE) {
                    emailAlertLayout.setVisibility(View.INVISIBLE);
                    // Puts back the normal underline that showFieldError replaced with the red
                    // one.
                    emailEditText.setBackgroundResource(R.drawable.email_textview_with_line);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same reset as the email watcher: any edit to the message hides its error and
                // restores the normal underline.
                if (feedbackAlertLayout.getVisibility() == View.VISIBLE) {
                    feedbackAlertLayout.setVisibility(View.INVISIBLE);
                    feedbackEditText.setBackgroundResource(R.drawable.email_textview_with_line);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void hideKeyboard() {
        // Each null check guards a case where there is no focused view or window to hide the
        // keyboard from, in which case nothing happens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //hide keyboard
        if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendFeedback() {
        // Swapping the form for the progress bar stops the user from pressing send again while the
        // request is running.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        feedbackRequest = new FeedbackRequest(new StatusResponse(getBaseContext()), new ApiCallback<StatusResponse>() {
            @Override
            public void onSuccess(int responseCode, StatusResponse response) {
                // finish() closes the screen, so the form is not shown again after a successful
                // send.
                Toast.makeText(getBaseContext(), "Thank you for your feedback. We will get back to you within 24hrs", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(int errorCode, Throwable t) {
                // Brings the form back with its text still in place, so the user can retry after
                // closing the dialog.
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showErrorDialog(errorCode);
            }
        });
        // Sends the values captured by validateForm and the spinner listener. "tp" is the category
        // position as a string, from "1" to "5".
        feedbackRequest.addParam("uid", CashBoss.getUid())
                .addParam("at", CashBoss.getAccessToken())
                .addParam("ei", email)
                .addParam("msg", message)
                .addParam("tp", supportTypeIndex)
                .execute(CashBoss.getSingleExecutor());
    }

    private void showErrorDialog(int errorCode) {
        String message;

        // 1: no connection, 4: slow connection, anything else: generic failure
        switch (errorCode) {
            case 1:
                message = getResources().getString(R.string.ev_no_internet_description);
                break;
            case 4:
                message = getResources().getString(R.string.slow_internet_connection);
                break;
            default:
                message = getResources().getString(R.string.ev_something_wrong_title)
                        + ". " + getResources().getString(R.string.ev_something_wrong_description);
                break;
        }
        // The dialog cannot be cancelled, so it stays open until the user taps the button, which
        // only closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(false)
                .setTitle("Oops! Sorry")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showFieldError(String alertText, EditText alertEditText, RelativeLayout alertLayout, TextView alertTextView) {
        // Hides the keyboard so it does not cover the inline alert, then marks the field with a
        // red underline until the next edit.
        hideKeyboard();
        alertTextView.setText(alertText);
        alertLayout.setVisibility(View.VISIBLE);
        alertEditText.setBackgroundResource(R.drawable.edittext_red_line);
    }

    /**
     * The spinner has no underline of its own, so the separator view below it is turned red
     * instead.
     */
    private void showSpinnerError(String alertText, RelativeLayout alertLayout, TextView alertTextView) {
        alertTextView.setText(alertText);
        alertLayout.setVisibility(View.VISIBLE);
        separatorView.setBackgroundColor(getBaseContext().getResources().getColor(R.color.red));
    }

    /**
     * Checks run in order: category, then email present, then email format, then message present.
     * The first failure shows its error and returns false, so at most one alert appears per press.
     * Text is trimmed first, so a message of only spaces counts as empty.
     */
    private boolean validateForm() {
        email = emailEditText.getText().toString().trim();
        message = feedbackEditText.getText().toString().trim();
        // A category counts as chosen only when the selection is not the placeholder text,
        // compared without regard to case.
        if ((selectedType.length() >= 0) && !(selectedType.equalsIgnoreCase(supportTypes.get(0)))) {
            if ((email.length() >= 0) && !(email.equalsIgnoreCase(""))) {
                if (isValidEmail(email)) {
                    if ((message.length() >= 0) && !(message.equalsIgnoreCase("")))
                        return true;
                    else
                        showFieldError("Please enter your comments", feedbackEditText, feedbackAlertLayout, feedbackAlertText);
                } else
                    showFieldError("Please enter Valid Email ID", emailEditText, emailAlertLayout, emailAlertText);
            } else
                showFieldError("Please enter Email", emailEditText, emailAlertLayout, emailAlertText);
        } else
            showSpinnerError("Select support type", spinnerAlertLayout, spinnerAlertText);
        // Reached by each failing branch after its error has been shown.
        return false;
    }

    public boolean isValidEmail(String email) {
        // The pattern is compiled again on every call. matches() needs the whole string to fit, so
        // text around an address makes it fail.
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still running when the screen is destroyed, with interruption allowed.
        // If no send was started, feedbackRequest is null and this is skipped.
        if (feedbackRequest != null && feedbackRequest.asyncTask != null)
            feedbackRequest.asyncTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The action-bar up arrow, enabled in onCreate, is handled the same way as the back
        // button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
