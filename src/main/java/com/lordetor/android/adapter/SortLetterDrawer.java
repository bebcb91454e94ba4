package com.lordetor.android.adapter;

/**
 * Heads a list's groups with the sort field's whole value (a department's name) instead of its
 * first letter; rows without a value go under "#".
 */
public class SortLetterDrawer {

    public String label(String value) {
        return value == null || value.trim().isEmpty() ? "#" : value;
    }
}
