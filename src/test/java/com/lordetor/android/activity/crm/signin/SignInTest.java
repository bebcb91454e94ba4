package com.lordetor.android.activity.crm.signin;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.standAt;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.common.FragmentsStorageActivity;
import com.lordetor.android.layout.components.FlatSwitch;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
        query("DELETE FROM Attendance WHERE attendanceDate = CURRENT_DATE");
        query("UPDATE attendance_rule SET start_time = '23:59', end_time = '00:00'");
    }

    /** Opens the attendance page and taps one of its entries. */
    public static Activity fromAttendancePage(int entry) throws InterruptedException {
        Activity page = Robolectric.buildActivity(FragmentsStorageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FragmentsStorageActivity.class).putExtra("flag", "2")).setup().get();
        page.findViewById(entry).performClick();
        return next(page);
    }

    private static Dialog tapSign(Activity screen) throws InterruptedException {
        waitFor(() -> ((TextView) screen.findViewById(R.id.sign_in_activity_sign_state)).getText().length() > 0);
        screen.findViewById(R.id.sign_in_activity_signBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInAtThePointThenPublishTheMood() throws Exception {
        standAt("39.9842", "116.3076", "北京市海淀区中关村大街1号");
        Activity screen = fromAttendancePage(R.id.sign_fragment_sign_in);
        Dialog notes = tapSign(screen);
        assertEquals("示例公司总部", ((TextView) screen.findViewById(R.id.sign_in_activity_sign_point)).getText().toString());
        assertEquals("有效", ((TextView) screen.findViewById(R.id.sign_in_activity_sign_state)).getText().toString());
        notes.findViewById(R.id.add_sign_notes_dialog_view_sure).performClick();

        Activity complete = next(screen);
        List<Map<String, Object>> signs = query("SELECT * FROM Attendance WHERE attendanceDate = CURRENT_DATE");
        assertEquals("39.9842,116.3076", signs.get(0).get("onLngLat"));
        assertEquals("签到成功", ((TextView) complete.findViewById(R.id.sign_in_complete_activity_type)).getText().toString());
        assertEquals("1", ((TextView) complete.findViewById(R.id.sign_in_complete_activity_number)).getText().toString());
        ((RatingBar) complete.findViewById(R.id.sign_in_complete_activity_ratingBar)).setRating(8);
        ((EditText) complete.findViewById(R.id.sign_in_complete_activity_content)).setText("今天状态不错");
        complete.findViewById(R.id.sign_in_complete_activity_publishBtn).performClick();
        waitFor(complete::isFinishing);
        String content = (String) query("SELECT content FROM Activity WHERE systemTypeCode = 6 ORDER BY createdOn DESC").get(0).get("content");
        assertTrue(content, content.contains("第 1 个签到") && content.contains("心情指数: 80") && content.endsWith("今天状态不错"));
    }

    @Test
    public void anAbnormalSignIsRefusedWithoutANote() throws Exception {
        standAt("39.9087", "116.4603", "北京市朝阳区建国路88号");
        Activity screen = fromAttendancePage(R.id.sign_fragment_sign_out);
        Dialog notes = tapSign(screen);
        assertEquals("无效", ((TextView) screen.findViewById(R.id.sign_in_activity_sign_state)).getText().toString());
        notes.findViewById(R.id.add_sign_notes_dialog_view_sure).performClick();
        assertEquals("当前考勤异常，必须填写备注信息", ShadowToast.getTextOfLatestToast());
        assertTrue(notes.isShowing());

        ((EditText) notes.findViewById(R.id.add_sign_notes_dialog_view_edt)).setText("外出拜访客户");
        notes.findViewById(R.id.add_sign_notes_dialog_view_sure).performClick();
        Activity complete = next(screen);
        assertEquals("签退成功", ((TextView) complete.findViewById(R.id.sign_in_complete_activity_type)).getText().toString());
        Map<String, Object> sign = query("SELECT status, workOffDesc FROM Attendance WHERE attendanceDate = CURRENT_DATE").get(0);
        assertEquals(4, sign.get("status"));
        assertEquals("外出拜访客户", sign.get("workOffDesc"));
    }

    /** Turns the reminder's switch on and picks its time. */
    private static void remind(Activity settings, int remindSwitch, int timeView, int hour, int minute) {
        ((FlatSwitch) settings.findViewById(remindSwitch)).setChecked(true);
        settings.findViewById(timeView).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSignInReminderReachesTheAlarm() throws Exception {
        Activity settings = fromAttendancePage(R.id.sign_fragment_setting);
        remind(settings, R.id.sign_setting_activity_sign_in_remind_switch, R.id.sign_setting_activity_sign_in_point_view, 8, 30);
        assertEquals("08:30", ((TextView) settings.findViewById(R.id.sign_setting_activity_sign_in_point)).getText().toString());
        settings.findViewById(R.id.sign_setting_activity_save_btn).performClick();

        Intent started = shadowOf(settings).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis() && at.get(Calendar.MINUTE) == 30);
        new AlarmReceiver().onReceive(settings, shadowOf(alarm.operation).getSavedIntent());
        Notification reminder = shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("签到提醒", shadowOf(reminder).getContentTitle().toString());
        assertEquals("signIn", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("signType"));
    }

    @Test
    public void withBothRemindersTheSignOutReminderOpensTheSignOutMode() throws Exception {
        Activity settings = fromAttendancePage(R.id.sign_fragment_setting);
        remind(settings, R.id.sign_setting_activity_sign_in_remind_switch, R.id.sign_setting_activity_sign_in_point_view, 8, 30);
        remind(settings, R.id.sign_setting_activity_sign_out_remind_switch, R.id.sign_setting_activity_sign_out_point_view, 18, 0);
        settings.findViewById(R.id.sign_setting_activity_save_btn).performClick();
        Robolectric.buildService(AlarmService.class, shadowOf(settings).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        for (Class<?> receiver : Arrays.asList(AlarmReceiver.class, SignOutAlarmReceiver.class)) {
            alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> receiver.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())).findFirst().get());
        }
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("签退提醒", shadowOf(reminder).getContentTitle().toString());
        assertEquals("signOut", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("signType"));
    }
}
