package com.lordetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.activity.pushchat.ReminderService;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.server.CrmServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests and the start share: the server stand-in on this machine, with the app's
 * server-address setting pointed at it, and using the screens as a person would.
 */
public class AppHelper {

    private static CrmServer server;

    /** Starts the server stand-in once and points the app's private-cloud URL setting at it. */
    public static void useServer() throws Exception {
        if (server == null) {
            server = new CrmServer(0);
        }
        WiseApplication.getInstance().getPrivateCloudPrefs().setPrivateCloudUrl(server.getUrl());
        WiseApplication.setLoggedInState(false, null);
    }

    /** Starts the server stand-in and signs in as the seeded admin through the login screen. */
    public static void signInAsAdmin() throws Exception {
        useServer();
        WiseApplication.getInstance().setSession(null, null);
        Activity login = Robolectric.setupActivity(MyLoginActivity.class);
        signIn(login, "admin", "admin123");
        waitFor(() -> WiseApplication.getSessionId() != null);
        bindReminderService();
    }

    /** Screens that bind the reminder service get it, as on a device (Robolectric binds none by itself). */
    public static void bindReminderService() {
        ReminderService service = Robolectric.setupService(ReminderService.class);
        shadowOf(WiseApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(WiseApplication.getInstance(), ReminderService.class), service.onBind(null));
    }

    /** Runs the main thread's tasks, its clock going on with real time, until the condition holds (answers arrive from the network). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the screen to open the next one, and opens it. */
    public static Activity next(Activity from) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the button (again each half second) until its menu offers the item, as the privileges and answers arrive, and picks it. */
    public static void choose(Activity page, int button, String item) throws InterruptedException {
        int[] at = {0};
        ShadowAlertDialog.reset();
        waitFor(() -> {
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            for (int i = 0; menu != null && menu.isShowing() && menu.getListView() != null && i < menu.getListView().getCount(); i++) {
                if (item.equals(menu.getListView().getItemAtPosition(i))) {
                    at[0] = i;
                    return true;
                }
            }
            if (at[0]++ % 25 == 0) {
                page.findViewById(button).performClick();
            }
            return false;
        });
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the screens opened so far (the main screen the sign-in opened among them): next() and results go to those opened after. */
    public static void forgetOpened() {
        while (shadowOf(WiseApplication.getInstance()).getNextStartedActivity() != null
                | shadowOf(WiseApplication.getInstance()).getNextStartedActivityForResult() != null) {
            // dropped
        }
    }

    /** Taps the field and picks the day (month counted from 0) in the date dialog it opens. */
    public static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the day as pickDate does, then the time in the time dialog that follows. */
    public static void pickDateTime(View field, int year, int month, int day, int hour, int minute) {
        pickDate(field, year, month, day);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a gesture through the given grid points (0..8, row by row) of the 3 x 3 grid. */
    public static void draw(View view, int... points) {
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float x = (view.getWidth() - 3 * cell) / 2 + (points[i] % 3 + 0.5f) * cell;
            float y = (view.getHeight() - 3 * cell) / 2 + (points[i] / 3 + 0.5f) * cell;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
        }
    }

    /** Types the user name and password into the login screen and taps login. */
    public static void signIn(Activity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.my_login_activity_username)).setText(userName);
        ((EditText) login.findViewById(R.id.my_login_activity_password)).setText(password);
        login.findViewById(R.id.my_login_activity_login_btn).performClick();
    }

    /** Saves what the screen shows as target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Rows of a query on the records the server stand-in holds. */
    public static List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        return server.query(sql, args);
    }

    /** The server's answer to the app's request to path with the given name/value pairs. */
    public static String post(String path, String... params) throws InterruptedException {
        RequestParams form = new RequestParams();
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        String[] answer = new String[1];
        HttpUtils.post(path, form, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** A 20 x 10 picture saved on the device under the name; its path. */
    public static String picture(String name) throws IOException {
        File file = new File(WiseApplication.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The device stands at latitude, longitude (the location stand-in reports it), in Beijing at the address. */
    public static void standAt(String latitude, String longitude, String address) {
        WiseApplication.getInstance().getSharedPreferences("location_setting", android.content.Context.MODE_PRIVATE).edit()
                .putString("latitude", latitude).putString("longitude", longitude).putString("city", "北京市")
                .putString("address", address).commit();
    }

    /** The text the screen's view with the id shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen the home page grid's tile opens, the menu picked through 个性化 as its only tile. */
    public static Activity openTile(String menuName) throws InterruptedException {
        WiseApplication.getInstance().getSharedPreferences("ActivityhomePagerMenu", android.content.Context.MODE_PRIVATE).edit()
                .putString(WiseApplication.getCompanyId() + "homePagerMenu", menuName).commit();
        return openFromHome(R.id.sliding_main_gridview);
    }

    /** The screen the home page's view with the id (the grid: its first tile) opens. */
    public static Activity openFromHome(int id) throws InterruptedException {
        Activity main = Robolectric.setupActivity(com.lordetor.android.activity.common.MainGroupActivity.class);
        waitFor(() -> main.findViewById(id) != null);
        shadowOf(main).clearNextStartedActivities();
        View view = main.findViewById(id);
        if (view instanceof android.widget.GridView) {
            view = ((android.widget.GridView) view).getAdapter().getView(0, null, (android.widget.GridView) view);
        }
        view.performClick();
        return next(main);
    }

    /** Taps the item with the label in the popup list once the screen shows it. */
    public static void choose(String label) throws InterruptedException {
        waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
            android.widget.ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView() : null;
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (label.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    return true;
                }
            }
            return false;
        });
    }

    /** A record of the entity stored as the app creates one (mobileApp/create); its id. */
    public static String create(String entityName, String entityData) throws InterruptedException {
        return com.google.gson.JsonParser.parseString(post("mobileApp/create", "entityName", entityName, "entityData", entityData))
                .getAsJsonObject().get("entityId").getAsString();
    }

    /** The screen the activity started last, which must be of the type. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
