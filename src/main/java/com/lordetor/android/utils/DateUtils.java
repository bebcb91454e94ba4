package com.lordetor.android.utils;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current time and day as the app sends them, dates read back from the server's text, and a
 * date-time shown on a view.
 */
public class DateUtils {

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** Today, as "yyyy-MM-dd". */
    public static String getToday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /** A date-time ("yyyy-MM-dd HH:mm[:ss]") or a day ("yyyy-MM-dd"); null when it is neither. */
    public static Date parse(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
            } catch (ParseException | NullPointerException e) {
                // the next pattern
            }
        }
        return null;
    }

    /**
     * Shows the server's date-time on the view: to the minute when the character after the day
     * (separator) is the space before a time, else the day alone.
     */
    public static void setDateText(TextView view, String dateTime, String separator) {
        if (dateTime == null) {
            view.setText("");
        } else if (" ".equals(separator) && dateTime.length() >= 16) {
            view.setText(dateTime.substring(0, 16));
        } else {
            view.setText(dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime);
        }
    }
}
