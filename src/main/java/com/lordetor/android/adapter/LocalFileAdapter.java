package com.lordetor.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.R;

import java.io.File;
import java.util.List;

/**
 * The rows of the local file browser: each entry's name, a folder's in blue.
 */
public class LocalFileAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> names;
    private final List<String> paths;

    public LocalFileAdapter(Context context, List<String> names, List<String> paths) {
        this.context = context;
        this.names = names;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.local_file_item, parent, false));
        view.setText(names.get(position));
        view.setTextColor(new File(paths.get(position)).isDirectory() ? Color.parseColor("#FF1E88E5") : Color.parseColor("#FF333333"));
        return view;
    }
}
