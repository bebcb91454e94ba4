package com.lordetor.android.layout.components.customizable;

import android.content.Context;

import com.lordetor.android.model.PickListEntry;

import java.util.Arrays;

/**
 * 是/否组件：值为 1（是）或 0（否）的选择列表
 */
public class BooleanComponent extends PickListComponent {

    public BooleanComponent(Context context, String entityName, String fieldName, String displayLabel,
                            Boolean readonly, Boolean required, String initialValue) {
        super(context, entityName, fieldName, displayLabel,
                Arrays.asList(new PickListEntry("是", 1), new PickListEntry("否", 0)), readonly, required, initialValue);
    }
}
