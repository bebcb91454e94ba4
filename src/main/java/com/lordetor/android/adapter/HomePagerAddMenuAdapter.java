package com.lordetor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.model.MobileNavMenu;

import java.util.ArrayList;

/**
 * The rows of the home grid's chooser: the menus on the home page, the "未添加" bar (at
 * searchCount), then the menus not added. A menu moved above the bar is on the home page.
 */
public class HomePagerAddMenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<MobileNavMenu> items;
    private final MobileNavMenu divider;

    public HomePagerAddMenuAdapter(Context context, ArrayList<MobileNavMenu> items, int searchCount) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.divider = items.get(searchCount);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MobileNavMenu getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Moves the menu from one row to another. */
    public void insert(MobileNavMenu item, int from, int to) {
        items.remove(from);
        items.add(to, item);
        notifyDataSetChanged();
    }

    /** Takes the menu from its row to the other side of the bar: off the home page, or onto its end. */
    public void addAndremove(MobileNavMenu item, int position) {
        if (item == divider) {
            return;
        }
        boolean onHomePage = position < items.indexOf(divider);
        items.remove(position);
        items.add(onHomePage ? items.indexOf(divider) + 1 : items.indexOf(divider), item);
    }

    /** The menus above the bar, in their order. */
    public ArrayList<MobileNavMenu> getSelectedFieldsList() {
        return new ArrayList<MobileNavMenu>(items.subList(0, items.indexOf(divider)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        MobileNavMenu item = getItem(position);
        row.setText(item.getMenuLabel());
        row.setBackgroundColor(item == divider ? 0xFFEEEEEE : 0xFFFFFFFF);
        return row;
    }
}
