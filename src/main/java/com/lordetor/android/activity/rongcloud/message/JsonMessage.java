package com.lordetor.android.activity.rongcloud.message;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

/**
 * Base of the app's own chat message types: each carries its content as one JSON text.
 */
public abstract class JsonMessage extends MessageContent {

    private final String content;

    protected JsonMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        return content.getBytes(StandardCharsets.UTF_8);
    }
}
