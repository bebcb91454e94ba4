package com.lordetor.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.crm.message.MessageNotifyAdapter;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.CustomizableListViewJsonEntity;
import com.lordetor.android.model.pushchat.MessageNotifyEntityItem;
import com.lordetor.android.utils.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * The to-do list: each row as a message's, an audit item's row also showing the record to audit,
 * field by field, as its list layout gives it.
 */
public class CommissionEventMsgAdapter extends MessageNotifyAdapter {

    public CommissionEventMsgAdapter(Context context, List<MessageNotifyEntityItem> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        String auditFlowData = ((MessageNotifyEntityItem) getItem(position)).getAuditFlowData();
        CustomizableListViewJsonEntity record = auditFlowData == null ? null : JsonUtils.parseListViewEntity(auditFlowData);
        if (record != null && !record.getData().isEmpty()) {
            Map<String, String> row = record.getData().get(0);
            StringBuilder fields = new StringBuilder();
            for (CustomizableLayoutField field : record.getSection().getFields()) {
                fields.append(fields.length() == 0 ? "" : "\n").append(field.getDisplayLabel()).append("：").append(row.get(field.getFieldName()));
            }
            TextView content = (TextView) view.findViewById(R.id.message_notity_listview_item_content_tv);
            content.setTextSize(14);
            content.setText(fields);
        }
        return view;
    }
}
