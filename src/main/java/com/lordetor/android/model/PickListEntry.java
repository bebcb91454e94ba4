package com.lordetor.android.model;

import java.io.Serializable;

/**
 * One choice of a pick-list field as the server's layout gives it: the label shown and the value
 * stored.
 */
public class PickListEntry implements Serializable {

    private String label;
    private int value;
    private boolean isDefault;

    public PickListEntry(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
