/*
 * Hosts a two-page tabbed pager of offer lists. onViewCreated attaches an OfferTabsAdapter, built
 * on the child fragment manager, to the ViewPager, links the pager to a PagerSlidingTabStrip and
 * opens it on currentTab. The adapter creates each page fragment on first request and caches it in
 * this fragment's fields. A listener on the tab strip logs an analytics event when the second page
 * is selected, while the PageChangeCallback methods here do nothing.
 */
package in.welrotro.cashboss.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.Analytics;
import app.about.OfferHistoryFragment;
import app.about.OffersFragment;
import app.common.BaseFragment;

import util.Logger;

import in.welrotro.cashboss.R;
import in.welrotro.cashboss.activities.OfferDetailsActivity;
import in.welrotro.cashboss.widgets.PagerSlidingTabStrip;

public class HomeFragment extends BaseFragment implements PagerSlidingTabStrip.PageChangeCallback {

    public static final String TAG = Logger.tagFor(HomeFragment.class);
    /**
     * Start page, read once in onViewCreated; assign it before the view is created to open another
     * tab. No page-change handler in this class writes the current page back into it.
     */
    public int currentTab = 0;
    ViewPager viewPager;

    /**
     * Null until OfferTabsAdapter.getItem first asks for this position, then reused on every later
     * request.
     */
    private Fragment offersFragment;
    private Fragment historyFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so the static flag is set to true again each time this view
        // is rebuilt.
        OfferDetailsActivity.externalAppLaunched = true;

        PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.pager);
        OfferTabsAdapter adapter = new OfferTabsAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Must follow setAdapter, because a ViewPager with no adapter ignores the requested item.
        viewPager.setCurrentItem(currentTab);
        // With only two pages, a limit of 2 keeps both page fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(viewPager);
        tabs.setPageChangeCallback(this);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // the second tab holds the offer history
                if (position == 1) {
                    Analytics.logEvent("history_viewed", null);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int page) {

    }

    /**
     * ViewPager clamps out-of-range numbers, so 5 selects page 1 and -1 selects page 0. Called
     * before onViewCreated, viewPager is still null; the NullPointerException is logged instead of
     * propagating.
     */
    public void selectPage(int pageNo) {
        try {
            viewPager.setCurrentItem(pageNo);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onTabSelected(int index) {

    }


    /**
     * Inner (non-static) class so getItem can fill the outer fragment's cache fields. The titles
     * array alone sets getCount, so a new title needs a matching case in getItem at the same
     * index.
     */
    public class OfferTabsAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"Available Offers", "Offer History"};

        public OfferTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position of 2 or more throws ArrayIndexOutOfBoundsException.
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position other than 0 or 1. FragmentPagerAdapter calls getItem
            // only when its FragmentManager holds no fragment for that position.
            Fragment f = null;
            switch (position) {
                case 0:
                    if (offersFragment == null) {
                        offersFragment = new OffersFragment();
                    }
                    f = offersFragment;
                    break;
                case 1:
                    if (historyFragment == null) {
                        historyFragment = new OfferHistoryFragment();
                    }
                    f = historyFragment;
                    break;
            }
            return f;
        }

    }
}
