package io.rong.imlib;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for RongCloud's IM client (the IM service is not served by any registry): it connects
 * nowhere and keeps, in this process, the chats started and the discussions made, with their
 * members.
 */
public class RongIMClient {

    /** Why an operation failed. */
    public enum ErrorCode {
        UNKNOWN
    }

    /** The end of an operation that answers nothing. */
    public interface OperationCallback {
        void onSuccess();

        void onError(ErrorCode errorCode);
    }

    /** The end of an operation that answers a value. */
    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    private static final RongIMClient instance = new RongIMClient();

    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private final Map<String, List<String>> discussionMembers = new LinkedHashMap<String, List<String>>();

    public static RongIMClient getInstance() {
        return instance;
    }

    /** The chats of the given kinds, latest first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        List<Conversation> found = new ArrayList<Conversation>();
        for (Conversation conversation : conversations) {
            if (Arrays.asList(types).contains(conversation.getConversationType())) {
                found.add(conversation);
            }
        }
        callback.onSuccess(found);
    }

    /** Keeps the chat, now the latest. */
    public void startConversation(Conversation.ConversationType type, String targetId, String title) {
        for (Conversation conversation : new ArrayList<Conversation>(conversations)) {
            if (conversation.getConversationType() == type && conversation.getTargetId().equals(targetId)) {
                conversations.remove(conversation);
            }
        }
        conversations.add(0, new Conversation(type, targetId, title));
    }

    /** Makes a discussion of these members under the title, and answers its id. */
    public String createDiscussion(String title, List<String> userIds) {
        String id = UUID.randomUUID().toString();
        discussionMembers.put(id, new ArrayList<String>(userIds));
        startConversation(Conversation.ConversationType.DISCUSSION, id, title);
        return id;
    }

    public void addMemberToDiscussion(String discussionId, List<String> userIds, OperationCallback callback) {
        List<String> members = discussionMembers.get(discussionId);
        if (members == null) {
            callback.onError(ErrorCode.UNKNOWN);
            return;
        }
        for (String userId : userIds) {
            if (!members.contains(userId)) {
                members.add(userId);
            }
        }
        callback.onSuccess();
    }
}
