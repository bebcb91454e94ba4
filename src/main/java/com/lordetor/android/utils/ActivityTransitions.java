package com.lordetor.android.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * The animations of opening and closing a screen.
 */
public class ActivityTransitions {

    public static void enter(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void exit(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /** Opens the screen of the given class with the intent, and animates the opening. */
    public static void startActivity(Intent intent, Activity from, Class<?> screen) {
        intent.setClass(from, screen);
        from.startActivity(intent);
        enter(from);
    }
}
