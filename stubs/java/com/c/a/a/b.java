package com.c.a.a;

import com.joanzapata.android.iconify.Iconify;

/**
 * The code's name for android-iconify's Iconify; hands on to the served library.
 */
public class b {

    /** The code's name for Iconify.IconValue: each constant stands for the icon of the same name. */
    public enum a_2 {
        fa_check_square_o, fa_square_o, fa_angle_down, fa_angle_up, fa_share_alt, fa_long_arrow_left;

        Iconify.IconValue value() {
            return Iconify.IconValue.valueOf(name());
        }
    }
}
