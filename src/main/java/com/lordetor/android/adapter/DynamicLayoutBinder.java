package com.lordetor.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetor.android.model.DynamicListViewJsonEntity;

import java.util.Map;

/**
 * Shows the first record of a list in a laid-out group: each field goes into the text view inside
 * the group whose id is the prefix, "tv" and the field's name with a capital first letter (e.g.
 * "event_phone_tvContactId").
 */
public class DynamicLayoutBinder {

    public static void bind(DynamicListViewJsonEntity entity, String idPrefix, ViewGroup layout) {
        if (entity == null || entity.getData() == null || entity.getData().isEmpty()) {
            return;
        }
        Context context = layout.getContext();
        for (Map.Entry<String, String> field : entity.getData().get(0).entrySet()) {
            String name = field.getKey();
            if (name.isEmpty()) {
                continue;
            }
            int id = context.getResources().getIdentifier(idPrefix + "tv" + Character.toUpperCase(name.charAt(0))
                    + name.substring(1), "id", context.getPackageName());
            View view = id == 0 ? null : layout.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setText(field.getValue());
            }
        }
    }
}
