package com.lordetor.android.activity.statisticanalysis;

/**
 * A view that the tab bar shows in its pop-up: told when it is shown and hidden.
 */
public interface PopupContent {

    void onShow();

    void onHide();
}
