package com.lordetor.android;

import static com.lordetor.android.AppHelper.bindReminderService;
import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.screenshot;
import static com.lordetor.android.AppHelper.signIn;
import static com.lordetor.android.AppHelper.useServer;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.RecordFormTest;
import com.lordetor.android.activity.SplashActivity;
import com.lordetor.android.activity.WiseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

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

    /** The view with the id, once the screen has laid it out. */
    private static View find(Activity screen, int id) throws Exception {
        waitFor(() -> screen.findViewById(id) != null);
        return screen.findViewById(id);
    }

    /** Taps the home grid's tile at the position and opens its module. */
    private static Activity tile(Activity main, int position) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.sliding_main_gridview);
        shadowOf(grid).populateItems();
        grid.getChildAt(position).performClick();
        return next(main);
    }

    @Test
    public void start() throws Exception {
        useServer();
        // Robolectric binds no service by itself: the reminder service is bound as a device does.
        bindReminderService();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");
        Activity login = next(splash);
        show(login, "2-login");
        signIn(login, "admin", "admin123");
        Activity main = next(login);
        waitFor(() -> main.findViewById(R.id.sliding_main_gridview) != null);
        show(main, "3-main");

        // The modules picked on the home page (个性化 keeps them so): customers, follow-ups, approvals.
        RuntimeEnvironment.getApplication().getSharedPreferences("ActivityhomePagerMenu", Context.MODE_PRIVATE).edit()
                .putString(WiseApplication.getCompanyId() + "homePagerMenu", "Account$$$Activity$$$Approval").commit();
        main.findViewById(R.id.main_group_activity_setting_tab).performClick();
        main.findViewById(R.id.main_group_activity_home_tab).performClick();
        waitFor(() -> ((GridView) main.findViewById(R.id.sliding_main_gridview)).getAdapter().getCount() > 3);
        show(main, "4-home-grid");

        Activity customers = tile(main, 0);
        ExpandableListView accounts = (ExpandableListView) find(customers, R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> accounts.getExpandableListAdapter() != null && accounts.getExpandableListAdapter().getGroupCount() > 0);
        show(customers, "5-customers");
        customers.findViewById(R.id.account_contact_list_activity_title_layout_create_btn).performClick();
        AppHelper.choose("新建客户");
        CustomizableLayoutActivity newAccount = (CustomizableLayoutActivity) next(customers);
        RecordFormTest.laidOut(newAccount);
        show(newAccount, "5b-new-customer");
        newAccount.finish();
        accounts.getExpandableListAdapter().getGroupView(0, false, null, accounts).performClick();
        Activity account = next(customers);
        waitFor(() -> ((android.widget.TextView) account.findViewById(R.id.account_home_page_activity_account_contacts_name)).length() > 0
                && ((android.widget.TextView) account.findViewById(R.id.account_home_page_activity_account_activities_label)).length() > 0);
        show(account, "6-account");

        choose(account, R.id.account_home_page_activity_new_btn, "电话");
        // With a to-do open on the customer, the page asks first whether to end it: a new one is written instead.
        waitFor(() -> shadowOf(account).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        if (shadowOf(account).peekNextStartedActivity() == null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        Activity followUp = next(account);
        ((EditText) followUp.findViewById(R.id.event_activity_content_et)).setText("电话沟通了新的报价");
        show(followUp, "7-new-follow-up");
        followUp.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(followUp::isFinishing);

        Activity followUps = tile(main, 1);
        ListView list = (ListView) find(followUps, R.id.event_list_information_lv);
        waitFor(() -> rows(list) != null && rows(list).getCount() > 0);
        show(followUps, "8-follow-ups");
        rows(list).getView(0, null, list).performClick();
        Activity detail = next(followUps);
        waitFor(() -> ((android.widget.TextView) detail.findViewById(R.id.event_phone_tvContent)).length() > 0);
        show(detail, "9-follow-up-detail");

        Activity approvals = tile(main, 2);
        ListView approvalList = (ListView) find(approvals, R.id.approval_fragment_approval_information_lv);
        waitFor(() -> rows(approvalList) != null && rows(approvalList).getCount() > 0);
        show(approvals, "10-approvals");

        main.findViewById(R.id.main_group_activity_setting_tab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show(main, "11-settings");
    }
}
