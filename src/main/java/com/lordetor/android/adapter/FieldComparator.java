package com.lordetor.android.adapter;

import com.lordetor.android.utils.PinyinUtil;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders records by one field, read in pinyin, so that names fall under their sort letters; with
 * emptyLast, records without the field come after the others.
 */
public class FieldComparator implements Comparator<Map<String, String>> {

    private final String fieldName;
    private final boolean emptyLast;

    public FieldComparator(String fieldName) {
        this(fieldName, false);
    }

    public FieldComparator(String fieldName, boolean emptyLast) {
        this.fieldName = fieldName;
        this.emptyLast = emptyLast;
    }

    @Override
    public int compare(Map<String, String> a, Map<String, String> b) {
        boolean aEmpty = a.get(fieldName) == null || a.get(fieldName).isEmpty();
        if (emptyLast && aEmpty != (b.get(fieldName) == null || b.get(fieldName).isEmpty())) {
            return aEmpty ? 1 : -1;
        }
        return PinyinUtil.toPinyin(a.get(fieldName)).compareTo(PinyinUtil.toPinyin(b.get(fieldName)));
    }
}
