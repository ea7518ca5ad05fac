package in.welrotro.cashboss;

import app.common.InAppUpdateActivity;

/**
 * The home screen, opened by the splash screen and sign-up.
 */
public class HomeActivity extends InAppUpdateActivity {

    public static String privacyUrl = "https://api.service.example/privacy-policy";
    public static String termsUrl = "https://api.service.example/terms";

    /** The title of the screen whose fragment has this TAG (the simple name of its class). */
    public static String titleFor(String tag) {
        switch (String.valueOf(tag)) {
            case "ReferToEarnFragment": return "Refer & Earn";
            case "ProfileFragment": return "Profile";
            case "FaqFragment": return "FAQ";
        }
        return CashBoss.getAppContext().getString(R.string.app_name);
    }
}
