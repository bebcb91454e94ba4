package com.lordetor.android.activity.customizable;

import static com.lordetor.android.AppHelper.picture;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.ContactBean;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GenericAuditFlowListActivityTest {

    private static final String ADMIN = "027-000000000000000000000000000000000001";
    private static final String WANGWU = "027-000000000000000000000000000000000004";

    @Before
    public void setUp() throws Exception {
        signInAsAdmin();
    }

    /** What a record page does: submits the account to the seeded flow, then opens its audit history. */
    private static GenericAuditFlowListActivity submitAndOpen(String account) throws InterruptedException {
        post("mobileAudit/submit", "recordId", account, "flowId", "044-000000000000000000000000000000000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericAuditFlowListActivity.class)
                .putExtra("recordId", account).putExtra("entityName", "Account")
                .putExtra("auditFlowResponse", post("mobileAudit/getAuditHistories", "id", account));
        return Robolectric.buildActivity(GenericAuditFlowListActivity.class, intent).setup().get();
    }

    private static ListView history(Activity screen, int rows) throws InterruptedException {
        ListView list = (ListView) screen.findViewById(R.id.generic_audit_flow_list_activity_audit_flow_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Chooses the state by its button and saves it with the remark; the history then has rows rows. */
    private static ListView audit(Activity screen, int button, String remark, int rows) throws InterruptedException {
        screen.findViewById(button).performClick();
        if (remark != null) {
            ((EditText) screen.findViewById(R.id.generic_audit_flow_list_activity_approval_describe)).setText(remark);
        }
        screen.findViewById(R.id.generic_audit_flow_list_activity_save_btn).performClick();
        return history(screen, rows);
    }

    private static String record(String account) throws Exception {
        return query("SELECT r.state AS \"s\", s.step_name AS \"n\", r.auditers AS \"a\" FROM audit_record r LEFT JOIN"
                + " audit_flow_step s ON s.step_id = r.step_id WHERE r.record_id = ?", account).get(0).values().toString();
    }

    @Test
    public void submittedAccountIsApprovedWithARemarkToTheChosenAuditorAndTakenBack() throws Exception {
        String account = "002-000000000000000000000000000000000001";
        GenericAuditFlowListActivity screen = submitAndOpen(account);
        assertEquals("管理员  提交", text(row(history(screen, 1), 0), R.id.audit_flow_history_item_view_auditer));
        assertEquals("管理员,张三", text(screen.getWindow().getDecorView(), R.id.generic_audit_flow_list_activity_approver_content_tv));

        screen.findViewById(R.id.generic_audit_flow_list_activity_approver_layout).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(AuditFlowNextAuditersActivity.class, chooser).setup().get();
        ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 4);
        for (String name : new String[] {"管理员", "张三", "王五"}) {
            ListAdapter adapter = users.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (name.equals(((ContactBean) adapter.getItem(i)).getDisplayName())) {
                    users.performItemClick(null, i, i);
                }
            }
        }
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(screen).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("王五", text(screen.getWindow().getDecorView(), R.id.generic_audit_flow_list_activity_approver_content_tv));

        screen.findViewById(R.id.generic_audit_flow_list_activity_photo_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1112,
                new Intent().putExtra("files", new ArrayList<>(Arrays.asList(picture("a.png")))));
        screen.findViewById(R.id.generic_audit_flow_list_activity_attachment_img).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1004,
                new Intent().putExtra("filepath", picture("合同.pdf")));
        ViewGroup photos = (ViewGroup) screen.findViewById(R.id.generic_audit_flow_list_activity_photo_container_layout);
        waitFor(() -> photos.getChildCount() == 1
                && screen.findViewById(R.id.generic_audit_flow_list_activity_attach_layout).getVisibility() == View.VISIBLE);

        View approval = row(audit(screen, R.id.generic_audit_flow_list_activity_approval_state_agree, "资料齐全，同意", 2), 1);
        assertEquals("管理员  同意", text(approval, R.id.audit_flow_history_item_view_auditer));
        assertEquals("资料齐全，同意", text(approval, R.id.audit_flow_history_item_view_remark));
        assertEquals("下一步：总经理审批（王五）", text(approval, R.id.audit_flow_history_item_view_next));
        assertEquals("[0, 总经理审批, " + WANGWU + "]", record(account));
        assertEquals("[a.png|||, 合同.pdf|||]", query("SELECT photos, attachments FROM audit_history WHERE record_id = ? AND audit_state = 1",
                account).get(0).values().toString().replaceAll("[^ ,\\[\\]]*/", ""));
        assertEquals(View.GONE, screen.findViewById(R.id.generic_audit_flow_list_activity_approval_state_agree).getVisibility());

        approval.findViewById(R.id.audit_flow_history_item_view_recorvery).performClick();
        history(screen, 1);
        assertEquals("[0, 部门经理审批, " + ADMIN + "]", record(account));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.generic_audit_flow_list_activity_approval_state_agree).getVisibility());
    }

    @Test
    public void reconsideredRefusedSentBackRevokedAndSubmittedAgain() throws Exception {
        String account = "002-000000000000000000000000000000000004";
        GenericAuditFlowListActivity screen = submitAndOpen(account);
        history(screen, 1);
        audit(screen, R.id.generic_audit_flow_list_activity_approval_state_agree, null, 2);
        audit(screen, R.id.generic_audit_flow_list_activity_approval_state_reconsideration, null, 3);
        assertEquals("[3, 部门经理审批, " + ADMIN + "]", record(account));
        audit(screen, R.id.generic_audit_flow_list_activity_approval_state_agree, null, 4);

        screen.findViewById(R.id.generic_audit_flow_list_activity_approval_state_refused).performClick();
        View back = row(history(screen, 4), 3).findViewById(R.id.audit_flow_history_item_view_backward);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        audit(screen, R.id.generic_audit_flow_list_activity_approval_state_refused, null, 5);
        assertEquals("[0, 部门经理审批, " + ADMIN + "]", record(account));

        audit(screen, R.id.generic_audit_flow_list_activity_approval_state_refused, null, 6);
        TextView agree = (TextView) screen.findViewById(R.id.generic_audit_flow_list_activity_approval_state_agree);
        assertEquals("撤销流程", agree.getText().toString());
        assertEquals("重新提交", text(screen.getWindow().getDecorView(), R.id.generic_audit_flow_list_activity_approval_state_refused));
        agree.performClick();
        history(screen, 7);
        assertEquals("重新提交", agree.getText().toString());
        agree.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        history(screen, 8);
        assertEquals("同意", agree.getText().toString());
        assertEquals("提交审核成功", ShadowToast.getTextOfLatestToast());
    }
}
