package com.iconfont.android.drawable;

import com.joanzapata.android.iconify.Iconify;

/**
 * The code's name for android-iconify's Iconify; hands on to the served library.
 */
public class IconFont {

    /** The code's name for Iconify.IconValue: each constant stands for the icon of the same name. */
    public enum FontAwesomeIcon {
        fa_check_square_o, fa_square_o;

        Iconify.IconValue value() {
            return Iconify.IconValue.valueOf(name());
        }
    }
}
