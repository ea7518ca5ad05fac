/*
 * Picks a date of birth through the platform date picker, opened at today's date. The picked date
 * goes to the DateCallback as a "year-MM-dd" string only when it is before today. Otherwise the
 * callback gets a fixed field label and an error message. onCreateDialog stores today's year,
 * month and day, and onDateSet compares against them, so those fields hold real values only after
 * the dialog is created.
 */
package app.about;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DateOfBirthDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Today's date at dialog creation; the month is zero-based as in Calendar.
     */
    int currentYear;
    int currentMonth;
    int currentDay;
    private DateCallback listener;

    public interface DateCallback{
        void onDateResult(String date, String errorMsg);
    }

    public void setDateListener(DateCallback listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        currentDay = c.get(Calendar.DAY_OF_MONTH);
        currentMonth = month;
        currentYear = year;

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        this, year, month, currentDay);

        return dialog;
    }

    private void notifyInvalidDate(){
        // On refusal the first argument carries a label rather than a date, so callers tell the
        // two cases apart by a non-null errorMsg.
        if (listener != null)
            listener.onDateResult("Date of Birth", "Date of Birth should precede the current date");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        String day = Integer.toString(dayOfMonth);
        // The picker's month is zero-based, hence +1. Zero-based month 2 and day 5 become "03" and
        // "05".
        String month = Integer.toString(monthOfYear+1);

        if (monthOfYear+1 < 10) {
            month = "0" + month;
        }

        if (dayOfMonth < 10) {
            day = "0" + day;
        }

        // Whole dates are compared: only a day before today is accepted, anything else is refused.
        if (year < currentYear || (year == currentYear && (monthOfYear < currentMonth
                || (monthOfYear == currentMonth && dayOfMonth < currentDay)))) {
            String yearText = Integer.toString(year);
            if (listener != null) {
                // Only month and day are padded; the year is written as is.
                String date = yearText + "-" + month + "-" + day;
                listener.onDateResult(date, null);
            }
        } else {
            notifyInvalidDate();
        }
    }
}
