package com.lordetor.android.activity.addressbook;

import static com.lordetor.android.AppHelper.draw;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.signIn;
import static com.lordetor.android.AppHelper.useServer;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.SplashActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.activity.crm.signin.AlarmService;
import com.lordetor.android.setting.GestureSettingActivity;
import com.lordetor.android.setting.GestureVerifyActivity;
import com.lordetor.android.utils.LoginCredentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        useServer();
    }

    private static void remember(String userName, String password) {
        LoginCredentials credentials = new LoginCredentials(RuntimeEnvironment.getApplication());
        credentials.put("userName", userName);
        credentials.put("password", password);
        credentials.put("rememberPassword", "true");
    }

    @Test
    public void seededUserSignsInAndReachesTheMainScreen() throws Exception {
        MyLoginActivity login = Robolectric.setupActivity(MyLoginActivity.class);
        signIn(login, "admin", "admin123");

        Activity main = next(login);
        assertTrue(main instanceof MainGroupActivity);
        assertEquals("027-000000000000000000000000000000000001", WiseApplication.getCompanyId());
        assertEquals("管理员", ((TextView) main.findViewById(R.id.main_group_activity_title)).getText().toString());
        waitFor(() -> WiseApplication.getNavMenus() != null);
        assertEquals("客户", WiseApplication.getNavMenus().get(0).getMenuLabel());
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithTheServersMessage() throws Exception {
        MyLoginActivity login = Robolectric.setupActivity(MyLoginActivity.class);
        signIn(login, "admin", "wrong");

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedCredentialsGoFromTheSplashToTheMainScreen() throws Exception {
        remember("zhangsan", "zs123456");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(next(splash) instanceof MainGroupActivity);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void newerServerBuildSendsTheSplashToTheLoginScreenWithTheUpdate() throws Exception {
        remember("lisi", "ls123456");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Activity login = next(splash);
        assertTrue(login instanceof MyLoginActivity);
        TextView notice = (TextView) login.findViewById(R.id.my_login_activity_version_tv);
        assertTrue(notice.getText().toString().contains("2.0"));
    }

    @Test
    public void withTheGestureLockOnTheSplashUnlocksIntoTheMainScreen() throws Exception {
        remember("zhangsan", "zs123456");
        Activity setting = Robolectric.setupActivity(GestureSettingActivity.class);
        draw(setting.findViewById(R.id.setting_gesture), 0, 4, 8, 5, 2);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Activity verify = next(splash);
        assertTrue(verify instanceof GestureVerifyActivity);
        draw(verify.findViewById(R.id.gesture_verify_activity_gesture), 0, 4, 8, 5, 2);
        assertTrue(next(verify) instanceof MainGroupActivity);
    }

    @Test
    public void offlineTheSplashSaysSoAndOpensTheLoginScreen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(splash.getString(R.string.mylogin_activity_network_is_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(MyLoginActivity.class, next(splash).getClass());
    }

    @Test
    public void withoutRememberedCredentialsTheSplashOpensTheLoginScreen() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(MyLoginActivity.class, next(splash).getClass());
    }
}
