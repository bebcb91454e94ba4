package com.lordetor.android.adapter;

import com.lordetor.android.utils.PinyinUtil;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders records by one field, read in pinyin, so that names fall under their sort letters.
 */
public class FieldComparator implements Comparator<Map<String, String>> {

    private final String fieldName;

    public FieldComparator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public int compare(Map<String, String> a, Map<String, String> b) {
        return PinyinUtil.toPinyin(a.get(fieldName)).compareTo(PinyinUtil.toPinyin(b.get(fieldName)));
    }
}
