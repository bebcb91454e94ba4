/*
 * Holds the sections of a selectable-field layout. Unlike a section's own field lists, this list
 * starts null until setSections is called.
 */
package com.lordetor.android.layout;

import java.util.List;

public class SelectableFieldLayout {
	private List<SelectableFieldLayoutSection> sections;

	public List<SelectableFieldLayoutSection> getSections() {
		return sections;
	}

	public void setSections(List<SelectableFieldLayoutSection> sections) {
		this.sections = sections;
	}
	
}
