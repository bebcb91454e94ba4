package com.lordetor.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Fills what the record list's own binding leaves to the screen, for each row as it is shown.
 */
public interface ItemBinder {

    void bindView(int position, View view, ViewGroup parent, Map<String, String> row);
}
