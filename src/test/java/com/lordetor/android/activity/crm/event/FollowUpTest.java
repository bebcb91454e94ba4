package com.lordetor.android.activity.crm.event;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.forgetOpened;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.pickDateTime;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.standAt;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Follow-ups: written on the follow-up form, edited, and used on their detail page. */
@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        forgetOpened();
    }

    @Test
    public void aFollowUpWrittenForAnAccountIsShownOnItsDetailPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("systemTypeCode", 1)
                .putExtra("pageTransParam", "homePage").putExtra("accountId", "002-000000000000000000000000000000000002")
                .putExtra("accountName", "上海东方贸易公司").putExtra("menuLabel", "电话");
        EventActivity form = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.event_activity_content_et)).setText("约定下周上门演示");
        form.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals(1010, shadowOf(form).getResultCode());
        String activityId = (String) query("SELECT activityId FROM Activity WHERE content = ?", "约定下周上门演示").get(0).get("activityId");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventViewGraphActivity.class).putExtra("activityId", activityId)
                .putExtra("eventMsgParam", "eventCheckParam");
        Activity detail = Robolectric.buildActivity(EventViewGraphActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.event_phone_tvContent).length() > 0);
        assertEquals("约定下周上门演示", text(detail, R.id.event_phone_tvContent));
        assertEquals("上海东方贸易公司", text(detail, R.id.event_phone_tvAccountId));
        assertEquals("管理员", text(detail, R.id.event_phone_tvOwningUser));
    }

    private static String followUp(String content, String more) throws InterruptedException {
        return JsonUtils.toMap(post("mobileApp/create", "entityName", "Activity", "entityData", "{\"systemTypeCode\":\"1\",\"content\":\""
                + content + "\",\"finished\":\"0\",\"trackProgress\":\"10\",\"beginTime\":\"2030-05-06 10:00:00\"" + more + "}")).get("entityId");
    }

    private static Activity detail(String activityId) throws InterruptedException {
        return detail(activityId, "eventCheckParam");
    }

    private static Activity detail(String activityId, String msgParam) throws InterruptedException {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventViewGraphActivity.class).putExtra("activityId", activityId)
                .putExtra("eventMsgParam", msgParam);
        Activity detail = Robolectric.buildActivity(EventViewGraphActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.event_phone_tvContent).length() > 0);
        return detail;
    }

    @Test
    public void aFollowUpIsFinishedLikedCommentedOnAndDeletedFromItsDetailPage() throws Exception {
        String id = followUp("报价跟进", "");
        Activity detail = detail(id);
        assertEquals("未完成", text(detail, R.id.event_phone_tvFinished));
        ShadowAlertDialog.reset();
        waitFor(() -> {
            detail.findViewById(R.id.event_phone_status).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(detail, R.id.event_phone_tvFinished).equals("已完成"));
        assertEquals(1, ((Number) query("SELECT finished FROM Activity WHERE activityId = ?", id).get(0).get("finished")).intValue());

        // The count the finish reloads may arrive after the like (asked for before it): the like is read from its mark and its record.
        detail.findViewById(R.id.event_viewgraph_like_bg_lay).performClick();
        waitFor(() -> text(detail, R.id.event_viewgraph_like_tv).equals("已赞"));
        assertEquals(1, query("SELECT 1 FROM MyLike WHERE objectId = ?", id).size());
        detail.findViewById(R.id.event_viewgraph_comment_bg_lay).performClick();
        Activity comment = next(detail);
        ((EditText) comment.findViewById(R.id.send_comment_activity_comment_content)).setText("价格已确认");
        comment.findViewById(R.id.send_comment_activity_save_btn).performClick();
        waitFor(comment::isFinishing);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, shadowOf(comment).getResultCode(),
                shadowOf(comment).getResultIntent());
        waitFor(() -> text(detail, R.id.event_phone_tvCommentCount).equals("1"));

        choose(detail, R.id.event_viewgraph_more_bg_lay, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(1102, shadowOf(detail).getResultCode());
        assertTrue(query("SELECT 1 FROM Activity WHERE activityId = ?", id).isEmpty());
    }

    /** Leaves the follow-up's edit page; with changes it asks, and the button at index (0 save, 1 leave) is pressed. */
    private static void leave(Activity edit, int button) {
        edit.onBackPressed();
        Dialog asked = ShadowDialog.getLatestDialog();
        if (button >= 0) {
            ViewGroup root = (ViewGroup) ((ViewGroup) asked.findViewById(android.R.id.content)).getChildAt(0);
            ((ViewGroup) root.getChildAt(1)).getChildAt(button).performClick();
        }
    }

    @Test
    public void aFollowUpIsEditedFromItsDetailPageKeepingItsPlaceAndLeavingWithChangesAsksToSave() throws Exception {
        standAt("31.23", "121.47", "上海市人民广场");
        String id = followUp("上门演示", ",\"location\":\"合肥市政务区\",\"locationData\":\"117.22,31.82\"");
        Activity detail = detail(id);
        for (int tries = 0; shadowOf(detail).peekNextStartedActivity() == null; tries++) {
            assertTrue(tries < 50);
            choose(detail, R.id.event_viewgraph_more_bg_lay, "编辑");
        }
        Activity edit = next(detail);
        waitFor(() -> text(edit, R.id.event_activity_content_et).equals("上门演示"));
        assertEquals("合肥市政务区", text(edit, R.id.event_activity_select_position));
        ((EditText) edit.findViewById(R.id.event_activity_content_et)).setText("上门演示并报价");
        leave(edit, 0);
        waitFor(edit::isFinishing);
        assertEquals("{c=上门演示并报价, l=合肥市政务区, d=117.22,31.82}", query("SELECT content AS \"c\", location AS \"l\", locationData AS \"d\""
                + " FROM Activity WHERE activityId = ?", id).get(0).toString());
    }

    public static Activity edit(String activityId, String content) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class).putExtra("systemTypeCode", 1)
                .putExtra("activityId", activityId).putExtra("finished", "0");
        Activity edit = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        waitFor(() -> text(edit, R.id.event_activity_content_et).equals(content));
        return edit;
    }

    @Test
    public void anUnchangedFollowUpClosesAtOnceWhateverWasOpenBeforeAndAChangeLeftUnsavedIsNotStored() throws Exception {
        Activity placed = edit(followUp("仓库盘点", ",\"location\":\"合肥市政务区\",\"locationData\":\"117.22,31.82\""), "仓库盘点");
        leave(placed, -1);
        assertTrue(placed.isFinishing());
        String id = followUp("电话回访", "");
        Activity edit = edit(id, "电话回访");
        leave(edit, -1);
        assertTrue(edit.isFinishing());

        edit = edit(id, "电话回访");
        ((EditText) edit.findViewById(R.id.event_activity_content_et)).setText("电话回访两次");
        leave(edit, 1);
        assertTrue(edit.isFinishing());
        assertEquals("{c=电话回访, l=null}", query("SELECT content AS \"c\", location AS \"l\" FROM Activity WHERE activityId = ?", id).get(0).toString());
    }

    @Test
    public void aTaskAddedFromAFollowUpGoesToAColleagueAtTheChosenTimeWithAReminder() throws Exception {
        String id = followUp("方案沟通", "");
        Activity detail = detail(id);
        choose(detail, R.id.event_viewgraph_new_bg_lay, "任务");
        Activity form = next(detail);
        EditText content = (EditText) form.findViewById(R.id.event_activity_content_et);
        content.setText("整理报价单");
        shadowOf(form).setCurrentFocus(content);
        form.findViewById(R.id.event_activity_principal_lay).performClick();
        Activity picker = next(form);
        ListView colleagues = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> colleagues.getAdapter() != null && colleagues.getAdapter().getCount() > 2);
        for (int i = 1; i < colleagues.getCount() - 1; i++) {
            if ("张三".equals(((ContactBean) colleagues.getItemAtPosition(i)).getDisplayName())) {
                shadowOf(colleagues).performItemClick(i);
            }
        }
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        pickDateTime(form.findViewById(R.id.event_activity_current_time), 2031, 2, 1, 10, 0);
        choose(form, R.id.event_activity_time_img, "提前30分钟");
        form.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals("[027-000000000000000000000000000000000002, 30, 2031-03-01 10:00:00.0, " + id + ", 4]", query("SELECT principalId,"
                + " reminderMinutes, beginTime, relatedActivityId, systemTypeCode FROM Activity WHERE content = ?", "整理报价单").get(0).values().toString());
    }

    @Test
    public void aFollowUpOpenedFromAShareMessageListsWhoSharedItAndItsLikesOnTheirTab() throws Exception {
        String id = followUp("样品寄送", "");
        post("mobileApp/share", "entityName", "Activity", "entityId", id, "sharedUserIds", "[\"027-000000000000000000000000000000000002\"]");
        post("mobileApp/createRelatedActivity", "entityName", "MyLike", "entityData", "{\"objectId\":\"" + id + "\",\"flag\":\"1\"}");
        Activity detail = detail(id, "shareMsgParam");
        ListView list = (ListView) detail.findViewById(R.id.event_phone_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View shared = list.getAdapter().getView(0, null, list);
        assertEquals("管理员", ((TextView) shared.findViewById(R.id.record_history_item_name)).getText().toString());
        assertEquals("分享给 张三", ((TextView) shared.findViewById(R.id.record_history_item_content)).getText().toString());
        ListAdapter sharing = list.getAdapter();
        detail.findViewById(R.id.event_phone_like_lay).performClick();
        waitFor(() -> list.getAdapter() != sharing && list.getAdapter().getCount() == 1);
        assertEquals("管理员", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.event_viewgraph_like_adapter_createdBy))
                .getText().toString());
    }
}
