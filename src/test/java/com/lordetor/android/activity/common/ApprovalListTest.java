package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.started;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.find;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static com.lordetor.android.activity.common.CustomerListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.addressbook.SelectBusinessunitActivitiy;
import com.lordetor.android.activity.crm.approval.ApprovalSearchActivity;
import com.lordetor.android.activity.crm.approval.ApprovalShareShowActivity;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.approval.SendToNextApproverActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The approvals reached from the home page: the tabs, the status filter, a new one by type, the search and the sharing. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalListTest {

    /** The contents of the approvals the list shows. */
    static List<String> contents(ListView list) {
        List<String> contents = new ArrayList<String>();
        ListAdapter adapter = rows(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            contents.add(((Map<String, String>) adapter.getItem(i)).get("content"));
        }
        return contents;
    }

    /** A pending leave approval from zhangsan that the signed-in user approves; its id. */
    static String leaveToApprove(String content) throws InterruptedException {
        return create("Approval", "{\"systemTypeCode\":2,\"content\":\"" + content + "\",\"finished\":0,\"approverId\":\""
                + WiseApplication.getCompanyId() + "\",\"createdBy\":\"027-000000000000000000000000000000000002\"}");
    }

    @Test
    public void tabsAndStatusSelectTheApprovalsATapOpensOneAndATypeANewOne() throws Exception {
        signInAsAdmin();
        String id = leaveToApprove("调休半天");
        create("Approval", "{\"systemTypeCode\":4,\"content\":\"我申请的出差\",\"finished\":0,\"approverId\":\"027-000000000000000000000000000000000002\"}");
        Activity work = openTile("Approval");
        ListView list = find(work, R.id.approval_fragment_approval_information_lv);
        waitFor(() -> contents(list).contains("调休半天"));
        work.findViewById(R.id.approval_fragment_my_application_rl).performClick();
        waitFor(() -> contents(list).contains("我申请的出差") && !contents(list).contains("调休半天"));
        work.findViewById(R.id.approval_fragment_my_approval_rl).performClick();
        waitFor(() -> contents(list).contains("调休半天") && !contents(list).contains("我申请的出差"));
        work.findViewById(R.id.approval_fragment_check_lay).performClick();
        choose("已同意");
        waitFor(() -> !contents(list).contains("调休半天"));
        work.findViewById(R.id.approval_fragment_check_lay).performClick();
        choose("待审核");
        waitFor(() -> contents(list).contains("调休半天"));

        row(list, "content", "调休半天").performClick();
        Intent detail = started(work, ApprovalDetailActivity.class);
        assertEquals(id, detail.getStringExtra("approvalId"));
        assertEquals(2, detail.getIntExtra("approvalType", 0));

        work.findViewById(R.id.approval_fragment_add_img).performClick();
        choose("出差审批");
        Intent create = started(work, NewApprovalActivity.class);
        assertEquals(4, create.getIntExtra("approvalType", 0));
    }

    @Test
    public void aTextFilterNarrowsMyApplicationsAndMyApprovals() throws Exception {
        signInAsAdmin();
        String run = String.valueOf(System.nanoTime());
        leaveToApprove(run + "杭州差旅待批");
        leaveToApprove(run + "北京差旅待批");
        create("Approval", "{\"systemTypeCode\":4,\"content\":\"" + run + "杭州差旅申请\",\"finished\":0,\"approverId\":\"027-000000000000000000000000000000000002\"}");
        create("Approval", "{\"systemTypeCode\":4,\"content\":\"" + run + "北京差旅申请\",\"finished\":0,\"approverId\":\"027-000000000000000000000000000000000002\"}");
        Activity work = openTile("Approval");
        ListView list = find(work, R.id.approval_fragment_approval_information_lv);
        // Each tab: its button, a record it lists, the one its filter keeps, and one only the other tab lists.
        String[][] tabs = {{String.valueOf(R.id.approval_fragment_my_application_rl), run + "北京差旅申请", run + "杭州差旅申请", run + "北京差旅待批"},
                {String.valueOf(R.id.approval_fragment_my_approval_rl), run + "北京差旅待批", run + "杭州差旅待批", run + "北京差旅申请"}};
        for (String[] tab : tabs) {
            work.findViewById(Integer.parseInt(tab[0])).performClick();
            waitFor(() -> contents(list).contains(tab[1]) && !contents(list).contains(tab[3]));
            work.findViewById(R.id.approval_fragment_information_filter_btn).performClick();
            View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            waitFor(() -> filter.findViewById(R.id.generic_filter_activity_text_type_area_et) != null);
            ((EditText) filter.findViewById(R.id.generic_filter_activity_text_type_area_et)).setText(run + "杭州差旅");
            filter.findViewById(R.id.generic_filter_activity_sure_btn).performClick();
            waitFor(() -> contents(list).equals(Arrays.asList(tab[2])));
            // Pulled down, the list reloads with the filter still applied.
            ShadowToast.reset();
            ((ApprovalFragment) ((FragmentActivity) work).getSupportFragmentManager().findFragmentById(R.id.main_work_content)).onRefresh();
            waitFor(() -> work.getString(R.string.is_new_already).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Arrays.asList(tab[2]), contents(list));
        }
    }

    @Test
    public void onlyTheApproverDecidesAPendingApprovalFromItsState() throws Exception {
        signInAsAdmin();
        String id = leaveToApprove("待定的调休");
        post("mobileApp/update", "entityName", "Approval", "entityId", leaveToApprove("批过的调休"), "entityData", "{\"finished\":1}");
        create("Approval", "{\"systemTypeCode\":2,\"content\":\"张三审批的调休\",\"finished\":0,\"approverId\":\"027-000000000000000000000000000000000002\"}");
        Activity work = openTile("Approval");
        ListView list = find(work, R.id.approval_fragment_approval_information_lv);
        waitFor(() -> contents(list).containsAll(Arrays.asList("待定的调休", "批过的调休", "张三审批的调休")));
        row(list, "content", "张三审批的调休").findViewById(R.id.approval_fragment_item_approval_state).performClick();
        assertEquals("你没有该项权限", ShadowToast.getTextOfLatestToast());
        row(list, "content", "批过的调休").findViewById(R.id.approval_fragment_item_approval_state).performClick();
        assertEquals("审批已经完成", ShadowToast.getTextOfLatestToast());
        row(list, "content", "待定的调休").findViewById(R.id.approval_fragment_item_approval_state).performClick();
        choose("同意");
        Intent decide = started(work, SendToNextApproverActivity.class);
        assertEquals(id, decide.getStringExtra("approvalId"));
        assertEquals("agree", decide.getStringExtra("suggest"));
    }

    @Test
    public void theSearchFindsApprovalsAndKeepsTheOpenedOneWithTheLastWordsTillCleared() throws Exception {
        signInAsAdmin();
        String id = leaveToApprove("年假补休三天");
        Activity work = openTile("Approval");
        find(work, R.id.approval_fragment_search_img).performClick();
        Activity search = next(work);
        ListView results = search.findViewById(R.id.approval_search_lv);
        waitFor(() -> results.getAdapter() != null);
        ((EditText) search.findViewById(R.id.approval_search_edt)).setText("补休");
        waitFor(() -> contents(results).equals(Arrays.asList("年假补休三天")));
        row(results, "content", "年假补休三天").performClick();
        assertEquals(id, shadowOf(search).getNextStartedActivity().getStringExtra("approvalId"));

        Activity again = Robolectric.setupActivity(ApprovalSearchActivity.class);
        ListView history = again.findViewById(R.id.approval_search_lv);
        waitFor(() -> contents(history).size() > 0);
        assertEquals("年假补休三天", contents(history).get(0));
        assertEquals("\"补休\"", text(again, R.id.approval_search_history_search_content_tv));
        again.findViewById(R.id.event_search_listview_footer_view).performClick();
        assertEquals(0, contents(history).size());
        assertEquals(View.GONE, again.findViewById(R.id.approval_search_history_lay).getVisibility());
    }

    /** Picks the departments in the picker the screen opened and hands them back to it. */
    static void pickDepartments(Activity screen, String... names) throws InterruptedException {
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectBusinessunitActivitiy picker = Robolectric.buildActivity(SelectBusinessunitActivitiy.class, pick).setup().get();
        picker.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.select_businessunit_content).getView();
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (Arrays.asList(names).contains(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.select_businessunit_save_btn).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void anApprovalIsSharedWithTheDepartmentPicked() throws Exception {
        signInAsAdmin();
        String id = leaveToApprove("分享给市场部的调休");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalShareShowActivity.class)
                .putExtra("shareType", "ApprovalShare").putExtra("approvalId", id);
        Activity share = Robolectric.buildActivity(ApprovalShareShowActivity.class, intent).setup().get();
        share.findViewById(R.id.event_share_show_department).performClick();
        pickDepartments(share, "市场部");
        assertEquals("市场部", text(share, R.id.tag_content));
        share.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("eventShareShow").isEmpty());
        assertEquals("030-000000000000000000000000000000000003",
                query("SELECT shared_with_id FROM sharing WHERE entity_name = 'Approval' AND record_id = ?", id).get(0).get("shared_with_id"));
    }
}
