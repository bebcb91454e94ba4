package com.lordetor.android.layout.components.customizable;

/**
 * One choice of a multi-choice field.
 */
public class Option {

    private String label;

    public Option(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
