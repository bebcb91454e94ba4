package com.lordetor.android.utils;

import android.widget.ImageView;

/**
 * Shows on a voice note's icon whether the note plays: the icon is selected while it does.
 */
public class ImageCallback {

    private final ImageView icon;

    public ImageCallback(ImageView icon) {
        this.icon = icon;
    }

    public void onPlay() {
        icon.setSelected(true);
    }

    public void onStop() {
        icon.setSelected(false);
    }
}
