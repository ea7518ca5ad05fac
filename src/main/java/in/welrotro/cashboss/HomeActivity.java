package in.welrotro.cashboss;

import app.common.InAppUpdateActivity;

/**
 * The home screen, opened by the splash screen and sign-up.
 */
public class HomeActivity extends InAppUpdateActivity {

    public static String privacyUrl = "https://api.service.example/privacy-policy";
    public static String termsUrl = "https://api.service.example/terms";
}
