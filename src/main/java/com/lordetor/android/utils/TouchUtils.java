package com.lordetor.android.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Where a touch falls on the screen.
 */
public class TouchUtils {

    /** Whether the touch lies within the view's area on the screen. */
    public static boolean isInRangeOfView(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x < location[0] + view.getWidth() && y >= location[1] && y < location[1] + view.getHeight();
    }
}
