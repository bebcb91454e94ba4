package com.lordetor.android.utils.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through one click and drops the clicks that follow it within a
 * second, so that a double tap does not send a request twice.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long INTERVAL = 1000;
    private long lastClick;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick == 0 || now - lastClick >= INTERVAL) {
            lastClick = now;
            onSafeClick(v);
        }
    }

    protected abstract void onSafeClick(View v);
}
