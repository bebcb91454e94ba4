package com.lordetor.android.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * Lets the user pick a day, then the time of day when asked for, and hands on the choice as
 * "yyyy-MM-dd" or "yyyy-MM-dd HH:mm"; or a time of day alone, as "HH:mm".
 */
public class DatePickerUtils {

    /** Told the date (and time) the user picked. */
    public interface DateSelectListener {
        void onDateSelected(String date);
    }

    public static void show(final Context context, final boolean withTime, final DateSelectListener listener) {
        final Calendar now = Calendar.getInstance();
        new DatePickerDialog(context, (dayView, year, month, day) -> {
            final String date = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
            if (!withTime) {
                listener.onDateSelected(date);
                return;
            }
            new TimePickerDialog(context, (timeView, hour, minute) -> listener.onDateSelected(
                    date + String.format(Locale.CHINA, " %02d:%02d", hour, minute)),
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Lets the user pick a time of day, handed on as "HH:mm". */
    public static void showTimePicker(Context context, final DateSelectListener listener) {
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(context, (timeView, hour, minute) -> listener.onDateSelected(
                String.format(Locale.CHINA, "%02d:%02d", hour, minute)),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    /** The same, the choice written into the target field. */
    public static void show(Context context, boolean withTime, final EditText target) {
        show(context, withTime, date -> target.setText(date));
    }
}
