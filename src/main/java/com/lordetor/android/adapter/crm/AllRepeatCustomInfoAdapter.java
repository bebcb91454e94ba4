package com.lordetor.android.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The records a duplicate check found, one row each with its compared fields; a tap selects or
 * unselects the record, and the listener gets the ids of all selected records.
 */
public class AllRepeatCustomInfoAdapter extends BaseAdapter {

    /** Told the selected records' ids each time the selection changes. */
    public interface SelectionListener {
        void onSelectionChanged(List<String> selectedIds);
    }

    private final Context context;
    private final Map<String, String> title;
    private final List<Map<String, String>> data;
    private final String idField;
    private final SelectionListener listener;
    private final List<String> selectedIds = new ArrayList<String>();

    public AllRepeatCustomInfoAdapter(Context context, Map<String, String> title, List<Map<String, String>> data,
                                      String idField, SelectionListener listener) {
        this.context = context;
        this.title = title;
        this.data = data;
        this.idField = idField;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        Map<String, String> record = data.get(position);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : title.entrySet()) {
            String value = record.get(field.getKey());
            text.append(text.length() == 0 ? "" : "\n").append(field.getValue()).append("：").append(value == null ? "" : value);
        }
        row.setText(text);
        final String id = record.get(idField);
        row.setChecked(selectedIds.contains(id));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedIds.remove(id)) {
                    selectedIds.add(id);
                }
                row.setChecked(selectedIds.contains(id));
                listener.onSelectionChanged(new ArrayList<String>(selectedIds));
            }
        });
        return row;
    }
}
