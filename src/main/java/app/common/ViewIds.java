/*
 * Re-exports view ids from the generated R.id class as plain static int constants, each holding
 * the same value as its R.id field.
 */
package app.common;

import in.welrotro.cashboss.R;

/**
 * The ids the Kotlin sheets look up in their layouts (bottomsheet_otp_verification,
 * bottomsheet_bank_transfer_info).
 */
public class ViewIds {
    public static final int timerText = R.id.timerText;
    public static final int resendText = R.id.resendText;
    /**
     * The six otpBox ids are separate fields, so code that needs them in order must list them
     * itself.
     */
    public static final int otpBox1 = R.id.otpBox1;
    public static final int otpBox2 = R.id.otpBox2;
    public static final int otpBox3 = R.id.otpBox3;
    public static final int otpBox4 = R.id.otpBox4;
    public static final int otpBox5 = R.id.otpBox5;
    public static final int otpBox6 = R.id.otpBox6;
    public static final int submitButton = R.id.submitButton;
    public static final int errorText = R.id.errorText;
    public static final int progressBar = R.id.progressBar;
    /**
     * The status ids (panel, title, message and icon) are kept apart from the form ids such as
     * formLayout.
     */
    public static final int statusPanel = R.id.statusPanel;
    public static final int formLayout = R.id.formLayout;
    public static final int statusTitle = R.id.statusTitle;
    public static final int statusMessage = R.id.statusMessage;
    public static final int statusIcon = R.id.statusIcon;
    public static final int overlay = R.id.overlay;
    public static final int doneButton = R.id.doneButton;
    public static final int backButton = R.id.backButton;
    public static final int subtitleText = R.id.subtitleText;
    public static final int infoText = R.id.infoText;
    public static final int proceedButton = R.id.proceedButton;
    public static final int closeButton = R.id.closeButton;
}
