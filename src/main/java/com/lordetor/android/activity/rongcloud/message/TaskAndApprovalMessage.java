package com.lordetor.android.activity.rongcloud.message;

/** Chat message that tells of a task or an approval. */
public class TaskAndApprovalMessage extends JsonMessage {

    public TaskAndApprovalMessage(String content) {
        super(content);
    }
}
