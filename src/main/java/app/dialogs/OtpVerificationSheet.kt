/*
 * Runs a two-step withdrawal in a bottom sheet. As soon as the view exists, it asks the server to
 * send an OTP to mobileNumber. It then collects six digits, either typed into six single-character
 * boxes or taken from an SMS, verifies them, and only on a verified code posts the withdrawal of
 * amount to bankAccount. Each server call gets an ApiCallback whose handlers first check that the
 * view still exists, then switch the sheet between loading, code-entry, failure and success states
 * by toggling shared views such as the submit button, progress bar, overlay and status panel. A
 * CountDownTimer gates the resend link, the verified flag decides what an overlay tap reports to
 * the Listener, and SMS text arrives through update from the shared observable hub, joined in
 * onViewCreated and left in onDestroyView.
 */
package app.dialogs

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.common.ObservableHub
import app.common.ViewIds
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import `in`.welrotro.cashboss.CashBoss
import `in`.welrotro.cashboss.R
import `in`.welrotro.cashboss.api.framework.ApiCallback
import `in`.welrotro.cashboss.model.WithdrawalOtpResponseModel
import util.Logger
import network.BankAccount
import network.BankWithdrawalRequest
import network.BankWithdrawalResponse
import network.OtpVerifyRequest
import network.OtpVerifyResponse
import network.WithdrawalOtpRequest
import java.util.Observable
import java.util.Observer
import java.util.regex.Pattern

/**
 * A bottom sheet that sends an OTP to mobileNumber, verifies the code entered or read from SMS,
 * and then submits a withdrawal of amount to bankAccount. Outcomes are reported through
 * listener.
 */
