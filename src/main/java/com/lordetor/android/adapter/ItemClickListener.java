package com.lordetor.android.adapter;

import android.view.View;

import java.util.Map;

/**
 * A tap on one row of a record list, with the row's fields.
 */
public interface ItemClickListener {

    void onItemClick(View view, Map<String, String> row);
}
