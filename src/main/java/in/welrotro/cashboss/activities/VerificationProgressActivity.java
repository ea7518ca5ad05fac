/*
 * Runs the second step of phone sign-up: it waits for a six-character code sent by SMS and
 * exchanges it for a user id and access token. onCreate wires the views, starts a 60-second resend
 * countdown and registers an SMS receiver and a connectivity receiver. The SMS receiver can fill
 * in the code and press Verify by itself. Verify checks the network and the code length, stores
 * the code in CashBoss.verificationCode, and submitUserDetails then sends the phone number
 * encrypted under that code. Resend goes through loginThenVerify and sendVerificationCode, which
 * restarts the countdown on success.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import util.ActivityHelper;
import util.PayloadCipher;
import util.SessionFlags;

import prefs.PreferenceStore;

import ui.ViewUtils;

import app.common.InAppUpdateActivity;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import network.SendOtpParams;
import network.SendOtpRequest;
import network.InstallInfoResponse;
import network.SignUpParams;
import network.SignUpRequest;

public class VerificationProgressActivity extends InAppUpdateActivity
{
    Button verifyButton;
    EditText smsCodeInput;

    /**
     * Shown by either receiver or by a failed Verify when there is no connected network, and
     * hidden again once a connection is seen.
     */
    TextView noInternetText;

    BroadcastReceiver connectivityReceiver;

    RelativeLayout resendLayout;
    LinearLayout progressLayout;
    TextView resendText;

    /**
     * Created afresh by each startCountdown call, so onDestroy and the SMS receiver remove
     * callbacks only from the latest handler.
     */
    private Handler handler;
    private Runnable countdownRunnable;
    /**
     * Counts down from 60 in steps of one second. The resend link appears when it reaches 1.
     */
    int secondsLeft;

    private LinearLayout contentLayout;
    private ProgressBar progressBar;

    private SendOtpRequest sendRequest;
    private SignUpRequest verifyRequest;

    /**
     * Set in onResume and cleared in onPause, so an auto-read code is only submitted while the
     * screen is in the foreground.
     */
    private boolean isResumed = false;

    /**
     * Joins the bodies of all PDUs in one SMS broadcast, looks for the lowercased verification
     * pattern, and takes the six characters after it as the code.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            Object pdus[] = (Object[]) extras.get("pdus");
            if (pdus == null)
                return;
            StringBuilder sbSMS = new StringBuilder();
            SmsMessage sms;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                String format = extras.getString("format");
                sms = SmsMessage.createFromPdu((byte[]) pdus[0], format);
            }
            else
            {
                sms = SmsMessage.createFromPdu(((byte []) pdus[0]));
            }

            // Taken from the first PDU only, before the loop re-parses every PDU, the first
            // included.
            String incomingNumber = sms.getOriginatingAddress();

            for (int i = 0; i < pdus.length; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = extras.getString("format");
                    sms = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    sms = SmsMessage.createFromPdu(((byte []) pdus[i]));
                }
                // Each part is trimmed before it is appended, so spaces at the joins between the
                // parts of a multi-part message are lost.
                sbSMS.append(sms.getDisplayMessageBody().trim());
            }
            String msg = sbSMS.toString().trim();

            String autoReadSmsPattern = VerificationProgressActivity.this.getString(R.string.verification_sms_pattern).toLowerCase();
            String autoOtpCode = null;
            if(msg.toLowerCase().contains(autoReadSmsPattern))
            {
                if(smsCodeInput == null)
                    return;
                // String.split treats the pattern as a regular expression. Only the piece after
                // the first match is used: for a message whose text after the pattern trims to
                // "123456 is valid", the code becomes "123456".
                String[] afterPattern = msg.toLowerCase().trim().split(autoReadSmsPattern);
                // Fewer than six characters after the pattern hold no code to read.
                if(afterPattern.length < 2 || afterPattern[1].trim().length() < 6)
                    return;
                autoOtpCode = afterPattern[1].trim().substring(0, 6);
                smsCodeInput.setText(autoOtpCode);
                // Stops further SMS reading once a code has been found. A second unregister in
                // onDestroy is harmless because the helper swallows the exception.
                unregisterSmsReceiver();
                if(handler != null && countdownRunnable != null){
                    handler.removeCallbacks(countdownRunnable);
                }
                if(resendLayout != null){
                    resendLayout.setVisibility(View.GONE);
                }
                if(progressLayout != null){
                    progressLayout.setVisibility(View.GONE);
                }
                // Submits the code straight away only when the activity is resumed. Otherwise the
                // code stays in the box for the user to submit.
                if(verifyButton != null  && isResumed){
                    verifyButton.performClick();
                }
            }
        }
    };

    /**
     * Maps a callback status code to a message: 1 means no internet, 4 a slow connection, 400 a
     * code mismatch, and 2 or any other value the generic "something wrong" text.
     */
    private void showErrorDialog(int error)
    {
        String errorMessage;
        if (error == 2)
        {
            errorMessage = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
        }
        else if (error == 1)
        {
            errorMessage = getResources().getString(R.string.ev_no_internet_description);
        }
        else if (error == 400)
        {
            errorMessage = getResources().getString(R.string.verification_code_mismatch);
        }
        else if (error == 4){
            errorMessage = getResources().getString(R.string.slow_internet_connection);
        }
        else
        {
            errorMessage = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Oops! Sorry")
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Shows the stored phone number. Confirming resends the code with type 0, and Edit goes back
     * to VerificationActivity and finishes this screen so the number can be changed.
     */
    private void showResendConfirmDialog()
    {
        View customView = getLayoutInflater().inflate(R.layout.phonenum_confirmation_dialog, null);
        TextView phoneNumberText = customView.findViewById(R.id.dialog_phonenum_text);
        phoneNumberText.setText(CashBoss.getPhoneNumber());

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(customView)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Analytics.logEvent("A_VerifyCodePage", new AnalyticsEvent("Destination", "R_ResendCode"));
                        Analytics.logEvent("R_ResendCode", new AnalyticsEvent("Destination", "P_VerifyCodePage"));
                        loginThenVerify(0);
                    }

                })
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(VerificationProgressActivity.this, VerificationActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        startActivity(intent);
                        VerificationProgressActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Hides the resend link and shows the progress row, then ticks once a second. The first tick
     * runs after one second and takes 60 to 59. Each tick above 1 subtracts one, so the tick at
     * about 60 seconds finds 1 and swaps the resend link back in.
     */
    private void startCountdown()
    {
        secondsLeft = 60;
        resendLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        handler = new Handler();

        countdownRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(secondsLeft > 1)
                {
                    secondsLeft -= 1;
                    handler.postDelayed(this, 1000);
                }
                else
                {
                    resendLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    handler.removeCallbacks(countdownRunnable);
                }
            }
        };
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Swallowing it lets onPause and onDestroy call this in any order.
     */
    private void unregisterConnectivityReceiver()
    {
        try{
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ex){}
    }

    private void unregisterSmsReceiver()
    {
        try{
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException ex){}
    }

    /**
     * Requests a new code. When CashBoss has no install indicator yet, it refreshes install data
     * through SessionFlags first and sends the code only after that succeeds. On failure it
     * restores the content and shows the mapped error.
     */
    private void loginThenVerify(final int type)
    {
        if(CashBoss.getInstallIndicator() != null)
        {
            sendVerificationCode(type);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);

            SessionFlags.refresh(VerificationProgressActivity.this, new ApiCallback<InstallInfoResponse>()
            {
                @Override
                public void onFailure(int statusCode, Throwable e)
                {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    showErrorDialog(statusCode);
                }

                @Override
                public void onSuccess(int statusCode, InstallInfoResponse installInfoResponse)
                {
                    sendVerificationCode(type);
                }
            });
        }
    }

    /**
     * Checks the active network first. It accepts the entered text only when it is exactly six
     * characters long; the button itself is enabled for any non-blank text.
     */
    private void onVerifyClicked(View view)
    {
        String userInputCode = smsCodeInput.getText().toString();

        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        String toastMessage = "";
        if(activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
        {
            noInternetText.setVisibility(View.GONE);
            if(userInputCode.length() == 6)
            {
                // submitUserDetails reads the code from this static field, so it must be set
                // before that call.
                CashBoss.verificationCode = userInputCode;

                submitUserDetails();
            }
            else{
                toastMessage = "Enter Valid Key";
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            noInternetText.setVisibility(View.VISIBLE);
            toastMessage = getResources().getString(R.string.no_internet_text);
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the content behind the progress bar while the request runs. The value of type goes to
     * the server as "orr"; the resend dialog passes 0.
     */
    public void sendVerificationCode(int type)
    {
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        sendRequest = new SendOtpRequest(new SendOtpParams(this), new ApiCallback<SendOtpParams>() {
            @Override
            public void onFailure(int statusCode, Throwable e)
            {
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                showErrorDialog(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, SendOtpParams response)
            {
                // The countdown restarts only after the server has accepted the send request, so a
                // failed resend leaves the resend link visible.
                startCountdown();
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        });
        sendRequest.addParam("orr", type).execute(CashBoss.getSingleExecutor());
    }

    public void submitUserDetails()
    {
        // The nonce is used both as the cipher IV and as the prefix of the payload sent to the
        // server.
        String iv = PayloadCipher.generateNonce();
        // The entered code, repeated four times, is the encryption key for the phone number
        String key = (CashBoss.verificationCode + CashBoss.verificationCode + CashBoss.verificationCode + CashBoss.verificationCode);
        PayloadCipher cipher = new PayloadCipher(key, iv);
        byte[] encrypt = cipher.encrypt(CashBoss.getPhoneNumber());
        byte[] ivBytes = iv.getBytes();
        // Layout sent as "emn": the nonce bytes, then the ciphertext, Base64-encoded with DEFAULT
        // flags, which include line breaks.
        byte[] combined = new byte[ivBytes.length + encrypt.length];
        System.arraycopy(ivBytes, 0, combined, 0, ivBytes.length);
        System.arraycopy(encrypt, 0, combined, ivBytes.length, encrypt.length);

        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        verifyRequest = new SignUpRequest(new SignUpParams(this), new ApiCallback<SignUpParams>()
        {
            @Override
            public void onFailure(int statusCode, Throwable e)
            {
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showErrorDialog(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, SignUpParams signUpResponse)
            {
                Analytics.logEvent("P_VerifyCodePage", new AnalyticsEvent("Destination", "P_OfferWall"));
                // Stores the new credentials and resets the next validation time to 0 before
                // opening HomeActivity. Finishing here keeps this screen off the back stack.
                CashBoss.setUserId(signUpResponse.getUserId());
                CashBoss.setAccessToken(signUpResponse.getAccessToken());
                CashBoss.setNextValidationTime(0L);

                Intent intent = new Intent(VerificationProgressActivity.this, HomeActivity.class);
                startActivity(intent);
                VerificationProgressActivity.this.finish();
            }
        });

        SharedPreferences installPreferences = PreferenceStore.getPrefs(CashBoss.getAppContext());
        // Reads install-time values from the preference store: "nd" defaults to true, and the
        // three referral strings default to null when absent.
        boolean nd = installPreferences.getBoolean("nd", true);
        String rs = installPreferences.getString("refStr", null);
        String rc = installPreferences.getString("ref", null);
        String rm = installPreferences.getString("referral_medium", null);

        verifyRequest
                .addParam("ai", CashBoss.getApiKey())
                .addParam("ind", CashBoss.getInstallIndicator())
                .addParam("emn", Base64.encodeToString(combined, Base64.DEFAULT))
                .addParam("nd", nd)
                .addParam("rs", rs)
                .addParam("rc", rc)
                .addParam("rm", rm)
                .execute(CashBoss.getSingleExecutor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_number_progress);
        ActivityHelper.setup(this);

        if(getActionBarCompat() != null)
            getActionBarCompat().setActionBarTitle(getResources().getString(R.string.app_name));

        resendLayout = findViewById(R.id.resend_layout);
        progressLayout = findViewById(R.id.progress_layout);
        verifyButton = findViewById(R.id.button_verify);
        smsCodeInput = findViewById(R.id.editTextSmsCode);
        contentLayout = findViewById(R.id.content_layout);
        progressBar = findViewById(R.id.progress_bar);
        resendText = findViewById(R.id.resend_text);

        // Starts disabled and dimmed to alpha 0.4. The TextWatcher below enables it as soon as the
        // field holds non-blank text.
        verifyButton.setEnabled(false);
        ViewUtils.setAlpha(verifyButton, 0.4f);

        // When the caller marks the number with the "isVerified" extra, the resend link is shown
        // at once instead of running the countdown.
        if(getIntent() != null && getIntent().hasExtra("isVerified"))
        {
            resendLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
        else{
            startCountdown();
        }

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showResendConfirmDialog();
            }
        });

        smsCodeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
                if(s.toString().trim().length() > 0){
                    verifyButton.setEnabled(true);
                    ViewUtils.setAlpha(verifyButton, 1f);
                }
                else{
                    verifyButton.setEnabled(false);
                    ViewUtils.setAlpha(verifyButton, 0.4f);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The receiver lives from onCreate until a code is auto-read or the activity is destroyed,
        // so codes arriving while paused are still filled in.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.addAction("android.provider.Telephony.SMS_RECEIVED_ACTION");
        this.registerReceiver(smsReceiver, filter);

        noInternetText = findViewById(R.id.textNoInternet);
        // Hides the warning when a network is connected and shows it when the broadcast reports no
        // connectivity. If neither holds, the warning keeps its current state.
        connectivityReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getExtras() != null)
                {
                    ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

                    if(activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)
                    {
                        noInternetText.setVisibility(View.GONE);
                    }

                    if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE))
                    {
                        noInternetText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        verifyButton.setOnClickListener(view -> onVerifyClicked(view));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //Unregister receivers
        unregisterSmsReceiver();
        unregisterConnectivityReceiver();
        // Stops pending countdown ticks, which would otherwise touch the layouts of a destroyed
        // activity.
        if(handler != null && countdownRunnable != null){
            handler.removeCallbacks(countdownRunnable);
        }
        // Cancels any send or sign-up request still running, so their callbacks are less likely to
        // update views or start HomeActivity after the screen has gone.
        if(sendRequest != null && sendRequest.asyncTask != null)
            sendRequest.asyncTask.cancel(true);
        if(verifyRequest != null && verifyRequest.asyncTask != null)
            verifyRequest.asyncTask.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // The connectivity warning is only tracked while visible. onResume registers the receiver
        // again.
        unregisterConnectivityReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
