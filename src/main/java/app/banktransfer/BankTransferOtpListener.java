/*
 * Routes the three outcomes of an OTP verification sheet back to a bank withdrawal fragment:
 * dismissal refocuses its mobile input, success closes it, and retry returns home.
 */
package app.banktransfer;

import app.dialogs.OtpVerificationSheet;

class BankTransferOtpListener implements OtpVerificationSheet.Listener {

    final BankWithdrawalFragment fragment;

    BankTransferOtpListener(BankWithdrawalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismissed() {
        fragment.mobileInput.getEditText().requestFocus();
    }

    @Override
    public void onSuccess() {
        fragment.listener.onClose();
    }

    @Override
    public void onRetry() {
        fragment.listener.onReturnHome();
    }

}
