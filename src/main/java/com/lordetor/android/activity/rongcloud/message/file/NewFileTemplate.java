package com.lordetor.android.activity.rongcloud.message.file;

import com.lordetor.android.activity.rongcloud.message.TextMessageTemplate;

/** Shows a NewFileMessage in a conversation. */
public class NewFileTemplate extends TextMessageTemplate<NewFileMessage> {
}
