package com.lordetor.android.utils;

import android.content.Context;

/**
 * Sizes in pixels of this screen.
 */
public class DensityUtils {

    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
