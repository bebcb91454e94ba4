package com.lordetor.android.activity.crm.approval;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.forgetOpened;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.JsonUtils;

import java.sql.SQLException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An approval's detail page, and the decisions on it: agree and pass on, refuse, withdraw, resubmit, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalDecisionTest {

    private static final String APPROVAL = "011-000000000000000000000000000000000001";
    private static final String ADMIN = "027-000000000000000000000000000000000001";
    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";
    private static final String WANGWU = "027-000000000000000000000000000000000004";

    private ApprovalDetailActivity detail;

    @Before
    public void openTheApproval() throws Exception {
        signInAsAdmin();
        forgetOpened();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalDetailActivity.class).putExtra("approvalId", APPROVAL)
                .putExtra("approvalParam", "ApprovalDetailMsgParam");
        detail = Robolectric.buildActivity(ApprovalDetailActivity.class, intent).setup().get();
        waitFor(() -> text(detail, R.id.approval_detail_activity_approval_describe).length() > 0);
    }

    private static Object approver() {
        try {
            return query("SELECT approverId FROM Approval WHERE approvalId = ?", APPROVAL).get(0).get("approverId");
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theDetailShowsTheApprovalAndItsComments() throws Exception {
        assertEquals("申请采购一台打印机", text(detail, R.id.approval_detail_activity_approval_describe));
        ListView list = (ListView) detail.findViewById(R.id.approval_detail_activity_phone_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("张三", text(detail, R.id.approval_detail_activity_approval_OwningUser));
        assertEquals("管理员", text(detail, R.id.approval_detail_activity_approver_tv));
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("提交", ((TextView) list.getChildAt(0).findViewById(R.id.approval_history_item_Content)).getText().toString());
        assertEquals("型号已确认", ((TextView) list.getChildAt(1).findViewById(R.id.approval_history_item_Content)).getText().toString());
    }

    @Test
    public void theApproverAgreesAndPassesItToAColleague() throws Exception {
        detail.findViewById(R.id.approval_detail_activity_approve_layout).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Activity decision = next(detail);

        decision.findViewById(R.id.send_to_next_approver_activity_approver_layout).performClick();
        Activity picker = next(decision);
        ListView colleagues = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        ((EditText) picker.findViewById(R.id.select_contacts_tosend_activity_filter_edit_bydepartment)).setText("张");
        waitFor(() -> colleagues.getAdapter() != null && colleagues.getAdapter().getCount() == 3);
        shadowOf(colleagues).performItemClick(1);
        waitFor(picker::isFinishing);
        shadowOf(decision).receiveResult(shadowOf(decision).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("张三", text(decision, R.id.send_to_next_approver_activity_approver_content_tv));

        ((EditText) decision.findViewById(R.id.send_to_next_approver_activity_approval_describe)).setText("同意采购");
        decision.findViewById(R.id.send_to_next_approver_activity_save_btn).performClick();
        waitFor(decision::isFinishing);
        assertEquals(2008, shadowOf(decision).getResultCode());
        Map<String, Object> history = query("SELECT content, nextApproverId FROM ApprovalHistory WHERE approvalId = ? AND approvalType = 1",
                APPROVAL).get(0);
        assertEquals("同意采购", history.get("content"));
        assertEquals("027-000000000000000000000000000000000002", history.get("nextApproverId"));
        waitFor(() -> "027-000000000000000000000000000000000002".equals(approver()));
    }

    /** A printer approval of the admin's, waiting for the approver; opened on its detail page. */
    private static ApprovalDetailActivity approval(String content, String approver) throws Exception {
        String id = JsonUtils.toMap(post("mobileApp/create", "entityName", "Approval", "entityData", "{\"systemTypeCode\":\"1\",\"content\":\""
                + content + "\",\"approverId\":\"" + approver + "\",\"finished\":\"0\",\"owningUser\":\"" + ADMIN + "\"}")).get("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalDetailActivity.class).putExtra("approvalId", id)
                .putExtra("approvalParam", "ApprovalDetailMsgParam");
        ApprovalDetailActivity detail = Robolectric.buildActivity(ApprovalDetailActivity.class, intent).setup().get();
        waitFor(() -> text(detail, R.id.approval_detail_activity_approval_describe).equals(content));
        return detail;
    }

    private static String stored(String content) {
        try {
            return stored(query("SELECT approvalId, finished, approverId FROM Approval WHERE content = ?", content).get(0));
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static String stored(Map<String, Object> row) throws SQLException {
        StringBuilder history = new StringBuilder();
        for (Map<String, Object> step : query("SELECT approvalType, content, nextApproverId FROM ApprovalHistory WHERE approvalId = ?"
                + " ORDER BY createdOn", row.get("approvalId"))) {
            history.append(step.values());
        }
        return row.get("finished") + " " + row.get("approverId") + " " + history;
    }

    @Test
    public void theOwnerWithdrawsAnApprovalAndSubmitsItAgainToAColleague() throws Exception {
        ApprovalDetailActivity mine = approval("申请购买投影仪", ZHANGSAN);
        choose(mine, R.id.approval_detail_activity_operation_img, "撤回");
        mine.getWindow().getDecorView().findViewWithTag("确定").performClick();
        waitFor(() -> stored("申请购买投影仪").endsWith("[4, 取消, null]"));
        assertEquals("已取消", text(mine, R.id.approval_detail_activity_approval_state));
        assertEquals("2 " + ADMIN + " [4, 取消, null]", stored("申请购买投影仪"));

        choose(mine, R.id.approval_detail_activity_operation_img, "编辑");
        assertEquals("已经审批完成，无法更改", ShadowToast.getTextOfLatestToast());
        choose(mine, R.id.approval_detail_activity_operation_img, "重新提交");
        mine.getWindow().getDecorView().findViewWithTag("确定").performClick();
        Activity picker = next(mine);
        ListView colleagues = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> colleagues.getAdapter() != null && colleagues.getCount() > 3);
        for (int i = 1; i < colleagues.getCount() - 1; i++) {
            String name = ((ContactBean) colleagues.getItemAtPosition(i)).getDisplayName();
            if ("管理员".equals(name) || "王五".equals(name)) {
                shadowOf(colleagues).performItemClick(i);
            }
        }
        assertEquals("不能选择自己", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        waitFor(() -> stored("申请购买投影仪").endsWith("[0, 提交, " + WANGWU + "]"));
        assertEquals("0 " + WANGWU + " [4, 取消, null][0, 提交, " + WANGWU + "]", stored("申请购买投影仪"));
        assertEquals("王五", text(mine, R.id.approval_detail_activity_approver_tv));
    }

    @Test
    public void theOwnerEditsThenTheApproverRefusesWithAReasonAndTheOwnerDeletesTheApproval() throws Exception {
        ApprovalDetailActivity mine = approval("申请出差补贴", ADMIN);
        choose(mine, R.id.approval_detail_activity_operation_img, "编辑");
        Activity edit = next(mine);
        EditText content = (EditText) edit.findViewById(R.id.approval_edit_activity_content_et);
        waitFor(() -> content.getText().toString().equals("申请出差补贴"));
        content.setText("申请出差补贴三天");
        edit.findViewById(R.id.approval_edit_activity_save_btn).performClick();
        waitFor(edit::isFinishing);
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
        waitFor(() -> text(mine, R.id.approval_detail_activity_approval_describe).equals("申请出差补贴三天"));
        choose(mine, R.id.approval_detail_activity_approve_layout, "拒绝");
        Activity decision = next(mine);
        assertEquals(View.GONE, decision.findViewById(R.id.send_to_next_approver_activity_approver_layout).getVisibility());
        ((EditText) decision.findViewById(R.id.send_to_next_approver_activity_approval_describe)).setText("预算不足");
        decision.findViewById(R.id.send_to_next_approver_activity_save_btn).performClick();
        waitFor(decision::isFinishing);
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, shadowOf(decision).getResultCode(),
                shadowOf(decision).getResultIntent());
        assertEquals("已拒绝", text(mine, R.id.approval_detail_activity_approval_state));
        waitFor(() -> stored("申请出差补贴三天").startsWith("-1 "));
        assertEquals("-1 " + ADMIN + " [2, 预算不足, null]", stored("申请出差补贴三天"));
        mine.findViewById(R.id.approval_detail_activity_approve_layout).performClick();
        assertEquals("审批已经完成", ShadowToast.getTextOfLatestToast());

        choose(mine, R.id.approval_detail_activity_operation_img, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(mine::isFinishing);
        assertTrue(query("SELECT 1 FROM Approval WHERE content = ?", "申请出差补贴三天").isEmpty());
    }
}
