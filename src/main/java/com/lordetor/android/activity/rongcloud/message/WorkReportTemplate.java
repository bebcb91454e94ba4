package com.lordetor.android.activity.rongcloud.message;

/** Shows a WorkReportMessage in a conversation. */
public class WorkReportTemplate extends TextMessageTemplate<WorkReportMessage> {
}
