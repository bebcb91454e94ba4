package com.lordetor.android.utils;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * A list stored joined by the separator, with no separator left at either end, so that
     * splitting it gives no empty first or last piece; null gives empty.
     */
    public static String replaceSeparator(String text, String separator) {
        String list = text == null ? "" : text;
        while (list.startsWith(separator)) {
            list = list.substring(separator.length());
        }
        while (list.endsWith(separator)) {
            list = list.substring(0, list.length() - separator.length());
        }
        return list;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
