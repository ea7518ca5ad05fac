/*
 * Gathers the screens' shared set-up: the action bar mode, releasing view backgrounds when a
 * screen closes, showing a field error with the keyboard hidden, and turning server timestamps
 * into relative text. Every method is static and keeps no state, and formatTime reads the clock
 * through currentTime.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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
        // Only AppCompat screens have a support action bar; a theme without one gives null, and
        // then the call does nothing.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** A full-screen start screen: no action bar. */
    public static void configure(Activity activity) {
        // The second call returns the same bar the condition has just found non-null.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
    }

    /** Detaches the backgrounds of a closing screen's views so they don't hold on to it. */
    public static void releaseViews(View view) {
        // A null root is ignored.
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the drawable's callback removes its reference back to the view, and through
            // the view to the screen.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Depth-first: every descendant of a ViewGroup is visited, leaves included.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Shows error in textView and moves the focus to the input it is about. */
    public static void showFieldError(Activity activity, String error, EditText input, TextView textView) {
        // Hides the keyboard before focus moves, because hideKeyboard works from whichever view
        // has focus at that moment and does nothing when none has.
        hideKeyboard(activity);
        input.requestFocus();
        textView.setText(error);
        textView.setVisibility(View.VISIBLE);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** A server time "yyyy-MM-dd HH:mm:ss" as the time since then ("5 minutes ago"); other text as it is. */
    public static CharSequence formatTime(String time) {
        // A null time gives null back rather than a parse error.
        if (time == null) {
            return null;
        }
        try {
            // The fixed locale keeps parsing the same on every device; "2020-01-01 10:00:00" seen
            // two hours later reads like "2 hours ago", and a minute is the finest unit shown.
            long then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
            return DateUtils.getRelativeTimeSpanString(then, currentTime(), DateUtils.MINUTE_IN_MILLIS);
        } catch (ParseException e) {
            // Text in any other shape, such as "Yesterday", comes back unchanged.
            return time;
        }
    }
}
