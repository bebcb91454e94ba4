package com.lordetor.android.activity.pushchat.jpush;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetor.android.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendanceAppealAuditActivityTest {

    private static Activity open(String appealId) throws InterruptedException {
        Activity appeal = Robolectric.buildActivity(AttendanceAppealAuditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AttendanceAppealAuditActivity.class).putExtra("relatedId", appealId)).setup().get();
        waitFor(() -> ((TextView) appeal.findViewById(R.id.attendance_appeal_audit_infomation_activity_attendance_value_tv)).length() > 0);
        return appeal;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anAppealIsGrantedAndItsDayCountsAsNormal() throws Exception {
        signInAsAdmin();
        Activity appeal = open("610-000000000000000000000000000000000001");
        assertEquals("张三", text(appeal, R.id.attendance_appeal_audit_infomation_activity_attendance_value_tv));
        assertEquals("2024-05-06", text(appeal, R.id.attendance_appeal_audit_infomation_activity_time_value_tv));
        assertEquals("09:31 ~ 18:05  (迟到)", text(appeal, R.id.attendance_appeal_audit_infomation_activity_attendance_detail_value_tv));
        assertEquals("由 管理员 待处理", text(appeal, R.id.attendance_appeal_audit_infomation_activity_complaint_auditor_tv));

        appeal.findViewById(R.id.attendance_appeal_audit_infomation_activity_save).performClick();
        Dialog handle = ShadowDialog.getLatestDialog();
        waitFor(() -> handle.findViewById(R.id.attendance_complaint_handle_dialog_content_lay).performClick()
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ((EditText) handle.findViewById(R.id.attendance_complaint_handle_dialog_handle_desc_tv)).setText("情况属实");
        handle.findViewById(R.id.attendance_complaint_handle_dialog_sure).performClick();
        waitFor(appeal::isFinishing);

        Map<String, Object> handled = query("SELECT handleResult, handleDesc FROM AttendanceAppeal WHERE appealId = ?",
                "610-000000000000000000000000000000000001").get(0);
        assertEquals(1, handled.get("handleResult"));
        assertEquals("情况属实", handled.get("handleDesc"));
        assertEquals(1, query("SELECT status FROM Attendance WHERE attendanceId = ?", "609-000000000000000000000000000000000001").get(0).get("status"));
    }

    @Test
    public void aHandledAppealShowsItsOutcome() throws Exception {
        signInAsAdmin();
        Activity appeal = open("610-000000000000000000000000000000000002");
        waitFor(() -> appeal.findViewById(R.id.attendance_appeal_audit_infomation_activity_handle_result_layout).getVisibility() == View.VISIBLE);
        assertEquals("驳回", text(appeal, R.id.attendance_appeal_audit_infomation_activity_handle_result_value_tv));
        assertEquals("未报备外出", text(appeal, R.id.attendance_appeal_audit_infomation_activity_handle_desc_value_tv));
        assertEquals(View.GONE, appeal.findViewById(R.id.attendance_appeal_audit_infomation_activity_save).getVisibility());
    }
}
