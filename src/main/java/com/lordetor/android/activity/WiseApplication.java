/*
 * Holds process-wide state for the Android client in static fields and sets up the push, chat and
 * map SDKs when the application process starts. onCreate initializes the SDKs and starts or
 * resumes JPush. It initializes RongIM only in the main process or the io.rong.push process, and
 * registers custom message types only in the main process, then opens preference stores and
 * installs activity lifecycle callbacks. The callbacks count started and created activities to
 * detect moves between foreground and background, and open GestureVerifyActivity after at least 30
 * seconds away when the gesture lock is on. Other code reads and writes user, session and server
 * values through static accessors; getServerUrl falls back to resolveServerUrl, which reaches
 * preference stores through getInstance.
 */
package com.lordetor.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.lordetor.android.R;
import com.lordetor.android.activity.pushchat.util.prefs.PreferenceStore;
import com.lordetor.android.activity.rongcloud.RongCloudConnector;
import com.lordetor.android.activity.rongcloud.RongCloudManager;
import com.lordetor.android.activity.rongcloud.message.GoldAwardMessage;
import com.lordetor.android.activity.rongcloud.message.GoldAwardTemplate;
import com.lordetor.android.activity.rongcloud.message.TaskAndApprovalMessage;
import com.lordetor.android.activity.rongcloud.message.TaskAndApprovalTemplate;
import com.lordetor.android.activity.rongcloud.message.WorkReportMessage;
import com.lordetor.android.activity.rongcloud.message.WorkReportTemplate;
import com.lordetor.android.activity.rongcloud.message.file.NewFileMessage;
import com.lordetor.android.activity.rongcloud.message.file.NewFileTemplate;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.setting.GestureVerifyActivity;
import com.lordetor.android.utils.AppServiceManager;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.InitHelper;
import com.lordetor.android.utils.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.ipc.RongExceptionHandler;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Extends MultiDexApplication and also installs MultiDex in attachBaseContext, so secondary dex
 * files are loaded before onCreate runs.
 */
public class WiseApplication extends MultiDexApplication {

    /**
     * These identity fields are null until setUserInfo assigns them, and setUserInfo overwrites
     * all of them together.
     */
    private static String companyId = null;
    private static String userId = null;
    private static String userName = null;
    private static String companyName = null;
    private static String accessToken = null;

    private static List<MobileNavMenu> navMenus;
    private static List<MobileNavMenu> navMenusAlt;

    private static String mapKey = null;
    private static String appKey = null;
    /**
     * These hold defaults until setServerInfo replaces them.
     */
    private static String minAppVersion = "1.0";
    private static String platformType = "1";
    private static String sdkVersion = "1";
    private static String appVersion = "1.0";

    private static String apiKey = null;
    private static String apiSecret = null;

    private static boolean sessionAlive = false;
    private static boolean enableFlag = false;
    /**
     * Change this through setMessageTag so the update broadcast goes out.
     */
    private static String messageTag = "0";

    private static int messageCount = 0;

    private static boolean pinLocked = false;
    /**
     * Public and mutable, so any caller can change the page size for every later reader.
     */
    public static int pageSize = 20;

    private static String currentLocation = "";
    private static String currentAddress = "";
    private static boolean loggedIn = false;
    private static String serverUrl = null;

    /**
     * Fallback server address that resolveServerUrl returns when neither preference store holds a
     * non-empty URL.
     */
    public static String baseUrl = "https://app.crmcloud.example";

    private NotificationManager notificationManager;
    private RongIM.LocationProvider.LocationCallback locationCallback;

    private static List<MobileNavMenu> secondaryNavMenus;

    private Activity currentActivity = null;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static WiseApplication instance = null;
    private static String customServerUrl;

    /**
     * Filled by registerActivity, pruned in onActivityDestroyed and finished in exitApp;
     * activities that never call registerActivity are not tracked.
     */
    private List<Activity> activityStack = new LinkedList<Activity>();
    private String searchKeyword;
    private String deviceToken;
    public static WiseApplication getInstance() {

        return instance;
    }

