package com.lordetor.android.layout.components.customizable;

import android.content.Context;

/**
 * 查找关联实体型组件：引用一条记录，显示其名称，隐藏的ID字段保存其ID
 */
public class LookupComponent extends LookupMultipleComponent {

    public LookupComponent(Context context, String entityName, String fieldName, String displayLabel,
                           String lookupEntity, String lookupShowFields, Boolean readonly, Boolean required,
                           String initialValue) {
        super(context, entityName, fieldName, displayLabel, lookupEntity, lookupShowFields, readonly, required,
                initialValue);
    }
}
