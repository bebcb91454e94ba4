package com.lordetor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.model.AreaModel;
import com.lordetor.android.model.SubjectModel;

import java.util.List;

/**
 * One level of the subject or area tree, a row per node showing its label.
 */
public class MultiLinkageLookupAdapter extends BaseAdapter {

    private final Context context;
    private final String lookupEntity;
    private final List<AreaModel> areas;
    private final List<SubjectModel> subjects;

    public MultiLinkageLookupAdapter(Context context, String lookupEntity, List<AreaModel> areas, List<SubjectModel> subjects) {
        this.context = context;
        this.lookupEntity = lookupEntity;
        this.areas = areas;
        this.subjects = subjects;
    }

    private boolean isSubject() {
        return "Subject".equals(lookupEntity);
    }

    @Override
    public int getCount() {
        return isSubject() ? subjects.size() : areas.size();
    }

    @Override
    public Object getItem(int position) {
        return isSubject() ? subjects.get(position) : areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(isSubject() ? subjects.get(position).getLabel() : areas.get(position).getLabel());
        return view;
    }
}
