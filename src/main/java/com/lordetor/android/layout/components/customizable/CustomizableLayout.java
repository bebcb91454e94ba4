package com.lordetor.android.layout.components.customizable;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's form layout of an entity: its sections and, for a master entity, which detail
 * entity its rows are.
 */
public class CustomizableLayout {

    private List<CustomizableLayoutSection> sections = new ArrayList<CustomizableLayoutSection>();
    private boolean mainEntity;
    private String detailEntityName;
    private String detailIdFieldName;

    public List<CustomizableLayoutSection> getSections() {
        return sections;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public String getDetailEntityName() {
        return detailEntityName;
    }

    public String getDetailIdFieldName() {
        return detailIdFieldName;
    }
}
