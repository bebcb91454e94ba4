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

    /** Whether the text holds an emoji picture (one outside the system's own face codes). */
    public static boolean containsEmoji(String text) {
        for (int i = 0; text != null && i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int c = text.codePointAt(i);
            if (c >= 0x1F000 || (c >= 0x2600 && c <= 0x27BF)) {
                return true;
            }
        }
        return false;
    }
}
