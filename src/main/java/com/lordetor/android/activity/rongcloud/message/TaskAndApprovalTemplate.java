package com.lordetor.android.activity.rongcloud.message;

/** Shows a TaskAndApprovalMessage in a conversation. */
public class TaskAndApprovalTemplate extends TextMessageTemplate<TaskAndApprovalMessage> {
}
