package com.iconfont.android.drawable;

import android.content.Context;

/**
 * The code's name for android-iconify's IconDrawable (a FontAwesome icon as a drawable); hands on
 * to the served library.
 */
public class IconDrawable extends com.joanzapata.android.iconify.IconDrawable {

    public IconDrawable(Context context, IconFont.FontAwesomeIcon icon) {
        super(context, icon.value());
    }

    /** The icon's colour, given as a colour resource. */
    @Override
    public IconDrawable color(int colorRes) {
        colorRes(colorRes);
        return this;
    }

    /** The icon's size in dp. */
    public IconDrawable size(int sizeDp) {
        sizeDp(sizeDp);
        return this;
    }
}
