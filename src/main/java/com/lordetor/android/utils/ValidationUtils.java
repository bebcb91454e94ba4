package com.lordetor.android.utils;

import com.lordetor.android.layout.components.customizable.TextComponent;

/**
 * Checks on what the user or a call brings in.
 */
public class ValidationUtils {

    /** True for an 11-digit mobile number (13x to 19x). */
    public static boolean isMobile(String number) {
        return number != null && number.matches(TextComponent.MOBILE_PHONE_REGEXP);
    }
}
