package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.content.Intent;

import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;

import java.util.Map;

/**
 * A home page's approvals tab: the approvals the criteria select, a tapped one opening its detail.
 */
public class ApprovalListBuilder extends RelatedListBuilder {

    public ApprovalListBuilder(Activity activity, String criteria, String menuName) {
        super(activity, criteria, menuName, "Approval", "content@@@createdOn");
    }

    @Override
    protected void open(Map<String, String> row) {
        Intent intent = new Intent(activity, ApprovalDetailActivity.class);
        intent.putExtra("approvalId", idOf(row));
        intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
        activity.startActivity(intent);
    }
}
