package com.lordetor.android.widget.quickaction;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.popup.menu.listener.ItemClickListener;

import java.util.List;

/**
 * A popup list of choices opened from a view, with an optional title; the chosen item goes to
 * the listener and the popup closes.
 */
public class QuickActionPopup {

    public static void show(Context context, View anchor, List<String> items, String title,
                                   ItemClickListener listener) {
        show(context, anchor, items, title, null, listener);
    }

    /** The same, with the item equal to selected shown as the current choice. */
    public static void show(Context context, View anchor, List<String> items, String title, String selected,
                                   final ItemClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        String[] labels = items.toArray(new String[0]);
        builder.setSingleChoiceItems(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
                labels), items.indexOf(selected), null);
        final AlertDialog dialog = builder.show();
        ListView list = dialog.getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
    }
}
