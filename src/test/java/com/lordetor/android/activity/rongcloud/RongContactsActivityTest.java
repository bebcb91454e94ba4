package com.lordetor.android.activity.rongcloud;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.ContactBean;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RongContactsActivityTest {

    private static final String ZHANGSAN = "000000000000000000000000000000000002";

    private static RongContactsActivity open(Intent intent) throws Exception {
        RongContactsActivity contacts = Robolectric.buildActivity(RongContactsActivity.class, intent).setup().get();
        waitFor(() -> list(contacts).getAdapter() != null);
        return contacts;
    }

    private static ListView list(RongContactsActivity contacts) {
        return (ListView) contacts.findViewById(R.id.select_contacts_tosend_activity_listview);
    }

    /** Taps the colleague of this name. */
    private static void tap(RongContactsActivity contacts, String name) {
        ListView list = list(contacts);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactBean) list.getAdapter().getItem(i)).getDisplayName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static List<Conversation> chats(Conversation.ConversationType type) {
        List<Conversation> found = new ArrayList<Conversation>();
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                found.addAll(conversations);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        }, type);
        return found;
    }

    @Test
    public void colleaguesArePickedForAChatOrADiscussionMadeAndExtended() throws Exception {
        signInAsAdmin();
        Intent many = new Intent(RuntimeEnvironment.getApplication(), RongContactsActivity.class).putExtra("selectParam", "MultiSelection");
        RongContactsActivity picker = open(many);
        assertEquals("[讨论组, 王五, 张三, 赵六]", names(picker));
        tap(picker, "张三");
        tap(picker, "王五");
        picker.findViewById(R.id.btn_done).performClick();
        Conversation discussion = chats(Conversation.ConversationType.DISCUSSION).get(0);
        assertEquals("admin、张三、王五", discussion.getConversationTitle());

        ArrayList<String> members = new ArrayList<String>();
        members.add(ZHANGSAN);
        RongContactsActivity adding = open(new Intent(many).putExtra("DiscussionId", discussion.getTargetId()).putExtra("MembersIdList", members));
        tap(adding, "赵六");
        adding.findViewById(R.id.btn_done).performClick();
        assertEquals("添加成员成功", ShadowToast.getTextOfLatestToast());

        Intent one = new Intent(RuntimeEnvironment.getApplication(), RongContactsActivity.class).putExtra("selectParam", "SingleSelection");
        RongContactsActivity single = open(one);
        tap(single, "讨论组");
        assertEquals(RongGroupListActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
        tap(single, "张三");
        assertEquals(ZHANGSAN, chats(Conversation.ConversationType.PRIVATE).get(0).getTargetId());
        assertEquals("[讨论组, 张三, 王五, 张三, 赵六]", names(open(one)));
    }

    private static String names(RongContactsActivity contacts) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list(contacts).getAdapter().getCount(); i++) {
            names.add(((ContactBean) list(contacts).getAdapter().getItem(i)).getDisplayName());
        }
        return names.toString();
    }
}
