/*
 * Shows fixed FAQ entries in an expandable list. onCreateView inflates the layout, then
 * onViewCreated sets the title, binds a FaqAdapter built from a new FAQ object, and logs an
 * analytics event whenever a question group is clicked. refresh has nothing to do, and updateTitle
 * requires HomeActivity as host.
 */
package app.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import analytics.Analytics;

import app.adapter.FaqAdapter;
import app.common.BaseFragment;
import app.common.Refreshable;

import util.Logger;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.HomeActivity;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.FAQ;

import java.util.HashMap;

public class FaqFragment extends BaseFragment implements Refreshable {
    private ExpandableListView faqList;
    public static final String TAG = Logger.tagFor(FaqFragment.class);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        updateTitle();
        faqList = (ExpandableListView)view.findViewById(R.id.expandable_list_view);
        FAQ faq = new FAQ();
        final FaqAdapter adapter = new FaqAdapter(getActivity(),faq);
        faqList.setAdapter(adapter);
        faqList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick (ExpandableListView parent, View v, int groupPosition, long id)
            {
                // Fires on every group click, both expanding and collapsing. Returning false lets
                // the list still toggle the group itself.
                trackFaqRead(String.valueOf(adapter.getGroup(groupPosition)), CashBoss.getUid());
                return false;
            }
        });

        faqList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Not consumed, so child clicks keep the list's default handling.
                return false;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);
        return rootView;
    }

    @Override
    public void refresh() {
        // The questions are fixed: nothing to reload.
    }

    @Override
    public void updateTitle() {
        ((HomeActivity)getActivity()).getSupportActionBar().setTitle(HomeActivity.titleFor(TAG));
    }

    /**
     * The title and user id are joined with "-" under one key, so question "Q1" and uid "u7" log
     * "Q1-u7". Any exception is caught and printed so logging can't break the click.
     */
    private void trackFaqRead(String title, String userId) {
        try {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("question_title-user_id", title + "-" + userId);
            Analytics.logEvent("FAQ_read", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
