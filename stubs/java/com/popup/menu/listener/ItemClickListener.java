package com.popup.menu.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stand-in for the popup library's item-click listener (the code imports it under a dozen package
 * names, all pointed here): the chosen item of a popup list.
 */
public interface ItemClickListener {

    void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
