/*
 * Feeds data messages straight into GcmPushListenerService and checks three results: notifications
 * posted through the NotificationManager with their tap intents, a task message that leads the
 * stub server to credit the signed-in user, and a new push token kept in default preferences.
 * Messages are built from plain key/value bundles, so each test controls exactly which data fields
 * the service sees.
 */
package in.welrotro.cashboss.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import in.welrotro.cashboss.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTest;

public class GcmPushListenerServiceTest extends AppTest {

    /**
     * Takes keys and values in turn, so push("cl", "1") puts cl=1 in the bundle. An odd count
     * throws at keysAndValues[i + 1].
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void notificationsAreGroupedByIdAndOpenTheirDeepLink() {
        // batchesById is static, so without clearing it, earlier messages with the same id would
        // count toward the grouping below.
        GcmPushListenerService.batchesById.clear();
        GcmPushListenerService service = Robolectric.buildService(GcmPushListenerService.class).create().get();
        // nid 7 becomes the notification's id, which is why it is looked up with
        // getNotification(7).
        service.onMessageReceived(push("cl", "1", "nid", "7", "title", "Reward", "alert", "You earned 10",
                "deeplink", "cashboss://offer?id=101"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(manager).getNotification(7);
        assertEquals("Reward", first.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent recovers the Intent inside the PendingIntent, and its deep link must
        // resolve to SplashScreen.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("offer", tap.getData().getHost());
        assertEquals("101", tap.getData().getQueryParameter("id"));
        assertEquals(SplashScreen.class.getName(), tap.resolveActivity(service.getPackageManager()).getClassName());

        // A second message with the same nid replaces notification 7 with a summary counting both.
        // Tapping the summary opens the general notification link rather than either deep link.
        service.onMessageReceived(push("cl", "1", "nid", "7", "alert", "You earned 5"));
        Notification grouped = shadowOf(manager).getNotification(7);
        assertEquals("2 new notifications.", grouped.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("cashboss://notification", shadowOf(grouped.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void taskPushReportsAnInstalledAppAndNewTokenIsSaved() {
        signIn();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.ludostar";
        // The task message names this package. The report reaching the server shows up as user
        // 1001's balance becoming 510.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        GcmPushListenerService service = Robolectric.buildService(GcmPushListenerService.class).create().get();
        service.onMessageReceived(push("cl", "2", "package_name", "com.example.ludostar", "task_id", "1011",
                "offer_id", "101"));
        waitFor(() -> server.users.get("1001").balance == 510);

        // onNewToken must store the token under "gi" in default shared preferences.
        service.onNewToken("token-xyz");
        assertEquals("token-xyz", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("gi", null));
    }
}
