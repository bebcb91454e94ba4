package com.lordetor.android.adapter.crm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.model.generic.DraftRecordEntity;
import com.lordetor.android.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved drafts, a row each with the draft's entity and when it was last saved; a tap on a row
 * goes to the item listener with its draft.
 */
public class DraftRecordAdapter extends BaseAdapter {

    /** A tap on a draft's row. */
    public interface ItemClickListener {
        void onItemClick(View view, DraftRecordEntity draft);
    }

    private final Context context;
    private final List<DraftRecordEntity> drafts = new ArrayList<DraftRecordEntity>();
    private ItemClickListener listener;

    public DraftRecordAdapter(Context context, List<DraftRecordEntity> drafts) {
        this.context = context;
        this.drafts.addAll(drafts);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /** Adds a further page of drafts. */
    public void load(List<DraftRecordEntity> more) {
        drafts.addAll(more);
        notifyDataSetChanged();
    }

    /** Shows these drafts instead. */
    public void refresh(List<DraftRecordEntity> list) {
        drafts.clear();
        drafts.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return drafts.size();
    }

    @Override
    public DraftRecordEntity getItem(int position) {
        return drafts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DraftRecordEntity draft = drafts.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityUtils.dipToPx(context, 12);
        row.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(context);
        label.setText(draft.getEntityLabel() != null ? draft.getEntityLabel() : draft.getEntityName());
        label.setTextSize(16);
        label.setTextColor(0xFF333333);
        TextView time = new TextView(context);
        time.setText(draft.getModifiedOn());
        time.setTextColor(0xFF888888);
        row.addView(label);
        row.addView(time);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, draft);
                }
            }
        });
        return row;
    }
}
