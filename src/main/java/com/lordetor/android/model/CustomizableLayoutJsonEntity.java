package com.lordetor.android.model;

import com.lordetor.android.layout.components.customizable.CustomizableLayout;

import java.util.List;
import java.util.Map;

/**
 * The server's form of an entity (mobileApp/queryCustomizableLayout and
 * queryCustomizableEditListLayout): its layout, its fields, and the record shown, as one map
 * (data) or, for detail rows, one map a row (dataList). A lookup or pick-list field gives its
 * text under the field's name and the stored id or value under "field-value".
 */
public class CustomizableLayoutJsonEntity {

    private String entityName;
    private String entityLabel;
    private String idFieldName;
    private boolean useComment;
    private boolean useAuditFlow;
    private CustomizableLayout layout;
    private List<CustomizableLayoutField> fields;
    private Map<String, String> data;
    private List<Map<String, String>> dataList;

    public String getEntityName() {
        return entityName;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public String getIdFieldName() {
        return idFieldName;
    }

    public boolean getUseComment() {
        return useComment;
    }

    public boolean getUseAuditFlow() {
        return useAuditFlow;
    }

    public CustomizableLayout getLayout() {
        return layout;
    }

    public List<CustomizableLayoutField> getFields() {
        return fields;
    }

    public Map<String, String> getData() {
        return data;
    }

    public List<Map<String, String>> getDataList() {
        return dataList;
    }
}
