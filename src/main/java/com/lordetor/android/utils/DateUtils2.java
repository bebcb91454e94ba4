package com.lordetor.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server writes them: "yyyy-MM-dd HH:mm:ss", or its first part at a coarser
 * precision (year, month, day, hour, minute).
 */
public class DateUtils2 {

    /** The date, or null when the text is no server date-time. */
    public static Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** A date the user picked ("yyyy-MM-dd[ HH:mm[:ss]]") as the server writes it; other text as it is. */
    public static String format(String text) {
        Date date = DateUtils.parse(text);
        return date == null ? text : formatDateTime(date);
    }

    /** A date the user picked ("yyyy-MM-dd[ HH:mm[:ss]]") as the server writes its day; other text as it is. */
    public static String formatDate(String text) {
        Date date = DateUtils.parse(text);
        return date == null ? text : formatDate(date);
    }

    public static String formatYear(Date date) {
        return formatAt(date, 1);
    }

    public static String formatYearMonth(Date date) {
        return formatAt(date, 2);
    }

    public static String formatDate(Date date) {
        return formatAt(date, 3);
    }

    public static String formatDateHour(Date date) {
        return formatAt(date, 4);
    }

    public static String formatDateHourMinute(Date date) {
        return formatAt(date, 5);
    }

    public static String formatDateTime(Date date) {
        return formatAt(date, 6);
    }

    /** The date at a precision from 1 (year) to 6 (second). */
    public static String formatAt(Date date, int precision) {
        String[] patterns = {"yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"};
        return new SimpleDateFormat(patterns[precision - 1], Locale.CHINA).format(date);
    }
}
