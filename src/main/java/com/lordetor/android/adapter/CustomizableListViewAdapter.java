package com.lordetor.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.CustomizableListViewJsonEntity;
import com.lordetor.android.utils.DensityUtils;

import java.util.Map;

/**
 * The records of a laid-out list (mobileApp/queryCustomizableListView), one card a record with a
 * line a field of the list's section, as "label：value" when the field names are shown. A tap on a
 * card goes to the item listener; a tap on a field with a listener of its own goes to that one.
 */
public class CustomizableListViewAdapter extends BaseAdapter {

    private final Context context;
    private final CustomizableListViewJsonEntity entity;
    private final ItemClickListener itemClickListener;
    private final Map<String, ItemClickListener> fieldClickListeners;
    private final boolean numbered;
    private final boolean headerVisible;

    public CustomizableListViewAdapter(Context context, CustomizableListViewJsonEntity entity, ItemClickListener itemClickListener,
                                       Map<String, ItemClickListener> fieldClickListeners, boolean numbered, boolean headerVisible) {
        this.context = context;
        this.entity = entity;
        this.itemClickListener = itemClickListener;
        this.fieldClickListeners = fieldClickListeners;
        this.numbered = numbered;
        this.headerVisible = headerVisible;
    }

    @Override
    public int getCount() {
        return entity.getData() == null ? 0 : entity.getData().size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return entity.getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String, String> row = getItem(position);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xFFFFFFFF);
        int padding = DensityUtils.dipToPx(context, 10);
        card.setPadding(padding, padding, padding, padding);
        if (numbered) {
            addLine(card, (position + 1) + ".");
        }
        for (final CustomizableLayoutField field : entity.getSection().getFields()) {
            String value = row.get(field.getFieldName());
            TextView line = addLine(card, headerVisible ? field.getDisplayLabel() + "：" + (value == null ? "" : value) : value);
            final ItemClickListener fieldListener = fieldClickListeners == null ? null : fieldClickListeners.get(field.getFieldName());
            if (fieldListener != null) {
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fieldListener.onItemClick(v, row);
                    }
                });
            }
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, row);
                }
            }
        });
        return card;
    }

    private TextView addLine(LinearLayout card, String text) {
        TextView line = new TextView(context);
        line.setText(text);
        line.setTextColor(0xFF333333);
        card.addView(line);
        return line;
    }
}
