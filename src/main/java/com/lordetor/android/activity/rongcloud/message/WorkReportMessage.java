package com.lordetor.android.activity.rongcloud.message;

/** Chat message that tells of a work report. */
public class WorkReportMessage extends JsonMessage {

    public WorkReportMessage(String content) {
        super(content);
    }
}
