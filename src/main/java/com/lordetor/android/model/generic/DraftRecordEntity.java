package com.lordetor.android.model.generic;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A form saved as a draft (draft/draftList): the entity, the main record's values as JSON and
 * its detail rows, to be opened again as a new record.
 */
public class DraftRecordEntity implements Serializable {

    private String draftId;
    private String entityName;
    private String entityLabel;
    private String modifiedOn;
    private MainData mainData;
    private List<Map<String, String>> detailData;

    public String getDraftId() {
        return draftId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public MainData getMainData() {
        return mainData;
    }

    public List<Map<String, String>> getDetailData() {
        return detailData;
    }

    /** The main record of a draft: its field values as a JSON object. */
    public static class MainData implements Serializable {

        private String entityData;

        public String getEntityData() {
            return entityData;
        }
    }
}
