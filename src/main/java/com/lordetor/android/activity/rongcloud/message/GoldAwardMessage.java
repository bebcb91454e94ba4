package com.lordetor.android.activity.rongcloud.message;

/** Chat message that tells of a gold-coin reward. */
public class GoldAwardMessage extends JsonMessage {

    public GoldAwardMessage(String content) {
        super(content);
    }
}
