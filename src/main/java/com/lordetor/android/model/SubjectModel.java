package com.lordetor.android.model;

/**
 * One subject (科目) of the subject tree, as mobileSubject/* lists them.
 */
public class SubjectModel {

    private String subjectId;
    private String label;

    public String getSubjectId() {
        return subjectId;
    }

    public String getLabel() {
        return label;
    }
}
