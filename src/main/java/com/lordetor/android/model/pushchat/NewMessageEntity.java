package com.lordetor.android.model.pushchat;

import java.util.List;

/**
 * A page of messages or to-dos, with the offset the next page starts at.
 */
public class NewMessageEntity {

    private int firstResult;
    private List<MessageNotifyEntityItem> messageList;

    public int getFirstResult() {
        return firstResult;
    }

    public List<MessageNotifyEntityItem> getMessageList() {
        return messageList;
    }
}
