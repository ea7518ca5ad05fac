package util;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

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

    /** A server time "yyyy-MM-dd HH:mm:ss" as the time since then ("5 minutes ago"); other text as it is. */
    public static CharSequence formatTime(String time) {
        if (time == null) {
            return null;
        }
        try {
            long then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
            return DateUtils.getRelativeTimeSpanString(then, currentTime(), DateUtils.MINUTE_IN_MILLIS);
        } catch (ParseException e) {
            return time;
        }
    }
}
