package com.lordetor.android.activity.crm.approval;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits an approval still pending (extras approvalId, systemTypeCode): its description and the
 * fields of its type, the time span and hours of a leave or overtime, the city and cost of a trip,
 * the amount of an expense, quote or offer. Saving returns 1011.
 */
public class ApprovalEditActivity extends BaseActivity {

    /** The editable fields, each with its view and the types (systemTypeCode) that have it. */
    private static final Object[][] FIELDS = {
            {"content", R.id.approval_edit_activity_content_et, "1234567"},
            {"beginTime", R.id.approval_edit_activity_begin_time, "234"},
            {"endTime", R.id.approval_edit_activity_end_time, "234"},
            {"approvalHours", R.id.approval_edit_activity_hours_et, "23"},
            {"travelCity", R.id.approval_edit_activity_city_et, "4"},
            {"approvalAmount", R.id.approval_edit_activity_amount_et, "4567"}};

    private String approvalId;
    private String systemTypeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval_edit_activity);
        approvalId = getIntent().getStringExtra("approvalId");
        systemTypeCode = String.valueOf(getIntent().getIntExtra("systemTypeCode", 1));
        findViewById(R.id.approval_edit_activity_back_img).setOnClickListener(this);
        findViewById(R.id.approval_edit_activity_save_btn).setOnClickListener(this);
        for (Object[] field : FIELDS) {
            View view = findViewById((Integer) field[1]);
            view.setVisibility(((String) field[2]).contains(systemTypeCode) ? View.VISIBLE : View.GONE);
            if (!(view instanceof EditText)) {
                view.setOnClickListener(this);
            }
        }
        RequestParams params = new RequestParams();
        params.put("firstResult", 0);
        params.put("maxResults", 1);
        params.put("entityName", "Approval");
        params.put("fieldNames", "content@@@beginTime@@@endTime@@@approvalHours@@@travelCity@@@approvalAmount");
        params.put("criteria", String.format(" (approvalId='%s') ", approvalId.replace("'", "''")));
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                DynamicListViewJsonEntity approvals = JsonUtils.isError(content) ? null : JsonUtils.toDynamicListViewEntity(content);
                if (approvals == null || approvals.getData().isEmpty()) {
                    ToastUtils.show(ApprovalEditActivity.this, R.string.request_data_non_existent);
                    return;
                }
                for (Object[] field : FIELDS) {
                    ((TextView) findViewById((Integer) field[1])).setText(approvals.getData().get(0).get(field[0]));
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.approval_edit_activity_back_img) {
            finish();
            ActivityTransitions.exit(this);
        } else if (v.getId() == R.id.approval_edit_activity_save_btn) {
            save();
        } else {
            DatePickerUtils.show(this, true, new DatePickerUtils.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    ((TextView) v).setText(DateUtils2.format(date));
                }
            });
        }
    }

    private void save() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("approvalId", approvalId);
        for (Object[] field : FIELDS) {
            if (((String) field[2]).contains(systemTypeCode)) {
                data.put((String) field[0], ((TextView) findViewById((Integer) field[1])).getText().toString().trim());
            }
        }
        if (data.get("content").isEmpty()) {
            ToastUtils.show(this, R.string.event_activity_content_not_null);
            return;
        }
        DialogUtils.createLoadingDialog(this).show();
        RequestParams params = new RequestParams();
        params.put("entityName", "Approval");
        params.put("entityData", JsonUtils.toJson(data));
        HttpUtils.post("mobileApp/update", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                DialogUtils.dismissLoadingDialog();
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(ApprovalEditActivity.this, JsonUtils.getErrorMessage(content));
                    return;
                }
                setResult(1011);
                finish();
                ActivityTransitions.exit(ApprovalEditActivity.this);
            }
        });
    }
}
