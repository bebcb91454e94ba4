package com.lordetor.android.activity.crm.approval;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.pickDateTime;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewApprovalActivityTest {

    public static final String ZHANGSAN = "027-000000000000000000000000000000000002";
    public static final String WANGWU = "027-000000000000000000000000000000000004";

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
    }

    /** Opened as the approval list opens it. */
    public static NewApprovalActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewApprovalActivity.class)
                .putExtra("approvalType", type).putExtra("pageTransParam", "addApprovalParam");
        return Robolectric.buildActivity(NewApprovalActivity.class, intent).setup().get();
    }

    public static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The screen form started gives back what it was asked for. */
    public static void answer(Activity form, Activity child) {
        shadowOf(form).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static void answer(Activity form, int resultCode, Intent result) {
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), resultCode, result);
    }

    public static void approver(Activity form, String userId, String name) {
        ContactBean contact = new ContactBean();
        contact.setUserId(userId);
        contact.setDisplayName(name);
        form.findViewById(R.id.new_approval_activity_approver_layout).performClick();
        answer(form, Activity.RESULT_OK, new Intent().putExtra("list", JsonUtils.toJson(Arrays.asList(contact))));
    }

    public static String save(Activity form) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.new_approval_activity_save_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    public static Map<String, Object> approval(String content) throws Exception {
        return query("SELECT approvalId AS \"id\", approverId AS \"approver\", accountId AS \"account\", contactId AS \"contact\","
                + " relateId AS \"relate\", systemTypeCode AS \"type\", approvalAmount AS \"amount\", beginTime AS \"begin\","
                + " voiceFileUrl AS \"voice\", attachmentFileUrl AS \"attach\", location AS \"location\", tags AS \"tags\""
                + " FROM Approval WHERE content = ?", content).get(0);
    }

    @Test
    public void aGeneralApprovalIsStoredWithItsApproverAndListed() throws Exception {
        NewApprovalActivity form = open(1);
        form.findViewById(R.id.new_approval_activity_quick_word_lay).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView words = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < words.getCount(); i++) {
            if ("请尽快审批".equals(words.getItemAtPosition(i))) {
                words.performItemClick(null, i, i);
            }
        }
        assertEquals("请尽快审批", ((TextView) form.findViewById(R.id.new_approval_activity_approval_describe)).getText().toString());

        form.findViewById(R.id.new_approval_activity_approver_layout).performClick();
        SelectApproverActivity picker = (SelectApproverActivity) next(form);
        ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> users.getAdapter() != null);
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if ("王五".equals(((ContactBean) users.getAdapter().getItem(i)).getDisplayName())) {
                users.performItemClick(null, i, i);
            }
        }
        answer(form, picker);
        assertEquals("王五", ((TextView) form.findViewById(R.id.new_approval_activity_approver_content_tv)).getText().toString());

        form.findViewById(R.id.new_approval_activity_relate_record_layout).performClick();
        Activity relate = next(form);
        assertTrue(relate.getIntent().getStringExtra("relateRecordList").contains("\"entity\":\"Contact\""));
        shadowOf(form).receiveResult(relate.getIntent(), 4002, new Intent().putExtra("relateRecordId", "003-000000000000000000000000000000000001")
                .putExtra("relateRecordEntityLabel", "联系人").putExtra("relateRecordContent", "张伟 | 13900000001"));
        TextView customer = (TextView) form.findViewById(R.id.new_approval_activity_customer_content_contact);
        waitFor(() -> "北京华创科技有限公司 - 张伟".equals(customer.getText().toString()));

        save(form);
        waitFor(form::isFinishing);
        Map<String, Object> stored = approval("请尽快审批");
        assertEquals(WANGWU, stored.get("approver"));
        assertEquals("002-000000000000000000000000000000000001", stored.get("account"));
        assertEquals("003-000000000000000000000000000000000001", stored.get("relate"));
        assertEquals(1, query("SELECT 1 FROM ApprovalHistory WHERE approvalId = ? AND content = '提交' AND nextApproverId = ?",
                stored.get("id"), WANGWU).size());

        assertEquals(1106, shadowOf(form).getResultCode());
        RequestParams params = new RequestParams();
        params.put("entityName", "Approval");
        params.put("fieldNames", "content@@@approverId");
        params.put("criteria", String.format(shadowOf(form).getResultIntent().getStringExtra("criteria"), WiseApplication.getCompanyId()));
        List<Map<String, String>> rows = new ArrayList<>();
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                rows.addAll(JsonUtils.toDynamicListViewEntity(content).getData());
            }
        });
        waitFor(() -> !rows.isEmpty());
        assertEquals("请尽快审批", rows.get(0).get("content"));
        assertEquals("王五", rows.get(0).get("approverId"));
    }

    @Test
    public void anExpenseApprovalStoresItsRowsAndTheirTotal() throws Exception {
        NewApprovalActivity form = open(5);
        type(form, R.id.new_approval_activity_approval_describe, "出差报销");
        approver(form, ZHANGSAN, "张三");
        ViewGroup rows = (ViewGroup) form.findViewById(R.id.new_approval_activity_amount_detail_container);
        String[][] items = {{"住宿费", "300", "两晚"}, {"车费", "120", "高铁"}};
        for (int i = 0; i < items.length; i++) {
            form.findViewById(R.id.new_approval_activity_approval_amount_detail_img).performClick();
            View row = rows.getChildAt(i);
            ((EditText) row.findViewById(R.id.approval_amount_detail_content_item_amount_project)).setText(items[i][0]);
            ((EditText) row.findViewById(R.id.approval_amount_detail_content_item_amount_count)).setText(items[i][1]);
            ((EditText) row.findViewById(R.id.approval_amount_detail_content_item_amount_describe)).setText(items[i][2]);
        }
        save(form);
        waitFor(form::isFinishing);
        Object id = approval("出差报销").get("id");
        assertEquals(420, ((Number) approval("出差报销").get("amount")).intValue());
        waitFor(() -> count("SELECT 1 FROM ExpenseItem WHERE approvalId = ?", id) == 2);
        assertEquals(1, count("SELECT 1 FROM ExpenseItem WHERE approvalId = ? AND itemName = '车费' AND itemAmount = 120 AND description = '高铁'", id));
    }

    private static int count(String sql, Object... args) {
        try {
            return query(sql, args).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSaveRefusedForAnAttachmentNotSentCanBeTriedAgain() throws Exception {
        NewApprovalActivity form = open(1);
        type(form, R.id.new_approval_activity_approval_describe, "附件没传上");
        approver(form, ZHANGSAN, "张三");
        form.findViewById(R.id.new_approval_activity_bottom_tool_bar).findViewWithTag(5).performClick();
        answer(form, 1004, new Intent().putExtra("filepath", "/no/such/plan.txt"));
        assertEquals("还有未上传成功的附件，请稍后保存！", save(form));
        assertEquals("还有未上传成功的附件，请稍后保存！", save(form));
    }

    @Test
    public void eachTypeRefusesItsMissingFieldsWithTheCodesMessage() throws Exception {
        NewApprovalActivity general = open(1);
        assertEquals("申请描述不能为空 ", save(general));
        type(general, R.id.new_approval_activity_approval_describe, "说明");
        assertEquals("未选择审批人", save(general));

        String[] messages = {null, null, "起止时间为必填内容", "起止时间为必填内容", "出差地点,预计金额，起止时间为必填内容",
                "预计金额为必填内容", "预计金额为必填内容", "预计金额为必填内容"};
        for (int type = 2; type <= 7; type++) {
            NewApprovalActivity form = open(type);
            type(form, R.id.new_approval_activity_approval_describe, "类型" + type);
            approver(form, ZHANGSAN, "张三");
            assertEquals(messages[type], save(form));
        }

        NewApprovalActivity expense = open(5);
        expense.findViewById(R.id.new_approval_activity_approval_amount_detail_img).performClick();
        expense.findViewById(R.id.new_approval_activity_approval_amount_detail_img).performClick();
        assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());

        NewApprovalActivity leave = open(2);
        type(leave, R.id.new_approval_activity_approval_describe, "调休");
        approver(leave, ZHANGSAN, "张三");
        pickDateTime(leave.findViewById(R.id.new_approval_activity_approval_start_laytou), 2024, 5, 3, 9, 0);
        pickDateTime(leave.findViewById(R.id.new_approval_activity_approval_end_laytou), 2024, 5, 2, 18, 0);
        assertEquals("结束日期不能小于开始日期!", ShadowToast.getTextOfLatestToast());
        pickDateTime(leave.findViewById(R.id.new_approval_activity_approval_end_laytou), 2024, 5, 3, 18, 0);
        save(leave);
        waitFor(leave::isFinishing);
        assertEquals("2024-06-03 09:00:00.0", String.valueOf(approval("调休").get("begin")));
    }
}
