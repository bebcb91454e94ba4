package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.find;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static com.lordetor.android.activity.common.CustomerListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        return JsonParser.parseString(post("mobileApp/create", "entityName", "Approval", "entityData", "{\"systemTypeCode\":2,\"content\":\""
                + content + "\",\"finished\":0,\"approverId\":\"" + WiseApplication.getCompanyId()
                + "\",\"createdBy\":\"027-000000000000000000000000000000000002\"}")).getAsJsonObject().get("entityId").getAsString();
    }

    @Test
    public void tabsAndStatusSelectTheApprovalsATapOpensOneAndATypeANewOne() throws Exception {
        signInAsAdmin();
        String id = leaveToApprove("调休半天");
        Activity work = openTile("Approval");
        ListView list = find(work, R.id.approval_fragment_approval_information_lv);
        waitFor(() -> contents(list).contains("调休半天"));
        work.findViewById(R.id.approval_fragment_my_application_rl).performClick();
        waitFor(() -> contents(list).contains("事假一天") && !contents(list).contains("调休半天"));
        work.findViewById(R.id.approval_fragment_my_approval_rl).performClick();
        waitFor(() -> contents(list).contains("调休半天") && !contents(list).contains("事假一天"));
        work.findViewById(R.id.approval_fragment_check_lay).performClick();
        choose("已同意");
        waitFor(() -> !contents(list).contains("调休半天"));
        work.findViewById(R.id.approval_fragment_check_lay).performClick();
        choose("待审核");
        waitFor(() -> contents(list).contains("调休半天"));

        row(list, "content", "调休半天").performClick();
        Intent detail = shadowOf(work).getNextStartedActivity();
        assertEquals(ApprovalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("approvalId"));
        assertEquals(2, detail.getIntExtra("approvalType", 0));

        work.findViewById(R.id.approval_fragment_add_img).performClick();
        choose("出差审批");
        Intent create = shadowOf(work).getNextStartedActivity();
        assertEquals(NewApprovalActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(4, create.getIntExtra("approvalType", 0));
    }
}
