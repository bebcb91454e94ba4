package com.lordetor.android.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.List;

/**
 * Polls on the main thread and only runs while the app has a task and push messages are enabled in
 * the application's push preferences.
 */
public class TimingRequestService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Each start call begins its own polling loop, so two start calls leave two loops running
        // side by side.
        startApkCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startApkCheck() {
        final Handler handler = new Handler();
        Runnable checkAndDownloadRun = new Runnable() {
            @Override
            public void run() {
                WiseApplication wiseApplication = WiseApplication.getInstance();
                // A null application instance counts as disabled, which ends the loop.
                final boolean needUpdate = wiseApplication != null ? wiseApplication.getPushMsgPrefs().isEnabled() : false;
                if (isAppForeground(TimingRequestService.this) && needUpdate) {
                    HttpUtils.post("mobileApp/getLatestAPK", null, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.log("AsyncHttpClient", response);
                            if (JsonUtils.isValid(response)) {


                            }
                        }

                    });
                    // Reposts itself 5 seconds later only while both conditions hold; once either
                    // fails, the loop stops and a new start call is needed to resume it.
                    handler.postDelayed(this, 5 * 1000);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        };
        handler.postDelayed(checkAndDownloadRun, 5 * 1000);
    }

    public boolean isAppForeground(Context ctx) {
        boolean isForeground = false;
        ActivityManager activityMgr = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        // Any task among the first 100 returned whose top or base activity belongs to this package
        // gives true, so the task need not be in front.
        List<ActivityManager.RunningTaskInfo> list = activityMgr.getRunningTasks(100);//查找本应用的 task
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals("com.lordetor.android")
                    || info.baseActivity.getPackageName().equals("com.lordetor.android")) {
                isForeground = true;
                break;
            }
        }
        return isForeground;
    }


    public class LocalBinder extends Binder {
    }
}
