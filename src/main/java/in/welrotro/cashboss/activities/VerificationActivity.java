/*
 * Runs phone-number sign-up. The user accepts the terms and enters a ten-character number, then
 * confirms it in a dialog. startVerification asks the server to send an OTP, and when
 * SessionFlags.isRegistered is set it refreshes session info first. The code arrives in one of two
 * ways: typed into SmsVerificationDialog, reaching onCodeEntered, or as an SMS_RETRIEVED intent
 * handed to update through ObservableHub. Both paths store it in CashBoss.otpCode and call
 * submitSignUp, which encrypts the phone number with a key built from that code, prepends the salt
 * and posts the result. On success it saves the user id and token and opens HomeActivity.
 * progressBar and contentLayout are switched as a pair, so one is shown while a request runs and
 * the other when it ends.
 */
package in.welrotro.cashboss.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.common.InAppUpdateActivity;
import app.common.ObservableHub;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import app.dialogs.SmsVerificationDialog;
import prefs.PreferenceStore;
import util.ActivityHelper;
import util.Encryptor;
import util.Logger;
import util.SessionFlags;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import network.InstallInfoResponse;
import network.SendOtpParams;
import network.SendOtpRequest;
import network.SignUpParams;
import network.SignUpRequest;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationActivity extends InAppUpdateActivity implements SmsVerificationDialog.SmsVerificationListener, Observer {
    /**
     * Bundle key under which phoneNumber is written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private final String phoneNumberKey = "phoneNumber";
    private final int defaultMode = 1;
    boolean isLoading = false;
    /**
     * Trimmed number captured on a Verify click. onRetryRequested and startVerification reuse it,
     * so it must hold the number the user confirmed.
     */
    private String phoneNumber;

    private EditText phoneNumberInput;
    private EditText referralInput;
    private Button verifyButton;
    private RelativeLayout phoneNumberLayout;
    private RelativeLayout alertLayout;
    private View contentLayout;
    private TextView privacyPolicyText;
    private ProgressBar progressBar;
    private CheckBox tncCheckBox;
    private RelativeLayout tncAlertLayout;
    private SendOtpRequest otpRequest;
    private SignUpRequest signUpRequest;

    /**
     * Single code-entry dialog. sendOtp reuses it while it is still showing, and onCodeReceived
     * and onDestroy dismiss it.
     */
    SmsVerificationDialog smsDialog;
    TextView noInternetText;
    BroadcastReceiver connectivityReceiver;
    /**
     * Request code for the terms screen opened by openTerms.
     */
    private final int aboutUsRequestCode = 101;
    /**
     * Set to true only by a 429 in showErrorDialog and never reset. After that, the OK button of
     * any later error dialog also finishes the activity.
     */
    private boolean finishOnCancel = false;
    /**
     * Guards trackRegistrationStart so the start event fires at most once per activity instance,
     * even though onTextChanged calls it on every edit.
     */
    private boolean registrationStarted = false;

    /**
     * Takes the first run of six consecutive digits anywhere in the message. For example, "Your
     * code 482913 is valid" gives "482913", and "12345678" gives "123456". With no match an empty
     * string is passed on, so onCodeReceived still runs. A null message makes matcher throw, and
     * update's catch absorbs that.
     */
    private void extractOtp(String message) {
        Pattern pattern = Pattern.compile("(\\d{6})");
        Matcher matcher = pattern.matcher(message);
        String code = "";
        if (matcher.find()) {
            code = matcher.group(1);
        }
        onCodeReceived(code);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only when a focused view with a window token exists; without focus
        // there is nothing to hide from.
        if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        Analytics.trackScreen(this, "Verification Activity");
        ActivityHelper.setup(this);
        phoneNumberInput = findViewById(R.id.edittext_phonenumber);
        referralInput = findViewById(R.id.edtReferralCode);
        verifyButton = findViewById(R.id.button_verify);
        verifyButton.setOnClickListener(this::onVerifyClick);
        phoneNumberLayout = findViewById(R.id.phonenumber_layout);
        alertLayout = findViewById(R.id.alert_layout);
        contentLayout = findViewById(R.id.content_layout);
        progressBar = findViewById(R.id.progress_bar);
        privacyPolicyText = findViewById(R.id.fragment_verificationpage_privacypolicy);
        tncCheckBox = findViewById(R.id.TnCInput);
        tncCheckBox.setOnCheckedChangeListener(this::onTncChecked);
        tncAlertLayout = findViewById(R.id.tncAlertRelativeLayout);
        // Clears the validation timestamp on entry. sendOtp sets it to the current time on a
        // successful send, and a successful signup clears it again.
        CashBoss.setNextValidationTime(0);
        // The underlined label acts as the terms link wired to onPrivacyClick.
        SpannableString content = new SpannableString("Terms & Conditions");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        privacyPolicyText.setText(content);
        noInternetText = findViewById(R.id.textNoInternet);
        // Toggles the no-internet banner on connectivity broadcasts. The connected check runs
        // first and the EXTRA_NO_CONNECTIVITY flag is checked last, so when the flag is set the
        // banner ends up visible.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    NetworkInfo networkInfo = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        noInternetText.setVisibility(View.GONE);
                    }
                    boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if(noConnectivity) {
                        noInternetText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown phone error by hiding the alert and replacing the red
                // line set by showPhoneError with the normal underline.
                if (alertLayout.getVisibility() == View.VISIBLE) {
                    alertLayout.setVisibility(View.INVISIBLE);
                    phoneNumberLayout.setBackgroundResource(R.drawable.email_textview_with_line);
                }
                trackRegistrationStart();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        privacyPolicyText.setOnClickListener(this::onPrivacyClick);
        // Starts listening for the OTP SMS before any send. update handles the SMS_RETRIEVED
        // intents delivered through ObservableHub, which is why the activity registers as an
        // observer here and removes itself in onDestroy.
        setupSmsRetriever();
        ObservableHub.getInstance().addObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void onTncChecked(CompoundButton buttonView, boolean isChecked) {
        // Checking the box hides the terms warning. Unchecking it does nothing until the next
        // Verify click shows the warning again.
        if (isChecked) {
            tncAlertLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the terms box first, then exactly ten characters after trimming. For example, "
     * 9876543210 " passes and opens the confirmation, while a nine-character entry marks the field
     * red. Both analytics events fire on every click with the box checked, even when the number is
     * then rejected.
     */
    private void onVerifyClick(View view) {
        if (tncCheckBox.isChecked()) {
            tncAlertLayout.setVisibility(View.GONE);
            Analytics.logEvent("A_VerifyNumberPage", new AnalyticsEvent("Destination", "P_VerifyCodePage"));
            Analytics.logEvent("P_VerifyCodePage", new AnalyticsEvent("Source", "P_VerfiyNumberPage"));
            phoneNumber = phoneNumberInput.getText().toString().trim();
            if (phoneNumber.length() == 10) {
                hideKeyboard();
                showPhoneConfirmation();
            } else {
                showPhoneError("Enter Valid Phone Number");
            }
        } else {
            tncAlertLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * orr is 0 for a fresh request from showPhoneConfirmation and 1 for the update path from
     * showNumberLinkedDialog, and it is sent unchanged as "orr". The referral code is read before
     * the request, so the callback sees the value at send time.
     */
    public void sendOtp(int orr) {
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        String referralCode = referralInput.getText().toString().trim();
        // The callback stores the referral code only after the server responds successfully.
        otpRequest = new SendOtpRequest(new SendOtpParams(this), new ApiCallback<SendOtpParams>() {
            @Override
            public void onFailure(int statusCode, Throwable error) {
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                showErrorDialog(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, SendOtpParams response) {
                // A null error message means the OTP was sent, so the open dialog switches to
                // loading or a new one is shown. A non-null message holds the number this device
                // is already linked to.
                if (response.getErrorMessage() == null) {
                    CashBoss.setNextValidationTime(System.currentTimeMillis());
                    try {
                        // Skips showing the dialog when the activity is finishing. Any exception
                        // from showing it is logged instead of escaping the callback.
                        if (!isFinishing()) {
                            if (smsDialog != null && smsDialog.getDialog() != null && smsDialog.getDialog().isShowing()) {
                                smsDialog.showLoading();
                            } else {
                                smsDialog = new SmsVerificationDialog();
                                smsDialog.show(getSupportFragmentManager(), SmsVerificationDialog.class.getSimpleName());
                            }
                        }
                    } catch (Throwable err) {
                        Logger.logException(err);
                    }
                } else {
                    // Stores nd as false so the later submitSignUp sends nd=false instead of its
                    // default true.
                    PreferenceStore.getPrefs(CashBoss.getAppContext()).edit().putBoolean("nd", false).apply();
                    // contentLayout stays hidden here; only the No button of the linked-number
                    // dialog restores it.
                    progressBar.setVisibility(View.GONE);
                    showNumberLinkedDialog(response.getErrorMessage());
                }
                // The referral code is saved under "ref" for every server response that reaches
                // onSuccess, including the linked-number case. submitSignUp sends it as "rc".
                if (!TextUtils.isEmpty(referralCode)) {
                    PreferenceStore.getPrefs(CashBoss.getAppContext()).edit().putString("ref", referralCode).apply();
                }
            }
        });
        otpRequest.addParam("orr", orr);
        // An empty referral field is sent as null rather than "".
        otpRequest.addParam("rc", TextUtils.isEmpty(referralCode) ? null : referralCode);
        otpRequest.execute(CashBoss.getSingleExecutor());
    }

    public void submitSignUp() {
        try {
            // Payload layout: salt bytes, then ciphertext. For example, a 24-byte salt and 32-byte
            // ciphertext give a 56-byte array with the salt at 0–23 and the ciphertext at 24–55,
            // and that array is then Base64-encoded as "emn".
            String salt = Encryptor.generateSalt();
            // The password is the code in CashBoss.otpCode repeated four times, e.g. "123456"
            // gives "123456123456123456123456" (24 chars). A fresh salt is generated on each call.
            Encryptor enc = new Encryptor(CashBoss.otpCode + CashBoss.otpCode + CashBoss.otpCode + CashBoss.otpCode, salt);
            byte[] encrypted = enc.encrypt(CashBoss.getPhoneNumber());
            // getBytes uses the platform default charset and never returns null, so the toast
            // branch is reached only when encrypt returns null.
            final byte[] saltText = salt.getBytes();
            if (encrypted != null && saltText != null) {
                byte[] text = new byte[encrypted.length + saltText.length];
                System.arraycopy(saltText, 0, text, 0, saltText.length);
                System.arraycopy(encrypted, 0, text, saltText.length, encrypted.length);
                // The UI switches to loading only after encryption has produced a payload.
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                signUpRequest = new SignUpRequest(new SignUpParams(this), new ApiCallback<SignUpParams>() {

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        contentLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        showErrorDialog(statusCode);
                    }

                    @Override
                    public void onSuccess(int statusCode, SignUpParams response) {
                        // Saves the returned credentials, clears the validation time and logs
                        // completion. It then opens HomeActivity and finishes, so Back does not
                        // return to this screen.
                        Analytics.logEvent("P_VerifyCodePage", new AnalyticsEvent("Destination", "P_OfferWall"));
                        CashBoss.setUserId(response.getUserId());
                        CashBoss.setAccessToken(response.getAccessToken());
                        CashBoss.setNextValidationTime(0);
                        trackRegistrationComplete();
                        Logger.log("jordan", "send sign_up event...");
                        // The sign_up event goes through CashBoss's delayed sending rather than
                        // being logged immediately.
                        CashBoss.sendEventDelayed("sign_up");
                        Intent intent = new Intent(VerificationActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                SharedPreferences sharedPreferences = PreferenceStore.getPrefs(CashBoss.getAppContext());
                // nd defaults to true unless sendOtp's linked-number branch cleared it. Absent
                // refStr, ref or referral_medium keys are sent as null.
                boolean nd = sharedPreferences.getBoolean("nd", true);
                String rs = sharedPreferences.getString("refStr", null);
                String ref = sharedPreferences.getString("ref", null);
                String medium = sharedPreferences.getString("referral_medium", null);
                // Base64.DEFAULT wraps lines and ends the output with a newline.
                signUpRequest.addParam("ai", CashBoss.getApiKey()).addParam("ind", CashBoss.getInstallIndicator()).addParam(
                        "emn", Base64.encodeToString(text, Base64.DEFAULT)).addParam("nd", nd).addParam("rs", rs).addParam("rc", ref).addParam("rm", medium).execute(CashBoss.getSingleExecutor());
            } else {
                Toast.makeText(this, "Something went Wrong! Please try again in some time!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception err) {
            // Exceptions from encryption or request setup are only logged; no dialog or toast is
            // shown for them.
            Logger.logException(err);
        }
    }

    private void onPrivacyClick(final View view) {
        openTerms(false);
    }

    @Override
    protected void onDestroy() {
        // Removes the observer, cancels a running OTP task and unregisters the receiver. It
        // dismisses the code dialog with state loss allowed, because instance state may already be
        // saved at this point.
        super.onDestroy();
        ObservableHub.getInstance().deleteObserver(this);
        if (otpRequest != null && otpRequest.asyncTask != null) {
            otpRequest.asyncTask.cancel(true);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        if (smsDialog != null && smsDialog.getDialog() != null && smsDialog.getDialog().isShowing()) {
            smsDialog.dismissAllowingStateLoss();
        }
    }


    private void onErrorDialogOk(DialogInterface dialogInterface, int i) {
        // Closes the error dialog, then finishes the activity only when a 429 set finishOnCancel.
        dialogInterface.cancel();
        if (finishOnCancel) {
            finish();
        }
    }

    private void openTerms(boolean showAgree) {
        Intent intent = new Intent(VerificationActivity.this, AboutUsActivity.class);
        // showAgree is false from the terms link. The screen is started for a result under
        // aboutUsRequestCode.
        intent.putExtra("url", HomeActivity.termsUrl);
        intent.putExtra("showAgree", showAgree);
        startActivityForResult(intent, aboutUsRequestCode);
    }

    /**
     * Maps a status to a title and message. -1, 2 and unlisted codes share the generic text; 1
     * gives the no-internet text, 403 the invalid-referral text, 429 too-many-attempts and 4
     * slow-connection. 429 and 4 keep the default title. For example, 429 shows "Oops! Sorry" with
     * too_many_attempts, and its OK button closes the activity.
     */
    private void showErrorDialog(int statusCode) {
        CharSequence errorString = "Oops! Sorry";
        CharSequence errorDescription = "";
        switch (statusCode) {
            case -1:
            case 2:
                errorString = "Oops! Sorry";
                errorDescription = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
                break;
            case 1:
                errorString = "Oops! Sorry";
                errorDescription = getResources().getString(R.string.ev_no_internet_description);
                break;
            case 403:
                errorString = "Error!";
                errorDescription = getResources().getText(R.string.error_invalid_referral);
                break;
            case 429:
                errorDescription = getResources().getString(R.string.too_many_attempts);
                finishOnCancel = true;
                break;
            case 4:
                errorDescription = getResources().getString(R.string.slow_internet_connection);
                break;
            default:
                errorString = "Oops! Sorry";
                errorDescription = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
                break;
        }
        // The dialog is not cancelable, so its OK button is the only way to close it.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(errorString)
                    .setMessage(errorDescription)
                    .setPositiveButton(android.R.string.yes, this::onErrorDialogOk).show();
        }
    }

    private void showPhoneError(String phoneError) {
        // Marks the phone field with a red line and shows the alert layout; onTextChanged undoes
        // both on the next edit.
        phoneNumberLayout.setBackgroundResource(R.drawable.edittext_red_line);
        alertLayout.setVisibility(View.VISIBLE);
    }

    private void showPhoneConfirmation() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because it becomes the dialog's content view. The number shown
        // is the stored phoneNumber.
        View alertLayoutView = inflater.inflate(R.layout.phonenum_confirmation_dialog, null);
        TextView phonetext = alertLayoutView.findViewById(R.id.dialog_phonenum_text);
        phonetext.setText(phoneNumber);
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setView(alertLayoutView)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // fresh request
                            startVerification(0);
                        }
                    })
                    .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Edit only closes the dialog so the user can correct the number;
                            // nothing is sent.
                            dialogInterface.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Shown when the device is already linked to another number. Yes resends with orr 1. No
     * restores the content that sendOtp hid and clears the input so another number can be entered.
     */
    private void showNumberLinkedDialog(String number) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Update Mobile Number?")
                    .setMessage("Your device is already linked with mobile number - " + number + ". " + "Do you want to update it?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // update request
                            startVerification(1);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            contentLayout.setVisibility(View.VISIBLE);
                            phoneNumberInput.setText("");
                        }
                    }).show();
        }
    }

    private void setupSmsRetriever() {
        // Neither listener acts, so if the retriever fails to start, the code has to be typed into
        // SmsVerificationDialog.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    @Override
    public void onLoadingDismissed() {
        // Dialog callbacks restore the content that sendOtp hid when it showed the progress bar.
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Retries with the stored phoneNumber through the same ten-character check and confirmation as
     * onVerifyClick, without the terms check. A null number after recreation shows the phone
     * error.
     */
    @Override
    public void onRetryRequested() {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        if (phoneNumber != null && phoneNumber.length() == 10) {
            hideKeyboard();
            showPhoneConfirmation();
        } else {
            showPhoneError("Enter Valid Phone Number");
        }
    }

    @Override
    public void onChangeNumberRequested() {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sends a close-activity broadcast through the application context after the normal back
        // handling.
        CashBoss.getAppContext().sendBroadcast(new Intent("in.welrotro.cashboss.CLOSE_ACTIVITY"));
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores phoneNumber so onRetryRequested still has the confirmed number after the
        // activity is recreated.
        phoneNumber = savedInstanceState.getString(phoneNumberKey);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString(phoneNumberKey, phoneNumber);
        super.onSaveInstanceState(outState);
    }

    /**
     * Typed-code path. It stores the code like onCodeReceived but calls submitSignUp without the
     * connectivity check.
     */
    @Override
    public void onCodeEntered(String code) {
        CashBoss.otpCode = code;
        submitSignUp();
    }

    /**
     * Dismisses the code dialog, then submits only when a network is connected. Offline, it only
     * shows the banner; the code stays in CashBoss.otpCode, and nothing here resubmits when the
     * connection returns.
     */
    private void onCodeReceived(String code) {
        // The OTP code goes into CashBoss.otpCode, which submitSignUp uses as the password
        // source.
        CashBoss.otpCode = code;
        try {
            if (smsDialog != null && smsDialog.getDialog() != null && smsDialog.getDialog().isShowing()) {
                smsDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable err) {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        NetworkInfo networkInfo = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            noInternetText.setVisibility(View.GONE);
            submitSignUp();
        } else {
            noInternetText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            if (arg != null) {
                Intent intent = (Intent) arg;
                if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Status smsRetrieverStatus = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                        if (smsRetrieverStatus != null) {
                            int statusCode = smsRetrieverStatus.getStatusCode();
                            switch (statusCode) {
                                case 0:
                                    // success
                                    String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                                    extractOtp(message);
                                    break;
                                case 15:
                                    // No sms retrieved yet
                                    showErrorDialog(-1);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            showErrorDialog(-1);
                        }
                    } else {
                        showErrorDialog(-1);
                    }
                } else {
                    showErrorDialog(-1);
                }
            } else {
                showErrorDialog(-1);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Sets the phone number on CashBoss before sending. For a registered session it first runs
     * SessionFlags.refresh and sends only on success; a refresh failure restores the content and
     * shows the error dialog. orr passes through unchanged.
     */
    private void startVerification(int orr) {
        CashBoss.setPhoneNumber(phoneNumber);
        if (!SessionFlags.isRegistered) {
            sendOtp(orr);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            SessionFlags.refresh(this, new ApiCallback<InstallInfoResponse>() {
                @Override
                public void onFailure(int statusCode, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    showErrorDialog(statusCode);
                }

                @Override
                public void onSuccess(int statusCode, InstallInfoResponse response) {
                    // Set again once the refresh has completed, just before sendOtp runs.
                    CashBoss.setPhoneNumber(phoneNumber);
                    sendOtp(orr);
                }
            });
        }
    }

    private void trackRegistrationStart() {
        try {
            if (!registrationStarted) {
                // Logged with the device id under "device id". An exception from building or
                // logging the event is printed and never stops typing.
                HashMap<String, String> params = new HashMap<>();
                params.put("device id", CashBoss.getUuid());
                Analytics.logEvent("user_registration_start", params);
                registrationStarted = true;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Has no guard of its own, but its only caller runs once per successful signup, just before
     * the activity finishes.
     */
    private void trackRegistrationComplete() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("device id", CashBoss.getUuid());
            Analytics.logEvent("user_registration_complete", params);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
