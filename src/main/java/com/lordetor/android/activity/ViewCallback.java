package com.lordetor.android.activity;

import android.view.View;

/**
 * Told that a page built from the server's layout is ready, with its view (null where the page
 * builds its own views afterwards).
 */
public interface ViewCallback {
    void onViewReady(View view);
}
