/*
 * Shows a full-screen launch screen, fetches a launch image in the background and then sends the
 * user on to login, gesture unlock or the main screen. onCreate starts the image request and, when
 * online, posts to navigationHandler. navigationHandler either tries an automatic login with saved
 * credentials or goes straight to login or gesture. Login outcomes arrive in onLoginResult, which
 * may run a build-number check before openRegister schedules the jump. imageUrl and
 * countdownSeconds are written by the image response and read by openRegister at whatever value
 * they hold when it runs. jumpHandler and jumpRunnable let the skip label cancel the pending jump.
 */
package com.lordetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.loopj.android.http.AsyncHttpClient;
import com.lordetor.android.R;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.activity.crm.signin.AlarmService;
import com.lordetor.android.setting.GestureVerifyActivity;
import com.lordetor.android.utils.LoginCredentials;
import com.lordetor.android.utils.DeviceUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP开启页
 */
public class SplashActivity extends MyLoginActivity {
    /**
     * Receives the downloaded image as its background and, when a click URL came back, a listener
     * that opens it.
     */
    private RelativeLayout mainLayout;
    /**
     * Skip label: shows the remaining seconds while counting down, and a tap on it is handled in
     * onClick.
     */
    private TextView jumpTimeView;
    /**
     * Both stay null until openRegister runs; onClick uses them to remove the pending jump.
     */
    private Handler jumpHandler;
    private Runnable jumpRunnable;

    private final int splashDelay = 1200;
    /**
     * Starts at 5 and is replaced by the server's "time" value when an image URL arrives; it sets
     * the jump delay in seconds and is decremented once per second by countdownTask.
     */
    private int countdownSeconds = 5;//倒计时
    /**
     * Set when the activity object is built; openRegister's no-image path overwrites it with the
     * elapsed milliseconds since then.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Stays empty unless the image response carries a non-empty img_url; openRegister picks its
     * branch on this value.
     */
    private String imageUrl = "";//启屏图片
    private String clickUrl = "";//点击图片然后跳转的链接

    /**
     * Runs countdownTask off the main thread and is cancelled once the count drops below zero.
     */
    Timer countdownTimer = new Timer();

    //登录
    final Handler navigationHandler = new Handler() {
        // Runs on the main thread, so it can start activities. The network is checked again
        // because it may have dropped since onCreate. Passing true as the last argument to
        // goToLoginOrGesture suppresses the toast, so the final branch shows no message.
        public void handleMessage(Message msg) {
            LoginCredentials creds = new LoginCredentials(SplashActivity.this);

            String username = creds.getUserName(), password = creds.getPassword();
            boolean rememberPassword = creds.isRememberPassword();

            if (!isNetworkConnected()) {
                goToLoginOrGesture(getString(R.string.mylogin_activity_network_is_not_connected), false);
            } else if (! "".equals(username) && ! "".equals(password) && rememberPassword) {
                // Starts the inherited login; this class reacts to login outcomes in its
                // onLoginResult override.
                fetchIpThenLogin(username, password, true, false);
            } else {
                goToLoginOrGesture("", true);
            }
        }
    };

