package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.draw;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.service.TimingRequestService;
import com.lordetor.android.setting.ClearCatchActivity;
import com.lordetor.android.setting.FlipScreenSettingActivity;
import com.lordetor.android.setting.GestureSettingActivity;
import com.lordetor.android.setting.OpenGesturePasswordActivity;
import com.lordetor.android.setting.ResetAndOpenGestureActivity;
import com.lordetor.android.setting.UpdateActivity;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LoginCredentials;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen after login: its settings, and the keep-alive and update polling it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainGroupActivityTest {

    private ActivityController<MainGroupActivity> controller;
    private MainGroupActivity main;

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        controller = Robolectric.buildActivity(MainGroupActivity.class).setup();
        main = controller.get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_group_activity_content) != null);
    }

    private void showSettings() {
        main.findViewById(R.id.main_group_activity_setting_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open(int row) throws InterruptedException {
        main.findViewById(row).performClick();
        return next(main);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOpenAboutUpdateClearCacheAndCallPopUp() throws Exception {
        showSettings();
        assertEquals("版本 1.0", text(open(R.id.setting_activity_aboutbtn), R.id.setting_about_activity_version_tv));
        Activity update = open(R.id.setting_activity_updatebtn);
        waitFor(() -> text(update, R.id.update_activity_result_tv).equals("已是最新版本"));
        assertTrue(open(R.id.setting_activity_emptycatchbtn) instanceof ClearCatchActivity);
        assertTrue(open(R.id.setting_activity_flipscreenbtn) instanceof FlipScreenSettingActivity);
    }

    @Test
    public void anOrganizationsNewerBuildIsOfferedForDownload() throws Exception {
        Activity login = Robolectric.setupActivity(MyLoginActivity.class);
        com.lordetor.android.AppHelper.signIn(login, "lisi", "ls123456");
        waitFor(() -> "李四".equals(WiseApplication.getCurrentUserId()));
        Activity update = Robolectric.setupActivity(UpdateActivity.class);
        waitFor(() -> text(update, R.id.update_activity_result_tv).equals("发现新版本 2.0"));
        update.findViewById(R.id.update_activity_download_btn).performClick();
        assertTrue(shadowOf(update).getNextStartedActivity().getDataString().endsWith("download/crm.apk"));
    }

    @Test
    public void gesturePasswordTurnsOnWithANewGestureAndOff() throws Exception {
        showSettings();
        assertEquals("未开启", text(main, R.id.setting_activity_gesture_password_state));
        Activity turnOn = open(R.id.setting_activity_gesture_password);
        assertTrue(turnOn instanceof OpenGesturePasswordActivity);
        turnOn.findViewById(R.id.open_gesture_password_activity_open_btn).performClick();
        Intent drawIntent = shadowOf(turnOn).getNextStartedActivityForResult().intent;
        Activity drawing = Robolectric.buildActivity(GestureSettingActivity.class, drawIntent).setup().get();
        draw(drawing.findViewById(R.id.setting_gesture), 0, 1, 2, 5, 8);
        shadowOf(turnOn).receiveResult(drawIntent, Activity.RESULT_CANCELED, null);
        assertTrue(turnOn.isFinishing());
        controller.pause().resume();
        assertEquals("已开启", text(main, R.id.setting_activity_gesture_password_state));

        Activity reset = open(R.id.setting_activity_gesture_password);
        assertTrue(reset instanceof ResetAndOpenGestureActivity);
        ((Checkable) reset.findViewById(R.id.reset_open_gesture_activity_switch)).setChecked(false);
        controller.pause().resume();
        assertEquals("未开启", text(main, R.id.setting_activity_gesture_password_state));
        assertTrue(open(R.id.setting_activity_gesture_password) instanceof ResetAndOpenGestureActivity);
    }

    @Test
    public void pushSwitchUnbindsAndBindsTheDeviceAndTheSoundSwitchIsKept() throws Exception {
        String device = JPushInterface.getRegistrationID(main);
        String user = "SELECT jpushUserId FROM User WHERE userId = ?";
        waitFor(() -> WiseApplication.getInstance().getPushMsgPrefs().isEnabled());
        showSettings();
        Checkable push = (Checkable) main.findViewById(R.id.setting_activity_push_messagebtn);
        push.setChecked(false);
        waitFor(() -> !WiseApplication.getInstance().getPushMsgPrefs().isEnabled());
        assertNull(query(user, WiseApplication.getCompanyId()).get(0).get("jpushUserId"));
        assertTrue(JPushInterface.isPushStopped(main));
        assertTrue(JsonUtils.isError(post("pushChat/unbindUserId", "jpushUserId", device)));

        push.setChecked(true);
        waitFor(() -> "Jpush绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(device, query(user, WiseApplication.getCompanyId()).get(0).get("jpushUserId"));
        ((Checkable) main.findViewById(R.id.setting_activity_push_voicebtn)).setChecked(false);
        assertEquals("false", main.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE).getString("noteVoice", null));
    }

    @Test
    public void feedbackIsStoredAndAnEmptyOneRefused() throws Exception {
        showSettings();
        Activity feedback = open(R.id.setting_activity_feedbackbtn);
        feedback.findViewById(R.id.setting_feedback_activity_submit_btn).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.setting_feedback_activity_content_et)).setText("希望增加日程提醒");
        feedback.findViewById(R.id.setting_feedback_activity_submit_btn).performClick();
        waitFor(feedback::isFinishing);
        assertEquals(WiseApplication.getCompanyId(), query("SELECT createdBy FROM Feedback WHERE content = ?", "希望增加日程提醒").get(0).get("createdBy"));
    }

    @Test
    public void logOffGoesBackToTheLoginScreenAndRequestsCarryNoSessionUntilTheNextLogin() throws Exception {
        showSettings();
        main.findViewById(R.id.setting_activity_logoffbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity login = next(main);
        assertTrue(login instanceof MyLoginActivity);
        assertNull(WiseApplication.getSessionId());
        assertEquals("", new LoginCredentials(main).getPassword());
        assertEquals("登录状态已失效，请重新登录", JsonUtils.getErrorMessage(post("mobileApp/noop")));
        com.lordetor.android.AppHelper.signIn(login, "zhangsan", "zs123456");
        waitFor(() -> WiseApplication.getSessionId() != null);
        String feedback = create("Feedback", "{\"content\":\"注销后再登录\"}");
        assertEquals("027-000000000000000000000000000000000002", query("SELECT createdBy FROM Feedback WHERE feedbackId = ?", feedback).get(0).get("createdBy"));
    }

    @Test
    public void keepAliveAndUpdatePollingAreStartedAndAnswered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarms.getScheduledAlarms().stream()
                .filter(alarm -> "repeating".equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, keepAlive.getIntervalMs());
        alarms.fireAlarm(keepAlive);
        waitFor(() -> ShadowLog.getLogsForTag("receiver").stream().anyMatch(log -> log.msg.contains("success")));

        Intent started;
        do {
            started = shadowOf(main).getNextStartedService();
        } while (!TimingRequestService.class.getName().equals(started.getComponent().getClassName()));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName(app, MainGroupActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        waitFor(() -> WiseApplication.getInstance().getPushMsgPrefs().isEnabled());
        Robolectric.buildService(TimingRequestService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ShadowLog.getLogsForTag("AsyncHttpClient").stream().anyMatch(log -> log.msg.contains("\"android_build_id\":\"1\"")));
        assertFalse(main.isFinishing());
    }
}
