package util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Set-up shared by the screens.
 */
public class ActivityHelper {

    /** A sub-screen: its action bar shows Up, which the screen handles as android.R.id.home. */
    public static void setup(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public static void setUp(Activity activity) {
        setup(activity);
    }

    public static void applyDefaults(Activity activity) {
        setup(activity);
    }

    /** A full-screen start screen: no action bar. */
    public static void configure(Activity activity) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
    }

    /** Detaches the backgrounds of a closing screen's views so they don't hold on to it. */
    public static void releaseViews(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