class OtpVerificationSheet(
    private val bankAccount: BankAccount? = null,
    private val mobileNumber: String = "",
    private val amount: Int = 0,
    private val listener: Listener? = null
) : BottomSheetDialogFragment(), Observer {

    /**
     * The three request fields keep the last request of each kind that this sheet built; onDestroy
     * reads otpRequest to cancel an OTP request still in flight.
     */
    private var otpVerifyRequest: OtpVerifyRequest? = null
    private var withdrawalRequest: BankWithdrawalRequest? = null
    private var otpRequest: WithdrawalOtpRequest? = null
    /**
     * Holds the six box values joined in order, written only by validateOtpFields: "482913" once
     * every box holds a digit, and "" as soon as any box is blank.
     */
    private var enteredOtp: String = ""
    /**
     * Becomes true only in the withdrawal's onSuccess and false again on its failure or error;
     * onOverlayClick reads it to decide whether the Listener hears onSuccess.
     */
    private var verified = false
    /**
     * Written through setResendSeconds, which requestOtp's success path calls with 60 each time a
     * code is sent.
     */
    private var resendSeconds: Int = 60

    // Counts down until the OTP can be requested again
    private val countDownTimer: CountDownTimer = object : CountDownTimer(60000, 1000) {
        // Ends the 60-second wait: clears the timer text and turns the resend link blue and
        // clickable, so a new OTP can be asked for once the countdown has run out. It uses
        // requireView, which throws when there is no view; onDestroy cancels the timer.
        override fun onFinish() {
            (requireView()
                .findViewById<View>(ViewIds.timerText) as TextView)
                .setText("")
            // getColor with a theme argument exists from API 23 (M); older releases take the
            // one-argument form for the same color resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (requireView()
                    .findViewById<View>(ViewIds.resendText) as TextView?)
                    ?.setTextColor(
                        resources.getColor(
                            R.color.color_0089b2,
                            resources.newTheme()
                        )
                    )
            } else {
                (requireView()
                    .findViewById<View>(ViewIds.resendText) as TextView?)
                    ?.setTextColor(resources.getColor(R.color.color_0089b2))
            }
            (requireView()
                .findViewById<View>(ViewIds.resendText) as TextView?)
                ?.setText(Html.fromHtml("<u>Resend OTP</u>"))
            (requireView()
                .findViewById<View>(ViewIds.resendText) as TextView?)
                ?.setClickable(true)
        }

        // Runs about once a second with the time left. Integer division truncates, so 42,700 ms
        // shows "Time Remaining: 42 sec". Each tick also makes the resend link visible again,
        // since showLoading hides it, and keeps it grey and unclickable until onFinish.
        override fun onTick(millisUntilFinished: Long) {
            (view
                ?.findViewById<View>(ViewIds.timerText) as TextView?)
                ?.setText("Time Remaining: " + (millisUntilFinished / 1000).toInt() + " sec")
            (view
                ?.findViewById<View>(ViewIds.resendText) as TextView?)
                ?.setText(Html.fromHtml("<u>Resend OTP</u>"))
            (view
                ?.findViewById<View>(ViewIds.resendText) as TextView?)
                ?.visibility = View.VISIBLE
            // Both texts stay grey while counting; onFinish switches only the resend link to blue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (view
                    ?.findViewById<View>(ViewIds.timerText) as TextView?)
                    ?.setTextColor(resources.getColor(R.color.color_d3d3d3, resources.newTheme()))

                (view
                    ?.findViewById<View>(ViewIds.resendText) as TextView?)
                    ?.setTextColor(
                        resources.getColor(
                            R.color.color_d3d3d3,
                            resources.newTheme()
                        )
                    )
            } else {
                (view
                    ?.findViewById<View>(ViewIds.timerText) as TextView?)
                    ?.setTextColor(resources.getColor(R.color.color_d3d3d3))
                (view
                    ?.findViewById<View>(ViewIds.resendText) as TextView?)
                    ?.setTextColor(resources.getColor(R.color.color_d3d3d3))
            }
            (view
                ?.findViewById<View>(ViewIds.timerText) as TextView?)
                ?.setClickable(false)
            (view
                ?.findViewById<View>(ViewIds.resendText) as TextView?)
                ?.setClickable(false)
        }
    }

    /**
     * Reads all six boxes, trimming each, and enables submit only when every box holds a non-blank
     * value. For example boxes 4, 8, 2, 9, 1, 3 return true with enteredOtp "482913", while one
     * empty box returns false, resets enteredOtp to "" and swaps the submit background for the
     * grey box style. It runs on every box change, on resume and before a manual verify.
     */
    private fun validateOtpFields(): Boolean {
        val otp1 = (requireView().findViewById<View>(ViewIds.otpBox1) as TextView).text.toString()
            .trim()
        val otp2 = (requireView().findViewById<View>(ViewIds.otpBox2) as TextView).text.toString()
            .trim()
        val otp3 = (requireView().findViewById<View>(ViewIds.otpBox3) as TextView).text.toString()
            .trim()
        val otp4 = (requireView().findViewById<View>(ViewIds.otpBox4) as TextView).text.toString()
            .trim()
        val otp5 = (requireView().findViewById<View>(ViewIds.otpBox5) as TextView).text.toString()
            .trim()
        val otp6 = (requireView().findViewById<View>(ViewIds.otpBox6) as TextView).text.toString()
            .trim()
        if (otp1.isNotEmpty() && otp1.isNotBlank()
            && otp2.isNotEmpty() && otp2.isNotBlank()
            && otp3.isNotEmpty() && otp3.isNotBlank()
            && otp4.isNotEmpty() && otp4.isNotBlank()
            && otp5.isNotEmpty() && otp5.isNotBlank()
            && otp6.isNotEmpty() && otp6.isNotBlank()
        ) {
            (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)?.setBackground(
                resources.getDrawable(
                    R.drawable.btn_selector_blue,
                    resources.newTheme()
                )
            )
            (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)?.setClickable(true)
            // Boxes are joined in order 1 to 6; verifyOtp later sends this string parsed as a
            // number.
            enteredOtp = otp1 + otp2 + otp3 + otp4 + otp5 + otp6
            return true
        }
        (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)?.setBackground(
            resources.getDrawable(
                R.drawable.bg_otp_editbox_rounded_corner,
                resources.newTheme()
            )
        )
        (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)?.setClickable(false)
        // Cleared so enteredOtp never holds a code that the boxes no longer show in full.
        enteredOtp = ""
        return false
    }

    /**
     * Sets the peek height to the full display height, so the sheet opens at full height instead
     * of partly collapsed. dialog!! or the cast of the design_bottom_sheet lookup can throw, and
     * any exception is only logged, leaving the default height.
     */
    private fun setupBottomSheetHeight() {
        try {
            val bottomSheet = dialog!!.findViewById<View>(R.id.design_bottom_sheet) as View
            val behavior = BottomSheetBehavior.from(bottomSheet)
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            behavior.peekHeight = displayMetrics.heightPixels
        } catch (e: Exception) {
            Logger.log("OtpSheet", "exc " + e)
        }
    }

    /**
     * Takes the first run of six digits from the SMS text and writes one digit per box. For "Code
     * 4829130 expires" the match is "482913", so box1 gets "4" and box6 gets "3". With no
     * six-digit run, otp stays "", reading digits[0] throws, and the catch leaves every box as it
     * was.
     */
    private fun fillOtpFromSms(message: String) {
        val pattern = Pattern.compile("(\\d{6})")
        val matcher = pattern.matcher(message)
        var otp = ""
        // find scans forward, so only the first six-digit group counts, and a seven-digit run
        // yields its first six.
        if (matcher.find()) {
            otp = matcher.group(1)
        }
        try {
            val digits = otp.toCharArray()
            // Each setText fires that box's text watcher, which moves focus to the next box and
            // re-runs validateOtpFields; after box6 is set the submit button is enabled.
            val box1 = requireView().findViewById<View>(ViewIds.otpBox1) as EditText?
            if (box1 != null) {
                box1.setText(digits[0].toString())
            }
            val box2 = requireView().findViewById<View>(ViewIds.otpBox2) as EditText?
            if (box2 != null) {
                box2.setText(digits[1].toString())
            }
            val box3 = requireView().findViewById<View>(ViewIds.otpBox3) as EditText?
            if (box3 != null) {
                box3.setText(digits[2].toString())
            }
            val box4 = requireView().findViewById<View>(ViewIds.otpBox4) as EditText?
            if (box4 != null) {
                box4.setText(digits[3].toString())
            }
            val box5 = requireView().findViewById<View>(ViewIds.otpBox5) as EditText?
            if (box5 != null) {
                box5.setText(digits[4].toString())
            }
            val box6 = requireView().findViewById<View>(ViewIds.otpBox6) as EditText?
            if (box6 != null) {
                box6.setText(digits[5].toString())
            }
        } catch (exception: Exception) {
        }
        // Verification starts as soon as an SMS with a code arrives, without waiting for a tap on
        // submit. A message without one is ignored.
        if (otp.isNotEmpty()) verifyOtp(otp)
    }

    /**
     * Shows the loading state and asks the server to send an OTP for mobileNumber and amount on
     * the app's shared executor. The callback picks the next state: a failure or error cancels the
     * countdown and swaps the form for the failure panel, while success shows the entry form and
     * starts the 60-second resend timer. It runs once from onViewCreated and again from each
     * resend tap.
     */
    private fun requestOtp() {
        // Must come first: it needs the view, and it makes the sheet non-cancelable until a
        // callback turns cancelable back on.
        showLoading()

        val request = WithdrawalOtpRequest(
            WithdrawalOtpResponseModel(requireContext()),
            object : ApiCallback<WithdrawalOtpResponseModel?>() {
                override fun onFailure(statusCode: Int, response: Throwable?) {
                    Logger.log("OtpSheet", "error occured $statusCode")
                    // A closed sheet has no view left to show the failure in.
                    view ?: return
                    // Stops any countdown from an earlier send before the failure panel is shown.
                    countDownTimer.cancel()
                    // Failures carry an exception rather than a server message, so only the
                    // generic text is shown.
                    showErrorState("Due to some technical issue we are unable to process this request at this moment!. Please try again after some time.")
                }

                override fun onError(statusCode: Int, response: String?) {
                    Logger.log("OtpSheet", "error occured $statusCode and response -> $response")
                    view ?: return
                    countDownTimer.cancel()
                    // The server's text is shown when present; a null response falls back to the
                    // generic message.
                    response?.let {
                        showErrorState(it)
                    } ?: showErrorState("Due to some technical issue we are unable to process this request at this moment!. Please try again after some time.")
                }

                override fun onSuccess(
                    statusCode: Int,
                    responseModel: WithdrawalOtpResponseModel?
                ) {
                    // Returns without changing the UI if the fragment has left its activity or its
                    // view is gone. In either case the loading state set by showLoading stays on
                    // screen.
                    activity ?: return
                    view ?: return
                    // Turns cancelable back on, shows submit and the overlay and hides the
                    // progress bar; the countdown then starts from 60 seconds.
                    showOtpSentState()
                    setResendSeconds(60)
                    countDownTimer.start()
                }
            }
        )
        // Kept so onDestroy can cancel it if the sheet is destroyed first.
        otpRequest = request
        // Parameters are added after construction and before execute; they carry the stored access
        // token, the user id, mobileNumber and amount.
        request.addParam("at", CashBoss.getAccessToken())
        request.addParam("uid", CashBoss.getUid())
        request.addParam("mn", mobileNumber)
        request.addParam("amt", amount)
        request.execute(CashBoss.getSingleExecutor())
    }

    /**
     * Hides the soft keyboard from whichever view in the activity has focus, if that view has a
     * window token. requireActivity throws when the fragment is detached, and any exception is
     * only logged.
     */
    private fun hideKeyboard() {
        try {
            val inputManager = requireActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (inputManager != null) {
                if (requireActivity().currentFocus != null) {
                    if (requireActivity().currentFocus?.windowToken != null) {
                        inputManager.hideSoftInputFromWindow(
                            requireActivity().currentFocus?.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log("OtpSheet", "exception : $e")
        }
    }

    /**
     * Runs only from verifyOtp's success path. It sends the amount and the bank account id of
     * bankAccount.
     */
    private fun submitWithdrawal() {
        // Each handler returns early when the view is gone. The request carries the same values as
        // requestOtp plus bankAccount?.id, which is null when no account was given.
        val request = BankWithdrawalRequest(
            BankWithdrawalResponse(requireContext()),
            object : ApiCallback<BankWithdrawalResponse?>() {
                // Resets the submit button and progress bar, and replaces the form with the failure
                // panel.
                override fun onFailure(statusCode: Int, response: Throwable?) {
                    view ?: return
                    // Cleared so a later overlay tap closes the sheet without reporting success.
                    verified = false
                    (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)!!.visibility =
                        View.VISIBLE
                    (requireView()
                        .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
                        .visibility = View.GONE
                    showErrorState(
                        "Due to some technical issue we have not been able to process this request at this moment, Please try again after some time"
                    )
                }

                override fun onError(statusCode: Int, response: String?) {
                    view ?: return
                    (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)!!.visibility =
                        View.VISIBLE
                    (requireView()
                        .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
                        .visibility = View.GONE
                    verified = false
                    response?.let {
                        showErrorState(it)
                    } ?: showErrorState(
                        "Due to some technical issue we have not been able to process this request at this moment, Please try again after some time"
                    )
                }

                override fun onSuccess(
                    statusCode: Int,
                    responseModel: BankWithdrawalResponse?
                ) {
                    // With no activity or no view, the handler returns before any of the steps
                    // below.
                    activity ?: return
                    view ?: return
                    // The balance left after the withdrawal, for every screen that shows it.
                    CashBoss.setBalance(responseModel!!.balance)
                    // Sent after setBalance, so a receiver that reads the stored balance sees the
                    // new value.
                    requireContext().sendBroadcast(Intent("in.welrotro.cashboss.ChangeInUserBalance"))
                    // Set before the panels change, so from now on a tap on the overlay reports
                    // onSuccess to the Listener.
                    verified = true
                    (requireView()
                        .findViewById<View>(ViewIds.statusPanel) as LinearLayout?)!!
                        .visibility = View.VISIBLE
                    (requireView()
                        .findViewById<View>(ViewIds.formLayout) as LinearLayout?)!!
                        .visibility = View.GONE
                    // Only the title and message change here; showSuccessPanel also makes the
                    // sheet cancelable again.
                    showSuccessPanel(
                        "Success",
                        "Your bank withdrawal request has been received and is in process.\n" +
                                "It is expected to take 5-7 business days for the funds to appear in your account.\n" +
                                "You will receive a notification once the process is completed."
                    )
                }
            }
        )
        withdrawalRequest = request
        request.addParam("at", CashBoss.getAccessToken())
        request.addParam("uid", CashBoss.getUid())
        request.addParam("mn", mobileNumber)
        request.addParam("amt", amount)
        request.addParam("baid", bankAccount?.id)
        request.execute(CashBoss.getSingleExecutor())
    }

    /**
     * The back button reports onDismissed before closing, whatever state the sheet is in.
     */
    private fun onBackClick(view: View?) {
        listener?.onDismissed()
        dismiss()
    }

    /**
     * The done button reports onRetry and closes with dismissAllowingStateLoss, which does not
     * throw if the host's state was already saved.
     */
    private fun onDoneClick(view: View?) {
        listener?.onRetry()
        dismissAllowingStateLoss()
    }

    /**
     * Tapping the overlay after a completed withdrawal reports onSuccess; before that it closes
     * the sheet without any Listener call.
     */
    private fun onOverlayClick(view: View?) {
        if (verified) {
            listener?.onSuccess()
            dismissAllowingStateLoss()
        } else {
            dismiss()
        }
    }

    /**
     * Starts a fresh OTP request, which shows the loading state again and restarts the countdown
     * on success.
     */
    private fun onResendClick(view: View?) {
        requestOtp()
    }

    /**
     * Re-reads the boxes rather than relying on enteredOtp, so a code is sent only when all six
     * boxes are filled; otherwise a toast asks for a valid OTP.
     */
    private fun onVerifyClick(view: View?) {
        if (validateOtpFields()) {
            verifyOtp(enteredOtp)
        } else {
            Toast.makeText(requireContext(), "Please provide valid otp", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loading state for the OTP request: hides resend and submit, shows the progress bar, and
     * makes the overlay invisible so it takes no taps.
     */
    private fun showLoading() {
        (requireView()
            .findViewById<View>(ViewIds.resendText) as TextView?)
            ?.visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.submitButton) as TextView?)!!.visibility =
            View.GONE
        (requireView().findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!.visibility =
            View.VISIBLE
        (requireView().findViewById<View>(ViewIds.overlay) as FrameLayout?)!!.visibility =
            View.INVISIBLE
        // Re-enabled by showOtpSentState or showErrorState when the OTP request's callback runs.
        isCancelable = false
    }

    /**
     * Used only for the withdrawal's success; the caller has already shown the status panel and
     * hidden the form.
     */
    private fun showSuccessPanel(title: String, message: String) {
        isCancelable = true
        (requireView().findViewById<View>(ViewIds.statusTitle) as TextView?)!!.text = title
        (requireView()
            .findViewById<View>(ViewIds.statusMessage) as TextView?)!!
            .text = message
    }

    /**
     * Keeps the user on the entry form: shows the message and brings back submit in place of the
     * progress bar, so the code can be corrected and sent again.
     */
    private fun showOtpVerifyErrorPanel(message: String) {
        (requireView()
            .findViewById<View>(ViewIds.errorText) as TextView)
            .text = message
        (requireView()
            .findViewById<View>(ViewIds.errorText) as TextView)
            .visibility = View.VISIBLE
        (requireView()
            .findViewById<View>(ViewIds.submitButton) as TextView?)!!
            .visibility = View.VISIBLE
        (requireView()
            .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
            .visibility = View.GONE
    }

    /**
     * Shared by the OTP request and the withdrawal: shows the error icon and a "Failed" status
     * panel with message, hides the form and the done button, and shows the overlay. Leaving is
     * then by tapping the overlay or, since the sheet is cancelable again, by the usual dismiss
     * gestures.
     */
    private fun showErrorState(message: String) {
        isCancelable = true
        (requireView()
            .findViewById<View>(ViewIds.statusIcon) as ImageView?)!!
            .setImageDrawable(
                resources.getDrawable(
                    R.drawable.icon_error_rounded,
                    resources.newTheme()
                )
            )
        (requireView().findViewById<View>(ViewIds.overlay) as FrameLayout?)!!.visibility =
            View.VISIBLE
        (requireView()
            .findViewById<View>(ViewIds.formLayout) as LinearLayout?)!!
            .visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.doneButton) as TextView?)!!.visibility =
            View.GONE
        (requireView()
            .findViewById<View>(ViewIds.statusPanel) as LinearLayout?)!!
            .visibility = View.VISIBLE
        (requireView().findViewById<View>(ViewIds.statusTitle) as TextView?)!!.text = "Failed"
        (requireView()
            .findViewById<View>(ViewIds.statusMessage) as TextView?)!!
            .text = message
    }

    /**
     * Success state for the OTP request: the phone icon, a usable submit button, a visible
     * overlay, and a cancelable sheet.
     */
    private fun showOtpSentState() {
        isCancelable = true
        (requireView()
            .findViewById<View>(ViewIds.statusIcon) as ImageView?)!!
            .setImageDrawable(
                resources.getDrawable(
                    R.drawable.icon_mobile_otp,
                    resources.newTheme()
                )
            )
        (requireView()
            .findViewById<View>(ViewIds.submitButton) as TextView?)!!
            .visibility = View.VISIBLE
        (requireView()
            .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
            .visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.overlay) as FrameLayout?)!!.visibility =
            View.VISIBLE
    }

    /**
     * Starts the Play services SMS Retriever, so a matching SMS can be read without the SMS
     * permission; the message itself reaches this sheet later through update. The start result is
     * ignored either way, which leaves manual entry as the path when retrieval does not start.
     */
    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(requireActivity())
        val task = client.startSmsRetriever()
        task.addOnSuccessListener { aVoid -> onSmsRetrieverStarted(aVoid) }
        task.addOnFailureListener { e -> onSmsRetrieverFailed(e) }
    }

    private fun onSmsRetrieverStarted(aVoid: Void?) {}

    private fun onSmsRetrieverFailed(e: Exception) {}

    /**
     * Wires the six boxes as one input: typing into a box moves focus to the next, deleting in an
     * empty box moves back, and every change re-runs validateOtpFields. Box6 has no forward move
     * and box1 no backward move, as they are the ends.
     */
    private fun setupOtpWatchers() {
        (requireView()
            .findViewById<View>(ViewIds.otpBox1) as EditText?)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Any non-empty text, typed or set by fillOtpFromSms, moves focus on; clearing
                    // a box does not.
                    if (s != null && s.length > 0) {
                        (requireView()
                            .findViewById<View>(ViewIds.otpBox2) as EditText?)
                            ?.requestFocus()
                    }
                    validateOtpFields()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        (requireView()
            .findViewById<View>(ViewIds.otpBox2) as EditText?)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null && s.length > 0) {
                        (requireView()
                            .findViewById<View>(ViewIds.otpBox3) as EditText?)
                            ?.requestFocus()
                    }
                    validateOtpFields()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        (requireView()
            .findViewById<View>(ViewIds.otpBox3) as EditText?)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null && s.length > 0) {
                        (requireView()
                            .findViewById<View>(ViewIds.otpBox4) as EditText?)
                            ?.requestFocus()
                    }
                    validateOtpFields()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        (requireView()
            .findViewById<View>(ViewIds.otpBox4) as EditText?)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null && s.length > 0) {
                        (requireView()
                            .findViewById<View>(ViewIds.otpBox5) as EditText?)
                            ?.requestFocus()
                    }
                    validateOtpFields()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        (requireView()
            .findViewById<View>(ViewIds.otpBox5) as EditText?)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null && s.length > 0) {
                        (requireView()
                            .findViewById<View>(ViewIds.otpBox6) as EditText?)
                            ?.requestFocus()
                    }
                    validateOtpFields()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        (requireView()
            .findViewById<View>(ViewIds.otpBox6) as EditText?)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Last box: it only revalidates, so filling it enables submit without moving
                    // focus.
                    validateOtpFields()
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        (requireView()
            .findViewById<View>(ViewIds.otpBox6) as EditText?)
            ?.setOnKeyListener { v, keyCode, event -> onOtpBox6Key(v, keyCode, event) }
        (requireView()
            .findViewById<View>(ViewIds.otpBox5) as EditText?)
            ?.setOnKeyListener { v, keyCode, event -> onOtpBox5Key(v, keyCode, event) }
        (requireView()
            .findViewById<View>(ViewIds.otpBox4) as EditText?)
            ?.setOnKeyListener { v, keyCode, event -> onOtpBox4Key(v, keyCode, event) }
        (requireView()
            .findViewById<View>(ViewIds.otpBox3) as EditText?)
            ?.setOnKeyListener { v, keyCode, event -> onOtpBox3Key(v, keyCode, event) }
        (requireView()
            .findViewById<View>(ViewIds.otpBox2) as EditText?)
            ?.setOnKeyListener { v, keyCode, event -> onOtpBox2Key(v, keyCode, event) }
    }

    /**
     * On delete in an empty box4, focus goes back to box3. Returning false leaves the key to the
     * default handling, so a delete in a non-empty box still erases its digit.
     */
    private fun onOtpBox4Key(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            val text = (requireView()
                .findViewById<View>(ViewIds.otpBox4) as EditText).text
            if (text.length == 0) {
                (requireView()
                    .findViewById<View>(ViewIds.otpBox3) as EditText?)
                    ?.requestFocus()
            }
        }
        return false
    }

    /**
     * Same rule for box3: a delete while empty focuses box2, and false lets the key reach the box.
     */
    private fun onOtpBox3Key(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            val text = (requireView()
                .findViewById<View>(ViewIds.otpBox3) as EditText).text
            if (text.length == 0) {
                (requireView()
                    .findViewById<View>(ViewIds.otpBox2) as EditText?)
                    ?.requestFocus()
            }
        }
        return false
    }

    /**
     * Same rule for box2: a delete while empty focuses box1.
     */
    private fun onOtpBox2Key(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            val text = (requireView()
                .findViewById<View>(ViewIds.otpBox2) as EditText).text
            if (text.length == 0) {
                (requireView()
                    .findViewById<View>(ViewIds.otpBox1) as EditText?)
                    ?.requestFocus()
            }
        }
        return false
    }

    /**
     * Same rule for box6: a delete while empty focuses box5.
     */
    private fun onOtpBox6Key(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            val text = (requireView()
                .findViewById<View>(ViewIds.otpBox6) as EditText).text
            if (text.length == 0) {
                (requireView()
                    .findViewById<View>(ViewIds.otpBox5) as EditText?)
                    ?.requestFocus()
            }
        }
        return false
    }

    /**
     * Same rule for box5: a delete while empty focuses box4.
     */
    private fun onOtpBox5Key(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            val text = (requireView()
                .findViewById<View>(ViewIds.otpBox5) as EditText).text
            if (text.length == 0) {
                (requireView()
                    .findViewById<View>(ViewIds.otpBox4) as EditText?)
                    ?.requestFocus()
            }
        }
        return false
    }

    /**
     * Hides the keyboard, clears any earlier error, swaps submit for the progress bar, and sends
     * the given code with the access token, user id and mobileNumber. It is called with the joined
     * box values from onVerifyClick or with the SMS code from fillOtpFromSms. Unlike requestOtp,
     * it leaves isCancelable and the overlay as they are, and on success it hands straight to
     * submitWithdrawal.
     */
    private fun verifyOtp(enteredOtp: String) {
        hideKeyboard()
        (requireView()
            .findViewById<View>(ViewIds.errorText) as TextView)
            .text = ""
        (requireView()
            .findViewById<View>(ViewIds.errorText) as TextView)
            .visibility = View.GONE
        (requireView()
            .findViewById<View>(ViewIds.submitButton) as TextView?)!!
            .visibility = View.GONE
        (requireView()
            .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
            .visibility = View.VISIBLE

        val request = OtpVerifyRequest(
            OtpVerifyResponse(requireContext()),
            object : ApiCallback<OtpVerifyResponse?>() {
                // Network failure and server error both restore the submit button and keep the
                // user on the form with an error message, while the sheet is still open.
                override fun onFailure(statusCode: Int, response: Throwable?) {
                    view ?: return
                    (requireView()
                        .findViewById<View>(ViewIds.submitButton) as TextView?)!!
                        .visibility = View.VISIBLE
                    (requireView()
                        .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
                        .visibility = View.GONE
                    showOtpVerifyErrorPanel("Due to some technical issue we are unable to verify OTP at this moment. Please try again in some time.")
                }

                override fun onError(statusCode: Int, response: String?) {
                    view ?: return
                    (requireView()
                        .findViewById<View>(ViewIds.submitButton) as TextView?)!!
                        .visibility = View.VISIBLE
                    (requireView()
                        .findViewById<View>(ViewIds.progressBar) as ProgressBar?)!!
                        .visibility = View.GONE
                    // A null response body gets the generic message.
                    response?.let {
                        showOtpVerifyErrorPanel(it)
                    }
                        ?: showOtpVerifyErrorPanel("Due to some technical issue we are unable to verify OTP at this moment. Please try again in some time.")
                }

                override fun onSuccess(statusCode: Int, responseModel: OtpVerifyResponse?) {
                    // Same guard as in requestOtp: with no activity or no view, the withdrawal is
                    // never submitted.
                    activity ?: return
                    view ?: return
                    submitWithdrawal()
                }
            }
        )
        // onDestroy cancels only otpRequest, so this request's callbacks rely on their view check
        // instead.
        otpVerifyRequest = request
        request.addParam("at", CashBoss.getAccessToken())
        request.addParam("uid", CashBoss.getUid())
        request.addParam("mn", mobileNumber)
        // The code goes as an Int, so "048291" is sent as 48291, and parseInt throws
        // NumberFormatException for any non-digit text.
        request.addParam("otp", Integer.parseInt(enteredOtp))
        request.execute(CashBoss.getSingleExecutor())
    }

    /**
     * Called with 60 from requestOtp's success path.
     */
    fun setResendSeconds(seconds: Int) {
        resendSeconds = seconds
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.bottomsheet_otp_verification, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A closed sheet takes no more SMS from the hub.
        ObservableHub.getInstance().deleteObserver(this)
    }

    /**
     * Stops the countdown and cancels an OTP request still pending. The verify and withdrawal
     * requests are not cancelled here; their handlers return early once the view is gone.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        if (otpRequest != null) {
            otpRequest!!.cancel(false)
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Brings the submit button back in line with the boxes when the sheet returns to the
        // foreground.
        validateOtpFields()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet the system recreates has lost the account, number and amount it was made with.
        if (listener == null) return dismiss()
        // Fires the first OTP request as soon as the view exists; showLoading inside it needs
        // requireView, so it cannot run before this point.
        requestOtp()
        (requireView()
            .findViewById<View>(ViewIds.subtitleText) as TextView?)
            ?.text = "Enter OTP code sent to your number +91 " + mobileNumber
        (requireView().findViewById<View>(ViewIds.backButton) as FrameLayout?)
            ?.setOnClickListener { v: View? -> onBackClick(v) }

        (requireView().findViewById<View>(ViewIds.doneButton) as TextView?)
            ?.setOnClickListener { v: View? -> onDoneClick(v) }

        (requireView().findViewById<View>(ViewIds.overlay) as FrameLayout?)
            ?.setOnClickListener { v: View? -> onOverlayClick(v) }

        (requireView()
            .findViewById<View>(ViewIds.resendText) as TextView?)
            ?.setOnClickListener { v: View? -> onResendClick(v) }

        (requireView()
            .findViewById<View>(ViewIds.submitButton) as TextView?)
            ?.setOnClickListener { v: View? -> onVerifyClick(v) }

        setupOtpWatchers()
        startSmsRetriever()

        // Joined last, so an SMS is handled only once the boxes and their watchers exist;
        // onDestroyView removes it.
        ObservableHub.getInstance().addObserver(this)
    }

    override fun onStart() {
        super.onStart()
        // The sheet's container exists once the dialog has its content, which is only now.
        setupBottomSheetHeight()
    }

    /**
     * Gives the dialog this style instead of the default bottom sheet theme.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    // Receives broadcast intents and fills in the OTP from a retrieved SMS
    override fun update(observable: Observable?, data: Any?) {
        try {
            if (data == null) {
                return
            }
            // Non-Intent data makes the cast throw; the catch prints the stack trace and drops it.
            val intent = data as Intent
            // Only the SMS Retriever result is handled, and only when its status is SUCCESS and it
            // carries message text; other actions and statuses fall through.
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED" == intent.action) {
                val extras = intent.extras ?: return
                val status: Status? = extras.get(SmsRetriever.EXTRA_STATUS) as Status?
                if (status != null && status.statusCode == CommonStatusCodes.SUCCESS) {
                    val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
                    if (message != null) {
                        fillOtpFromSms(message)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Callbacks for the caller: onDismissed from the back button, onSuccess from an overlay tap
     * after a completed withdrawal, and onRetry from the done button.
     */
    interface Listener {
        fun onDismissed()
        fun onSuccess()
        fun onRetry()
    }

}
