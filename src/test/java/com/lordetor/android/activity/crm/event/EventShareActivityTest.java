package com.lordetor.android.activity.crm.event;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;
import com.lordetor.android.model.crm.account.ContactBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventShareActivityTest {

    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";
    private static final String WANGWU = "027-000000000000000000000000000000000004";

    @Before
    public void setUp() throws Exception {
        signInAsAdmin();
    }

    private static EventShareActivity open(String shareType, String activityId, String... userIdsAndNames) {
        Intent intent = new Intent().putExtra("shareType", shareType).putExtra("activityId", activityId);
        if (userIdsAndNames.length > 0) {
            intent.putExtra("userIdsList", new ArrayList<>(Arrays.asList(userIdsAndNames[0])))
                    .putExtra("displayNameList", new ArrayList<>(Arrays.asList(userIdsAndNames[1])));
        }
        return Robolectric.buildActivity(EventShareActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), EventShareActivity.class)).setup().get();
    }

    /** The shown tab's list, once it holds the given number of rows. */
    private static ListView list(EventShareActivity activity, int rows) throws InterruptedException {
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView[] list = new ListView[1];
        waitFor(() -> {
            View view = activity.getSupportFragmentManager().findFragmentById(R.id.event_content_frag).getView();
            ListView found = view instanceof ListView ? (ListView) view
                    : (ListView) view.findViewById(R.id.select_contacts_tosend_activity_listview);
            ListAdapter adapter = found.getAdapter();
            return adapter != null && adapter.getCount() == rows && (list[0] = found) != null;
        });
        return list[0];
    }

    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof ContactBean ? ((ContactBean) item).getDisplayName() : item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static void search(EventShareActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.event_share_activity_search)).setText(text);
    }

    private static String sharedWith(String recordId) throws Exception {
        StringBuilder targets = new StringBuilder();
        for (Map<String, Object> row : query("SELECT shared_with_entity AS \"e\", shared_with_id AS \"i\" FROM sharing"
                + " WHERE entity_name = 'Activity' AND record_id = ? ORDER BY shared_with_entity", recordId)) {
            targets.append(row.get("e")).append(':').append(row.get("i")).append(' ');
        }
        return targets.toString().trim();
    }

    @Test
    public void aColleagueAndADepartmentFoundAndChosenAreSharedOnTheServer() throws Exception {
        EventShareActivity share = open("EventShare", "040-000000000000000000000000000000000001");
        list(share, 3);
        search(share, "王");
        tap(list(share, 1), "王五");
        share.findViewById(R.id.event_share_department).performClick();
        tap(list(share, 3), "市场部");
        share.findViewById(R.id.event_activity_save_btn).performClick();

        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Businessunit:030-000000000000000000000000000000000003 User:" + WANGWU,
                sharedWith("040-000000000000000000000000000000000001"));
    }

    @Test
    public void aRoleAloneIsSharedOnTheServer() throws Exception {
        EventShareActivity share = open("EventShare", "040-000000000000000000000000000000000004");
        list(share, 3);
        share.findViewById(R.id.event_share_activity_role).performClick();
        tap(list(share, 4), "销售经理");
        share.findViewById(R.id.event_activity_save_btn).performClick();

        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Role:023-000000000000000000000000000000000002", sharedWith("040-000000000000000000000000000000000004"));
    }

    @Test
    public void aSearchTypedOnBeforeItsFirstAnswerCameShowsTheLastOne() throws Exception {
        EventShareActivity share = open("NewEventShare", null);
        list(share, 3);
        search(share, "王");
        search(share, "王五");
        ListView found = list(share, 1);
        long typed = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - typed > 500);
        assertEquals("王五", ((ContactBean) found.getAdapter().getItem(0)).getDisplayName());
    }

    @Test
    public void theSelectionGoesBackToTheCallerWithRolesAndWholeCompany() throws Exception {
        EventShareActivity share = open("NewEventShare", null, ZHANGSAN, "张三");
        ListView colleagues = list(share, 3);
        assertTrue(SelectContactsToSendAdapter.isSelected.get(SelectContactsToSendAdapter.allNameIndex.get(ZHANGSAN)));
        tap(colleagues, "张三");
        tap(colleagues, "王五");
        share.findViewById(R.id.select_contacts_tosend_activity_all_user_info_lay).performClick();
        share.findViewById(R.id.event_share_activity_role).performClick();
        list(share, 4);
        search(share, "经理");
        tap(list(share, 1), "销售经理");
        share.findViewById(R.id.event_activity_save_btn).performClick();

        Intent result = shadowOf(share).getResultIntent();
        assertEquals(1100, shadowOf(share).getResultCode());
        assertEquals(Arrays.asList(WANGWU), result.getStringArrayListExtra("userIdsList"));
        assertEquals(Arrays.asList("王五"), result.getStringArrayListExtra("displayNameList"));
        assertEquals(Arrays.asList("023-000000000000000000000000000000000002"), result.getStringArrayListExtra("roleIdsList"));
        assertEquals(Arrays.asList("销售经理"), result.getStringArrayListExtra("roleNameList"));
        assertEquals("全公司", result.getStringExtra("shareAllUser"));
        assertEquals("role", result.getStringExtra("shareParam"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void theWholeCompanyIsSharedAndAnEmptySelectionIsRefused() throws Exception {
        EventShareActivity empty = open("EventShare", "040-000000000000000000000000000000000002");
        list(empty, 3);
        empty.findViewById(R.id.event_activity_save_btn).performClick();
        assertEquals("分享对象不能为空", ShadowToast.getTextOfLatestToast());

        EventShareActivity all = open("EventShare", "040-000000000000000000000000000000000003");
        list(all, 3);
        all.findViewById(R.id.select_contacts_tosend_activity_all_user_info_lay).performClick();
        all.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("company:001-000000000000000000000000000000000001", sharedWith("040-000000000000000000000000000000000003"));
        assertEquals("", sharedWith("040-000000000000000000000000000000000002"));
    }

    @Test
    public void colleaguesAreSortedByPinyinAndTheBarJumpsToALetter() throws Exception {
        EventShareActivity share = open("NewEventShare", null);
        ListView colleagues = list(share, 3);
        assertEquals("王五", ((ContactBean) colleagues.getAdapter().getItem(0)).getDisplayName());
        assertEquals("张三", ((ContactBean) colleagues.getAdapter().getItem(1)).getDisplayName());
        View bar = share.findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 25.5f / 27, 0));
        assertEquals("Z", ((TextView) share.findViewById(R.id.select_contacts_tosend_activity_fast_position)).getText().toString());
        assertEquals(1, colleagues.getSelectedItemPosition());
    }
}