    //加载图片Callback
    private Target imageLoadCallback = new Target() {
        // Picasso delivers the decoded bitmap here; failure and placeholder callbacks do nothing,
        // so the layout keeps its default background.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BitmapDrawable backgroundImage = new BitmapDrawable(bitmap);

            mainLayout.setBackground(backgroundImage);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.superOnCreate(savedInstanceState);

        // Hides the status bar while the launch screen is up.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        titleBar.setTintColor(getResources().getColor(R.color.white));
        titleBar.setTintEnabled(false);
        setContentView(R.layout.splash_activity);

        mainLayout = (RelativeLayout) this.findViewById(R.id.splash_activity_main_relayout);
        jumpTimeView = (TextView) this.findViewById(R.id.splash_activity_jump_time_tv);
        jumpTimeView.setOnClickListener(this);

        //加载启屏图片
        loadSplashImage();

        // The image request has already started either way; offline, the user goes straight to
        // login or gesture with a network toast.
        if (! isNetworkConnected()) {
            goToLoginOrGesture(getString(R.string.mylogin_activity_network_is_not_connected), false);
        } else {
            // The thread only sends an empty message, so handleMessage runs later on the main
            // thread, after onCreate returns.
            new Thread(new Runnable() {
                public void run() {
                    navigationHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    private void loadSplashImage() {
        //获取启屏图片
        AsyncHttpClient client = new AsyncHttpClient();
        // The response is read as JSON with img_url, click_url and time; a missing key throws
        // JSONException, which is printed, and the rest of the handler is skipped.
        client.post("https://www.app-host.example/api/gw-app-startimg", null, new TextResponseHandler(){
            @Override
            public void onSuccess(String content) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(content.toString());
                    imageUrl = jsonObject.getString("img_url");
                    clickUrl = jsonObject.getString("click_url");
                    // Only with an image URL is the countdown length taken from "time" and the
                    // image loaded; otherwise countdownSeconds stays 5.
                    if ((imageUrl != null) && (! "".equals(imageUrl))) {//如果图片存在
                        countdownSeconds = jsonObject.getInt("time");
                        Picasso.with(SplashActivity.this)
                                .load(imageUrl)
                                .into(imageLoadCallback);

                        if ((clickUrl != null) && (! "".equals(clickUrl))) {//如果图片点击链接存在则添加点击监听事件
                            // Tapping the background hands click_url to whichever app handles
                            // ACTION_VIEW for that URI.
                            mainLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri uri = Uri.parse(clickUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Defers to the base handler; imageUrl and clickUrl keep their previous values.
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * 判断手势解锁是否开启
     */
    private boolean isGestureEnabled(){
        // The file and key names must match, as spelled here, whatever writes this preference; the
        // value defaults to false when it has never been set.
        SharedPreferences preferences = this.getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE);

        return preferences.getBoolean("OpenGesture", false);    //是否开启手势解锁
    }

    @Override
    protected void onLoginResult(boolean success, String message, String session) {
        // loginInfo is inherited. A "public" entry allows an update prompt only for newer builds,
        // a "private" entry requires an exact build match, and with neither the flow goes on to
        // openRegister. If reading or converting the entry throws, the error is printed and this
        // method starts no navigation.
        if (success) {
            if (loginInfo.has("public")) {
                try {
                    checkAppVersion(JsonUtils.toMap(loginInfo.getString("public")), session, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (loginInfo.has("private")) {
                try {
                    checkAppVersion(JsonUtils.toMap(loginInfo.getString("private")), session, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {//正常登录
                openRegister(session);
            }
        } else {
            goToLoginOrGesture(message, false);
        }
    }

    /**
     * 检验版本号
     */
    private void checkAppVersion(Map<String, String> versionMap, String session, boolean isPrivateUser) {
        String downloadBuildUrl = versionMap.get("android_build_url");
        String buildId = versionMap.get("android_build_id");

        // If either the URL or the build id is absent, no comparison is made and the flow goes on.
        if ((downloadBuildUrl != null) && (buildId != null)) {
            // "/dl/" is removed before "/dl" so that the trailing slash goes with it; every
            // occurrence of each is removed.
            downloadBuildUrl = downloadBuildUrl.replace("/dl/", "").replace("/dl", "");
            String newVersion = versionMap.get("android_verison");

            // BigDecimal compares by numeric value, so "10" ranks above "9" and "2.0" equals "2";
            // text that is not a number makes the constructor throw NumberFormatException.
            BigDecimal currentAppBuildId = new BigDecimal(DeviceUtils.getBuildId(this));
            BigDecimal newAppBuildId = new BigDecimal(buildId);

            // Private users must match exactly: an installed build either older or newer than the
            // server's is sent to the update prompt, and the splash is finished.
            if (isPrivateUser && (currentAppBuildId.compareTo(newAppBuildId) != 0)) {
                Intent intent = new Intent(this, MyLoginActivity.class);
                intent.putExtra("FromVersionMatching", true);
                intent.putExtra("isPrivateUser", true);
                intent.putExtra("newVersion", newVersion);
                intent.putExtra("downloadBuildUrl", downloadBuildUrl);
                startActivity(intent);
                finish();
            } else if ((! isPrivateUser) && (currentAppBuildId.compareTo(newAppBuildId) == -1)) {
                Intent intent = new Intent(this, MyLoginActivity.class);
                intent.putExtra("FromVersionMatching", true);
                intent.putExtra("isPrivateUser", false);
                intent.putExtra("newVersion", newVersion);
                intent.putExtra("downloadBuildUrl", downloadBuildUrl);
                startActivity(intent);
            } else {//正常登录
                openRegister(session);
            }
        } else {
            openRegister(session);
        }
    }

    /**
     * With an image, the count shows every second after a one-second start and the jump fires
     * countdownSeconds seconds after this call. Without one, only the time left since creation is
     * waited out. Both paths end on the gesture or main screen and start AlarmService.
     */
    private void openRegister(String session) {
        connectRongIm();

        bindPushChat(session, this);

        if ((imageUrl != null) && (! "".equals(imageUrl))) {//Splash跳转
            // countdownTask is a single TimerTask, and scheduling it a second time throws
            // IllegalStateException, so this path can run only once per activity.
            countdownTimer.schedule(countdownTask, 1000, 1000);
            jumpHandler = new Handler();
            jumpHandler.postDelayed(jumpRunnable = new Runnable() {
                public void run() {
                    //开启手势解锁
                    if (isGestureEnabled()) {
                        Intent intent = new Intent(SplashActivity.this, GestureVerifyActivity.class);
                        // Only the gesture route clears the activities above it and requests a new
                        // task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashActivity.this, MainGroupActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    //启动签到提醒功能
                    Intent intent = new Intent(SplashActivity.this, AlarmService.class);
                    startService(intent);
                }
            }, countdownSeconds * 1000);
        } else {
            // Waits only for the rest of the countdown. If 1800 ms have passed and
            // countdownSeconds is 5, it waits 3200 ms; past 5000 ms it does not wait.
            startTime = System.currentTimeMillis() - startTime;
            long remaining = 0;
            if (startTime < (countdownSeconds * 1000)) {
                remaining = countdownSeconds * 1000 - startTime;
            }

            jumpHandler = new Handler();
            jumpHandler.postDelayed(jumpRunnable = new Runnable() {
                public void run() {
                    // Only the no-image path calls this before navigating.
                    WiseApplication.setSessionAlive(WiseApplication.isTeamEdition(SplashActivity.this));

                    //开启手势解锁
                    if (isGestureEnabled()) {
                        Intent intent = new Intent(SplashActivity.this, GestureVerifyActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        startActivity(new Intent(SplashActivity.this, MainGroupActivity.class));
                        finish();
                    }
                    //启动签到提醒功能
                    startService(new Intent(SplashActivity.this, AlarmService.class));
                }
            }, remaining);
        }
    }


    /**
     * The toast is skipped when the gesture screen is chosen, and also when isInvalidUser is true.
     * Both routes finish the splash.
     */
    void goToLoginOrGesture(String message, boolean isInvalidUser) {
        // 如果开启手势解锁，跳到手势验证页面，否则跳到登录页面。
        if (! isGestureEnabled()) {
            if (! isInvalidUser) {
                Toast.makeText(SplashActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            startActivity(new Intent(SplashActivity.this, MyLoginActivity.class));
            finish();
        } else {
            Intent intent = new Intent(SplashActivity.this, GestureVerifyActivity.class);
            // Tells the gesture screen that no login has happened yet.
            intent.putExtra("isAlreadyLogin", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns false when the service is unavailable or there is no active, connected network.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if ((netInfo != null) && (netInfo.isConnected())) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so JPush sees each foreground and background change.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Views may only be touched on the main thread, so each tick is posted there. Starting at 3,
     * the ticks show 2s, 1s and 0s; the next tick drops the count to -1, cancels the timer and
     * hides the label.
     */
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownSeconds--;
                    jumpTimeView.setVisibility(View.VISIBLE);
                    jumpTimeView.setText("跳过 " + countdownSeconds + "s");
                    if (countdownSeconds < 0) {
                        countdownTimer.cancel();
                        jumpTimeView.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        // Skipping does the same navigation as the timed jump at once, then removes the pending
        // runnable so it cannot start a second screen.
        switch (v.getId()) {
            case R.id.splash_activity_jump_time_tv: {
                //开启手势解锁
                if (isGestureEnabled()) {
                    Intent intent = new Intent(SplashActivity.this, GestureVerifyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainGroupActivity.class);
                    startActivity(intent);
                    finish();
                }
                //启动签到提醒功能
                Intent intent = new Intent(SplashActivity.this, AlarmService.class);
                startService(intent);
                // jumpRunnable is still null when the label is tapped before openRegister has run.
                if (jumpRunnable != null) {
                    jumpHandler.removeCallbacks(jumpRunnable);
                }
                break;
            }
        }
    }
}
