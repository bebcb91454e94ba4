/*
 * Registers the sign-in and sign-out reminder alarms from the settings saved under
 * "noteSwitchDate". Every start command reruns scheduleAlarms, which does nothing unless "isSave"
 * is true; it then reads each switch and time, moves a past fixed time forward with
 * advanceToFuture, and hands it to scheduleSignInAlarm or scheduleSignOutAlarm. Those register
 * broadcasts to AlarmReceiver and SignOutAlarmReceiver. Because the two PendingIntents target
 * different classes they do not replace each other, while rescheduling the same one replaces its
 * earlier alarm.
 */
package com.lordetor.android.activity.crm.signin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class AlarmService extends Service {

    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; all the work happens in onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleAlarms();
        return super.onStartCommand(intent, flags, startId);
    }

    private void scheduleAlarms() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
        boolean isSaved = prefs.getBoolean("isSave", false);
        if (isSaved) {
            String signInRemindOn = prefs.getString("signInRemind", "");
            if (signInRemindOn.equals("true")) {
                long longAlarmTime = prefs.getLong("signInLongAlarmTime", 0);
                if (longAlarmTime < currentTime) {  //时间过了就再给他加一天
                    longAlarmTime = advanceToFuture(longAlarmTime);
                }
                scheduleSignInAlarm(longAlarmTime);
            }

            String signOutRemindON = prefs.getString("signOutRemind", "");
            if (signOutRemindON.equals("true")) {
                String signOutType = prefs.getString("signOutType", "");
                if (signOutType.equals("pointTime")) {
                    long longAlarmTime = prefs.getLong("signOutLongAlarmTime", 0);
                    if (longAlarmTime < currentTime) {
                        longAlarmTime = advanceToFuture(longAlarmTime);
                    }
                    scheduleSignOutAlarm(longAlarmTime, signOutType);
                } else if (signOutType.equals("laterTime")) {
                    // laterTime fires a fixed offset after the stored sign-in time, e.g. sign-in T
                    // plus a later time of 9 hours gives T + 9 h. This sum is not moved forward,
                    // so if it is already past, AlarmManager fires it right away.
                    long signInLongTime = prefs.getLong("signInLongTime", 0);
                    long laterLongTime = prefs.getLong("signOutLongLaterTime", 0);
                    long signOutLongTime = signInLongTime + laterLongTime;
                    scheduleSignOutAlarm(signOutLongTime, signOutType);
                }
            }
        }
    }

    /**
     * Adds whole days until the time is no longer before now, keeping the clock time. For example,
     * an 08:30 alarm from three days ago becomes 08:30 today if that is still ahead, otherwise
     * 08:30 tomorrow.
     */
    private long advanceToFuture(long longAlarmTime) {
        long currentTime = System.currentTimeMillis();
        while (longAlarmTime < currentTime)
            longAlarmTime = longAlarmTime + AlarmManager.INTERVAL_DAY;
        return longAlarmTime;
    }

    private void scheduleSignInAlarm(long time) {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction("ALARM_ACTION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void scheduleSignOutAlarm(long time, String type) {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, SignOutAlarmReceiver.class);
        alarmIntent.setAction("ALARM_ACTION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        if (type.equals("pointTime")) {
            manager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if (type.equals("laterTime")) {
            // Fires once, unlike pointTime, which repeats every INTERVAL_DAY.
            manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
}
