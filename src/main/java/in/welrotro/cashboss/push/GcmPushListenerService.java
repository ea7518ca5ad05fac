/*
 * Receives Firebase Cloud Messaging data pushes, turns them into system notifications and runs
 * side effects chosen by the push fields. onMessageReceived passes the data map and its cl value
 * to handlePushData, which rewrites any deeplink and may update preferences, send a broadcast or
 * stop early. It then either posts a notification through showNotification and logs analytics (cl
 * "1"), or checks whether a named package is installed and reports or refreshes (cl "2"). Pushes
 * sharing an nid are grouped through the static batchesById map, which lasts as long as the
 * process. onNewToken stores the refreshed registration token in preferences.
 */
package in.welrotro.cashboss.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import network.InstallRequest;
import network.InstallResponse;

import app.banktransfer.MobileRechargeFragment;

import prefs.PreferenceStore;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import util.SessionFlags;

public class GcmPushListenerService extends FirebaseMessagingService {

    /**
     * Batches keyed by notification id, shared by every instance of the service in this process;
     * this class only reads and adds entries, so a batch keeps growing for repeated pushes with
     * the same nid.
     */
    public static HashMap<Integer, NotificationBatch> batchesById = new HashMap<>();

    /**
     * Number of vibration pulses for the next notification; starts at 1, is replaced by the vpc
     * push field and stays on this instance for later messages that lack vpc. Zero or less skips
     * vibration.
     */
    private int vibrationCount = 1;

    /**
     * Running count and message texts of the pushes posted under one notification id; count equals
     * messages.size() because showNotification grows both together.
     */
    public class NotificationBatch {
        int count = 0;
        ArrayList<String> messages = new ArrayList<>();
    }

