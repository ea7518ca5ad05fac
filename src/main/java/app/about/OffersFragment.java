/*
 * Loads the offer wall through OpenOfferRequest and shows banners, offers, ad rows in between and
 * an optional survey row, all in one OffersAdapter. At the same time a SurveySdk fetches a survey,
 * and its callback rebuilds the list from the kept response whenever survey availability changes.
 * An empty or failed load shows an empty-state view, and its retry calls loadOffers again. A
 * completed survey is reported to the server, which leads to a toast and a balance-change
 * broadcast.
 */
package app.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.EmptyStateViews;
import app.dialogs.SurveyTipsDialog;
import app.offers.ui.AdListItem;
import app.offers.ui.OfferListItem;
import app.offers.ui.OffersAdapter;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.JaldevelOffer;
import in.welrotro.cashboss.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;

import network.OffersResponse;
import network.OpenOfferRequest;
import network.SurveyRequest;
import network.SurveyResponse;

import org.json.JSONException;
import org.json.JSONObject;

import com.jaldevel.sdk.SurveySdk;

import core.SurveyCallback;

import util.Logger;

/**
 * The offer wall: the banners, then the offers the server lists, with an ad row after every third
 * offer.
 */
public class OffersFragment extends Fragment {

    public static final String TAG = Logger.tagFor(OffersFragment.class);

    /** What a tap on a survey row (a JaldevelOffer) runs. */
    public interface Action {
        void run();
    }

