/*
 * Shows a list of competitions, reloaded from the network each time the fragment resumes. onResume
 * calls refresh, which clears the shared list and shows the progress bar. It then either starts
 * loadCompetitions, when the boolean preference "competition" is true, or shows the fixed
 * "Unavailable" empty state. The request callbacks fill the same list, create the adapter on the
 * first success and only notify it afterwards. Failures and empty results go through
 * showEmptyState, which swaps the list's empty view inside a placeholder container. onDestroy
 * cancels the request still held in the loader field.
 */
package app.about;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import prefs.PreferenceStore;

import app.adapter.CompetitionAdapter;
import app.common.BaseFragment;
import app.common.EmptyStateViews;
import app.common.Refreshable;

import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.Competition;

import java.util.ArrayList;
import java.util.HashMap;

import network.CompetitionsRequest;
import network.CompetitionsResponse;

public class CompetitionFragment extends BaseFragment implements Refreshable {
    /**
     * The same list object is handed to the adapter when it is created, so each clear or addAll
     * here is followed by notifyDataSetChanged.
     */
    ArrayList<Competition> competitions = new ArrayList<>();
    CompetitionAdapter adapter;

    ListView competitionList;
    ProgressBar progressBar;
    ViewGroup emptyViewContainer;
    /**
     * Holds the most recent request so onDestroy can cancel its task; each load replaces it.
     */
    private CompetitionsRequest loader;
    public static final String TAG = Logger.tagFor(CompetitionFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_competition, container, false);
        // updateTitle casts the host to HomeActivity, so this fragment only works inside that
        // activity.
        updateTitle();

        competitionList = (ListView)rootView.findViewById(android.R.id.list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // showEmptyState removes and adds empty views inside this container.
        emptyViewContainer = (ViewGroup) rootView.findViewById(R.id.empty_view_placeholder);
        return rootView;
    }

    private void loadCompetitions() {
        // Both callbacks return early when getActivity() or getView() is null, so a late response touches no
        // widgets.
        loader = new CompetitionsRequest(new CompetitionsResponse(getActivity()), new ApiCallback<CompetitionsResponse>() {
            @Override
            public void onFailure(int errorCode, Throwable error) {
                if (CompetitionFragment.this.getActivity() == null || getView() == null)
                    return;
                // Hidden here so a failed load never leaves the spinner running beside the empty
                // state.
                progressBar.setVisibility(View.GONE);

                // Maps the request's error code to the empty state type to show
                switch (errorCode) {
                    case 1:
                        showEmptyState(1);
                        break;

                    case 2:
                        showEmptyState(3);
                        break;

                    case 4:
                        showEmptyState(5);
                        break;

                    case 404:
                        showEmptyState(4);
                        break;

                    default:
                        showEmptyState(3);
                        break;
                }
            }

            @Override
            public void onSuccess(int errorCode, CompetitionsResponse response) {
                if (CompetitionFragment.this.getActivity() == null || getView() == null)
                    return;
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);

                // The list's empty-view handling can leave the list hidden, so it is made visible
                // again before items are added.
                if (competitionList.getVisibility() == View.GONE)
                    competitionList.setVisibility(View.VISIBLE);

                // Appends to the list; earlier items are gone only because refresh cleared the
                // list before starting this load.
                competitions.addAll(response.getCompetitions());
                // An empty result still falls through to the adapter code below, so the list is
                // bound or notified even while the empty state shows.
                if (competitions == null || competitions.size() == 0) {
                    showEmptyState(4);
                }
                // The adapter is built once with a params map carrying this fragment's TAG; later
                // loads only notify it.
                if (adapter == null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("tag", TAG);

                    adapter = new CompetitionAdapter(getActivity(), R.layout.row_competition_listitem, competitions, params);
                    competitionList.setAdapter(adapter);

                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The request is given the app-wide uid, access token and thread pool; its callbacks above
        // run when it finishes.
        loader.setUid(CashBoss.getUid()).execute(CashBoss.getUid(), CashBoss.getAccessToken(), CashBoss.getThreadPool());
    }


    @Override
    public void onDestroy () {
        // Cancels only when a request has been made and its task exists; cancel(true) allows a
        // running task to be interrupted.
        if (loader != null && loader.task != null)
            loader.task.cancel(true);
        super.onDestroy();
    }

    public void refresh() {
        // Any empty view from the last attempt is hidden before reloading.
        View emptyView = competitionList.getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        competitions.clear();
        // The list is told at once, or its next layout finds the adapter changed unannounced.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Stays visible until a callback or showEmptyState hides it.
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceStore.getPrefs(CashBoss.getAppContext());

        // A missing preference counts as false, so no request is made and type 999 shows.
        if (prefs.getBoolean("competition", false)) {
            loadCompetitions();
        } else {
            showEmptyState(999);
        }
    }


    @Override
    public void updateTitle() {
        ((HomeActivity)getActivity()).getSupportActionBar().setTitle(HomeActivity.titleFor(TAG));
    }

    @Override
    public void onResume () {
        super.onResume ();
        // Runs on every resume, so returning to this screen always starts from an empty list.
        refresh();
    }


    /**
     * Builds a new empty view for errorType: types 4 and 999 get fixed title, text and image maps,
     * and every other type gets a retry listener that calls refresh. The new view replaces the old
     * one in the container and is registered as the list's empty view, so the list shows it while
     * it has no items.
     */
    private void showEmptyState(int errorType) {
        // Goes on when attached with a view, or whenever the list exists
        if ((getActivity() == null || getView() == null) && competitionList == null)
            return;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        View emptyView = competitionList.getEmptyView();
        emptyViewContainer.removeView(emptyView);

        switch (errorType) {
            case 4: {
                HashMap<String, Object> props = new HashMap<String, Object>();
                props.put("title", "Hey!");
                props.put("text", "You have availed all the available offers. We will be back with more soon.");
                props.put("image", R.drawable.ic_ev_yes_coupons);
                emptyView = EmptyStateViews.createEmptyStateFromMap(errorType, getActivity(), null, props);
                break;
            }
            case 999:
                HashMap<String, Object> props = new HashMap<String, Object>();
                props.put("title", "Unavailable");
                props.put("text", "Sorry, there is no competition running right now");
                props.put("image", R.drawable.ic_no_recharges);
                emptyView = EmptyStateViews.createEmptyStateFromMap(errorType, getActivity(), null, props);
                break;

            default:
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refresh();
                    }
                };
                emptyView = EmptyStateViews.createEmptyState(errorType, getActivity(), null, onClickListener);
                break;
        }

        // Makes the new view fill the placeholder container.
        emptyView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        emptyViewContainer.addView(emptyView);
        competitionList.setEmptyView(emptyView);
    }
}
