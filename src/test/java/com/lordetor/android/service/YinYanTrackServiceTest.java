package com.lordetor.android.service;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.baidu.trace.LBSTraceClient;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.model.crm.map.EnvironmentChecker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class YinYanTrackServiceTest {

    private static final String ADMIN = "027-000000000000000000000000000000000001";

    /** Today as the tracking days count it: 1 Monday .. 7 Sunday. */
    private static String today() {
        return String.valueOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
    }

    private static String notToday() {
        return String.valueOf(Integer.parseInt(today()) % 7 + 1);
    }

    @Test
    public void startedFromTheMainScreenItTracksInItsWindowAndRearmsItself() throws Exception {
        signInAsAdmin();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences conf = app.getSharedPreferences("track_conf", Context.MODE_PRIVATE);
        conf.edit().putString("startTime", "00:00").putString("endTime", "23:59").putString("locationDays", today())
                .putString("applyUsers", ADMIN).commit();
        Intent started = shadowOf(Robolectric.setupActivity(MainGroupActivity.class)).getNextStartedService();
        assertEquals("com.lordetor.android.service.YINYAN_TRACK_SERVICE", started.getAction());
        Robolectric.buildService(YinYanTrackService.class, started).create().startCommand(0, 1);
        waitFor(() -> conf.getBoolean("is_gather_started", false));
        assertTrue(conf.getBoolean("is_trace_started", false));
        assertEquals(ADMIN, LBSTraceClient.getTracing().getEntityName());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() - 300000) < 1000);
        Intent rearm = shadowOf(alarm.operation).getSavedIntent();
        shadowOf(app).clearStartedServices();
        new YinYanAlarmReceiver().onReceive(app, rearm);
        assertEquals(YinYanTrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        conf.edit().putString("locationDays", notToday()).commit();
        Robolectric.buildService(YinYanTrackService.class, started).create().startCommand(0, 2);
        waitFor(() -> !conf.contains("is_trace_started"));
        assertNull(LBSTraceClient.getTracing());
        assertFalse(LBSTraceClient.isGathering());
    }

    @Test
    public void theTrackingWindowIsTheDaysTheHoursAndTheUsers() throws Exception {
        signInAsAdmin();
        assertTrue(EnvironmentChecker.isTrack("00:00", "23:59", "1,2,3,4,5,6,7", ""));
        assertTrue(EnvironmentChecker.isTrack("00:00", "23:59", today(), "027-1, " + ADMIN));
        assertFalse(EnvironmentChecker.isTrack("00:00", "23:59", notToday(), ""));
        assertFalse(EnvironmentChecker.isTrack("00:00", "23:59", today(), "027-000000000000000000000000000000000002"));
        String later = String.format("%02d:%02d", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24, 0);
        assertFalse(EnvironmentChecker.isTrack(later, later, "1,2,3,4,5,6,7", ""));
    }
}
