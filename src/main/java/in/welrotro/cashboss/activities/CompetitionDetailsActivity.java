/*
 * Shows one competition's description and rules, loaded from the server by its id, and lets the
 * user subscribe to it. onCreate reads the competition and participation ids from the intent,
 * binds the views, registers a connectivity receiver that toggles a no-internet banner, and wires
 * the participate button. Every onResume re-registers that receiver and reloads the details;
 * onPause unregisters it. A successful load fills the description and rules, then
 * updateParticipationUi sets the button and end-date text from participationId. A successful
 * subscription stores the new participation id and end date and redraws that state. onDestroy
 * cancels both pending requests and dismisses the progress dialog.
 */
package in.welrotro.cashboss.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.EventProperties;

import util.ActivityHelper;

import app.common.EmptyStateViews;
import app.common.InAppUpdateActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.CompetitionDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import network.CompetitionDetailsRequest;
import network.CompetitionDetailsResponse;
import network.SubscribeCompetitionRequest;
import network.SubscribeCompetitionResponse;

public class CompetitionDetailsActivity extends InAppUpdateActivity {
    /**
     * Shows or hides noInternetText on connectivity broadcasts. It is registered in onCreate and
     * onResume and removed in onPause and onDestroy.
     */
    BroadcastReceiver connectivityReceiver;
    TextView noInternetText;
    private String competitionId;
    /**
     * A non-empty value means the user already takes part. It is sent to the server as "cpi" and
     * decides what the participate button shows and does.
     */
    private String participationId;
    /**
     * True between onResume and onPause. The subscribe callbacks dismiss the progress dialog only
     * while this is true.
     */
    private boolean isResumed;
    private ProgressBar progressBar;
    private Button participateButton;
    private TextView descriptionText;
    private TextView transitionText;
    private TextView rulesTitle;
    private LinearLayout contentLayout;
    private LinearLayout taskGroupContainer;
    private LinearLayout taskContainer;
    private ViewGroup emptyViewPlaceholder;
    /**
     * Both requests are kept so that onDestroy can cancel their async tasks.
     */
    private SubscribeCompetitionRequest subscribeRequest;
    private CompetitionDetailsRequest detailsRequest;
    /**
     * Set only by a successful details load. The subscribe callback and updateParticipationUi read
     * it, so they assume a load has finished first.
     */
    private CompetitionDetails competitionDetails;
    private ProgressDialog progressDialog;

