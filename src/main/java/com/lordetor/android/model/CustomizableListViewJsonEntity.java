package com.lordetor.android.model;

import java.util.List;

/**
 * A list of records as the server lays it out (mobileApp/queryCustomizableListView): the records,
 * the entity's label, and the fields its section shows, whether with their names.
 */
public class CustomizableListViewJsonEntity extends DynamicListViewJsonEntity {

    private String entityLabel;
    private Section section;

    public String getEntityLabel() {
        return entityLabel;
    }

    public Section getSection() {
        return section;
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
