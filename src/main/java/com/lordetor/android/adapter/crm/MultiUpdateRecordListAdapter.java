package com.lordetor.android.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The records a workflow step may update, one row each: every titled field as "title：value", and
 * a check mark on the one row chosen.
 */
public class MultiUpdateRecordListAdapter extends BaseAdapter {

    private final Context context;
    private final List<HashMap<String, String>> records;
    private final Map<String, String> titles;
    private int checkedPosition = -1;

    public MultiUpdateRecordListAdapter(Context context, List<HashMap<String, String>> records, Map<String, String> titles) {
        this.context = context;
        this.records = records;
        this.titles = titles;
    }

    public void setCheckedPosition(int position) {
        checkedPosition = position;
    }

    /** The chosen record, or null when none is chosen. */
    public HashMap<String, String> getCheckedData() {
        return checkedPosition < 0 ? null : records.get(checkedPosition);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> title : titles.entrySet()) {
            String value = records.get(position).get(title.getKey());
            text.append(text.length() == 0 ? "" : "\n").append(title.getValue()).append("：").append(value == null ? "" : value);
        }
        row.setText(text);
        row.setChecked(position == checkedPosition);
        return row;
    }
}
