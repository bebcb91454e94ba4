package com.lordetor.android.model.crm;

import java.util.List;
import java.util.Map;

/**
 * The records a duplicate check found: the compared fields with their labels (field name to
 * label, in order) and one map of field values per record.
 */
public class AllRepeatCustomInfoBean {

    private Map<String, String> title;
    private List<Map<String, String>> data;

    public Map<String, String> getTitle() {
        return title;
    }

    public List<Map<String, String>> getData() {
        return data;
    }
}
