/*
 * Sends package added and removed broadcasts and checks what reaches the stub server for signed-in
 * user 1001: task events, installed and removed package lists, balance and offer state. A pending
 * install saved beforehand ties the package to an offer and task. When the server can't be
 * reached, the reports are kept in shared preferences and go out with the next broadcast.
 */
package in.welrotro.cashboss.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import network.ApiConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTest;

public class PackageReceiverTest extends AppTest {

    private static void broadcast(String action, String pkg) {
        // Package broadcasts carry the name in a package: URI, for example
        // package:com.example.ludostar.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    private static JsonObject user() {
        return server.users.get("1001").data;
    }

    private static JsonArray list(String name) {
        // A list the server hasn't written yet reads as empty, so waitFor conditions can check
        // sizes before anything arrives.
        return user().has(name) ? user().getAsJsonArray(name) : new JsonArray();
    }

    @Test
    public void installAndRemovalOfAPendingOfferAreReported() {
        signIn();
        // The second test reads 1011 back as the task event's ti.
        PackageReceiver.savePendingInstall("com.example.ludostar", "101,1011");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.ludostar");
        waitFor(() -> list("taskEvents").size() == 1 && list("installedPackages").size() == 1);
        // A single task event with ts 4, a balance of 510 and one installed package mean the
        // install was reported against the pending offer.
        assertEquals(4, list("taskEvents").get(0).getAsJsonObject().get("ts").getAsInt());
        assertEquals(510, server.users.get("1001").balance);
        assertEquals("com.example.ludostar", list("installedPackages").get(0).getAsString());

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.ludostar");
        // Removal must be reported, clear packageOffers and set offer 101's os to "5".
        waitFor(() -> list("removedPackages").size() == 1 && PackageReceiver.packageOffers.isEmpty());
        assertEquals("5", user().getAsJsonObject("offers").getAsJsonObject("101").get("os").getAsString());
    }

    @Test
    public void failedReportsAreKeptAndSentAgain() {
        signIn();
        PackageReceiver.savePendingInstall("com.example.ludostar", "101,1011");
        String apiUrl = ApiConfig.apiUrl;
        // An unreachable loopback port makes the first install's reports fail.
        ApiConfig.apiUrl = "http://127.0.0.1:1/api/rest/";
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.ludostar");
        // Waits until the install is recorded and the failed report is kept, so apiUrl is restored
        // only after the attempt has failed.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("activityInstalledPackages", null) != null);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("failedReports", null) != null);
        ApiConfig.apiUrl = apiUrl;

        // A later broadcast sends the kept reports along with its own: the earlier task event and
        // both packages.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        waitFor(() -> list("taskEvents").size() == 1 && list("installedPackages").size() == 2);
        assertEquals("1011", list("taskEvents").get(0).getAsJsonObject().get("ti").getAsString());
        assertTrue(list("installedPackages").toString().contains("com.example.other"));
        // After the resend, failedReports must be removed entirely rather than left as an empty
        // set.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("failedReports", null));
    }
}
