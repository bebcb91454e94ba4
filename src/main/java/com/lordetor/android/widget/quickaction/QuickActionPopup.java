package com.lordetor.android.widget.quickaction;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lordetor.android.model.RecordMenu;
import com.lordetor.android.widget.morewindow.MoreWindowItem;
import com.popup.menu.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of choices opened from a view, with an optional title; the chosen item goes to
 * the listener and the popup closes.
 */
public class QuickActionPopup {

    /** A "new" menu: the tapped item reaches the listener as a view tagged with the item's label. */
    public static void show(Context context, View anchor, final List<com.lordetor.android.model.CreateEventItemInfo> items,
                            final View.OnClickListener listener) {
        List<String> labels = new java.util.ArrayList<String>();
        for (com.lordetor.android.model.CreateEventItemInfo item : items) {
            labels.add(item.getMenuLabel());
        }
        show(context, anchor, labels, null, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setTag(items.get(position).getMenuLabel());
                listener.onClick(view);
            }
        });
    }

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

    /**
     * A record's "new" menu: each group heading (a parent entry) shows as a "------" line; a tapped
     * item reaches the listener as a view tagged with the item's label.
     */
    public static void showRecordMenu(Context context, View anchor, final List<RecordMenu> menus,
                                      final View.OnClickListener listener) {
        List<String> labels = new ArrayList<String>();
        for (RecordMenu menu : menus) {
            labels.add(menu.isParent() ? "------" : menu.getMenuLabel());
        }
        show(context, anchor, labels, null, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!menus.get(position).isParent()) {
                    view.setTag(menus.get(position).getMenuLabel());
                    listener.onClick(view);
                }
            }
        });
    }

    /** A "new" menu of entries: a tapped entry reaches the listener as a view tagged with its key. */
    public static void show(Context context, View anchor, final ArrayList<MoreWindowItem> items,
                            final View.OnClickListener listener) {
        List<String> labels = new ArrayList<String>();
        for (MoreWindowItem item : items) {
            labels.add(item.getLabel());
        }
        show(context, anchor, labels, null, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setTag(items.get(position).getKey());
                listener.onClick(view);
            }
        });
    }
}
