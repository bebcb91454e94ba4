package com.lordetor.android.activity.rongcloud.message.file;

import com.lordetor.android.activity.rongcloud.message.JsonMessage;

/** Chat message that tells of a shared file. */
public class NewFileMessage extends JsonMessage {

    public NewFileMessage(String content) {
        super(content);
    }
}
