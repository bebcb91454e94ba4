package com.lordetor.android.activity.pushchat;

import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Today's follow-ups with a reminder get an alarm, whose notification opens the follow-up. */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    @Test
    public void aFollowUpDueTodayIsRemindedOfAndOpenedFromTheNotification() throws Exception {
        signInAsAdmin();
        Date begin = new Date(System.currentTimeMillis() + 120000);
        String id = JsonUtils.toMap(post("mobileApp/create", "entityName", "Activity", "entityData", "{\"systemTypeCode\":\"4\","
                + "\"content\":\"回访华创\",\"reminderMinutes\":\"1\",\"beginTime\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(begin)
                + "\"}")).get("entityId");
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildService(ReminderService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(begin.getTime() / 1000 * 1000 - 60000, alarm.getTriggerAtMs());

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("你有一条任务设置的到期时间还有1分钟就到期了，请尽快处理！", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventViewGraphActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(id, opens.getStringExtra("activityId"));
    }
}
