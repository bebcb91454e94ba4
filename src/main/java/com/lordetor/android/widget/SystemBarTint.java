package com.lordetor.android.widget;

import android.app.Activity;

/**
 * Colours the status bar above a screen.
 */
public class SystemBarTint {

    private final Activity activity;
    private int color;
    private boolean enabled = true;

    public SystemBarTint(Activity activity) {
        this.activity = activity;
    }

    public void setTintColor(int color) {
        this.color = color;
        apply();
    }

    public void setTintEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    private void apply() {
        if (enabled) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
