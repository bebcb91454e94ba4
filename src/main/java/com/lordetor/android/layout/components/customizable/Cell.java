package com.lordetor.android.layout.components.customizable;

import com.lordetor.android.model.PictureUrl;

import java.util.List;

/**
 * One cell of a section of the server's form layout: which field of which entity it shows, and
 * how (required, editable on create or update, computed, rows of a text area, date precision,
 * photo and location options).
 */
public class Cell {

    private String entity;
    private String name;
    private String type;
    private String defaultValue;
    /** Date precision: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second. */
    private int length;
    /** Non-blank when the field is required. */
    private String req;
    private boolean canCreate;
    private boolean canUpdate;
    private boolean compute;
    private boolean readable;
    private int rows;
    private List<PictureUrl> pictures;
    private boolean allowPhotograph;
    private boolean allowUpload;
    private boolean autoLocation;

    public String getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getLength() {
        return length;
    }

    public String getReq() {
        return req;
    }

    public boolean isCanCreate() {
        return canCreate;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public boolean isCompute() {
        return compute;
    }

    public boolean isReadable() {
        return readable;
    }

    public int getRows() {
        return rows;
    }

    public List<PictureUrl> getPictures() {
        return pictures;
    }

    public boolean isAllowPhotograph() {
        return allowPhotograph;
    }

    public boolean isAllowUpload() {
        return allowUpload;
    }

    public boolean isAutoLocation() {
        return autoLocation;
    }
}
