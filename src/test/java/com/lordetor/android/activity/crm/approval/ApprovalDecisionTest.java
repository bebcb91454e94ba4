package com.lordetor.android.activity.crm.approval;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;

import java.sql.SQLException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** An approval's detail page, and its approver agreeing and passing it on to a colleague. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalDecisionTest {

    private static final String APPROVAL = "011-000000000000000000000000000000000001";

    private ApprovalDetailActivity detail;

    @Before
    public void openTheApproval() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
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
}
