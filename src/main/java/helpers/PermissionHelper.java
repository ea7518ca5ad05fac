/*
 * Asks for the notification permission only when the platform requires it at run time and it has
 * not been granted yet.
 */
package helpers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Permissions the wallet needs: tracked recharges are reported as notifications, which Android 13
 * and later only shows once the user allows them.
 */
public class PermissionHelper {

    public static void check(FragmentActivity activity) {
        // Below Android 13 (TIRAMISU) this runtime permission does not exist, so nothing is asked
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 identifies this request when the answer arrives in the activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
