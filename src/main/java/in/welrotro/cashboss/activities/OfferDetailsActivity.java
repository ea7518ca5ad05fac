/*
 * Shows one offer's details and task list, fetched from the server with the offer id from the
 * launching intent, and turns task taps into either an install flow or a launch of an app already
 * on the device. Each onResume registers the connectivity receiver again and refetches; the first
 * successful response builds the adapter, header and countdown, and later responses only swap the
 * task list. The install flow runs a terms check, then a server request for a postback URL, then a
 * background resolver that follows HTTP redirects or scans page HTML for a store link, falling
 * back to opening the raw URL in a listed browser. The fields offer, redirectUrl and redirectType
 * carry state between these callbacks, and onDestroy cancels pending requests, the timer, the
 * resolver's progress dialog and the ad view.
 */
package in.welrotro.cashboss.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import util.ActivityHelper;
import util.Logger;
import util.SessionMarker;

import app.common.EmptyStateViews;
import app.common.InAppUpdateActivity;
import app.adapter.OfferTaskAdapter;
import app.dialogs.EditTextDialog;
import app.about.FeedbackDialog;

import prefs.PreferenceStore;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiTask;
import in.welrotro.cashboss.model.OfferDetails;
import in.welrotro.cashboss.model.Task;
import in.welrotro.cashboss.receivers.PackageReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import network.OfferCancelRequest;
import network.OfferCancelResponse;
import network.OfferDetailsRequest;
import network.OfferDetailsResponse;
import network.PostBackUrlResponse;
import network.OfferFeedbackRequest;
import network.StatusResponse;
import network.TaskEventRequest;
import network.TaskEventResponse;
import network.TaskRequest;

public class OfferDetailsActivity extends InAppUpdateActivity {
    private String offerId;
    private OfferTaskAdapter taskAdapter;
    private ListView taskListView;
    private TextView errorReportText;
    private TextView hoursText;
    private TextView daysText;
    private TextView secondsText;
    private TextView minutesText;
    private TextView captionText;
    private TextView appSizeText;
    private ProgressBar progressBar;
    private CountDownTimer countDownTimer;
    private ViewGroup emptyViewContainer;
    private LinearLayout contentLayout;
    private View counterView;
    private View headerView;
    private ImageView appImage;
    private TextView appNameText;
    private TextView descriptionText;
    private String installationTaskId;
    /**
     * Postback URL cached from the last successful install request. It is cleared on every
     * successful details fetch, so while it is null or blank the next install tap asks the server
     * for a fresh one.
     */
    private String redirectUrl;
    /**
     * Chooses how openUrl treats the postback URL: 1 runs RedirectResolver and any other value
     * opens the URL directly through openStoreFallback. It starts at 1 and is overwritten by each
     * postback response.
     */
    private int redirectType = 1;
    private TaskRequest installRequest;
    private OfferDetailsRequest detailsRequest;
    private OfferDetails offer;
    private ArrayList<Task> tasks;
    private LinearLayout bannerContainer;
    /**
     * Set only by showErrorDialog for status 410, and never reset here; once set, the OK button of
     * every later error dialog also closes the screen.
     */
    private boolean offerExpired = false;
    private BroadcastReceiver networkReceiver;
    private TextView noInternetText;
    private AdView adView;
    /**
     * Kept so onDestroy can dismiss the resolver's progress dialog if the screen goes away
     * mid-resolution.
     */
    private RedirectResolver redirectResolver;

    /**
     * Static, so both flags outlive this activity instance; this file only ever sets them to true.
     */
    public static boolean tncAccepted;
    public static boolean externalAppLaunched;

    /**
     * Held in a field so onDestroy can cancel its running task.
     */
    OfferFeedbackRequest feedbackRequest;

