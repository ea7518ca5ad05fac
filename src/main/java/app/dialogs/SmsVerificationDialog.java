/*
 * Collects a verification code in a full-screen dialog fragment that cannot be cancelled. A
 * CountDownTimer created in onCreate feeds updateCountdown every second, and when it finishes it
 * switches to the failed layout. onDismiss cancels the timer. A code is accepted either through
 * the keyboard's done action or automatically once six characters are typed, and both paths notify
 * the host and then dismiss. The retry, change-number and loading-dismiss buttons each forward one
 * request before dismissing. showLoading and showFailed let the host switch between the two
 * layouts and do nothing until the views exist.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseDialogFragment;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A full-screen dialog that waits up to two minutes for a code, then swaps the loading layout for
 * the failed one. Listener calls go only to getActivity(), and only if it implements
 * SmsVerificationListener.
 */
public class SmsVerificationDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * This is 120000 ms, and the countdown starts from this value.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);
    private EditText codeInput;
    private TextView titleView, messageView, retryButton, changeNumberButton, loadingDismissButton;
    private TextView bodyView, countdownView, optionMessage;
    private LinearLayout failedLayout, loadingLayout;

    /**
     * A new timer is created and started on every onCreate, and onDismiss cancels whichever one is
     * current.
     */
    CountDownTimer timer;

    /**
     * Splits the remaining time into minutes and seconds. For example, 95000 ms gives 95000/60000
     * = 1 as "01" and (95000 % 60000)/1000 = 35 as "35", shown as "01m 35s" with both numbers at
     * twice the size.
     */
    private void updateCountdown(long millisUntilFinished) {
        // Guards ticks that arrive while no view is bound.
        if (countdownView != null) {
            String minutes = String.format(Locale.US, "%02d", (millisUntilFinished / TimeUnit.MINUTES.toMillis(1)));
            SpannableString minuteSpan = new SpannableString(minutes);
            minuteSpan.setSpan(new RelativeSizeSpan(2.f), 0, minuteSpan.length(), 0);
            String seconds = String.format(Locale.US, "%02d",
                    ((millisUntilFinished % TimeUnit.MINUTES.toMillis(1)) / TimeUnit.SECONDS.toMillis(1)));
            SpannableString secondSpan = new SpannableString(seconds);
            secondSpan.setSpan(new RelativeSizeSpan(2.f), 0, secondSpan.length(), 0);
            countdownView.setText(TextUtils.expandTemplate("^1m ^2s",minuteSpan, secondSpan));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The back key and outside touches do not close the dialog, so it closes only through code
        // entry or the three buttons.
        setCancelable(false);
        timer = new CountDownTimer(TIMEOUT_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                SmsVerificationDialog.this.updateCountdown(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                SmsVerificationDialog.this.showFailed();
            }
        }.start();
    }

    /**
     * Returning true consumes the action and keeps the keyboard open after an empty submit. After
     * a non-empty submit and dismiss(), the done case has no return and falls into default, which
     * returns false, as it does for every other action.
     */
    private boolean handleCodeSubmit(TextView view, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE: {
                if (view.getText().length() == 0) {
                    Toast.makeText(getContext(), "Please enter a code", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (getActivity() instanceof SmsVerificationListener) {
                    ((SmsVerificationListener) getActivity()).onCodeEntered(view.getText().toString());
                }
                dismiss();
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialogfrag_smsverification, container, false);
        failedLayout = rootView.findViewById(R.id.layoutFailedMessage);
        retryButton = rootView.findViewById(R.id.btnRetry);
        changeNumberButton = rootView.findViewById(R.id.btnChangeNumber);
        messageView = rootView.findViewById(R.id.tvMessageMessage);
        titleView = rootView.findViewById(R.id.tvMessageTitle);
        loadingLayout = rootView.findViewById(R.id.layoutLoading);
        loadingDismissButton = rootView.findViewById(R.id.btnLoadingDismiss);
        bodyView = rootView.findViewById(R.id.tvMessage);
        countdownView = rootView.findViewById(R.id.tvCountdown);
        optionMessage = rootView.findViewById(R.id.optionMsg);
        codeInput = rootView.findViewById(R.id.edtVerificationCode);
        codeInput.setOnEditorActionListener(this::handleCodeSubmit);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A complete 6-digit code is submitted automatically
                if (!TextUtils.isEmpty(s)) {
                    // Only exactly six characters trigger the submit, so pasting "123456" submits
                    // while five or seven characters wait.
                    if (s.toString().length() == 6) {
                        if (getActivity() instanceof SmsVerificationListener) {
                            ((SmsVerificationListener) getActivity()).onCodeEntered(s.toString());
                        }
                        dismiss();
                    }
                }
            }
        });
        // The option message is hidden only when test mode and tracking are both off, and shown if
        // either is on.
        optionMessage.setVisibility(
                !CashBoss.isTestMode && !CashBoss.trackingEnabled
                        ? View.GONE
                        : View.VISIBLE);
        loadingDismissButton.setOnClickListener(this);
        changeNumberButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Every new view starts in the loading state, and the timer or showFailed switches it to
        // failed.
        loadingLayout.setVisibility(View.VISIBLE);
        failedLayout.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Set once shown: installing the content view resets a floating window to wrap_content.
        dialog.setOnShowListener(shown -> dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each of these three cases breaks out of the switch so the shared dismiss() below
            // runs after the host is notified.
            case R.id.btnChangeNumber: {
                if (getActivity() instanceof SmsVerificationListener) {
                    ((SmsVerificationListener) getActivity()).onChangeNumberRequested();
                }
                break;
            }
            case R.id.btnRetry: {
                if (getActivity() instanceof SmsVerificationListener) {
                    ((SmsVerificationListener) getActivity()).onRetryRequested();
                }
                break;
            }
            case R.id.btnLoadingDismiss: {
                if (getActivity() instanceof SmsVerificationListener) {
                    ((SmsVerificationListener) getActivity()).onLoadingDismissed();
                }
                break;
            }
            // Other ids return before dismiss(). The three buttons reach dismiss() after notifying.
            default: {
                return;
            }
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling stops onFinish from calling showFailed on a dialog that is already gone.
        if (timer != null)
            timer.cancel();
    }

    /**
     * Only failedLayout is checked, but both layouts are bound together in onCreateView, so the
     * one null check covers loadingLayout as well.
     */
    public void showFailed() {
        if (failedLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        if (loadingLayout != null) {
            failedLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activity hosting the dialog implements this interface. Without it, taps and codes still
     * dismiss the dialog but reach no one.
     */
    public interface SmsVerificationListener {
        void onCodeEntered(String code);

        void onLoadingDismissed();

        void onRetryRequested();

        void onChangeNumberRequested();
    }
}
