package com.lordetor.android.layout.components.customizable;

import java.io.Serializable;

/**
 * One choice of a multi-choice field.
 */
public class Option implements Serializable {

    private String label;

    public Option(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