    /**
     * openStoreFallback checks these packages in this order and pins the view intent to the first
     * one installed.
     */
    private final String[] browserPackages = new String[] {"com.android.chrome",
            "com.UCMobile.intl", "com.uc.browser.en", "org.mozilla.firefox"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);
        ActivityHelper.setup(this);
        Analytics.trackScreen(this, "Offer Details Activity");
        // With no intent, no extras or no offerId key the id becomes "", and the details request
        // is still sent with that value.
        offerId = getIntent() == null || getIntent().getExtras() == null ||
                !getIntent().getExtras().containsKey("offerId") ? "" : getIntent().getExtras()
                .getString("offerId");


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Offer Info");
        }
        emptyViewContainer = findViewById(R.id.empty_view_placeholder);
        contentLayout = findViewById(R.id.content_layout);
        progressBar = findViewById(R.id.progress_bar);
        taskListView = findViewById(R.id.offer_listview);
        errorReportText = findViewById(R.id.errorReport);
        counterView = findViewById(R.id.counter);
        counterView.setVisibility(View.INVISIBLE);
        daysText = counterView.findViewById(R.id.tvDays);
        hoursText = counterView.findViewById(R.id.tvHours);
        minutesText = counterView.findViewById(R.id.tvMins);
        secondsText = counterView.findViewById(R.id.tvSecs);
        // Inflated with the list as parent only for its layout params (attach is false);
        // bindHeader attaches it later through addHeaderView.
        headerView = LayoutInflater.from(this).inflate(R.layout.offer_detail_header_view, taskListView, false);
        appImage = headerView.findViewById(R.id.offer_details_app_image);
        appNameText = headerView.findViewById(R.id.offer_details_app_nametext);
        captionText = headerView.findViewById(R.id.offer_details_caption_text);
        descriptionText = headerView.findViewById(R.id.offer_details_description_text);
        appSizeText = headerView.findViewById(R.id.tvInstallerSize);
        bannerContainer = findViewById(R.id.banner_container);
        errorReportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed only after submitFeedback has started the request;
                // submitFeedback itself swaps the content for the progress bar.
                final FeedbackDialog feedbackDialog = FeedbackDialog.newInstance();
                feedbackDialog.setListener(new FeedbackDialog.FeedbackListener() {
                    @Override
                    public void onFeedbackSubmitted(String email, String feedback) {
                        submitFeedback(email, feedback);
                        feedbackDialog.dismiss();
                    }
                });
                feedbackDialog.show(OfferDetailsActivity.this.getSupportFragmentManager(), EditTextDialog.class.getSimpleName());
            }
        });
        noInternetText = findViewById(R.id.textNoInternet);
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Broadcasts without extras are ignored. When both checks below apply, the
                // noConnectivity check runs second, so it wins and the banner ends up visible.
                if (extras != null) {
                    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    {
                        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                            noInternetText.setVisibility(View.GONE);
                        }
                    }
                    if (extras.getBoolean("noConnectivity", false)) {
                        noInternetText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // onPause unregisters this receiver and onResume registers it again.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The ad view is created here but joins the layout only when an ad loads, in
        // loadBannerAd's onAdLoaded.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admob_placement_offer_details_screen));
        loadBannerAd();
    }

    /**
     * Resets the screen to its loading state, clearing any previous empty-state views, then
     * requests the offer on the single executor. It runs from onResume, from the retry action of
     * an error view and from the OK of the "Offer Failed" dialog.
     */
    private void fetchOfferDetails() {
        emptyViewContainer.setVisibility(View.GONE);
        emptyViewContainer.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        errorReportText.setVisibility(View.GONE);
        this.detailsRequest = new OfferDetailsRequest(new OfferDetailsResponse(getBaseContext()),
                new ApiCallback<OfferDetailsResponse>() {
                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                        // Maps request status codes to the empty-state types used by showErrorView
                        switch (statusCode) {
                            case 1:
                                showErrorView(1);
                                break;
                            // Status 2 and any unlisted status both map to type 3; 410 maps to
                            // type 4, which showErrorView renders as the expired state with a
                            // Close button.
                            case 2:
                                showErrorView(3);
                                break;
                            case 4:
                                showErrorView(5);
                                break;
                            case 410:
                                showErrorView(4);
                                break;
                            default:
                                showErrorView(3);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, OfferDetailsResponse response) {
                        progressBar.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        errorReportText.setVisibility(View.VISIBLE);
                        // Replaced on every success; startCountdown, bindHeader, the install flow
                        // and RedirectResolver all read this field.
                        offer = response.getOfferDetails();
                        try {
                            HashMap<String, Object> params = new HashMap<>();
                            // Brand and offer id are joined with a dash, e.g. brand X and offer 42
                            // give "X-42". A failure here is only printed, so it never stops the
                            // screen from rendering.
                            params.put("store_name_task_id", offer.getBrand() + "-" + offerId);
                            Analytics.logEvent("offer_viewed", params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        String status = offer.getOfferStatus();
                        installationTaskId = offer.getInstallationTaskId();
                        // Normalised to "" because it is concatenated into the pending-install
                        // record and sent as the "ti" parameter.
                        if (installationTaskId == null) installationTaskId = "";
                        // Cleared so that the first install tap after a refetch requests a new
                        // postback URL instead of reusing an old one.
                        redirectUrl = null;
                        try {
                            // The history-view event is logged only when the launching intent
                            // carries source "history".
                            if (getIntent().getExtras() != null && getIntent()
                                    .getExtras().getString("source") != null && getIntent()
                                    .getExtras().getString("source").equals("history")) {

                                trackHistoryView(offer.getBrand(), status);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        tasks = offer.getTasks();
                        if (tasks != null && tasks.size() > 0) {
                            // The adapter is created only on the first success, so the countdown,
                            // header and adapter wiring run once and are based on that first
                            // response; later refetches just hand the new list to the existing
                            // adapter.
                            if (taskAdapter == null) {
                                // The click callback reads the tasks field at tap time, so it sees
                                // the list from the latest response. Type 1 starts the install
                                // flow, types 2 to 4 launch the offer's app, and any other type
                                // does nothing.
                                taskAdapter = new OfferTaskAdapter(tasks, OfferDetailsActivity.this, position -> {
                                    Task task = tasks.get(position);
                                    String taskId = task.getTaskId();
                                    int taskType = task.getTaskType();
                                    switch (taskType) {
                                        case 1:
                                            openOfferIfAccepted();
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                            launchTaskApp(offer.getPackageName(), taskId, taskType);
                                            break;
                                    }
                                }, offer.getInstallationTaskId(), offer.getBrand());
                                startCountdown();
                                // The header is attached before setAdapter is called on the next
                                // line.
                                bindHeader();
                                taskListView.setAdapter(taskAdapter);
                            } else {
                                taskAdapter.setTasks(tasks);
                                taskAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showErrorView(4);
                        }
                        new SessionMarker();
                    }
                });
        // Sends the user's uid and access token from the app class, with the offer id, on the
        // shared single executor.
        detailsRequest.setOfferId(offerId + "").fetch(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getSingleExecutor());
    }


    public void launchTaskApp(String pkg, String taskId, int taskType) {
        // Set before the install check, so it is true even when the app turns out to be missing.
        externalAppLaunched = true;
        if (pkg != null && CashBoss
                .isPackageInstalled(pkg)) {
            try {
                Intent launchTask =
                        getPackageManager().getLaunchIntentForPackage(pkg);
                // A null launch intent is swapped for an empty Intent by the
                // startActivityForResult override below. Any exception thrown while starting it
                // skips the task event below and is only logged.
                startActivityForResult(launchTask, 111);
                // The event goes against the tapped task.
                sendTaskEvent(taskId, 4);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            // The app is not on the device: types 2 and 4 report task event 5, type 3 cancels the
            // whole offer, and then a dialog is shown whose OK refetches so the task statuses can
            // update.
            switch (taskType) {
                case 2:
                case 4:
                    sendTaskEvent(taskId, 5);
                    break;
                case 3:
                    sendOfferCancel(offerId);
                    break;
            }
            new AlertDialog.Builder(OfferDetailsActivity.this)
                    .setCancelable(false).setTitle("Offer Failed")
                    .setMessage("We couldn't find this app on your device")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            fetchOfferDetails();
                        }
                    }).show();

        }
    }

    /**
     * Takes the first task with status 2 and a multikeep date and counts down to that date. The
     * counter is shown as soon as such a task is found, and the else branch hides it again if the
     * date has already passed.
     */
    public void startCountdown() {
        long endMillis = 0;
        for (Task task : offer.getTasks()) {
            if (task.getTaskStatus() == 2 && task.getMultikeepDate() != null) {
                counterView.setVisibility(View.VISIBLE);
                if (task.getMultikeepDate() != null)
                    endMillis = task.getMultikeepDate().getTime();
                break;
            }
        }
        if (endMillis >= System.currentTimeMillis()) {
            // Whole seconds only, e.g. 90,500 ms left gives a 90,000 ms timer ticking once per
            // second. With no matching task endMillis stays 0, so the counter stays hidden.
            long timeInSeconds = (endMillis - System.currentTimeMillis()) / 1000;
            countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(timeInSeconds),
                    TimeUnit.SECONDS.toMillis(1)) {

                public void onTick(long millisUntilFinished) {
                    updateCountdown(millisUntilFinished);
                }

                // Besides hiding the counter, this refreshes the adapter so the rows redraw once
                // the time has run out.
                public void onFinish() {
                    hideCounter();
                }
            };
            countDownTimer.start();

        } else {
            counterView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the header from the current offer and adds it to the list as a non-selectable row. It
     * runs only when the adapter is first created, so later responses do not update the header
     * text.
     */
    public void bindHeader() {

        if (taskListView != null) {
            taskListView.addHeaderView(headerView, null, false);
            appNameText.setText(offer.getBrand());
            // The tagline is trimmed before display; the app size falls back to "" when it is
            // missing.
            captionText.setText(offer.getBrandTagLine().trim());
            descriptionText.setText(offer.getOfferDescription());
            String size = offer.getAppSize() != null ? offer.getAppSize() : "";
            appSizeText.setText(size);
            {
                // The brand image is loaded asynchronously, with the logo drawable shown until it
                // arrives or if it fails.
                CashBoss.getDeviceHelper().getImageLoader().load(offer.getBrandImageUrl()).placeholder(R.drawable.cashboss_banner_logo).into(appImage);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideCounter() {
        if (counterView != null) {
            counterView.setVisibility(View.INVISIBLE);
        }
        if (this.taskAdapter != null) this.taskAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the remaining milliseconds into days, hours, minutes and seconds. For example,
     * 93,784,000 ms gives 93,784 s, which is 1,563 min and 4 s, then 26 h and 3 min, then 1 day
     * and 2 h, shown as 01 Day, 02 Hours, 03 Minutes, 04 Seconds. Only counts above 1 take a
     * plural label, so zero reads as "00 Day".
     */
    private void updateCountdown(long millisUntilFinished) {
        long timeInSeconds = millisUntilFinished / 1000;
        long mins = timeInSeconds / 60;
        timeInSeconds = timeInSeconds - (mins * 60);
        long hours = mins / 60;
        mins = mins - (hours * 60);
        long days = hours / 24;
        hours = hours - (days * 24);
        if (counterView != null) {
            SpannableString spanStringDays = new SpannableString(String.format(Locale.US, "%02d", days));
            // The span enlarges only the two-digit number, not the unit label appended after it.
            spanStringDays.setSpan(new RelativeSizeSpan(1.3f), 0, spanStringDays.length(), 0);
            daysText.setText(TextUtils.concat(spanStringDays, days > 1 ? "\nDays" : "\nDay"));
            SpannableString spanStringHours = new SpannableString(String.format(Locale.US, "%02d", hours));
            spanStringHours.setSpan(new RelativeSizeSpan(1.3f), 0, spanStringHours.length(), 0);
            hoursText.setText(TextUtils.concat(spanStringHours, hours > 1 ? "\nHours" : "\nHour"));
            SpannableString spanStringMins = new SpannableString(String.format(Locale.US, "%02d", mins));
            spanStringMins.setSpan(new RelativeSizeSpan(1.3f), 0, spanStringMins.length(), 0);
            minutesText.setText(TextUtils.concat(spanStringMins, mins > 1 ? "\nMinutes" : "\nMinute"));
            SpannableString spanStringSecs = new SpannableString(String.format(Locale.US, "%02d", timeInSeconds));
            spanStringSecs.setSpan(new RelativeSizeSpan(1.3f), 0, spanStringSecs.length(), 0);
            secondsText.setText(TextUtils.concat(spanStringSecs, timeInSeconds > 1 ? "\nSeconds" : "\nSecond"));
        }
    }

    /**
     * Asks the server for the postback URL of the installation task, sending device identifiers
     * along with the offer and task ids. On success it caches the URL and its type, records a
     * pending install for the offer's package as "offerId,taskId" (e.g. "42,7"), and opens the
     * URL; on failure it shows an error dialog for the status code.
     */
    private void requestInstallUrl() {
        this.installRequest = new TaskRequest(new PostBackUrlResponse(getBaseContext()), new ApiCallback<PostBackUrlResponse>() {
            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                showErrorDialog(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, PostBackUrlResponse response) {
                redirectUrl = response.getPostBackUrl().getURL();
                redirectType = response.getPostBackUrl().getEventType();
                PackageReceiver.savePendingInstall(offer.getPackageName(), offerId + "," + installationTaskId);
                openUrl(redirectUrl);
            }
        });
        installRequest.addParam("ind", CashBoss.getInstallIndicator())
                .addParam("uid", CashBoss.getUid())
                .addParam("at", CashBoss.getAccessToken())
                .addParam("gaid", CashBoss.getGaid())
                .addParam("ma", CashBoss.getWifiMacAddress())
                .addParam("di", CashBoss.getUuid())
                .addParam("oi", offerId)
                .addParam("ti", installationTaskId)
                .execute(CashBoss.getSingleExecutor());
    }

    /**
     * A redirectType of 1 resolves the link in the background before opening it; every other type
     * hands the URL straight to openStoreFallback.
     */
    private void openUrl(String url) {
        if (redirectType == 1) {
            try {
                (redirectResolver = new RedirectResolver()).execute(url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_browser), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            openStoreFallback(url);
        }
    }

    // Returns the keyword plus the rest of the link up to the end of the enclosing tag attribute
    private String extractStoreLink(String html, String keyword) {
        String firstPart = html.split(Pattern.quote(keyword))[1];
        StringBuilder builder = new StringBuilder(keyword);
        firstPart = firstPart.split(">")[0];
        if (firstPart.endsWith("'") || firstPart.endsWith("\"")) {
            firstPart = firstPart.substring(0, firstPart.length() - 1);
        }
        // A space inside the tag ends the link, so any attribute that follows on the same tag is
        // cut off.
        firstPart = firstPart.contains(" ") ? firstPart.split(" ")[0] : firstPart;
        builder.append(firstPart);
        return builder.toString();
    }

    /**
     * Asks the server to cancel the offer without waiting for the outcome; both callbacks are
     * empty, so success and failure look the same here.
     */
    private void sendOfferCancel(final String offerId) {
        new OfferCancelRequest(CashBoss.getUid(),
                new OfferCancelResponse(this),
                new ApiCallback<OfferCancelResponse>() {
                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, OfferCancelResponse o) {
                    }
                })
                .addParam("uid", CashBoss.getUid())
                .addParam("at", CashBoss.getAccessToken())
                .addParam("oi", offerId).execute(CashBoss.getSingleExecutor());
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume.
        unregisterNetworkReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Every return to this screen reloads the offer, including a return from a launched app, a
        // browser or the store.
        fetchOfferDetails();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Swallowing it lets onPause and onDestroy both call this without error.
     */
    private void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }


    }


    // Follows redirects of the offer link until a Play Store link is found and opens it in the Play Store
    private class RedirectResolver extends ApiTask<String, Void, Void> {
        /**
         * Set only when a store link is found; when it stays null, onPostExecute opens the
         * original URL instead.
         */
        String redirectedUrl;
        String originalUrl;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the UI thread before the background work starts.
            super.onPreExecute();
            progressDialog = new ProgressDialog(OfferDetailsActivity.this);
            progressDialog.setMessage(OfferDetailsActivity.this.getString(R.string.fetching_url));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            String url = params[0];
            originalUrl = url;
            try {
                do {
                    URL urlObj = new URL(url);
                    String host = urlObj.getProtocol();
                    if (!host.endsWith("://")) host += "://";
                    host += urlObj.getHost();
                    HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                    // Redirects are not followed automatically so that each Location header can be
                    // inspected; asking for the header sends the request.
                    conn.setInstanceFollowRedirects(false);
                    url = conn.getHeaderField("Location");
                    // A redirect's body is not read, so its connection is let go at once.
                    if (url != null) conn.disconnect();
                    if (url != null && url.startsWith("/")) {
                        url = host + url;
                    }
                    // A store link in the Location header ends the search at once, without reading
                    // any page body.
                    if (url != null && (url.startsWith("https://play.google.com")
                            || url.startsWith("market://"))) {
                        this.redirectedUrl = url;
                        return null;
                    }
                    // With no Location header the page body is read and searched. If it holds no
                    // store link, url is still null on the next pass, so new URL throws and the
                    // catch ends the loop with no link found.
                    if (url == null) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(
                                        conn.getInputStream()));
                        StringBuilder b = new StringBuilder();
                        String line = "";
                        while (line != null) {
                            line = in.readLine();
                            if (line != null) b.append(line);
                        }
                        in.close();
                        conn.disconnect();
                        String response = b.toString();
                        // Offer-level switch between two ways of cutting the link out of the HTML:
                        // a character scan in this branch, or extractStoreLink in the else branch.
                        if (offer.isUseOldRedirectionMethod()) {
                            if (response.contains("https://play.google.com")) {
                                char[] before = response.split(Pattern.quote("https://play.google.com"))[0].toCharArray();
                                char lastCharBefore = before[before.length - 1];
                                char[] after = response.split(Pattern.quote("https://play.google.com"))[1].toCharArray();
                                StringBuilder builder = new StringBuilder("https://play.google.com");
                                for (char c : after) {
                                    // The pattern is tested on the text built so far, before each
                                    // character is added, so the scan also stops once that text no
                                    // longer reads as a web URL.
                                    if (!Patterns.WEB_URL.matcher(builder).matches())
                                        break;
                                    if (c == lastCharBefore) break;
                                    builder.append(c);
                                }
                                this.redirectedUrl = builder.toString();
                                return null;
                            } else if (response.contains("market://")) {
                                // Same scan as above, for links that use the market scheme.
                                char[] before = response.split(Pattern.quote("market://"))[0].toCharArray();
                                char lastCharBefore = before[before.length - 1];
                                char[] after = response.split(Pattern.quote("market://"))[1].toCharArray();
                                StringBuilder builder = new StringBuilder("market://");
                                for (char c : after) {
                                    if (!Patterns.WEB_URL.matcher(builder).matches())
                                        break;
                                    if (c == lastCharBefore) break;
                                    builder.append(c);
                                }
                                this.redirectedUrl = builder.toString();
                                return null;
                            }
                        } else {
                            if (response.contains("https://play.google.com")) {
                                // The https store form is checked first, so when a page holds both
                                // kinds of link, the https one is used.
                                this.redirectedUrl = OfferDetailsActivity.this.extractStoreLink(response, "https://play.google.com");
                                return null;
                            } else if (response.contains("market://")) {
                                this.redirectedUrl = OfferDetailsActivity.this.extractStoreLink(response, "market://");
                                return null;
                            }
                        }


                    }
                } while (true);
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
            // Reached only when an exception or OutOfMemoryError was caught and swallowed;
            // redirectedUrl is then still null, so onPostExecute falls back to the original URL.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed paused or not; once the activity is destroyed, onDestroy has dismissed it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The found link is pinned to the Play Store app package; if starting it throws
            // anything, the user sees a toast instead.
            if (this.redirectedUrl != null) {
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW");
                    viewIntent.setData(Uri.parse(this.redirectedUrl));
                    viewIntent.setPackage("com.android.vending");
                    OfferDetailsActivity.this.startActivity(viewIntent);
                } catch (Throwable e) {
                    Toast.makeText(OfferDetailsActivity.this, OfferDetailsActivity.this.getString(R.string.no_app), Toast.LENGTH_LONG).show();
                }
            } else {
                // No store link was found, so the link as first given goes to the browser
                // fallback.
                openStoreFallback(originalUrl);
            }
            super.onPostExecute(aVoid);

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, then cancels whichever request tasks are still held, the
        // countdown timer, the resolver's progress dialog and the ad view.
        unregisterNetworkReceiver();
        if (installRequest != null && installRequest.asyncTask != null)
            installRequest.asyncTask.cancel(true);
        if (detailsRequest != null && detailsRequest.runningTask != null)
            detailsRequest.runningTask.cancel(true);
        if (feedbackRequest != null && feedbackRequest.asyncTask != null)
            feedbackRequest.asyncTask.cancel(true);
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Dismissed here because a dialog still showing when its activity is destroyed leaks its
        // window.
        if (redirectResolver != null && redirectResolver.progressDialog != null)
            redirectResolver.progressDialog.dismiss();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    private void showErrorDialog(int errorCode) {
        // A failure that arrives after the screen is left has no window to show a dialog in.
        if (isFinishing() || isDestroyed()) return;
        String message;
        // Statuses 1, 4 and 410 get their own messages; status 2 and any other code share the
        // generic "something went wrong" text.
        switch (errorCode) {
            case 1:
                message = getResources().getString(R.string.ev_no_internet_description);
                break;
            case 2:
                message = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources()
                        .getString(R.string.ev_something_wrong_description);
                break;
            case 4:
                message = getResources().getString(R.string.slow_internet_connection);
                break;
            case 410:
                // Only this case sets the flag that makes the OK button finish the activity.
                offerExpired = true;
                message = getResources().getString(R.string.offer_expired);
                break;
            default:
                message = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources()
                        .getString(R.string.ev_something_wrong_description);

        }
        new AlertDialog.Builder(OfferDetailsActivity.this)
                .setCancelable(false).setTitle("Oops! Sorry")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (offerExpired) OfferDetailsActivity.this.finish();
                    }
                }).show();
    }

    /**
     * Loads a banner ad and adds the view to the container only once an ad has loaded. The
     * listener's other overrides just defer to the base class.
     */
    private void loadBannerAd() {
        AdListener listener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                try {
                    // addView throws if the ad view already has a parent, for instance when a
                    // second ad loads; that is logged and the loaded banner stays in place.
                    bannerContainer.setPadding(0, 0, 0, 0);
                    bannerContainer.addView(adView);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        };
        // adView is created in onCreate just before this runs, so the request is made on that
        // first call.
        if (adView != null) {
            AdRequest request = new AdRequest.Builder().build();
            adView.setAdListener(listener);
            adView.loadAd(request);
        }
    }

    /**
     * Skips the terms dialog once the stored "showdialog" preference contains "checked". A cached
     * non-blank postback URL is reused; otherwise a new one is requested. onOfferAccepted runs at
     * once, without waiting for the URL request to finish.
     */
    private void openOfferIfAccepted() {
        if (PreferenceStore.getPrefs(OfferDetailsActivity.this).getString("showdialog", "").contains("checked")) {
            if (redirectUrl == null || redirectUrl.trim().length() == 0) {
                requestInstallUrl();
            } else {
                openUrl(redirectUrl);
            }
            onOfferAccepted();
        } else {
            showTermsDialog();
        }
    }

    /**
     * Reports a task event without waiting for the outcome: "ts" is 4 when the app was launched
     * and 5 when it was missing. Unlike the other requests here, it runs on the shared thread pool
     * rather than the single executor.
     */
    private void sendTaskEvent(final String taskId, final int eventType) {
        new TaskEventRequest(CashBoss.getUid(),
                new TaskEventResponse(OfferDetailsActivity.this),
                new ApiCallback<TaskEventResponse>() {
                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, TaskEventResponse o) {
                    }
                })
                .addParam("uid", CashBoss.getUid())
                .addParam("at", CashBoss.getAccessToken())
                .addParam("ti", taskId)
                .addParam("ts", eventType)
                .addParam("oi", offerId)
                .execute(CashBoss
                        .getThreadPool());
    }


    /**
     * The checkbox only decides whether this dialog is skipped next time; pressing the button
     * starts the install flow whether or not it is ticked. The dialog can be cancelled, and in
     * that case nothing proceeds.
     */
    private void showTermsDialog() {
        trackTncShown(offer.getBrand(), offerId);
        View checkboxLayout = getLayoutInflater().inflate(R.layout.note_dialog_layout, null);
        final CheckBox checkBox = checkboxLayout.findViewById(R.id.note_checkbox);
        new AlertDialog.Builder(this)
                .setView(checkboxLayout)
                .setTitle(R.string.note_dialog_title)
                .setPositiveButton(R.string.note_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()) {
                            SharedPreferences preferences = PreferenceStore.getPrefs(OfferDetailsActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            preferences.getString("showdialog", "");
                            editor.putString("showdialog", "checked");
                            editor.apply();

                        }
                        if (redirectUrl == null || redirectUrl.trim().length() == 0) {
                            requestInstallUrl();
                        } else {
                            openUrl(redirectUrl);
                        }
                        onOfferAccepted();
                        trackTncAccepted(offer.getBrand(), offerId);
                        dialog.cancel();
                    }
                }).show();

    }

    /**
     * Used by openStoreFallback to pick a browser; a missing package raises NameNotFoundException,
     * which yields false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Swaps the content for the progress bar while the feedback is sent with the user's ids, phone
     * number and offer id. Both callbacks put the content back, and a failure also shows the error
     * dialog for its status code.
     */
    private void submitFeedback(String email, String feedback) {
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        feedbackRequest = new OfferFeedbackRequest(new StatusResponse(this), new ApiCallback<StatusResponse>() {
            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showErrorDialog(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, StatusResponse o) {
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(OfferDetailsActivity.this.getBaseContext(), "Thank you for your feedback. We will get back to you soon.", Toast.LENGTH_LONG).show();
            }
        });
        feedbackRequest
                .addParam("uid", CashBoss.getUid())
                .addParam("at", CashBoss.getAccessToken())
                .addParam("email", email)
                .addParam("mobile", CashBoss.getPhoneNumber())
                .addParam("feedback", feedback)
                .addParam("offer_id", offerId).execute(CashBoss.getSingleExecutor());
    }

    /**
     * Swaps a null intent for an empty Intent before passing it on; launchTaskApp can pass null
     * here when a package has no launch activity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent == null) intent = new Intent();
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Type 4 builds the "offer expired" state whose Close button finishes the screen. Every other
     * type gets the standard empty state for that type, with an action that refetches the offer.
     */
    private void showErrorView(int errorCode) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (emptyViewContainer != null) {
            emptyViewContainer.setVisibility(View.VISIBLE);
            if (errorCode == 4) {
                HashMap<String, Object> map = new HashMap<>();
                View.OnClickListener click = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                };
                map.put("primary_callback", click);
                map.put("title", "Sorry");
                map.put("primary_text", "Close");
                map.put("text", getResources().getString(R.string.offer_expired));
                map.put("image", R.drawable.ic_ev_no_coupons);
                // The map supplies the callback, texts and image that this empty state shows,
                // instead of the defaults for its type.
                EmptyStateViews.createEmptyStateFromMap(errorCode, this, emptyViewContainer, map);
            } else {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fetchOfferDetails();
                    }
                };
                EmptyStateViews.createEmptyState(errorCode, this, emptyViewContainer, listener);
            }
        }
    }

    /**
     * Marks the offer as accepted before the store or browser opens, and logs the install-app
     * destination for this offer.
     */
    private void onOfferAccepted() {
        tncAccepted = true;
        externalAppLaunched = true;
        Analytics.logEvent("A_OfferInfo",
                new AnalyticsEvent("OfferId", offerId, "Destination", "R_InstallApp"));
    }
    /**
     * The analytics helpers below each catch and print their own exceptions, so a failed event
     * never interrupts the flow that logs it.
     */
    private void trackHistoryView(String store, String status) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("store_name_offer_status", store+ "-" + status);
            Analytics.logEvent("history_offer_viewed", params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void trackTncAccepted(String store, String offerId) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("store_name_task_id", store+ "-" + offerId);
            Analytics.logEvent("offer_tnc_accept", params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void trackTncShown(String store, String offerId) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("store_name_task_id", store+ "-" + offerId);
            Analytics.logEvent("offer_tnc_shown", params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the URL with the first installed browser from browserPackages. If none is installed,
     * the intent has no package and the system picks the handler; any failure to start it,
     * including no handler at all, shows a toast.
     */
    private void openStoreFallback(String url) {
        try {
            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            for(String pkg : browserPackages) {
                if (isPackageInstalled(pkg)) {
                    viewIntent.setPackage(pkg);
                    break;
                }
            }
            startActivity(viewIntent);
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.no_app), Toast.LENGTH_LONG).show();
        }
    }

}
