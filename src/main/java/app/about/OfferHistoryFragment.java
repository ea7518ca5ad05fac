/*
 * Shows the user's offer history as a paged list. loadOffers requests page `page` with the user's
 * id and access token on the shared thread pool. Each success appends to `offers` and advances
 * `page`; the first success also creates the adapter and attaches the scroll listener, which then
 * asks for the next page as the user scrolls down. Failures either clear `hasMore` or, while the
 * list is still empty, replace it with an empty-state view whose button broadcasts a fragment
 * switch or calls refreshOffers. refreshOffers resets paging and needs onViewCreated to have set
 * `listView` first.
 */
package app.about;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import adapters.OfferHistoryAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.common.EmptyStateViews;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.OfferDetailsActivity;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;

import network.OfferHistoryRequest;
import network.OfferHistoryResponse;

import util.Logger;

public class OfferHistoryFragment extends ListFragment {

    public static final String TAG = Logger.tagFor(OfferHistoryFragment.class);

    private ListView listView;
    private OfferHistoryAdapter offerAdapter;
    private ArrayList<Offer> offers;
    private OfferHistoryRequest offersTask;
    /**
     * Cleared once a request fails with errorCode 404. While it is false, scrolling asks for no
     * more pages until refreshOffers sets it again.
     */
    private boolean hasMore = true;
    /**
     * Zero-based page number sent as pn. It advances only in onSuccess, so a page that failed is
     * asked for again on the next trigger.
     */
    private int page = 0;
    /**
     * Count of requests in flight. loadOffers raises it before execute and both callbacks lower
     * it. onScroll does nothing while it is non-zero, so scrolling never starts a second page
     * request alongside one that is running.
     */
    private int pendingRequests;

    /**
     * First visible position seen by the previous onScroll call, used to tell a downward scroll
     * from an upward one.
     */
    private int lastFirstVisible;
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (listView == null || pendingRequests != 0) {
                return;
            }

            if (view.getId() == listView.getId()) {
                final int currentFirstVisible = listView.getFirstVisiblePosition();

                // Loads only when the list moves down and the previous first row was a multiple of
                // 10. Going from 10 to 11 triggers a load; going from 11 to 12, or from 12 back to
                // 10, does not.
                if (currentFirstVisible > lastFirstVisible) {
                    if (lastFirstVisible % 10 == 0 && hasMore) {
                        loadOffers();
                    }
                }

                // Updated on every call, so the next comparison is against this position.
                lastFirstVisible = currentFirstVisible;
            }
        }
    };

    private void loadOffers() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pn", page);

        offersTask = new OfferHistoryRequest(new OfferHistoryResponse(getActivity()), new ApiCallback<OfferHistoryResponse>() {
            @Override
            public void onFailure(int errorCode, Throwable t) {
                pendingRequests--;
                // errorCode 404 ends paging. The empty state appears only when nothing has been
                // loaded, so a failure after earlier pages leaves the list as it is.
                if (errorCode == 404) {
                    hasMore = false;
                    if (offers.size() == 0) {
                        showEmptyState(4);
                    }
                } else if (offers.size() == 0) {
                    // For an empty list, the other codes map to empty-state types: 1 to 1, 4 to 5,
                    // and anything else to 3.
                    if (errorCode == 1)
                        showEmptyState(1);
                    else if (errorCode == 4)
                        showEmptyState(5);
                    else
                        showEmptyState(3);
                }
            }

            @Override
            public void onSuccess(int resultCode, OfferHistoryResponse result) {
                pendingRequests--;
                // The answer can arrive after the view is gone. The counter above is still lowered
                // so paging is not blocked, but the list is left untouched.
                if (getActivity() != null && getView() != null) {
                    offers.addAll(result.getOffers());

                    setListShown(true);
                    page++;

                    // The adapter wraps this same `offers` list, so later pages need only
                    // notifyDataSetChanged. Because the scroll listener is attached here, paging
                    // starts only after the first page arrives.
                    if (offerAdapter == null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("tag", TAG);
                        offerAdapter = new OfferHistoryAdapter(getActivity(), R.layout.rowitem_offer_history, offers, params);
                        setListAdapter(offerAdapter);
                        listView.setOnScrollListener(scrollListener);
                    } else {
                        offerAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Counted before execute so that onScroll sees the request as in flight.
        pendingRequests++;
        offersTask.setUid(CashBoss.getUid()).setParams(params).execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }

    private void refreshOffers() {
        setListShown(false);
        // An existing list is cleared in place because the adapter holds it. The first call
        // creates the list and leaves the scroll listener detached until onSuccess attaches it.
        if (offers != null)
            offers.clear();
        else {
            offers = new ArrayList<>();
            listView.setOnScrollListener(null);
        }
        if (offerAdapter != null)
            offerAdapter.notifyDataSetChanged();

        // Paging restarts at page 0 with hasMore set. The list stays hidden by setListShown(false)
        // until a callback shows it again.
        page = 0;
        hasMore = true;

        loadOffers();
    }

    private void showEmptyState(int state) {
        if (getActivity() != null && getView() != null) {
            setListShown(true);

            // Any earlier empty view is removed from its parent so that repeated failures do not
            // stack views.
            View empty = getListView().getEmptyView();
            if (empty != null) {
                ViewGroup parent = (ViewGroup) empty.getParent();
                parent.removeView(empty);
            }

            if (state == 4) {
                // Empty history: offer a button that switches to the offers page
                HashMap<String, Object> config = new HashMap<>();
                config.put("title", "");
                config.put("text", "You have not downloaded any offers yet!");
                config.put("image", R.drawable.ic_no_offer_history);
                config.put("primary_text", "START NOW");
                config.put("primary_callback", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Broadcasts the switch-fragment intent with page -1. getActivity() is
                        // checked again because the click can come after the fragment has
                        // detached.
                        Intent switchFragment = new Intent("in.welrotro.cashboss.SwitchFragment");
                        Bundle extras = new Bundle();
                        extras.putInt("page", -1);
                        switchFragment.putExtras(extras);

                        if (getActivity() != null)
                            getActivity().sendBroadcast(switchFragment);
                    }
                });

                empty = EmptyStateViews.createEmptyStateFromMap(state, getActivity(), null, config);
            } else {
                // Every other state offers a retry that reloads from page 0.
                View.OnClickListener callback = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshOffers();
                    }
                };
                empty = EmptyStateViews.createEmptyState(state, getActivity(), null, callback);
            }

            // The new view is added to the list's parent and becomes its empty view.
            ListView list = getListView();
            if (list != null) {
                ((ViewGroup) list.getParent()).addView(empty);
                list.setEmptyView(empty);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the running request's task, if there is one, when the fragment is destroyed.
        if (offersTask != null && offersTask.task != null) {
            offersTask.task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls back to the top after an offer launched another app. Any exception here is
        // recorded to Crashlytics instead of being thrown.
        try {
            if (OfferDetailsActivity.externalAppLaunched)
                listView.setSelectionAfterHeaderView();
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The flag is cleared after the reload, so each such return reloads once.
        if (OfferDetailsActivity.externalAppLaunched) {
            refreshOffers();
            OfferDetailsActivity.externalAppLaunched = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = getListView();
        // Rows get no padding, and dividers are one_dp high, truncated to whole pixels by the int
        // cast.
        listView.setPadding(0, 0, 0, 0);
        listView.setClipToPadding(false);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.light_gray)));
        listView.setDividerHeight((int) getResources().getDimension(R.dimen.one_dp));
    }
}
