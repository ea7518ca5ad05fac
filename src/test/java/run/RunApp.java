/*
 * Launches the splash activity under Robolectric against the shared stub server, drains the main
 * looper once, and prints the activity class, the title and message of any dialog still showing,
 * and the class of the next activity it started, if any.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import in.welrotro.cashboss.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

/**
 * The README's run command: starts the app from its launcher screen, with the local server, and
 * prints the screen it reaches.
 */
public class RunApp extends AppTest {

    @Test
    public void run() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The condition already holds, so this idles the main looper exactly once and runs only
        // what is already posted to it. It does not wait for replies from background threads.
        waitFor(() -> true);
        System.out.println("Screen: " + splash.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A platform AlertDialog's title is read from its shadow. Other dialogs, such as
            // AppCompat ones, are read from their alertTitle view.
            System.out.println("Dialog title: " + (dialog instanceof android.app.AlertDialog
                    ? shadowOf((android.app.AlertDialog) dialog).getTitle() : text(dialog, androidx.appcompat.R.id.alertTitle)));
            System.out.println("Dialog text: " + text(dialog, android.R.id.message));
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            System.out.println("Next screen: " + next.getComponent().getClassName());
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A missing view gives an empty string, not null.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
