/*
 * Keeps a row of inflated TextView tabs in step with a ViewPager. setViewPager registers the strip
 * for the pager's page events and builds one tab per adapter page. A tap moves the pager and
 * reports onTabSelected. The pager's own events update the highlighted tab and are passed on,
 * first to the PageChangeCallback and then to the plain listener. Both receivers are optional and
 * can be set before or after setViewPager.
 */
package in.welrotro.cashboss.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import in.welrotro.cashboss.R;

/**
 * A row of tabs, one for each page of a ViewPager, titled with the adapter's page titles. The tab
 * of the current page is selected, and tapping a tab selects its page.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Wraps the three ViewPager events together with onTabSelected, which fires only on a tab tap,
     * after the pager has been asked to move.
     */
    public interface PageChangeCallback {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);

        void onTabSelected(int position);
    }

    private PageChangeCallback callback;
    /**
     * A second, independent receiver of the same page events; setting it does not replace
     * callback.
     */
    private ViewPager.OnPageChangeListener listener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        // The pager must already have an adapter, because its count and titles are read below;
        // removeAllViews drops tabs from any earlier call so the row matches the current adapter.
        pager.addOnPageChangeListener(this);
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Copied into a final local because the click lambda captures it.
            final int position = i;
            // Inflated with attachToRoot false and added by addView below; the layout's root must
            // be a TextView or the cast fails.
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_strip_item, this, false);
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setOnClickListener(v -> {
                pager.setCurrentItem(position);
                if (callback != null) {
                    callback.onTabSelected(position);
                }
            });
            addView(tab);
        }
        // Marks the tab of the page already shown, since no onPageSelected arrives for it.
        selectTab(pager.getCurrentItem());
    }

    public void setPageChangeCallback(PageChangeCallback callback) {
        this.callback = callback;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is updated, so exactly one tab is selected when position is in range and
            // none otherwise.
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (callback != null) {
            callback.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The highlight changes before either receiver hears of the event.
        selectTab(position);
        if (callback != null) {
            callback.onPageSelected(position);
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (callback != null) {
            callback.onPageScrollStateChanged(state);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
