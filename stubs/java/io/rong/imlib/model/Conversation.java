package io.rong.imlib.model;

/**
 * Stand-in for RongCloud's conversation (the IM service is not served by any registry): a chat of
 * one kind with one target (a user or a discussion), under a title.
 */
public class Conversation {

    /** The kinds of chat. */
    public enum ConversationType {
        PRIVATE, DISCUSSION
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final String conversationTitle;

    public Conversation(ConversationType conversationType, String targetId, String conversationTitle) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.conversationTitle = conversationTitle;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }
}
