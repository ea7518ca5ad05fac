/*
 * Shows the refer-and-earn screen: it loads referral data in the background, fills in the code,
 * share text and up to four points, and offers share buttons plus a copy-to-clipboard action for
 * the same message. onViewCreated binds every view, sets the click handlers and starts the first
 * load through loadReferralData, which refresh and the error-state retry button also call. The
 * loader callback switches the screen between a progress bar, the content layout and an
 * empty/error view held in emptyView. The share handlers all read shareMessage, which is filled in
 * only by a successful load. A banner ad is requested on creation and attached only once it has
 * loaded.
 */
package app.about;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import app.common.BaseFragment;
import app.common.EmptyStateViews;
import app.common.Refreshable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;

import java.util.List;

import util.Logger;

import network.ReferralData;
import network.ReferralLoader;

import org.json.JSONArray;
import org.json.JSONException;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class ReferToEarnFragment extends BaseFragment implements Refreshable {

    /**
     * Used both as the logging tag and as the key passed to HomeActivity.titleFor in updateTitle.
     */
    public static final String logTag = Logger.tagFor(ReferToEarnFragment.class);

    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    /**
     * Container that EmptyStateViews fills with an error layout; loadReferralData empties it
     * before each load.
     */
    ViewGroup emptyView;

    private LinearLayout bannerContainer;

    /**
     * Replaced on every load; onDestroyView reads its task to cancel the request that is still
     * running.
     */
    private ReferralLoader referralLoader;
    private AdView adView;

    private String referralLink;
    /**
     * Stays null until the first onSuccess, so the share buttons send whatever value it holds at
     * click time.
     */
    private String shareMessage;
    /**
     * Fallback share prefix; onSuccess overwrites it with non-blank server text, so a later
     * response with blank text keeps the earlier server text.
     */
    private String defaultShareText = "Hey! I am using the CashBoss app and it's the best way to get free recharge. Here, give it a try:";
    private TextView referralCodeView;

    private TextView descView;

    private TextView point1View;
    private TextView point2View;
    private TextView point3View;
    private TextView point4View;

    IntentFilter balanceFilter;
    BroadcastReceiver balanceReceiver;

    String appName;

    /**
     * Numbers the point from one, so index 0 with text "Invite" shows "1. Invite", and makes the
     * view visible.
     */
    private void showPointText(TextView tv, int index, String text)
    {
        tv.setVisibility(View.VISIBLE);
        tv.setText((index + 1) + ". " + text);
    }
    /**
     * Asks the package manager for activities that accept a text/plain ACTION_SEND and picks the
     * first one whose package or activity class name, lowercased, contains type. Only the
     * installed names are lowercased, so type must already be lowercase to match. Returns an
     * intent bound to that package with msg as the text, or null when nothing matches or no
     * activity is found.
     */
    private Intent findShareIntent(String type, String appName, String msg){
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type)) {
                    share.putExtra(Intent.EXTRA_TEXT, msg);
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            // Reached only when the list had entries but none matched type.
            if (!found)
                return null;

            return share;
        }
        return null;
    }
    /**
     * Builds the listener first and then requests an ad; nothing happens when adView is null,
     * which is the case when onViewCreated had no activity.
     */
    private void loadBannerAd() {
        AdListener adListener = new AdListener() {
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
                    // The ad view is put into the container only after a successful load, so the
                    // container stays empty while loading or after a failure.
                    try {
                        // Clears any padding the layout reserved so the banner sits flush in its
                        // container.
                        bannerContainer.setPadding(0, 0, 0, 0);
                        bannerContainer.addView(adView);
                    }catch(Exception ex){
                        // Any failure while attaching is logged and the banner is simply not
                        // shown.
                        Logger.logException(ex);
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

        if (adView != null) {
            AdRequest adReq = new AdRequest.Builder()
                    .build();
            adView.setAdListener(adListener);
            adView.loadAd(adReq);
        }
    }

    /**
     * Must run after onViewCreated has bound the views, because it and its callbacks use
     * contentLayout, progressBar, emptyView and the point views directly.
     */
    private void loadReferralData() {

        emptyView.setVisibility(View.GONE);
        // Removes the previous error layout so that a retry or refresh does not stack a second one
        // into the placeholder.
        emptyView.removeAllViews();
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        ReferralData referralData = new ReferralData(getActivity());

        // A new loader and callback are made on each call, so repeated refreshes each start their
        // own request.
        referralLoader = new ReferralLoader(referralData, new ApiCallback<ReferralData>() {
            @Override
            public void onFailure(final int errorCode, final Throwable throwable) {
                // maps the failure code to the empty-state type to show
                switch (errorCode) {
                    // For example, errorCode 1 shows state 1, errorCode 4 shows state 5, and 2 or
                    // any unlisted value such as 7 shows state 3. showErrorState itself ignores
                    // the call when the view is gone.
                    case 1:
                        showErrorState(1);
                        break;
                    case 2:
                    default:
                        showErrorState(3);
                        break;
                    case 4:
                        showErrorState(5);
                        break;
                }
            }

            @Override
            public void onSuccess(final int statusCode, final ReferralData responseData) {
                // When getActivity() or getView() is null, the response is dropped and none of the
                // views are touched.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                referralLink = responseData.getReferralLink();
                if(responseData.getShareText()!=null && responseData.getShareText().trim().length()>0)
                    defaultShareText = responseData.getShareText().trim();

                shareMessage = defaultShareText+" " + referralLink;
                referralCodeView.setText(responseData.getDisplayCode());

                JSONArray pointsArray = responseData.getPoints();

                // A null or empty array leaves the four point views as the layout defined them;
                // otherwise all four are hidden first, and only the filled ones are shown again.
                if(pointsArray!=null && pointsArray.length()>0) {
                    point1View.setVisibility(View.GONE);
                    point2View.setVisibility(View.GONE);
                    point3View.setVisibility(View.GONE);
                    point4View.setVisibility(View.GONE);

                    // Caps the loop at four, so an array of six entries shows only the first four,
                    // numbered 1 to 4.
                    for (int i = 0; i < (pointsArray.length() > 4 ? 4 : pointsArray.length()); i++) {
                        try {
                            if(i==0)
                                showPointText(point1View, i, pointsArray.getString(i));
                            else if (i==1)
                                showPointText(point2View, i, pointsArray.getString(i));
                            else if (i==2)
                                showPointText(point3View, i, pointsArray.getString(i));
                            else if (i==3)
                                showPointText(point4View, i, pointsArray.getString(i));

                        } catch (JSONException e) {
                            // A bad entry is recorded and its view stays hidden, while the other
                            // entries are still shown.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

                // The content is revealed only at the end, after the code, share text and points
                // are set.
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        });

        // The same user id goes to forUser and as the first execute argument, along with the
        // access token and the shared thread pool from CashBoss.
        referralLoader
                .forUser(CashBoss.getUid())
                .execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }

    /**
     * Returns without changing anything when getActivity() or getView() is null. Retry calls
     * loadReferralData again with a fresh loader.
     */
    private void showErrorState(int errorType) {
        if(getActivity()==null || getView()==null)
            return;
        if(progressBar!=null)
            progressBar.setVisibility(View.GONE);
        // Shown before being filled; the retry listener passed below runs inside this fragment.
        emptyView.setVisibility(View.VISIBLE);
        EmptyStateViews.createEmptyState(errorType, getActivity(), emptyView, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadReferralData();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must contain every id that onViewCreated looks up, or the later setText and
        // setOnClickListener calls fail.
        return inflater.inflate(R.layout.fragment_refer_to_earn_new, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering the receiver and cancelling the task happen only when a loader with a task
        // exists.
        if(referralLoader!=null && referralLoader.task!=null) {
            try {
                // IllegalArgumentException is ignored, which covers a receiver that is not
                // currently registered.
                CashBoss.getAppContext().unregisterReceiver(balanceReceiver);
            } catch (final IllegalArgumentException ignore) {
            }

            // Passing true lets the running task be interrupted, not just marked as cancelled.
            referralLoader.task.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Casts the activity to HomeActivity, so this fragment must be hosted by one.
        updateTitle();

        contentLayout = view.findViewById(R.id.content_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.empty_view_placeholder);

        bannerContainer=view.findViewById(R.id.banner_container);

        // The ad view needs an activity context; without one, no banner is created or requested.
        if(getActivity()!=null){
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.admob_placement_refer));

            loadBannerAd();
        }

        referralCodeView = view.findViewById(R.id.tvCode);
        descView = view.findViewById(R.id.refer_earn_desc);

        // The amount text replaces the layout's description only when a positive amount is set.
        if(CashBoss.getReferEarnAmount()>0)
            descView.setText("Earn ₹" + CashBoss.getReferEarnAmount() + " for every friend you refer successfully!");

        point1View=view.findViewById(R.id.referral_point1);
        point2View=view.findViewById(R.id.referral_point2);
        point3View=view.findViewById(R.id.referral_point3);
        point4View=view.findViewById(R.id.referral_point4);

        // Used as the email subject suffix and passed to findShareIntent.
        appName = getResources().getString(R.string.app_name);

        // Wallet balance change listener
        balanceFilter = new IntentFilter("in.welrotro.cashboss.ChangeInUserBalance");
        // Registered on the application context, so it stays registered after this view is gone
        // until onDestroyView unregisters it.
        balanceReceiver = new BroadcastReceiver() {
            // Registered with an empty body, so balance broadcasts are received but change nothing
            // on this screen.
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        // registering the BroadcastReceiver listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            CashBoss.getAppContext().registerReceiver(balanceReceiver, balanceFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            CashBoss.getAppContext().registerReceiver(balanceReceiver, balanceFilter);

        TextView whatsappTxt = view.findViewById(R.id.refferal_whatsapp_text);
        whatsappTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Each share button logs the same event name with a different ShareMedium
                    // value before trying to open the app.
                    Analytics.logEvent("A_ReferToEarn", new AnalyticsEvent("ShareMedium", "WhatsApp"));

                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                    whatsappIntent.setType("text/plain");
                    // Binding the intent to the WhatsApp package makes startActivity throw
                    // ActivityNotFoundException when that app is absent, which the catch turns
                    // into a toast.
                    whatsappIntent.setPackage("com.whatsapp");

                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    startActivity(whatsappIntent);

                } catch (final ActivityNotFoundException e) {
                    Logger.error(logTag, e.getMessage(), e);
                    Toast.makeText(getActivity(), "WhatsApp not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView facebookTxt = view.findViewById(R.id.refferal_facebook_text);
        facebookTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent("A_ReferToEarn", new AnalyticsEvent("ShareMedium", "Facebook"));

                // The lowercase key is matched against installed share targets; a null result
                // means no match and shows the toast.
                Intent intent = findShareIntent("facebook", appName, shareMessage);
                if(intent!=null)
                    startActivity(intent);
                else {
                    Toast.makeText(getActivity(), "Facebook not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView twitterTxt = view.findViewById(R.id.refferal_twitter_text);
        twitterTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent("A_ReferToEarn", new AnalyticsEvent("ShareMedium", "Twitter"));

                Intent intent = findShareIntent("twitter", appName, shareMessage);
                if(intent!=null)
                    startActivity(intent);
                else {
                    Toast.makeText(getActivity(), "Twitter not installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView smsTxt = view.findViewById(R.id.refferal_sms_text);
        smsTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // May return null when no default SMS app is set; the package lookup below
                    // then fails and the catch shows "App Not Found".
                    String smsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // throws if the default SMS app is not installed
                    getActivity().getPackageManager().getPackageInfo(smsPackageName, PackageManager.GET_ACTIVITIES);

                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    sendIntent.setPackage(smsPackageName);

                    startActivity(sendIntent);

                } catch (Throwable ex) {
                    Toast.makeText(getActivity(), "App Not Found", Toast.LENGTH_SHORT).show();
                }

            }
        });

        TextView emailTxt = view.findViewById(R.id.refferal_email_text);
        emailTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Analytics.logEvent("A_ReferToEarn", new AnalyticsEvent("ShareMedium", "Email"));

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");

                    // The subject is "Reg: " followed by the app name read in onViewCreated.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Reg: " + appName);

                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    // The chooser is shown with an empty title and lists every app that accepts
                    // this send intent.
                    Intent chooserIntent = Intent.createChooser(emailIntent, "");
                    startActivity(chooserIntent);

                } catch (final ActivityNotFoundException e) {
                    Logger.error(logTag, e.getMessage(), e);
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView moreOptionsTxt = view.findViewById(R.id.refferal_more_options_text);
        moreOptionsTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Analytics.logEvent("A_ReferToEarn", new AnalyticsEvent("ShareMedium", "Others"));

                    // Unlike the Facebook and Twitter buttons, no package is set, so every text
                    // share target is offered.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");

                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    Intent chooserIntent = Intent.createChooser(sharingIntent, "");
                    startActivity(chooserIntent);

                } catch (final ActivityNotFoundException e) {
                    Logger.error(logTag, e.getMessage(), e);
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView copyCodeTxt = view.findViewById(R.id.copy_code_text);
        copyCodeTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    try
                    {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the whole share message, prefix and link, not just the displayed
                        // code.
                        ClipData clip = ClipData.newPlainText("Share", shareMessage);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(getActivity(), "Successfully copied", Toast.LENGTH_SHORT).show();
                    }catch (Throwable ex){
                    }
            }
        });

        // Started only after every view and listener above is set, since the callbacks touch those
        // views.
        loadReferralData();

        // The base class is called last, after this fragment's own setup.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void refresh() {
        // Reloads the same way as the retry button, replacing the current loader.
        loadReferralData();
    }

    @Override
    public void updateTitle() {
        ((HomeActivity) getActivity()).getSupportActionBar().setTitle(HomeActivity.titleFor(logTag));
    }
}
