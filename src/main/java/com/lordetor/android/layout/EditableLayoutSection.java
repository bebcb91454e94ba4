package com.lordetor.android.layout;

/**
 * A section of an editable layout.
 */
public class EditableLayoutSection {
}
