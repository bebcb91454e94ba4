package com.lordetor.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.broadcast.TrackReceiver;
import com.lordetor.android.model.crm.map.EnvironmentChecker;
import com.lordetor.android.utils.LogUtils;

import java.util.Date;

/**
 * 鹰眼追踪服务，按配置的时间段启动或停止轨迹采集
 */
public class YinYanTrackService extends Service {
    /**
     * Filled from the "track_conf" preferences on every start command, then passed to
     * EnvironmentChecker.isTrack.
     */
    private String startTime;
    private String endTime;
    private String locationDays;
    private int locateCycle;
    private String applyUsers;

    // 轨迹服务客户端
    public LBSTraceClient traceClient = null;
    // 轨迹服务
    public Trace trace = null;
    private WiseApplication app = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private TrackReceiver trackReceiver = null;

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
        // The listener callbacks and the screen receiver methods rely on app and powerManager,
        // which are only assigned here.
        app = (WiseApplication) getApplicationContext();
        powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        LogUtils.log("YinYanTrackService", "onStart " + new Date().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after release so a later start builds a new lock instead of reusing this one.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (traceClient != null && trace != null) {
            traceClient.stopTrace(trace, traceListener);
            traceClient.stopGather(traceListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log("YinYanTrackService", "onStartCommand " + new Date().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this thread its own message queue; Looper.loop below blocks, and nothing
                // here quits it, so each start command leaves one more thread alive.
                Looper.prepare();
                SharedPreferences prefs = getSharedPreferences(
                        "track_conf", MODE_PRIVATE);
                // Defaults apply when nothing is stored: weekdays "1,2,3,4,5", 09:00 to 18:00,
                // cycle 10.
                locateCycle = prefs.getInt("locateCycle", 10);
                applyUsers = prefs.getString("applyUsers", "");
                startTime = prefs.getString("startTime", "09:00");
                endTime = prefs.getString("endTime", "18:00");
                locationDays = prefs.getString("locationDays", "1,2,3,4,5");
                //初始化轨迹
                if (trace == null || traceClient == null) {
                    //轨迹服务ID
                    long serviceId = 158418;
                    trace = new Trace(serviceId, WiseApplication.getCompanyId());
                    // 初始化轨迹服务客户端
                    traceClient = new LBSTraceClient(getApplicationContext());
                }

                // Both intervals are fixed at 60 on every run.
                traceClient.setInterval(60, 60);

                // Every start command decides afresh whether to start or stop; the five-minute
                // alarm below is what makes the window take effect over time.
                if (EnvironmentChecker.isTrack(startTime, endTime, locationDays, applyUsers)) {
                    LogUtils.log("YinYanTrackService", "启动鹰眼 " + new Date().toString());
                    traceClient.startTrace(trace, traceListener);
                    traceClient.startGather(traceListener);
                } else {
                    LogUtils.log("YinYanTrackService", "停止鹰眼 " + new Date().toString());
                    traceClient.stopTrace(trace, traceListener);
                    traceClient.stopGather(traceListener);
                }
                Looper.loop();
            }
        }).start();

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        //设定一个五分钟后的时间
        long triggerAtTime = SystemClock.elapsedRealtime() + 300000;
        Intent i = new Intent(this, YinYanAlarmReceiver.class);
        // Request code 0 and no extras give an equal PendingIntent each time, so the new alarm
        // replaces the previous one and only one is ever pending.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        //AlarmManager.ELAPSED_REALTIME_WAKEUP表示闹钟在手机睡眠状态下也会执行
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 300000,
                pi);
        // The default implementation calls onStart, which is where app and powerManager get set.
        return super.onStartCommand(intent, flags, startId);
    }

    // 开启打开屏幕监听
    private void registerScreenReceiver() {
        // The application-wide rongReady flag keeps repeated start callbacks from registering the
        // receiver twice.
        if (!app.rongReady) {
            // 开启打开屏幕监听
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "track upload");
            }

            // 锁屏休眠广播监听
            if (trackReceiver == null) {
                trackReceiver = new TrackReceiver(wakeLock);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("com.baidu.trace.action.GPS_STATUS");
            app.registerReceiver(trackReceiver, filter);
            app.rongReady = true;
        }
    }

    // 注销打开屏幕监听
    private void unregisterScreenReceiver() {
        if (app.rongReady) {
            if (trackReceiver != null) {
                app.unregisterReceiver(trackReceiver);
            }
            // Reset even when no receiver exists, so the next successful start registers again.
            app.rongReady = false;
        }
    }

    // 初始化监听器
    public OnTraceListener traceListener = new OnTraceListener() {
        // 开启轨迹服务回调接口（status : 消息编码，message : 消息内容）
        public void onStartTraceCallback(int status, String message) {
            // Besides 0, every code from 10003 upward is treated as started too.
            if (0 == status || 10003 <= status) {
                app.pendingGestureCheck = true;
                // 记录轨迹服务开启状态
                SharedPreferences.Editor editor = app.trackConfPrefs.edit();
                editor.putBoolean("is_trace_started", true);
                editor.apply();
                registerScreenReceiver();
            }
        }

        // 停止轨迹服务回调接口（status : 消息编码，message : 消息内容）
        public void onStopTraceCallback(int status, String message) {
            if (0 == status || 11004 == status) {
                app.pendingGestureCheck = false;
                // Stopping the trace also clears the gather state, since gathering cannot outlive
                // the trace.
                app.pushReady = false;
                // 清除轨迹服务和采集的开启状态
                SharedPreferences.Editor editor = app.trackConfPrefs.edit();
                editor.remove("is_trace_started");
                editor.remove("is_gather_started");
                editor.apply();
                unregisterScreenReceiver();
            }
        }

        // 开启采集回调接口（status : 消息编码，message : 消息内容）
        public void onStartGatherCallback(int status, String message) {
            if (0 == status || 12003 == status) {
                // pushReady is true only between a successful gather start and a gather or trace
                // stop.
                app.pushReady = true;
                // 记录采集服务开启状态
                SharedPreferences.Editor editor = app.trackConfPrefs.edit();
                editor.putBoolean("is_gather_started", true);
                editor.apply();
            }
        }

        // 停止采集回调接口（status : 消息编码，message : 消息内容）
        public void onStopGatherCallback(int status, String message) {
            if (0 == status || 13003 == status) {
                app.pushReady = false;
                // 清除采集服务开启状态
                SharedPreferences.Editor editor = app.trackConfPrefs.edit();
                editor.remove("is_gather_started");
                editor.apply();
            }
        }

        // 推送消息回调接口
        public void onPushCallback(byte messageNo, PushMessage message) {

        }

        public void onInitBOSCallback(int status, String message) {}

        @Override
        public void onBindServiceCallback(int i, String s) {

        }


    };

    public class LocalBinder extends Binder {
    }
}
