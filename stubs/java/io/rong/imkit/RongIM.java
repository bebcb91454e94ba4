package io.rong.imkit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RongCloud IM kit (an IM service, not served by any registry): it is not
 * rebuilt. It keeps the message types and templates the app registers (and shows a message through its
 * template), and the chats and discussions the app starts (in RongIMClient), so that the app's own
 * code runs; no connection is made and no chat screen is shown.
 */
public class RongIM {

    private static final List<Class<? extends MessageContent>> messageTypes = new ArrayList<>();
    private static final List<IContainerItemProvider.MessageProvider<?>> templates = new ArrayList<>();
    private static Context context;
    private static final RongIM instance = new RongIM();

    public static RongIM getInstance() {
        return instance;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        if (context == null) {
            throw new IllegalStateException("RongIM.init has not run");
        }
        messageTypes.add(type);
    }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> template) {
        templates.add(template);
    }

    /**
     * The view of the message in a conversation, as the kit shows it: the template registered for its
     * type (the template's type argument) makes the view and fills it.
     */
    @SuppressWarnings("unchecked")
    public static View showMessage(Context context, ViewGroup parent, MessageContent message) {
        for (IContainerItemProvider.MessageProvider template : templates) {
            Type type = template.getClass().getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == message.getClass()) {
                View view = template.newView(context, parent);
                template.bindView(view, 0, message);
                return view;
            }
        }
        return null;
    }

    private final List<UserInfo> userInfos = new ArrayList<>();

    /** Conversations show this user's name and portrait from now on; the stand-in keeps it. */
    public void refreshUserInfoCache(UserInfo userInfo) {
        userInfos.add(userInfo);
    }

    private static String token;

    /** Connects with the user's token; the stand-in only keeps it. */
    public static void connect(String userToken) {
        token = userToken;
    }

    public interface LocationProvider {

        interface LocationCallback {
        }
    }

    /** Starts a chat with the target (a user's IM id or a discussion's id). */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        RongIMClient.getInstance().startConversation(type, targetId, title);
    }

    /** Makes a discussion of the users under the title and starts its chat. */
    public void createDiscussionChat(Context context, List<String> userIds, String title) {
        RongIMClient.getInstance().createDiscussion(title, userIds);
    }

    public void addMemberToDiscussion(String discussionId, List<String> userIds, RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().addMemberToDiscussion(discussionId, userIds, callback);
    }
}
