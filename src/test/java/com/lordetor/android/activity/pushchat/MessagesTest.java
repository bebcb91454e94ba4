package com.lordetor.android.activity.pushchat;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.pickDate;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signIn;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.activity.common.MyMessageActivity;
import com.lordetor.android.activity.crm.dynamic.FreshDetailActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.model.pushchat.MessageNotifyEntityItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The messages and to-dos of the home grid's 消息. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static final String POST = "014-000000000000000000000000000000000001";

    private MyMessageActivity home;

    @Before
    public void open() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        home = Robolectric.setupActivity(MyMessageActivity.class);
    }

    /** A message or to-do of the signed-in user from the colleague zhangsan, about the record. */
    private static void receive(String id, String type, String entity, String layout, String record, String at) throws Exception {
        query("DELETE FROM message WHERE message_id = ?", id);
        query("INSERT INTO message (message_id, user_id, msg_type, content, record_content, sender_id, entity_name, layout_name, related_id, created_on)"
                + " VALUES (?, ?, ?, '张三的消息', '', '027-000000000000000000000000000000000002', ?, ?, ?, " + at + ")",
                id, WiseApplication.getCompanyId(), type, entity, layout, record);
    }

    private static void choose(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    /** The ids of the messages listed, once the list shows the given number. */
    private static List<String> ids(ListView list, int count) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count + 2);
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ids.add(((MessageNotifyEntityItem) list.getAdapter().getItem(i)).getMsgId());
        }
        return ids;
    }

    /** The custom date range chosen from the time filter: its dialog. */
    private static Dialog range(Activity todos) {
        todos.findViewById(R.id.message_notify_activity_time_icon).performClick();
        choose(3);
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.commission_time_quantum_sure) != null
                && dialog.isShowing()).findFirst().get();
    }

    @Test
    public void messagesAreListedByTypeOneIsReadAndOpensItsRecordThenAllAreRead() throws Exception {
        receive("k-01", "like_me", "Fresh", "activityId", POST, "CURRENT_TIMESTAMP");
        receive("k-02", "like_me", "Fresh", "activityId", POST, "DATEADD('MINUTE', -1, CURRENT_TIMESTAMP)");
        home.findViewById(R.id.my_message_activity_notify_tv).performClick();
        Activity messages = next(home);
        ListView list = (ListView) messages.findViewById(R.id.message_notify_activity_listview);
        waitFor(() -> ShadowLog.getLogsForTag("AsyncHttpClient").stream().anyMatch(log -> log.msg.contains("点赞通知")));
        messages.findViewById(R.id.message_notify_activity_type_title_layout).performClick();
        choose(2);
        int likes = query("SELECT 1 FROM message WHERE user_id = ? AND msg_type = 'like_me'", WiseApplication.getCompanyId()).size();
        assertEquals("k-01", ids(list, likes).get(0));
        assertEquals("点赞通知", ((TextView) messages.findViewById(R.id.message_notify_activity_type_title_tv)).getText().toString());

        list.performItemClick(null, 1, 1);
        Intent record = next(messages).getIntent();
        assertEquals(FreshDetailActivity.class.getName() + " " + POST, record.getComponent().getClassName() + " " + record.getStringExtra("activityId"));
        assertEquals(1, query("SELECT is_read FROM message WHERE message_id = 'k-01'").get(0).get("is_read"));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.message_notity_listview_item_isread_view).getVisibility());

        messages.findViewById(R.id.message_notify_activity_read_all_btn).performClick();
        waitFor(() -> !((MessageNotifyEntityItem) list.getAdapter().getItem(2)).isUnRead());
        assertTrue(query("SELECT 1 FROM message m JOIN message_type t ON t.type_key = m.msg_type WHERE m.user_id = ? AND t.category = 'message'"
                + " AND m.is_read = 0", WiseApplication.getCompanyId()).isEmpty());
    }

    @Test
    public void allAreReadFromAFreshlyOpenedList() throws Exception {
        WiseApplication.setMessageTag(home, "0");
        receive("k-06", "like_me", "Fresh", "activityId", POST, "CURRENT_TIMESTAMP");
        home.findViewById(R.id.my_message_activity_notify_tv).performClick();
        Activity messages = next(home);
        ListView list = (ListView) messages.findViewById(R.id.message_notify_activity_listview);
        waitFor(() -> list.getAdapter() != null && ((MessageNotifyEntityItem) list.getAdapter().getItem(1)).isUnRead());
        messages.findViewById(R.id.message_notify_activity_read_all_btn).performClick();
        waitFor(() -> !((MessageNotifyEntityItem) list.getAdapter().getItem(1)).isUnRead());
        assertEquals(1, query("SELECT is_read FROM message WHERE message_id = 'k-06'").get(0).get("is_read"));
    }

    @Test
    public void toDosOfAUserWithNoneOpenWithoutTheLoadingDialog() throws Exception {
        WiseApplication.getInstance().setSession(null, null);
        signIn(Robolectric.setupActivity(MyLoginActivity.class), "zhangsan", "zs123456");
        waitFor(() -> WiseApplication.getSessionId() != null);
        ListView list = (ListView) Robolectric.setupActivity(CommissionEventMsgActivity.class).findViewById(R.id.message_notify_activity_listview);
        waitFor(() -> list.getAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void toDosAreListedByDateRangeOrTypeWithAnAuditsRecordShownAndATapOpensTheRecord() throws Exception {
        receive("k-03", "todo_event_reminder", "Activity", "activityId", "004-000000000000000000000000000000000002", "'2020-03-02 10:00:00'");
        receive("k-04", "audit_flow", "e__Order", "orderId", "701-000000000000000000000000000000000001", "'2020-03-04 10:00:00'");
        receive("k-05", "todo_event_reminder", "Activity", "activityId", "004-000000000000000000000000000000000002", "CURRENT_TIMESTAMP");
        home.findViewById(R.id.my_message_activity_commission_tv).performClick();
        Activity todos = next(home);
        ListView list = (ListView) todos.findViewById(R.id.message_notify_activity_listview);
        int all = query("SELECT 1 FROM message m JOIN message_type t ON t.type_key = m.msg_type WHERE m.user_id = ? AND t.category = 'todo'",
                WiseApplication.getCompanyId()).size();
        ids(list, all);

        range(todos).findViewById(R.id.commission_time_quantum_sure).performClick();
        int today = query("SELECT 1 FROM message m JOIN message_type t ON t.type_key = m.msg_type WHERE m.user_id = ? AND t.category = 'todo'"
                + " AND m.created_on >= CURRENT_DATE", WiseApplication.getCompanyId()).size();
        assertTrue(ids(list, today).contains("k-05"));

        Dialog range = range(todos);
        pickDate(range.findViewById(R.id.commission_time_quantum_start_time_content), 2020, 2, 1);
        pickDate(range.findViewById(R.id.commission_time_quantum_end_time_content), 2020, 2, 3);
        range.findViewById(R.id.commission_time_quantum_sure).performClick();
        assertEquals("[k-03]", ids(list, 1).toString());

        todos.findViewById(R.id.message_notify_activity_type_title_layout).performClick();
        choose(1);
        int audits = query("SELECT 1 FROM message WHERE user_id = ? AND msg_type = 'audit_flow'", WiseApplication.getCompanyId()).size();
        List<String> listed = ids(list, audits);
        int row = listed.indexOf("k-04") + 1;
        Object order = query("SELECT orderName FROM e__Order WHERE orderId = '701-000000000000000000000000000000000001'").get(0).get("orderName");
        waitFor(() -> ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.message_notity_listview_item_content_tv))
                .getText().toString().startsWith("订单名称：" + order + "\n客户："));
        list.performItemClick(null, row, row);
        Intent record = shadowOf(todos).getNextStartedActivity();
        assertEquals(GenericHomePageActivity.class.getName() + " e__Order 701-000000000000000000000000000000000001", record.getComponent().getClassName()
                + " " + record.getStringExtra("entityName") + " " + record.getStringExtra("entityId"));
    }
}
