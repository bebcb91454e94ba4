package com.lordetor.android.adapter.crm.account;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.model.crm.lookup.LookupListItem;
import com.lordetor.android.model.crm.lookup.LookupListItemField;
import com.lordetor.android.utils.DensityUtils;

import java.util.List;

/**
 * The records a lookup offers, one row each: the shown field large, the record's other fields
 * below it, its id left out.
 */
public class DynamicAdapter extends BaseAdapter {

    protected final Context context;
    protected final List<LookupListItem> items;

    public DynamicAdapter(Context context, List<LookupListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LookupListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityUtils.dipToPx(context, 12);
        row.setPadding(padding, padding, padding, padding);
        for (LookupListItemField field : getItem(position).getFields()) {
            if (field.getIsEntityPrimaryKey()) {
                continue;
            }
            TextView text = new TextView(context);
            text.setText(field.getFieldValue());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, field.getIsShowField() ? 16 : 13);
            text.setTextColor(field.getIsShowField() ? 0xFF333333 : 0xFF888888);
            row.addView(text, field.getIsShowField() ? 0 : row.getChildCount());
        }
        return row;
    }
}