    /**
     * Builds and posts one notification under notificationId, using a single-message style for the
     * first push of an id and an inbox summary for later ones, then vibrates. Image fetches block
     * the calling thread; Firebase calls onMessageReceived on a background thread.
     */
    private void showNotification(PendingIntent pendingIntent, Map<String, String> data, int notificationId) {
        String title = data.get("title"), text = data.get("alert");
        // A push without a title falls back to the app name resource; the text may still be null.
        if (title == null) title = getString(R.string.app_name);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the channel id given here is replaced by "1" before build();
        // older versions ignore channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Balance & Activity")
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setColor(ContextCompat.getColor(this, R.color.app_theme_color))
                .setContentTitle(title)
                .setContentText(text);

        String bigIconUrl = data.get("bigicon");
        String bigImageUrl = data.get("bigimage");

        // Loads the large icon synchronously; on IOException the trace is printed and the
        // notification goes out without an icon.
        if (bigIconUrl != null) {
            try {
                builder.setLargeIcon(CashBoss.getDeviceHelper().getImageLoader().load(bigIconUrl).get());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A missing batch is created fresh, so the first push for an id reaches count 1 and takes
        // the single-message branch.
        NotificationBatch batch = batchesById.get(notificationId);
        if (batch == null) batch = new NotificationBatch();
        batch.count++;
        batch.messages.add(text);

        // Example: three pushes with nid 5 give counts 1, 2 and 3; the first shows its own text,
        // the second and third show an inbox listing every text so far.
        if (batch.count == 1) {
            NotificationCompat.Style style;
            if (bigImageUrl != null)
                style = new NotificationCompat.BigPictureStyle();
            else
                style = new NotificationCompat.BigTextStyle();

            if (style instanceof NotificationCompat.BigTextStyle) {
                ((NotificationCompat.BigTextStyle) style).setBigContentTitle(title);
                ((NotificationCompat.BigTextStyle) style).bigText(text);
            } else {
                // If the big image cannot be fetched, the style is rebuilt as big text so the
                // message still expands.
                try {
                    ((NotificationCompat.BigPictureStyle) style).setBigContentTitle(title);
                    ((NotificationCompat.BigPictureStyle) style).bigPicture(CashBoss.getDeviceHelper().getImageLoader().load(bigImageUrl).get());
                    ((NotificationCompat.BigPictureStyle) style).setSummaryText(text);
                } catch (IOException e) {
                    style = new NotificationCompat.BigTextStyle();
                    ((NotificationCompat.BigTextStyle) style).setBigContentTitle(title);
                    ((NotificationCompat.BigTextStyle) style).bigText(text);
                }
            }
            builder.setStyle(style);
            builder.setContentIntent(pendingIntent);
            // Channel "1" is created or registered again on each call; registering an existing
            // channel again keeps the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "1";
                NotificationChannel notificationChannel = new NotificationChannel(id, "Balance & Activity", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                builder.setChannelId(id);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            // From the second push of an id on, title and text become fixed summary strings and
            // each stored message becomes one inbox line.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle("CashBoss");

            for (String s : batch.messages)
                inboxStyle.addLine(s);

            // With count 4 the summary and content text read "4 new notifications." and the badge
            // number is 4.
            inboxStyle.setSummaryText(batch.count + " new notifications.");
            builder.setContentTitle("CashBoss");
            builder.setContentText(batch.count + " new notifications.");
            builder.setNumber(batch.count);

            // Grouped notifications open the fixed notification URI rather than the push's own
            // deep link, carrying the id as pushid.
            Intent mainIntent = new Intent(Intent.ACTION_VIEW);
            mainIntent.putExtra("from", "notification");
            mainIntent.setData(Uri.parse("cashboss://" + "notification"));
            mainIntent.putExtra("pushid", notificationId);
            PendingIntent mainPendingIntent = null;
            // Android 12 (S) and later require an explicit mutability flag on every PendingIntent.
            // The notification id is the request code, so each id keeps its own pushid extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mainPendingIntent = PendingIntent.getActivity(this, notificationId, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                mainPendingIntent = PendingIntent.getActivity(this, notificationId, mainIntent, 0);
            }

            builder.setStyle(inboxStyle);
            builder.setContentIntent(mainPendingIntent);
            // Removes the notification shown under this id before the summary is posted under the
            // same id.
            mNotificationManager.cancel(notificationId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "1";
                NotificationChannel notificationChannel = new NotificationChannel(id, "Balance & Activity", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                builder.setChannelId(id);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        mNotificationManager.notify(notificationId, builder.build());
        // Registers a new batch; an existing batch is already the mapped object and was updated in
        // place.
        batchesById.put(notificationId, batch);
        // Patterns alternate off and on durations in milliseconds, starting with a delay: a count
        // of 1 gives one 500 ms buzz, 2 gives two buzzes 500 ms apart, and 3 or more gives three.
        if (vibrationCount > 0) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v.hasVibrator()) {
                    long[] pattern = null;
                    if (vibrationCount >= 3) {
                        pattern = new long[]{0, 500, 500, 500, 500, 500};
                    } else if (vibrationCount == 2) {
                        pattern = new long[]{0, 500, 500, 500};
                    } else if (vibrationCount == 1) {
                        pattern = new long[]{0, 500};
                    }
                    // Repeat index -1 plays the pattern once.
                    v.vibrate(pattern, -1);
                }
            } catch (Throwable ex) {
                // Any vibration failure is sent to Crashlytics and leaves the posted notification
                // in place.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Runs the push's side effects and decides whether a notification appears; nothing happens
     * when cl is absent. An early return for a registered recharge receiver or for a verification
     * push to a user with a stored uid suppresses the notification.
     */
    private void handlePushData(String clickAction, final Map<String, String> data) {
        if (null == clickAction)
            return;

        String nid = data.get("nid");
        // The default "1" puts every push without an nid into one batch and one notification slot;
        // a non-numeric nid makes parseInt throw NumberFormatException out of this method.
        if (nid == null) nid = "1";

        int notificationId = Integer.parseInt(nid);
        // vpc must also be a decimal integer; the value is kept for this and later notifications.
        if (data.get("vpc") != null)
            this.vibrationCount = Integer.parseInt(data.get("vpc"));

        String deepLink = data.get("deeplink");
        if (deepLink != null) {
            Uri.Builder deepLinkUri = Uri.parse(deepLink).buildUpon();

            for (String key : data.keySet()) {
                String value = data.get(key);
                if (value != null)
                    deepLinkUri.appendQueryParameter(key, value);
            }

            deepLink = deepLinkUri.build().toString();
            // The substring checks run on the rebuilt string, so appended keys and values also
            // count toward a match; the first matching branch wins.
            if (deepLink.contains("history/recharges")) {
                String strStatus = data.get("st");
                boolean successful = strStatus != null && strStatus.contentEquals("1");
                // Only st "1" counts as a successful recharge, and each success increments
                // rechargeCount in preferences.
                if (successful) {
                    int rechargeCount = PreferenceStore.getPrefs(CashBoss.getAppContext()).getInt("rechargeCount", 0);
                    PreferenceStore.getPrefs(CashBoss.getAppContext()).edit().putInt("rechargeCount", rechargeCount + 1).apply();
                    // When the recharge screen's receiver is registered, it is told by broadcast
                    // and no notification is shown; otherwise openedAfterRecharge is reset to
                    // false and processing goes on.
                    if (MobileRechargeFragment.isReceiverRegistered) {
                        Intent broadcast = new Intent("in.welrotro.cashboss.ACTION_TRACK_RECHARGE_EVENT");
                        this.sendBroadcast(broadcast);
                        return;
                    } else {
                        PreferenceStore.getPrefs(CashBoss.getAppContext()).edit().putBoolean("openedAfterRecharge", false).apply();
                    }
                }
            } else if (deepLink.contains("verification")) {
                // Verification pushes are dropped when a non-blank uid is stored, so only users
                // without one see them.
                if (CashBoss.getUid() != null && !CashBoss.getUid().trim().isEmpty())
                    return;
            } else if (deepLink.contains("offer")) {
                try {
                    Uri uri = Uri.parse(deepLink);
                    // Reads the first id query parameter, which may come from the original link or
                    // from an appended id field; any failure is only recorded.
                    String offerId = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(offerId)) {
                        Analytics.logEvent("R_PushReceived", new AnalyticsEvent("OfferId", offerId));
                    }
                } catch (Throwable e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // offer_id feeds the analytics event for action "1" and the install report for action "2".
        final String offerId = data.get("offer_id");
        // Action "1" always posts a notification whose tap opens the rebuilt deep link, or a bare
        // VIEW intent when there is none, then logs an analytics event chosen by lvt.
        if (clickAction.equals("1")) {
            Intent mainIntent = new Intent(Intent.ACTION_VIEW);
            mainIntent.putExtra("from", "notification");
            if (deepLink != null)
                mainIntent.setData(Uri.parse(deepLink));
            mainIntent.putExtra("pushid", notificationId);

            PendingIntent pendingIntent = null;
            // As for grouped notifications, the notification id is the request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, notificationId, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, notificationId, mainIntent, 0);
            }
            showNotification(pendingIntent, data, notificationId);

            /*
             * The push data may carry offer_id and lvt; lvt names the event to track:
             * Install, Keep, Referred or Competition
             * */
            String lvt = data.get("lvt");
            if (null == lvt)
                return;
            // lvt is trimmed before matching, and matching is case-sensitive; an unknown value
            // logs nothing. Example: lvt " Keep " logs R_InstallKeep with value 1.
            String eventName = null;
            long value;

            AnalyticsEvent event = new AnalyticsEvent();
            if (offerId != null) {
                event = new AnalyticsEvent("OfferId", offerId);
            }

            if (lvt.trim().equals("Install")) {
                // Install logs a postback whose value is the cpo field as sent, or "1" when cpo is
                // absent, and then returns.
                String defaultPointsValue = String.valueOf(1L);
                Analytics.logEvent("R_InstallPostback", event, data.containsKey("cpo") ? data.get("cpo") : defaultPointsValue);
                return;
            } else if (lvt.trim().equals("Keep")) {
                eventName = "R_InstallKeep";
            } else if (lvt.trim().equals("Referred")) {
                eventName = "R_ReferredApp";
            } else if (lvt.trim().equals("Competition")) {
                eventName = "R_CompetitionSuccess";
            }

            if (eventName == null) return;
            value = 1L;
            Analytics.logEvent(eventName, event, value);
        }
        // Action "2" posts no notification; it needs package_name, task_id and offer_id, and
        // returns without doing anything when any of them is missing.
        if (clickAction.equals("2")) {
            final PackageManager packageManager = this.getPackageManager();
            final String packageName = data.get("package_name");
            final String taskId = data.get("task_id");

            if (packageName == null || taskId == null || offerId == null) {
                return;
            }
            try {
                // The surrounding try covers only the post call; the Runnable runs later on the
                // main thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If getPackageInfo succeeds, the request reports status 4 for this
                            // task and offer with the stored uid and access token, running on the
                            // single executor.
                            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                            // The app is installed: report the task status
                            new InstallRequest(CashBoss.getUid(), new InstallResponse(GcmPushListenerService.this), null).addParam("uid", CashBoss.getUid()).addParam("at", CashBoss.getAccessToken()).addParam("ti", taskId).addParam("ts", 4).addParam("oi", offerId).execute(CashBoss.getSingleExecutor());
                        } catch (PackageManager.NameNotFoundException e) {
                            // A package that is not installed triggers a session flag refresh
                            // instead of a report.
                            SessionFlags.refresh(GcmPushListenerService.this, null);
                        }
                    }
                });
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (message == null) {
            return;
        }

        Map<String, String> data = message.getData();
        if (data == null) {
            return;
        }

        String clickAction = data.get("cl");
        handlePushData(clickAction, data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        PreferenceStore.getPrefs(CashBoss.getAppContext()).edit().putString("gi", token).apply();
    }
}