    private static boolean pushEnabled = false;
    private static boolean inForeground = false;
    private static boolean backgroundFlag = false;
    private PreferenceStore pushMsgPrefs;
    private Map<String, Integer> pendingMessageCounts = new HashMap<>();

    private MediaPlayer officePlayer;
    private PreferenceStore privateCloudPrefs;
    private PreferenceStore newServerPrefs;
    private boolean firstRun = true;
    /**
     * -2 means no background time is known, either since process start or since every created
     * activity was destroyed. -1 means the last stop did not leave the app in the background or
     * the timestamp was cleared. Any other value is the epoch millis at which the last started
     * activity stopped.
     */
    private long lastBackgroundTime = -2L;
    /**
     * Started-but-not-stopped activities; it reaches 0 exactly when the app goes to the
     * background.
     */
    private int activityCount = 0;
    /**
     * Number of activities currently between onCreate and onDestroy.
     */
    private int createdActivityCount = 0;
    public boolean pendingGestureCheck = false;

    public boolean pushReady = false;
    public boolean rongReady = false;
    public SharedPreferences trackConfPrefs = null;
    @Override
    public void onCreate() {
        super.onCreate();
        com.e.a.b.a(getApplicationContext(), com.e.a.b.a_2.E_UM_NORMAL);
        com.e.a.b.a(true);
        instance = this;
        // The map SDK is given the application context, so it does not hold on to any activity.
        SDKInitializer.initialize(getApplicationContext());

        InitHelper.init();
        AppServiceManager.getInstance().init(getApplicationContext());

        JPushInterface.setDebugMode(true);
        // A stopped JPush service is only resumed here; init runs only when push was not stopped.
        if (JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.resumePush(getApplicationContext());
        } else {
            JPushInterface.init(getApplicationContext());
        }

        // getProcessName returns null when no running process matches this pid; equals then yields
        // false and RongIM is not initialized at all.
        if (getApplicationInfo().packageName.equals(getProcessName(getApplicationContext())) 
                || "io.rong.push".equals(getProcessName(getApplicationContext())))  {
            RongIM.init(this);
            // Connector, manager, crash handler and message registration run only in the main
            // process, not in the io.rong.push process.
            if (getApplicationInfo().packageName.equals(getProcessName(getApplicationContext()))) {
                RongCloudConnector.init(this);
                RongCloudManager.init(this);
                // Replaces the default handler for every thread in the main process.
                Thread.setDefaultUncaughtExceptionHandler(new RongExceptionHandler(this));

                // One try covers all four registrations, so a failure skips the remaining types
                // but lets onCreate continue.
                try {
                    RongIM.registerMessageType(TaskAndApprovalMessage.class);
                    RongIM.registerMessageTemplate(new TaskAndApprovalTemplate());
                    RongIM.registerMessageType(NewFileMessage.class);
                    RongIM.registerMessageTemplate(new NewFileTemplate());
                    RongIM.registerMessageType(GoldAwardMessage.class);
                    RongIM.registerMessageTemplate(new GoldAwardTemplate());
                    RongIM.registerMessageType(WorkReportMessage.class);
                    RongIM.registerMessageTemplate(new WorkReportTemplate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Opened before initServices and the lifecycle callbacks, so it is ready once onCreate
        // returns.
        trackConfPrefs = getSharedPreferences("track_conf", Context.MODE_PRIVATE);
        initServices();

        // Registered last, so callbacks count only activities created after onCreate finishes.
        registerLifecycleCallbacks();
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d("ActLifecycleCallbacks", "onActivityCreated()");
                // Paired with the decrement in onActivityDestroyed; the net count shows whether
                // any activity still exists.
                createdActivityCount++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("ActLifecycleCallbacks", "onActivityStarted()");
                // A count of 0 before this increment means this start brings the app back to the
                // foreground.
                if (activityCount == 0) {
                    inForeground = true;
                    backgroundFlag = false;
                    Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");

                    if (-2L == lastBackgroundTime) {
                        if (isGestureOpen(activity)) {
                        }
                    } else {
                        // Example: the last activity stopped at 1000000 ms and this one starts at
                        // 1045000 ms, so the gap is 45000 and gesture verification opens if
                        // enabled. A start at 1020000 gives 20000, so the timestamp is only
                        // cleared to -1.
                        long now = new Date().getTime();
                        BigDecimal temp = new BigDecimal(now).subtract(new BigDecimal(lastBackgroundTime));

                        // Ask for the gesture again after 30 seconds in the background
                        if (temp.doubleValue() >= 30 * 1000) {
                            if (isGestureOpen(activity)) {
                                Intent intent = new Intent(activity, GestureVerifyActivity.class);
                                // NEW_TASK is required because startActivity is called on the
                                // Application context, not on an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        } else {
                            lastBackgroundTime = -1;
                        }
                    }
                } else {
                    if (-2L == lastBackgroundTime) {
                        if (isGestureOpen(activity)) {
                        }
                    }
                    // A start while other activities are already visible is not a return from
                    // background, so any stored timestamp is dropped.
                    lastBackgroundTime = -1;
                }
                // Incremented after the checks so they see the count as it was before this
                // activity started.
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d("ActLifecycleCallbacks", "onActivityResumed()");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("ActLifecycleCallbacks", "onActivityPaused()");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("ActLifecycleCallbacks", "onActivityStopped()");
                activityCount--;
                // When the last started activity stops, the app is treated as backgrounded and the
                // stop time is recorded for the 30-second check.
                if (activityCount == 0) {
                    Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>切到后台  lifecycle");
                    Date date = new Date();
                    lastBackgroundTime = date.getTime();
                } else {
                    lastBackgroundTime = -1;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d("ActLifecycleCallbacks", "onActivitySaveInstanceState()");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Runs on every activity destroy, so a loading dialog never outlives the activity
                // being destroyed.
                DialogUtils.dismissLoadingDialog();
                Log.d("ActLifecycleCallbacks", "onActivityDestroyed()");
                activityStack.remove(activity);
                createdActivityCount--;
                // Once no created activity remains, the background timestamp is reset to -2, so
                // the next foreground start does not apply the 30-second timer.
                if (createdActivityCount <= 0) {
                    Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>进程清理  lifecycle");
                    lastBackgroundTime = -2L;
                }
            }

        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private boolean isGestureOpen(Activity activity) {
        // Returns false when the preference has never been written.
        SharedPreferences openSP = activity.getSharedPreferences("OPEN_GESTRUE", MODE_PRIVATE);
        boolean open = openSP.getBoolean("OpenGesture", false);
        return open;
    }

    /**
     * 获取当前进程的进程名
     * 
     * @param context
     *            上下文
     * @return 进程名
     */
    public static String getProcessName(Context context) {
        // Scans the running processes for this process id; returns null if none matches.
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;

                return processName;
            }
        }
        return processName;
    }

    /**
     * Finishes the current activity and shows a login-expired toast only when the app process has
     * importance 100 (IMPORTANCE_FOREGROUND), inForeground and backgroundFlag are both true, and
     * the current activity is not MainGroupActivity. Because onActivityStarted resets
     * backgroundFlag to false on each foreground return, something must call
     * setBackgroundFlag(true) before this takes effect.
     */
    public void handleLoginExpired(Context context) {
        ActivityManager activityManager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningProcessInfo : list) {
            if (runningProcessInfo.processName.equals(context.getPackageName())) {
                if (runningProcessInfo.importance == 100 && isInForeground() && isBackgroundFlag()) {
                    // currentActivity is only as current as the last setCurrentActivity call;
                    // nothing in the lifecycle callbacks updates it.
                    if (currentActivity != null) {
                        if (!"MainGroupActivity".equals(currentActivity.getClass().getSimpleName())) {
                            currentActivity.finish();
                            String info = "登录状态已失效，正尝试重新登录，请稍后重试";
                            ToastUtils.show(context, info);
                        }
                    }
                }
            }
        }
    }

    public void setInForeground(boolean inForeground) {
        WiseApplication.inForeground = inForeground;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void setBackgroundFlag(boolean backgroundFlag) {
        WiseApplication.backgroundFlag = backgroundFlag;
    }

    public boolean isBackgroundFlag() {
        return backgroundFlag;
    }

    public void registerActivity(final Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Finishes every registered activity in insertion order, then kills this process, so nothing
     * after this call is expected to run.
     */
    public void exitApp() {
        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(final String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * All seven fields are replaced, including with null, so callers must pass every value each
     * time.
     */
    public static void setUserInfo(final String companyId_, final String userId_, final String userName_,
            final String companyName_, final String accessToken_, final String appKey_, final String mapKey_) {
        companyId = companyId_;
        userId = userId_;
        userName = userName_;
        companyName = companyName_;
        accessToken = accessToken_;
        appKey = appKey_;
        mapKey = mapKey_;
    }

    /**
     * Replaces the defaults declared with the fields; a null argument overwrites the default too.
     */
    public static void setServerInfo(final String platformType_, final String minAppVersion_, final String sdkVersion_,
            final String appVersion_, final String apiKey_, final String apiSecret_) {

        platformType = platformType_;
        minAppVersion = minAppVersion_;
        sdkVersion = sdkVersion_;
        appVersion = appVersion_;
        apiKey = apiKey_;
        apiSecret = apiSecret_;
    }

    /**
     * Creates the push-message and private-cloud stores eagerly. The new-server store is created
     * only on first use through getNewServerPrefs.
     */
    private void initServices() {
        pushMsgPrefs = new PreferenceStore(this, "push_msg_sp");
        privateCloudPrefs = new PreferenceStore(this, "privateCloudUrlParam");
        officePlayer = MediaPlayer.create(this, R.raw.office);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized on the instance so concurrent first calls create at most one store; the null
     * check also covers calls made before initServices.
     */
    public synchronized PreferenceStore getPushMsgPrefs() {
        if (pushMsgPrefs == null) {
            pushMsgPrefs = new PreferenceStore(this, "push_msg_sp");
        }
        return pushMsgPrefs;
    }

    /**
     * Same lazy, synchronized pattern, for the store that resolveServerUrl reads when enableFlag
     * is false.
     */
    public synchronized PreferenceStore getPrivateCloudPrefs() {
        if (privateCloudPrefs == null) {
            privateCloudPrefs = new PreferenceStore(this, "privateCloudUrlParam");
        }
        return privateCloudPrefs;
    }

    /**
     * Used by resolveServerUrl when enableFlag is true; created on first call.
     */
    public synchronized PreferenceStore getNewServerPrefs() {
        if (newServerPrefs == null) {
            newServerPrefs = new PreferenceStore(this, "newServerUrlParam");
        }
        return newServerPrefs;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getCompanyId() {
        return companyId;
    }

    public static String getCurrentUserId() {
        return userId;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getCompanyName() {
        return companyName;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getMapKey() {
        return mapKey;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        WiseApplication.appKey = appKey;
    }

    public static String getPlatformType() {
        return platformType;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getApiSecret() {
        return apiSecret;
    }

    public static boolean isSessionAlive() {
        return sessionAlive;
    }

    public static void setSessionAlive(boolean sessionAlive) {
        WiseApplication.sessionAlive = sessionAlive;
    }

    public static List<MobileNavMenu> getNavMenus() {
        return navMenus;
    }

    public static void setNavMenus(List<MobileNavMenu> navMenus) {
        WiseApplication.navMenus = navMenus;
    }

    public static List<MobileNavMenu> getNavMenusAlt() {
        return navMenusAlt;
    }

    public static void setNavMenusAlt(List<MobileNavMenu> navMenusAlt) {
        WiseApplication.navMenusAlt = navMenusAlt;
    }

    /**
     * Reads a stored flag with the given context; it is false when the flag has never been saved.
     */
    public static boolean isTeamEdition(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appEditionFlag", Context.MODE_PRIVATE);
        boolean isTeamEdition = preferences.getBoolean("isTeamEdition", false);
        return isTeamEdition;
    }

    public static String getMessageTag() {
        return messageTag;
    }

    /**
     * The broadcast is sent after the field is updated, so receivers of MESSAGE_TAG_UPDATE read
     * the new value through getMessageTag.
     */
    public static void setMessageTag(Context context, String messageTag) {
        WiseApplication.messageTag = messageTag;
        Intent intent = new Intent();
        intent.setAction("MESSAGE_TAG_UPDATE");
        context.sendBroadcast(intent);
    }

    public static int getMessageCount() {
        return messageCount;
    }

    public static void setMessageCount(Context context, int messageCount) {
        WiseApplication.messageCount = messageCount;
    }

    public static List<MobileNavMenu> getSecondaryNavMenus() {
        return secondaryNavMenus;
    }

    public static void setSecondaryNavMenus(List<MobileNavMenu> secondaryNavMenus) {
        WiseApplication.secondaryNavMenus = secondaryNavMenus;
    }

    public static String getCustomServerUrl() {
        return customServerUrl;
    }

    public static void setCustomServerUrl(String url) {
        customServerUrl = url;
    }

    public static boolean isEnableFlag() {
        return enableFlag;
    }

    public static void setEnableFlag(boolean enableFlag) {
        WiseApplication.enableFlag = enableFlag;
    }

    public RongIM.LocationProvider.LocationCallback getLocationCallback() {
        return locationCallback;
    }

    public void setLocationCallback(RongIM.LocationProvider.LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    public void setCurrentLocation(String location) {
        currentLocation = location;
    }

    private static String sessionKey;
    private static String sessionId;

    /**
     * An instance method that writes static fields, so the session is shared across the whole
     * process.
     */
    public void setSession(String id, String key) {
        sessionId = id;
        sessionKey = key;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public void setCurrentAddress(String currentAddress) {
        WiseApplication.currentAddress = currentAddress;
    }

    public static String getCurrentAddress() {
        return currentAddress;
    }

    public static void setPinLocked(boolean flag) {
        WiseApplication.pinLocked = flag;
    }

    public static boolean isPinLocked() {
        return pinLocked;
    }

    /**
     * Also stores the server URL; passing null or an empty string makes the next getServerUrl
     * resolve it again from the stores.
     */
    public static void setLoggedInState(boolean flag, String serverUrl) {
        loggedIn = flag;
        WiseApplication.serverUrl = serverUrl;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static String getServerUrl() {
        // The resolved URL is cached in serverUrl. Later changes to enableFlag or to the stores
        // are not picked up until serverUrl is cleared through setLoggedInState. Example: with
        // enableFlag false and an empty private-cloud URL, the first call caches baseUrl.
        if (serverUrl == null || "".equals(serverUrl)) {
            serverUrl = resolveServerUrl();
        }
        return serverUrl;
    }

    /**
     * enableFlag chooses between the new-server store and the private-cloud store. A URL saved
     * there replaces baseUrl; with nothing saved, baseUrl stays. This method relies on
     * getInstance(), so it needs onCreate to have run.
     */
    public static String resolveServerUrl() {
        String url = getBaseUrl();
        // A true flag selects the new-server store; a false flag selects the private-cloud store.
        if (WiseApplication.isEnableFlag()) {
            PreferenceStore prefs = WiseApplication.getInstance().getNewServerPrefs();
            // Only a non-empty stored URL replaces baseUrl.
            if (prefs != null && prefs.getNewServerUrl().length() > 0) {
                url = prefs.getNewServerUrl();
            }
        } else {
            PreferenceStore prefs = WiseApplication.getInstance().getPrivateCloudPrefs();
            if (prefs != null && prefs.getPrivateCloudUrl().length() > 0) {
                url = prefs.getPrivateCloudUrl();
            }
        }
        return url;
    }

    /**
     * An instance setter for a static flag, while the getter is static, so callers need the
     * instance only to write it.
     */
    public void setPushEnabled(boolean flag) {
        pushEnabled = flag;
    }

    public static boolean isPushEnabled() {
        return pushEnabled;
    }
}
