package com.lordetor.android.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of records as the server lists them (mobileApp/queryListView): one map a record, from
 * field name to its text; a lookup or pick-list field also gives its stored value under
 * "field-value".
 */
public class DynamicListViewJsonEntity {

    private String entityName;
    private String idFieldName;
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

    public String getEntityName() {
        return entityName;
    }

    public String getIdFieldName() {
        return idFieldName;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }
}
