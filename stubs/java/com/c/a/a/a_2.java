package com.c.a.a;

import android.content.Context;

import com.joanzapata.android.iconify.IconDrawable;

/**
 * The code's name for android-iconify's IconDrawable; hands on to the served library.
 */
public class a_2 extends IconDrawable {

    public a_2(Context context, b.a_2 icon) {
        super(context, icon.value());
    }

    /** colorRes */
    public a_2 c(int colorRes) {
        colorRes(colorRes);
        return this;
    }

    /** sizeDp */
    public a_2 a(int sizeDp) {
        sizeDp(sizeDp);
        return this;
    }
}
