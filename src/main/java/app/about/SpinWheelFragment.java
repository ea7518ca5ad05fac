/*
 * Drives a spin-the-wheel screen. It asks the server for the wheel's status and then shows one of
 * three things: the wheel with an enabled or disabled spin button, a countdown to the next spin,
 * or an empty-state view. onCreateView binds the views, starts a banner ad load and calls
 * loadSpinWheel, whose callbacks lead to showContent or showState. A tap runs animateWheel, and
 * animateResult then loops a full turn while the loading flag stays true; the spin callbacks set
 * spinIndex and clear loading so the loop can land on the won slot and show the result dialog. The
 * network callbacks and the animation listeners share spinIndex, loading, spinsAvailable and
 * spinMessage.
 */
package app.about;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.BaseFragment;
import app.common.EmptyStateViews;
import app.common.Refreshable;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.Logger;

import ui.ViewUtils;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import network.SpinResult;
import network.SpinTask;
import network.SpinWheelStatus;
import network.SpinWheelStatusTask;

public class SpinWheelFragment
            extends BaseFragment
            implements Refreshable, View.OnClickListener {

    /**
     * Log tag, also the key passed to HomeActivity.titleFor to pick the action-bar title.
     */
    public static final String TAG = Logger.tagFor(SpinWheelFragment.class);

    /**
     * Local state code that showState treats as no spins left; unlike the other states it is
     * handled inside showState and never passed to EmptyStateViews.
     */
    private final int waitCode = 187;
    /**
     * Slot index returned by the last spin: a new spin sets it to 0 and a failed spin to -1.
     * animateResult turns to a slot only when it is 0 or more, and computeStartAngle reads it
     * before onClick resets it.
     */
    private int spinIndex = 0;
    /**
     * Taken from the latest status or spin response; showContent enables the button only when it
     * is above zero.
     */
    private int spinsAvailable = 0;
    private int secondsUntilNext = 0;
    /**
     * Slot count used by both angle methods; integer division gives 360 / 7 = 51 degrees per slot,
     * so the seven slots span 357 degrees.
     */
    private int wheelSlots = 7;
    /**
     * True while a spin result is awaited; animateResult keeps repeating its full turn until a
     * spin callback sets it to false. Nothing reads it before a spin has started.
     */
    private boolean loading = true;

    /**
     * Both tasks are kept so onDestroy can cancel their requests.
     */
    private SpinWheelStatusTask statusTask;
    private SpinTask spinTask;

    /**
     * Container that EmptyStateViews fills for the error and unavailable states; loadSpinWheel and
     * requestSpin empty and hide it again.
     */
    ViewGroup emptyView;

    private ProgressBar progressBar;
    private RelativeLayout contentLayout;
    private ImageView wheelImage;
    private View countdownLayout;
    private TextView spinButton;
    private TextView descriptionText;
    private TextView spinDescriptionText;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;

    /**
     * Set by a successful spin and shown in the dialog after the wheel lands.
     */
    private String resultTitle;
    private String resultMessage;
    private LinearLayout bannerContainer;
    /**
     * Text for spinDescriptionText in showContent. The status response sets it only when there is
     * no wait, so during a countdown the previous value stays; each successful spin replaces it.
     */
    private CharSequence spinMessage;

    private AdView adView;
    /**
     * Only one timer is referenced at a time: a new status result cancels the old timer before
     * starting another, and onDestroyView cancels it.
     */
    private CountDownTimer countDownTimer;

    Handler handler = new Handler();

    /**
     * Angle for the first turn of a spin, derived from the previous spin's slot. spinIndex 0 or 1
     * gives 360 because 51 * 0 is not above zero; a negative index gives a negative product and
     * also 360; spinIndex 3 gives 51 * 2 = 102.
     */
    private float computeStartAngle() {
        int degree = ((360 / wheelSlots));
        float startAngle = 360;
        if (spinIndex == 0) {
            return 360;
        }
        if (degree * (spinIndex - 1) > 0) {
            startAngle = degree * (spinIndex - 1);
        }
        return startAngle;
    }

    /**
     * Target angle for the won slot, counted back from the last slot. With 7 slots, spinIndex 2
     * gives slot 7 - 2 - 1 = 4 and 4 * 51 = 204 degrees, spinIndex 6 gives 0, and spinIndex 20
     * gives 7 * 51 = 357.
     */
    private float computeEndAngle() {
        int degree = ((360 / wheelSlots));
        int slot = spinIndex;
        if (spinIndex != 20) {
            slot = wheelSlots - spinIndex - 1;
        } else {
            // spin index 20 is handled apart from the slot formula
            slot = wheelSlots;
        }
        return degree * slot;
    }

    /**
     * The listener adds the banner to bannerContainer only once an ad has loaded, so the container
     * stays empty when loading fails; the other callbacks just defer to AdListener.
     */
    private void loadBannerAd() {
        AdListener bannerAdListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // Padding is cleared only when the ad is actually added; an exception from adding
                // the view is logged, not thrown.
                try {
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

        // The request is built only when adView exists. onCreateView creates adView only when getActivity() is
        // non-null.
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(bannerAdListener);
            adView.loadAd(adRequest);
        }
    }

    /**
     * Resets the screen to the loading state and requests the wheel status. It is also the retry
     * action of the empty-state views, the countdown's end action and refresh. It uses the views
     * directly, so it must run after onCreateView has bound them.
     */
    private void loadSpinWheel() {
        emptyView.setVisibility(View.GONE);
        emptyView.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusTask = new SpinWheelStatusTask(new SpinWheelStatus(getActivity()), new ApiCallback<SpinWheelStatus>() {
            @Override
            public void onError(final int errorCode, final Throwable t) {
                // Error codes become EmptyStateViews state numbers: 1 stays 1, 4 becomes 5, and
                // any other code becomes 3. State 4 is reserved for the unavailable case handled
                // below.
                switch (errorCode) {
                    case 1:
                        showState(1);
                        break;
                    case 4:
                        showState(5);
                        break;
                    default:
                        showState(3);
                        break;
                }
            }

            @Override
            public void onSuccess(int statusCode, SpinWheelStatus response) {
                // Results that arrive when getActivity() or getView() is null are dropped before any view or
                // field is touched.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                spinsAvailable = response.getSpinsAvailable();
                secondsUntilNext = response.getSecondsToNextSpin();

                // The countdown is hidden first and shown again only when a wait remains, so a
                // reload that returns a zero wait hides a countdown left from before.
                if (countdownLayout != null) {
                    countdownLayout.setVisibility(View.GONE);
                }
                if (secondsUntilNext != 0) {
                    // show the countdown until the next spin
                    if (countdownLayout != null) {
                        countdownLayout.setVisibility(View.VISIBLE);
                    }
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    // Counts the wait in milliseconds with a tick each second; for a 90-second
                    // wait it starts at 90000 ms, and at the end it reloads the status through
                    // onCountdownFinished.
                    countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(secondsUntilNext),
                                                        TimeUnit.SECONDS.toMillis(1)) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            updateCountdown(millisUntilFinished);
                        }

                        @Override
                        public void onFinish() {
                            onCountdownFinished();
                        }
                    };
                    countDownTimer.start();
                } else {
                    spinMessage = response.getMessage();
                }

                // An unavailable wheel shows the local unavailable message (state 4) whatever the
                // spin count; otherwise showContent chooses between an enabled and a disabled
                // button.
                if (response.isAvailable()) {
                    if (response.getDescription() != null) {
                        descriptionText.setText(response.getDescription());
                    }
                    showContent();
                } else {
                    showState(4);
                }
            }
        });
        // The user id goes both to withUserId and to start, along with the access token and the
        // shared thread pool from CashBoss.
        statusTask.withUserId(CashBoss.getUid()).start(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }

    /**
     * Starts the spin request while the wheel is already turning. The callbacks only set fields
     * and show dialogs, and the animation loop in animateResult acts on those fields.
     */
    private void requestSpin() {
        if (emptyView != null) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
                emptyView.removeAllViews();
            }
        }
        spinTask = new SpinTask(new SpinResult(getActivity()), new ApiCallback<SpinResult>() {
            @Override
            public void onError(final int errorCode, final Throwable t) {
                // Clearing loading ends the looping turn when its current pass finishes. The
                // button is re-enabled here because showContent, which normally does it, runs only
                // after a landed spin.
                loading = false;
                // No slot to turn to: the wheel stops without a result dialog.
                spinIndex = -1;
                setSpinEnabled(true);
                showErrorDialog(errorCode);
            }

            @Override
            public void onSuccess(int statusCode, SpinResult response) {
                // If the view is gone, the result is dropped and loading stays true; the animation
                // listeners check the same condition and stop, so the loop does not go on.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                spinsAvailable = response.getSpinsAvailable();
                spinMessage = response.getMessage();
                resultTitle = response.getResultTitle();
                resultMessage = response.getResultMessage();
                spinIndex = response.getSpinIndex();
                // Balance and level are stored in CashBoss here, but the change is broadcast only
                // after the wheel has landed.
                CashBoss.setBalance(response.getBalance());
                CashBoss.setUserLevel(response.getUserLevel());
                // loading is cleared after every result field is set, so the loop reads spinIndex
                // and the result texts only once they hold this spin's values.
                loading = false;
            }
        });
        spinTask.withUserId(CashBoss.getUid())
                .start(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }

    /**
     * Reloads the status when the countdown ends, which either enables the button or starts a new
     * countdown.
     */
    private void onCountdownFinished() {
        if (countdownLayout != null) {
            loadSpinWheel();
        }
    }

    /**
     * Splits the remaining time into hours, minutes and seconds: 3725000 ms is 3725 s, that is 62
     * min 5 s, which becomes 1 h 2 min 5 s.
     */
    private void updateCountdown(long millisUntilFinished) {
        long secondsLeft = millisUntilFinished / 1000;
        long minutesLeft = secondsLeft / 60;
        secondsLeft = secondsLeft - minutesLeft * 60;
        long hoursLeft = minutesLeft / 60;
        minutesLeft = minutesLeft - hoursLeft * 60;

        if (countdownLayout != null) {
            // Each number is drawn 1.3 times the size of its label on the next line. Hours and
            // minutes are padded to two digits, so the example shows 01 and 02, while seconds are
            // not padded and show as 5; hours above 99 show all their digits.
            SpannableString hours = new SpannableString(String.format(Locale.US, "%02d", hoursLeft));
            hours.setSpan(new RelativeSizeSpan(1.3F), 0, hours.length(), 0);
            hoursText.setText(TextUtils.concat(hours, "\nHours"));
            SpannableString minutes = new SpannableString(String.format(Locale.US, "%02d", minutesLeft));
            minutes.setSpan(new RelativeSizeSpan(1.3F), 0, minutes.length(), 0);
            minutesText.setText(TextUtils.concat(minutes, "\nMinutes"));
            SpannableString seconds = new SpannableString(String.valueOf(secondsLeft));
            seconds.setSpan(new RelativeSizeSpan(1.3F), 0, seconds.length(), 0);
            secondsText.setText(TextUtils.concat(seconds, "\nSeconds"));
        }
    }

    /**
     * First turn of a spin, from 0 to the given angle about the image centre in 400 ms. fillAfter
     * holds the image at the end angle until the next animation starts, and the end of this turn
     * hands over to animateResult.
     */
    private void animateWheel(float value) {
        final Animation animationSpin = new RotateAnimation(0, value,
                                                            Animation.RELATIVE_TO_SELF, 0.5f,
                                                            Animation.RELATIVE_TO_SELF, 0.5f);
        animationSpin.setInterpolator(new LinearInterpolator());
        animationSpin.setDuration(400);
        animationSpin.setFillAfter(true);
        animationSpin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same guard as in the request callbacks: nothing below runs once getActivity() or getView() is
                // null.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                animateResult();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        wheelImage.startAnimation(animationSpin);
    }

    /**
     * Progress and content are hidden and emptyView is made visible for every state. waitCode then
     * brings the content back with a dimmed, disabled button; 4 fills emptyView with a fixed
     * unavailable message; every other state gets an EmptyStateViews view whose click reloads the
     * status.
     */
    private void showState(int state) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
        if (null != contentLayout) {
            contentLayout.setVisibility(View.GONE);
        }

        emptyView.setVisibility(View.VISIBLE);

        if (state == waitCode) {
            // no spins left: show the content with the spin button disabled
            if (null != contentLayout && null != spinDescriptionText && null != spinButton) {
                contentLayout.setVisibility(View.VISIBLE);
                setSpinEnabled(false);
                ViewUtils.setAlpha(spinButton, 0.3f);
                spinDescriptionText.setTextColor(getResources().getColor(R.color.red));
                spinDescriptionText.setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else if (state == 4) {
            // The title and text go to EmptyStateViews as map entries, together with the state
            // number and the container to fill.
            HashMap<String, Object> params = new HashMap<>();
            params.put("title", "Oops!");
            params.put("text",
                       "Currently Spin The Wheel feature is not available due to some reasons. Try after some time. Sorry for the inconvenience.");
            EmptyStateViews.createEmptyStateFromMap(state, getActivity(), emptyView, params);
        } else {
            EmptyStateViews.createEmptyState(state, getActivity(), emptyView, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    loadSpinWheel();
                }
            });
        }
    }

    /**
     * Each call with a bound button also logs a viewed event, tagged enabled or disabled. The
     * disabled path of showContent also reaches showState, so that path calls this twice.
     */
    private void setSpinEnabled(boolean enable) {
        if (spinButton != null) {
            trackWheelViewed(enable);
            spinButton.setEnabled(enable);
        }
    }

    /**
     * Runs after a status load and after each landed spin, and it needs the views bound. With
     * spins left it ends the loading state itself; with none it leaves that to
     * showState(waitCode).
     */
    private void showContent() {
        spinDescriptionText.setText(spinMessage);
        if (spinsAvailable > 0) {
            // enable spin button
            setSpinEnabled(true);
            ViewUtils.setAlpha(spinButton, 1f);
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            // disable spin button
            setSpinEnabled(false);
            showState(waitCode);
        }
    }

    /**
     * Maps spin error codes to a message: 1 is no internet, 4 is a slow connection, and 2 or any
     * other code gets the same generic text. The dialog cannot be dismissed with back or an
     * outside touch; only its button closes it.
     */
    private void showErrorDialog(int errorCode) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        String errorMessage;
        switch (errorCode) {
            case 1:
                errorMessage = getResources().getString(R.string.ev_no_internet_description);
                break;
            case 2:
                errorMessage = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
                break;
            case 4:
                errorMessage = getResources().getString(R.string.slow_internet_connection);
                break;
            default:
                errorMessage = getResources().getString(R.string.ev_something_wrong_title) + ". " + getResources().getString(R.string.ev_something_wrong_description);
                break;
        }
        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle("Oops! Sorry").setMessage(errorMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Runs full 400 ms turns, repeated while loading is true. Once loading is false, it makes a
     * 600 ms turn to computeEndAngle and, one second later, refreshes the content, sends a balance
     * broadcast and shows the result dialog.
     */
    private void animateResult() {
        final Animation rotate = new RotateAnimation(0, 360,
                                                     Animation.RELATIVE_TO_SELF, 0.5f,
                                                     Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(400);
        rotate.setFillAfter(true);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() == null || getView() == null) {
                    return;
                }
                // While the spin request is pending, the same 400 ms turn restarts each time it
                // ends. The loop ends only once a callback in requestSpin clears loading.
                if (loading) {
                    // still waiting for the spin result
                    wheelImage.startAnimation(rotate);
                } else {
                    // rotate the wheel to the won slot
                    if (spinIndex >= 0) {
                        // Like every rotation here, this one starts at 0 degrees, so the end angle
                        // is measured from the image's unrotated position, not from where the
                        // previous turn left it.
                        final Animation balanceAnimation = new RotateAnimation(0, computeEndAngle(),
                                                                               Animation.RELATIVE_TO_SELF, 0.5f,
                                                                               Animation.RELATIVE_TO_SELF, 0.5f);
                        balanceAnimation.setInterpolator(new LinearInterpolator());
                        balanceAnimation.setDuration(600);
                        balanceAnimation.setFillAfter(true);
                        balanceAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (getActivity() == null || getView() == null) {
                                    return;
                                }
                                // After a one-second pause the content is refreshed and the dialog
                                // shown; any throwable from that step is recorded to Crashlytics
                                // instead of propagating.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            showContent();
                                            // The broadcast carries no extras and is sent only
                                            // while the fragment is attached.
                                            Intent intent = new Intent("in.welrotro.cashboss.ChangeInUserBalance");
                                            if (getActivity() != null) {
                                                getActivity().sendBroadcast(intent);

                                                // The dialog shows the title and message stored by
                                                // the spin callback; its single neutral OK button
                                                // only dismisses it.
                                                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                                                alertDialog.setTitle(resultTitle);
                                                alertDialog.setMessage(resultMessage);

                                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                                              new DialogInterface.OnClickListener() {
                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                      dialog.dismiss();
                                                                  }
                                                              });
                                                alertDialog.show();
                                            }
                                        } catch (Throwable tr) {
                                            FirebaseCrashlytics.getInstance().recordException(tr);
                                        }
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        wheelImage.startAnimation(balanceAnimation);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        wheelImage.startAnimation(rotate);
    }

    /**
     * Sends a page-switch broadcast with page -1 in its extras; nothing is sent when the fragment
     * is detached.
     */
    private void openAllApps() {
        Intent switchIntent = new Intent("in.welrotro.cashboss.SwitchFragment");
        Bundle bundle = new Bundle();
        bundle.putInt("page", -1);
        switchIntent.putExtras(bundle);
        if (getActivity() != null) {
            getActivity().sendBroadcast(switchIntent);
        }
    }

    /**
     * Logs a viewed event with the user id, tagged enabled or disabled. Analytics failures are
     * printed and swallowed, so they cannot stop the button update that follows.
     */
    private void trackWheelViewed(boolean enabled) {
        String event;
        if (enabled) {
            event = "wheel_viewed_enabled";
        } else {
            event = "wheel_viewed_disabled";
        }
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", CashBoss.getUid());
            Analytics.logEvent(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs one wheel_spin event per tap, with the user id; failures are printed and ignored.
     */
    private void trackWheelSpin() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", CashBoss.getUid());
            Analytics.logEvent("wheel_spin", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_spinwheel, container, false);
        updateTitle();

        contentLayout = view.findViewById(R.id.content_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        emptyView = view.findViewById(R.id.empty_view_placeholder);

        bannerContainer = view.findViewById(R.id.banner_container);

        if (getActivity() != null) {
            adView = new AdView(getActivity());
            // Size and ad unit id are set before loadBannerAd, because that method loads the ad as
            // soon as adView exists.
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.admob_placement_spin));
            loadBannerAd();
        }

        wheelImage = view.findViewById(R.id.spin_wheel_view);
        spinButton = view.findViewById(R.id.button_spin);
        descriptionText = view.findViewById(R.id.spin_wheel_descp_text1);
        spinDescriptionText = view.findViewById(R.id.spin_descp_text2);
        TextView viewAllApps = view.findViewById(R.id.view_all_apps);

        // The three time fields are looked up inside the countdown layout, so that layout must
        // exist in fragment_spinwheel or the binding below throws.
        countdownLayout = view.findViewById(R.id.layoutCountdown);
        hoursText = countdownLayout.findViewById(R.id.tvHours);
        minutesText = countdownLayout.findViewById(R.id.tvMins);
        secondsText = countdownLayout.findViewById(R.id.tvSecs);

        spinButton.setOnClickListener(this);
        viewAllApps.setOnClickListener(this);

        // The status load starts only after every view and listener is bound, because its
        // callbacks write to these views.
        loadSpinWheel();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops further ticks and the reload on finish once the view
        // hierarchy is gone.
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Each task's request is cancelled only if the task was started and its request exists;
        // this happens in onDestroy, not when the view is destroyed.
        super.onDestroy();
        if (null != statusTask) {
            if (null != statusTask.request) {
                statusTask.request.cancel(true);
            }
        }
        if (null != spinTask) {
            if (null != spinTask.request) {
                spinTask.request.cancel(true);
            }
        }
    }

    @Override
    public void refresh() {
        loadSpinWheel();
    }

    @Override
    public void updateTitle() {
        ((HomeActivity) getActivity()).getSupportActionBar().setTitle(HomeActivity.titleFor(TAG));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // The start angle is computed from the previous spin's index before spinIndex is reset
            // to 0. loading is set before the request starts, so a callback that clears it cannot
            // be overwritten afterwards.
            case R.id.button_spin:
                trackWheelSpin();
                setSpinEnabled(false);
                animateWheel(computeStartAngle());
                spinIndex = 0;
                loading = true;
                requestSpin();
                Analytics.logEvent("A_SpinTheWheel", new AnalyticsEvent("Destination", "R_SpinTheWheel"));
                break;
            case R.id.view_all_apps:
                openAllApps();
                break;
            default:
                break;
        }
    }
}