    private RecyclerView offerList;
    private ProgressBar progressBar;
    private ViewGroup emptyViewContainer;
    private OpenOfferRequest request;
    /**
     * The last response shown, kept so survey callbacks can rebuild the list without a new
     * request. It stays null until the first load that has content.
     */
    private OffersResponse shownOffers;
    private SurveySdk surveySdk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_offers, container, false);
        offerList = root.findViewById(R.id.offer_list);
        offerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = root.findViewById(R.id.progress_bar);
        emptyViewContainer = root.findViewById(R.id.empty_view_placeholder);
        Context app = getActivity().getApplicationContext();
        // surveyCallback is a field set during construction, so it is already non-null when it is
        // handed to the SDK here.
        surveySdk = new SurveySdk(app, getString(R.string.jaldevel_publisher_key), getString(R.string.jaldevel_app_id), surveyCallback);
        surveySdk.fetchSurvey(app, surveyCallback, "");
        // The survey fetch and the offer request run independently, so either may finish first.
        // showOffers checks survey readiness itself, and onFetchSuccess redraws only once
        // shownOffers exists.
        loadOffers();
        return root;
    }

    private void loadOffers() {
        progressBar.setVisibility(View.VISIBLE);
        // Clears any earlier empty-state view so that a retry does not add a second one below the
        // first.
        emptyViewContainer.removeAllViews();
        request = new OpenOfferRequest(new OffersResponse(getActivity()), new ApiCallback<OffersResponse>() {
            @Override
            public void onSuccess(int statusCode, OffersResponse response) {
                // A response that arrives after onDestroyView would touch detached views, so it is
                // dropped.
                if (getView() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // The empty state appears only when both offers and banners are empty; banners
                // alone still go through showOffers.
                if (response.getOffers().isEmpty() && response.getBanners().isEmpty()) {
                    showEmptyState(4);
                } else {
                    showOffers(response);
                }
            }

            @Override
            public void onFailure(int errorCode, Throwable t) {
                if (getView() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // Error code 1 maps to state 1 and error code 4 to state 5; every other code maps
                // to state 3. All three get a retry button.
                showEmptyState(errorCode == 1 ? 1 : errorCode == 4 ? 5 : 3);
            }
        });
        request.execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }

    private void showOffers(OffersResponse response) {
        shownOffers = response;
        ArrayList<OfferListItem> items = new ArrayList<>(response.getBanners());
        ArrayList<Offer> offers = response.getOffers();
        // An ad row follows every third offer (indices 2, 5, 8 and so on). Seven offers give ads
        // after the third and sixth offers and none after the seventh.
        for (int i = 0; i < offers.size(); i++) {
            items.add(offers.get(i));
            if (i % 3 == 2) {
                items.add(new AdListItem());
            }
        }
        if (surveySdk.isSurveyReady("Default")) {
            JaldevelOffer survey = new JaldevelOffer();
            survey.setOfferId("survey");
            survey.setBrand(getString(R.string.survey_row_title));
            survey.setOfferDescription(getString(R.string.survey_row_text));
            // Inserted at index 0, the survey row comes before even the banners.
            items.add(0, survey);
        }
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("tag", TAG);
        // Every rebuild sets a new adapter, which replaces the previous adapter and its items.
        offerList.setAdapter(new OffersAdapter(getActivity(), OfferListItem.TYPE_OFFER, items, extras, surveyAction));
    }

    /** 4: no offers left; otherwise an error with a retry. */
    private void showEmptyState(int state) {
        HashMap<String, Object> config = new HashMap<>();
        if (state == 4) {
            config.put("title", "Hey!");
            config.put("text", "You have availed all the available offers. We will be back with more soon.");
        } else {
            // The lambda calls loadOffers, which clears this empty view before it loads again.
            config.put("primary_callback", (View.OnClickListener) v -> loadOffers());
        }
        emptyViewContainer.addView(EmptyStateViews.createEmptyStateFromMap(state, getActivity(), null, config));
    }

    /** A ready survey adds its row; a survey closed as completed is reported and its row goes. */
    private final SurveyCallback surveyCallback = new SurveyCallback() {
        public void onFetchStarted(String extraParam) {
        }

        // Before the offers have loaded, shownOffers is null and nothing happens. The later
        // showOffers picks up the survey through isSurveyReady.
        public void onFetchSuccess(String response) {
            if (shownOffers != null && getView() != null) {
                showOffers(shownOffers);
            }
        }

        public void onFetchFailed(String error, String extraParam) {
            Logger.log(TAG, "no survey: " + error);
        }

        public void onSurveyClosed(String response) {
            reportSurvey(response);
            // the used survey's row goes
            onFetchSuccess(response);
        }

        public void onError(String message, String extraParam) {
            Logger.log(TAG, message);
        }
    };

    /** A survey row's tap: the tips, whose "Let's go" shows the survey. */
    private final Action surveyAction = () -> {
        SurveyTipsDialog tips = SurveyTipsDialog.newInstance();
        // surveySdk is read when "Let's go" is pressed, not when this action is created, so it
        // holds the instance built in onCreateView.
        tips.setListener(() -> surveySdk.showSurvey(getActivity(), surveyCallback));
        tips.show(getChildFragmentManager(), "survey_tips");
    };

    /** The server credits a completed survey's reward; the balance is then fetched again. */
    private void reportSurvey(String result) {
        try {
            // A result without a "status" key is not reported. A missing "response" or a status
            // that is not an integer throws JSONException, which is logged, and nothing is sent.
            JSONObject survey = new JSONObject(result);
            if (!survey.has("status")) {
                return;
            }
            new SurveyRequest(new SurveyResponse(CashBoss.getAppContext()), new ApiCallback<SurveyResponse>() {
                @Override
                public void onSuccess(int statusCode, SurveyResponse response) {
                    Toast.makeText(CashBoss.getAppContext(), response.getSurveyStatusMessage(), Toast.LENGTH_LONG).show();
                    CashBoss.getAppContext().sendBroadcast(new Intent("in.welrotro.cashboss.ChangeInUserBalance"));
                }
            }).addParam("uid", CashBoss.getUid()).addParam("at", CashBoss.getAccessToken())
                    .addParam("response_code", survey.getString("response")).addParam("status", survey.getInt("status"))
                    .execute(CashBoss.getThreadPool());
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the survey SDK, then cancels the offer request's task if one was started.
        surveySdk.destroy();
        if (request != null && request.task != null) {
            request.task.cancel(true);
        }
        super.onDestroyView();
    }
}
