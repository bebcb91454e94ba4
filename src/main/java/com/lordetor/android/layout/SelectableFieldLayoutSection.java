/*
 * Describes one labelled section of a layout: the field names that can be chosen and the field
 * names currently shown. Both lists start as empty ArrayLists, so the getters return non-null
 * lists unless a setter passes null. The setters store the caller's list itself rather than a
 * copy.
 */
package com.lordetor.android.layout;

import java.util.ArrayList;
import java.util.List;

public class SelectableFieldLayoutSection {
	private String sectionLabel;
	//可选的布局项
	private List<String> selectableFields;
	//显示到布局上的项
	private List<String> showingFields;

	public SelectableFieldLayoutSection() {
		selectableFields = new ArrayList<String>();
		showingFields = new ArrayList<String>();
	}

	public String getSectionLabel() {
		return sectionLabel;
	}

	public void setSectionLabel(String sectionLabel) {
		this.sectionLabel = sectionLabel;
	}

	public List<String> getSelectableFields() {
		return selectableFields;
	}

	public void setSelectableFields(List<String> selectableFields) {
		this.selectableFields = selectableFields;
	}

	public List<String> getShowingFields() {
		return showingFields;
	}

	public void setShowingFields(List<String> showingFields) {
		this.showingFields = showingFields;
	}
	
}
