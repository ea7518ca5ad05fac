package in.welrotro.cashboss.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that holds back its adapter until it is attached to a window, and whose swiping can be
 * switched off.
 */
public class CustomViewPager extends ViewPager
{
    PagerAdapter pendingAdapter;
    boolean attached = false;
    boolean swipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void storePendingAdapter(PagerAdapter adapter)
    {
        pendingAdapter = adapter;
    }

    public OnTouchInterceptListener getOnTouchInterceptListener()
    {
        return null;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Applies an adapter that setAdapter stored before attachment. It runs before attached is
        // set, so this call goes straight to the superclass. It is applied once, so a later
        // reattach keeps the adapter set since.
        if (pendingAdapter != null)
        {
            super.setAdapter(pendingAdapter);
            pendingAdapter = null;
        }

        attached = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // While swiping is disabled, touches are neither intercepted nor consumed, so they pass on
        // to other views.
        if (!swipeEnabled)
            return false;

        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from the superclass is treated as "not intercepted"
            // instead of propagating.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!swipeEnabled)
            return false;

        try
        {
            return super.onTouchEvent(ev);
        }
        catch (Exception e)
        {
            // Any exception here is swallowed and the event is reported as not handled.
            return false;
        }
    }

    // Until attached to a window, the adapter is only stored and applied later.
    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        if (attached)
            super.setAdapter(adapter);
        else
            storePendingAdapter(adapter);
    }

    public void setOnTouchInterceptListener(OnTouchInterceptListener listener)
    {
    }

    public void setSwipeState(boolean enabled)
    {
        swipeEnabled = enabled;
    }

    public void setSwipeable(boolean enabled)
    {
    }

    public interface OnTouchInterceptListener
    {
    }
}
