/*
 * Holds the list of sections that make up an editable layout. The list is null until setSections
 * is called.
 */
package com.lordetor.android.layout;

import java.util.List;

public class EditableLayout {
	private List<EditableLayoutSection> sections;

	public List<EditableLayoutSection> getSections() {
		return sections;
	}

	public void setSections(List<EditableLayoutSection> sections) {
		this.sections = sections;
	}
}
