package com.lordetor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.model.workteam.SharingHistory;
import com.lordetor.android.utils.image.ImageLoader;

import java.util.List;

/**
 * A record's sharing history: who shared it with whom, and when.
 */
public class EventShareAdapter extends BaseAdapter {

    private final Context context;
    private final List<SharingHistory> histories;

    public EventShareAdapter(Context context, List<SharingHistory> histories) {
        this.context = context;
        this.histories = histories;
    }

    @Override
    public int getCount() {
        return histories == null ? 0 : histories.size();
    }

    @Override
    public SharingHistory getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SharingHistory history = histories.get(position);
        return bindHistoryItem(context, convertView, parent, history.getSharedByAvatar(), history.getSharedBy(),
                context.getString(R.string.event_share_history_text, history.getSharedWith()), history.getSharedOn());
    }

    /** A row of a record's history: the person's avatar and name, what was done, and when. */
    static View bindHistoryItem(Context context, View convertView, ViewGroup parent, String avatar, String name,
                                String content, String time) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.record_history_item, parent, false);
        ImageView head = (ImageView) view.findViewById(R.id.record_history_item_head);
        if (avatar == null || avatar.isEmpty()) {
            head.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.loadImage(context, head, avatar, R.drawable.default_avatar, R.drawable.default_avatar);
        }
        ((TextView) view.findViewById(R.id.record_history_item_name)).setText(name);
        ((TextView) view.findViewById(R.id.record_history_item_content)).setText(content);
        ((TextView) view.findViewById(R.id.record_history_item_time)).setText(time);
        return view;
    }
}