    /**
     * If the user takes part, the end date is shown. For "install" or "referral" competitions
     * (case-insensitive), the button becomes a shortcut back to the caller; any other type hides
     * the button. If the user does not take part, the button reads "PARTICIPATE NOW" and the
     * end-date text is hidden. In that case the subscribe listener set in onCreate stays attached.
     */
    private void updateParticipationUi() {
        participateButton.setVisibility(View.VISIBLE);
        transitionText.setVisibility(View.VISIBLE);
        if (participationId != null && !participationId.isEmpty()) {
            // participating
            updateEndDateText();
            if (competitionDetails.getCompetitionType() != null && (competitionDetails.getCompetitionType().equalsIgnoreCase("install")
                    || competitionDetails.getCompetitionType().equalsIgnoreCase("referral"))) {
                final boolean isInstall = competitionDetails.getCompetitionType().equalsIgnoreCase("install");
                participateButton.setText(isInstall ? "OFFER WALL" : "REFER TO EARN");
                participateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent resultIntent = new Intent(CompetitionDetailsActivity.this, HomeActivity.class);
                        // Install sends switchTo -1 and referral sends -5. The activity hands
                        // these back as result code 302 and finishes, instead of starting
                        // HomeActivity itself.
                        resultIntent.putExtra("switchTo", isInstall ? -1 : -5);
                        setResult(302, resultIntent);
                        finish();
                    }
                });
            } else {
                participateButton.setVisibility(View.GONE);
            }
        } else {
            participateButton.setText("PARTICIPATE NOW");
            transitionText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears any previous error view and hides the content and button behind the spinner before
     * fetching. With competitionId "42" and no participation, params are {ci=42} and "42" is
     * appended to the request path. With participation "7", params also carry cpi=7. The request
     * runs on CashBoss's single executor with the stored uid and access token.
     */
    private void loadCompetitionDetails() {
        emptyViewPlaceholder.setVisibility(View.GONE);
        emptyViewPlaceholder.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        participateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("ci", competitionId);
        if (participationId != null && !participationId.isEmpty()) {
            params.put("cpi", participationId);
        }
        (detailsRequest = new CompetitionDetailsRequest(new CompetitionDetailsResponse(getBaseContext()), new ApiCallback<CompetitionDetailsResponse>() {
                    @Override
                    public void onError(int code, Throwable e) {
                        // Maps request error codes to empty-state types: 1 goes to 1, 2 goes to 3,
                        // 4 goes to 5 and 410 goes to 4. Any other code falls back to 3, so code
                        // 500 shows the same view as code 2.
                        switch (code) {
                            case 1:
                                showErrorState(1);
                                break;
                            case 2:
                                showErrorState(3);
                                break;
                            case 4:
                                showErrorState(5);
                                break;
                            case 410:
                                // shows the expired-offer view
                                showErrorState(4);
                                break;
                            default:
                                showErrorState(3);
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(int code, CompetitionDetailsResponse response) {
                        progressBar.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        // Replaces any earlier details, so the rules and participation UI are
                        // rebuilt from fresh data on every resume.
                        competitionDetails = response.getCompetitionDetails();
                        descriptionText.setText(competitionDetails.getCompetitionDescription());
                        populateRules();
                        updateParticipationUi();
                    }
                })).appendPath("" + competitionId).setParams(params)
                .execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getSingleExecutor());
    }

    /**
     * One ProgressDialog is created lazily and reused for every subscribe attempt. Unlike the
     * details request, the access token, uid and competition id travel as request params, and
     * execute receives only the executor.
     */
    private void subscribeToCompetition() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("Loading..");
        progressDialog.show();
        (subscribeRequest = new SubscribeCompetitionRequest(new SubscribeCompetitionResponse(getBaseContext()), new ApiCallback<SubscribeCompetitionResponse>() {
            @Override
            public void onError(int code, Throwable e) {
                // The dialog is dismissed only while the activity is resumed. Otherwise it stays
                // until onDestroy dismisses it.
                if (isResumed && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showSubscribeError(code);
            }

            @Override
            public void onSuccess(int code, SubscribeCompetitionResponse response) {
                if (isResumed && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Storing the id makes the next load send it as "cpi" and stops the onCreate click
                // listener from subscribing again.
                participationId = response.getParticipationId();
                // The end date from the response is copied into the loaded details, so
                // updateEndDateText can show it without another fetch.
                competitionDetails.setCompetitionParticipantEndDate(response.getParticipantEndDate());
                updateParticipationUi();
                Toast.makeText(getBaseContext(), "You are successfully subscribed for the competition.", Toast.LENGTH_SHORT).show();
            }
        })).addParam("at", CashBoss.getAccessToken())
                .addParam("uid", CashBoss.getUid())
                .addParam("ci", competitionId).execute(CashBoss.getSingleExecutor());
    }

    /**
     * Both view checks guard against calls before onCreate has bound the views. The content layout
     * stays hidden, because loadCompetitionDetails hid it before the request.
     */
    private void showErrorState(int errorType) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (emptyViewPlaceholder != null) {
            emptyViewPlaceholder.setVisibility(View.VISIBLE);
            // Type 4 (code 410 above) gets a custom "Sorry" view whose Close button finishes the
            // activity. Every other type gets the standard empty state, whose action retries
            // loadCompetitionDetails.
            if (errorType == 4) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("primary_callback", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                params.put("title", "Sorry");
                params.put("primary_text", "Close");
                params.put("text", getResources().getString(R.string.offer_expired));
                params.put("image", R.drawable.ic_ev_no_coupons);
                EmptyStateViews.createEmptyStateFromMap(errorType, this, emptyViewPlaceholder, params);
            } else {
                EmptyStateViews.createEmptyState(errorType, this, emptyViewPlaceholder, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadCompetitionDetails();
                    }
                });
            }
        }
    }

    /**
     * The stored end date is read as "yyyy-MM-dd HH:mm:ss" in UTC and shown in the device's
     * default zone as "dd MMM yyyy, hh:mm aa". A date after the current moment gives the "ENDS ON"
     * text; a past or equal date gives the over message.
     */
    private void updateEndDateText() {
        try {
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm aa");
            Date date = utcFormat.parse(competitionDetails.getCompetitionParticipantEndDate());
            String dateText = displayFormat.format(date);
            if (date.after(new Date())) {
                transitionText.setText("ENDS ON : " + dateText);
            } else {
                transitionText.setText("COMPETITION IS OVER :(");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            transitionText.setVisibility(View.GONE);
        }
    }

    /**
     * Uses its own code mapping, separate from the details screen: 1 means no internet, 4 means
     * slow connection, and 2 or any other code gets the generic something-wrong message. The
     * dialog cannot be dismissed by tapping outside; only its OK button closes it.
     */
    private void showSubscribeError(int errorType) {
        String errorMessage = "";
        switch (errorType) {
            case 1:
                errorMessage = getResources().getString(R.string.ev_no_internet_description);
                break;
            case 4:
                errorMessage = getResources().getString(R.string.slow_internet_connection);
                break;
            case 2:
                errorMessage = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
                break;
            default:
                errorMessage = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Oops! Sorry")
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void populateRules() {
        rulesTitle.setText("RULES OF COMPETITION");
        ArrayList<String> taskList = competitionDetails.getCompetitionRules();
        // The group is hidden and old rows are removed on every call, so repeated loads do not
        // stack duplicate rules. The group shows again only when the list is non-empty.
        taskGroupContainer.setVisibility(View.GONE);
        taskContainer.removeAllViews();
        if (taskList != null && taskList.size() > 0) {
            taskGroupContainer.setVisibility(View.VISIBLE);
            TextView counter;
            TextView textTaskTitle;
            LinearLayout taskRow;
            LinearLayout.LayoutParams params;

            // Each rule becomes a horizontal row holding a circular counter badge and a wrapping
            // gray text view. The badge gets a background but no text.
            for (String task : taskList) {
                taskRow = new LinearLayout(CompetitionDetailsActivity.this);
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.CENTER;
                // Margins, sizes and padding set through these calls are raw pixels, not dp, so
                // they look smaller on denser screens.
                params.setMargins(7, 15, 7, 15);
                taskRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                taskRow.setLayoutParams(params);
                taskRow.setOrientation(LinearLayout.HORIZONTAL);
                counter = new TextView(CompetitionDetailsActivity.this);
                counter.setTextColor(getResources().getColor(R.color.white));
                params = new LinearLayout.LayoutParams(25, 25);
                params.setMargins(0, 9, 3, 0);
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                counter.setGravity(Gravity.CENTER);
                counter.setLayoutParams(params);
                counter.setBackgroundResource(R.drawable.task_count_not_started_circle_background);
                textTaskTitle = new TextView(CompetitionDetailsActivity.this);
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.CENTER;
                textTaskTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textTaskTitle.setLayoutParams(params);
                textTaskTitle.setPadding(10, 0, 0, 0);
                textTaskTitle.setTextColor(getResources().getColor(R.color.darker_gray));
                textTaskTitle.setTextSize(16);
                textTaskTitle.setLineSpacing(3, 1);
                textTaskTitle.setText(task);
                taskRow.addView(counter);
                taskRow.addView(textTaskTitle);
                taskContainer.addView(taskRow);
            }
        }
    }

    /**
     * Logged right after the subscribe request is started, whether or not that request later
     * succeeds.
     */
    private void trackParticipateClick() {
        Analytics.logEvent("A_CompetitionInfo", new EventProperties("CompetitionId", competitionId, "Destination", "R_ParticipateNow"));
    }

    /**
     * Called from both onPause and onDestroy. When the receiver is already removed, the second
     * call throws IllegalArgumentException, which is swallowed here.
     */
    private void unregisterConnectivityReceiver() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_details);
        ActivityHelper.setup(this);
        Analytics.trackScreen(this, "Competition Details Activity");
        // Assumes the intent always carries extras. Missing keys leave the competition or
        // participation id as the empty string.
        competitionId = getIntent().getExtras().containsKey("competitionId")
                ? getIntent().getExtras().getString("competitionId") : "";
        participationId = getIntent().getExtras().containsKey("competitionParticipationId")
                ? getIntent().getExtras().getString("competitionParticipationId") : "";
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Competition Info");
        }
        emptyViewPlaceholder = findViewById(R.id.empty_view_placeholder);
        contentLayout = findViewById(R.id.content_layout);
        progressBar = findViewById(R.id.progress_bar);
        participateButton = findViewById(R.id.competition_details_participate_button);
        descriptionText = findViewById(R.id.description_text);
        transitionText = findViewById(R.id.transition_text);
        rulesTitle = findViewById(R.id.rules_title);
        taskGroupContainer = findViewById(R.id.task_group_container);
        taskContainer = findViewById(R.id.task_container);
        noInternetText = findViewById(R.id.textNoInternet);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with extras are handled. A connected active network hides the
                // banner, but the "noConnectivity" check runs afterwards, so a true flag still
                // shows it.
                if (intent.getExtras() != null) {
                    ConnectivityManager connectivityManager
                            = (ConnectivityManager) getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        if (activeNetwork.getState() == NetworkInfo.State.CONNECTED)
                            noInternetText.setVisibility(View.GONE);
                    }
                    if (intent.getExtras().getBoolean("noConnectivity", false))
                        noInternetText.setVisibility(View.VISIBLE);
                }
            }
        };

        // This registration is followed by another in onResume; onPause removes the receiver.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        participateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribes only when the user is not yet a participant. Once a subscription
                // succeeds, updateParticipationUi may replace this listener with the install or
                // referral shortcut.
                if (participationId == null || participationId.isEmpty()) {
                    subscribeToCompetition();
                    trackParticipateClick();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterConnectivityReceiver();
        // Cancels the background tasks of any request still running, so that they stop together
        // with the activity.
        if (subscribeRequest != null && subscribeRequest.asyncTask != null) {
            subscribeRequest.asyncTask.cancel(true);
        }
        if (detailsRequest != null && detailsRequest.asyncTask != null) {
            detailsRequest.asyncTask.cancel(true);
        }
        // A subscribe still in flight leaves the dialog up; its window goes with the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, and the superclass handler still runs and
        // supplies the return value.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Clearing the flag first means subscribe callbacks that arrive while paused leave the
        // dialog untouched.
        isResumed = false;
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reloading on every resume refreshes the details and participation state whenever the
        // user comes back to this screen.
        loadCompetitionDetails();
    }
}
