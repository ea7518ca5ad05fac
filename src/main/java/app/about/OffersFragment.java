package app.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.EmptyStateViews;
import app.offers.ui.AdListItem;
import app.offers.ui.OfferListItem;
import app.offers.ui.OffersAdapter;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;

import network.OffersResponse;
import network.OpenOfferRequest;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_offers, container, false);
        offerList = root.findViewById(R.id.offer_list);
        offerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = root.findViewById(R.id.progress_bar);
        emptyViewContainer = root.findViewById(R.id.empty_view_placeholder);
        loadOffers();
        return root;
    }

    private void loadOffers() {
        progressBar.setVisibility(View.VISIBLE);
        emptyViewContainer.removeAllViews();
        request = new OpenOfferRequest(new OffersResponse(getActivity()), new ApiCallback<OffersResponse>() {
            @Override
            public void onSuccess(int statusCode, OffersResponse response) {
                if (getView() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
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
                showEmptyState(errorCode == 1 ? 1 : errorCode == 4 ? 5 : 3);
            }
        });
        request.execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }

    private void showOffers(OffersResponse response) {
        ArrayList<OfferListItem> items = new ArrayList<>(response.getBanners());
        ArrayList<Offer> offers = response.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            items.add(offers.get(i));
            if (i % 3 == 2) {
                items.add(new AdListItem());
            }
        }
        // The survey issue adds its row (a JaldevelOffer) to items here and passes its Action
        // instead of null.
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("tag", TAG);
        offerList.setAdapter(new OffersAdapter(getActivity(), OfferListItem.TYPE_OFFER, items, extras, null));
    }

    /** 4: no offers left; otherwise an error with a retry. */
    private void showEmptyState(int state) {
        HashMap<String, Object> config = new HashMap<>();
        if (state == 4) {
            config.put("title", "Hey!");
            config.put("text", "You have availed all the available offers. We will be back with more soon.");
        } else {
            config.put("primary_callback", (View.OnClickListener) v -> loadOffers());
        }
        emptyViewContainer.addView(EmptyStateViews.createEmptyStateFromMap(state, getActivity(), null, config));
    }

    @Override
    public void onDestroyView() {
        if (request != null && request.task != null) {
            request.task.cancel(true);
        }
        super.onDestroyView();
    }
}
