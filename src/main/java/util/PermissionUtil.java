/*
 * Checks runtime permissions and shows modal dialogs whose HTML messages explain them; the
 * caller's listeners decide what each button does.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Html;

import androidx.core.content.ContextCompat;

/**
 * Permission checks and the dialogs that explain them; messages are HTML.
 */
public class PermissionUtil {

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission not granted; an empty list of permissions gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showDialog(Activity activity, String message, DialogInterface.OnClickListener ok,
                                  DialogInterface.OnClickListener cancel) {
        // Not cancelable, so back or a tap outside does nothing and only a button closes it; a
        // null listener lets its button just dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .show();
    }

    public static void showRationaleDialog(Activity activity, String message, DialogInterface.OnClickListener positive,
                                           DialogInterface.OnClickListener negative) {
        // The same shape, with a fixed English title and button labels in place of the platform's
        // OK and Cancel.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("Permissions required")
                .setMessage(Html.fromHtml(message))
                .setPositiveButton("Allow", positive)
                .setNegativeButton("Not now", negative)
                .show();
    }
}
