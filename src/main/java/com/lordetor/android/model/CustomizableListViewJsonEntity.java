package com.lordetor.android.model;

import java.util.List;
import java.util.Map;

/**
 * A list of records as the server lays it out (mobileApp/queryCustomizableListView): the fields
 * its section shows, whether with their names, and one map a record.
 */
public class CustomizableListViewJsonEntity {

    private String entityName;
    private String entityLabel;
    private String idFieldName;
    private Section section;
    private List<Map<String, String>> data;

    public String getEntityName() {
        return entityName;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public String getIdFieldName() {
        return idFieldName;
    }

    public Section getSection() {
        return section;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    /** The list's section: "true" shows the field names, isSpread "true" folds it, and its fields. */
    public static class Section {

        private String isShowFieldName;
        private String isSpread;
        private List<CustomizableLayoutField> fields;

        public String getIsShowFieldName() {
            return isShowFieldName;
        }

        public String getIsSpread() {
            return isSpread;
        }

        public List<CustomizableLayoutField> getFields() {
            return fields;
        }
    }
}
