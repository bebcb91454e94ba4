/*
 * Schedules a wake-up alarm for each of today's unfinished Activity reminders, fetched from the
 * server whenever the service is started or reload is called through the binder. Each successful
 * reply first cancels the alarms set by the previous load. It then sets one alarm per record,
 * firing reminderMinutes before its reminderTime as a broadcast to MyRemindReceiver that carries
 * the activity id. requestCode is the shared counter tying the two steps together: it is the
 * request code of the next PendingIntent and, after a load, the number of PendingIntents created.
 */
package com.lordetor.android.activity.pushchat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.phone.MyRemindReceiver;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 提醒服务
 */
public class ReminderService extends Service {

    private DynamicListViewJsonEntity entity;
    private List<Map<String, String>> reminders;
    /**
     * Counts the PendingIntents made by setAlarm, including those whose time had already passed,
     * so the cancel loop covers codes 0 to count-1.
     */
    private int requestCode = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        return new ReminderBinder();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.loadTodayReminders();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadTodayReminders() {

        // The day bounds come from the device's current date, from 00:00:00 to 23:59:59, and at
        // most 500 records are requested.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        String firstDay = s.format(cal.getTime()) + " 00:00:00";
        String lastDay = s.format(cal.getTime()) + " 23:59:59";
        LogUtils.log("firstDay-lastDay", firstDay + "--" + lastDay);
        RequestParams requestParams = new RequestParams();
        requestParams.put("firstResult", "0");
        requestParams.put("maxResults", "500");
        requestParams.put("entityName", "Activity");
        requestParams.put("fieldNames", "activityId@@@" + "content@@@" + "reminderTime@@@" + "reminderMinutes@@@"
                + "createdBy@@@" + "createdOn");

        requestParams.put("criteria",
                String.format(" (owningUser='%s') and (finished=0) " + "and (reminderTime > '%s') and (reminderTime <= '%s') " +
                        "order by createdOn desc ", WiseApplication.getCompanyId(), firstDay,
                        lastDay));
        HttpUtils.post("mobileApp/queryListView", requestParams, new TextResponseHandler() {

        	@Override
			public void onSuccess(String arg0) {
		        LogUtils.log("AsyncHttpClient", arg0);
                if (JsonUtils.isError(arg0)) {
                    Toast.makeText(ReminderService.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                int previousCount = requestCode;
                // Reset before cancelling so the loop recreates codes 0, 1, ... in the order they
                // were issued; each recreated PendingIntent matches the earlier one by request
                // code and target, so cancel removes it.
                requestCode = 0;
                for (int i = 0; i < previousCount; i++) {
                    ReminderService.this.setAlarm(false, null, 0, null);
                }
                // Reset again because the cancel loop advanced it; new alarms start from code 0.
                requestCode = 0;

                entity = JsonUtils.toDynamicListViewEntity(arg0);
                reminders = entity.getData();
                for (Map<String, String> map : reminders) {
                    String date = map.get("reminderTime");
                    int minutes = Integer.parseInt(map.get("reminderMinutes"));
                    String id = map.get("activityId");

                    // Turns the character at index 10, the separator between date and time, into a
                    // space before parsing; String.replace swaps every occurrence of that
                    // character, not only the one at index 10.
                    date = date.replace(date.substring(10, 11), " ");

                    Date trigger = DateUtils.parse(date);
                    // A negative reminderMinutes skips the record without making a PendingIntent,
                    // so it takes no request code.
                    if (minutes >= 0) {
                        ReminderService.this.setAlarm(true, trigger, minutes, id);
                    } 
                }
		     }
        });
    }

    /**
     * state=true schedules an alarm for time and id; state=false cancels the PendingIntent with
     * the current code. Either way the code is used and then incremented.
     */
    private void setAlarm(boolean state, Date time, int reminderMinutes, String id) {

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, MyRemindReceiver.class);
        alarmIntent.putExtra("activityId", id);
        alarmIntent.putExtra("reminderMinutes", reminderMinutes);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        requestCode += 1;

        if (state) {

            long allRemindersMillis = time.getTime();
            long nowMillis = System.currentTimeMillis();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            LogUtils.log("trigger", time.toString() + "--" + formatter.format(time).toString() + "--" + allRemindersMillis);
            // Example: reminderMinutes 15 gives 900000 ms, so the alarm fires 15 minutes before
            // reminderTime.
            long triggerMinus = reminderMinutes * 60 * 1000;
            long triggerMillisTime = allRemindersMillis - triggerMinus;
            LogUtils.log("activityId", id);

            LogUtils.log("triggerMillis", time.toString() + "--" + triggerMillisTime + "--" + nowMillis);
            // An alarm whose trigger time has already passed is not set, though its request code
            // was still consumed.
            if (nowMillis < triggerMillisTime) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMillisTime, alarmPendingIntent);
            }
        } else {
            alarmManager.cancel(alarmPendingIntent);
        }

    }

    public class ReminderBinder extends Binder {

        public ReminderService getService() {
            return ReminderService.this;
        }
    }

    /**
     * Lets a bound client rerun the fetch, which replaces all alarms from the previous load.
     */
    public void reload() {
        this.loadTodayReminders();
    }

}
