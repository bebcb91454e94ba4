package com.lordetor.android.widget.morewindow;

/**
 * One entry of a "new" menu (QuickActionPopup): its label, and the key the tapped view is tagged
 * with. The checked flag and the icon-font code point come with the entry; the popup shows the label.
 */
public class MoreWindowItem {

    private final String key;
    private final String label;

    public MoreWindowItem(boolean checked, String key, String label, String icon) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
