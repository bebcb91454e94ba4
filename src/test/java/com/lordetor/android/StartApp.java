package com.lordetor.android;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.screenshot;
import static com.lordetor.android.AppHelper.signIn;
import static com.lordetor.android.AppHelper.useServer;

import android.app.Activity;

import com.lordetor.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app inside Robolectric against the server stand-in, uses its
 * screens as a person would, and saves a screenshot of each under target/screens. Outside the
 * test pattern; run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Screen: " + activity.getClass().getName() + " -> target/screens/" + name + ".png");
        screenshot(activity, name);
    }

    @Test
    public void start() throws Exception {
        useServer();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");
        Activity login = next(splash);
        show(login, "2-login");
        signIn(login, "admin", "admin123");
        Activity main = next(login);
        AppHelper.waitFor(() -> com.lordetor.android.activity.WiseApplication.getNavMenus() != null);
        show(main, "3-main");
    }
}
