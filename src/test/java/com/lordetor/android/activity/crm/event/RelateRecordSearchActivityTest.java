package com.lordetor.android.activity.crm.event;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RelateRecordSearchActivityTest {

    /** What mobileApp/getRelateRecordList gives the callers to pass on. */
    private static final String ENTITIES = "[{\"entity\":\"Contact\",\"entityId\":\"contactId\",\"entityLabel\":\"联系人\","
            + "\"searchFields\":\"contactName,mobilePhone\",\"showFields\":\"contactName,mobilePhone\"},"
            + "{\"entity\":\"Account\",\"entityId\":\"accountId\",\"entityLabel\":\"客户\","
            + "\"searchFields\":\"accountName,shortName\",\"showFields\":\"accountName,phone\"}]";

    private RelateRecordSearchActivity search;
    private XListView list;
    private EditText searchBox;

    @Before
    public void open() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelateRecordSearchActivity.class)
                .putExtra("relateRecordList", ENTITIES);
        search = Robolectric.buildActivity(RelateRecordSearchActivity.class, intent).setup().get();
        list = (XListView) search.findViewById(R.id.relate_record_search_activity_listview);
        searchBox = (EditText) search.findViewById(R.id.relate_record_search_activity_layout_searchbox);
        waitFor(() -> rows() != null && rows().getCount() == 20);
    }

    private DynamicListViewAdapter rows() {
        return list.getAdapter() == null ? null : (DynamicListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void aRecordOfTheChosenEntityFoundByItsNameIsReturned() throws Exception {
        search.findViewById(R.id.relate_record_search_activity_entity_selector).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("客户", ((TextView) search.findViewById(R.id.relate_record_search_activity_entity_selector_name)).getText().toString());
        waitFor(() -> rows().getCount() == 4 && rows().getItem(0).containsKey("accountName"));

        searchBox.setText("蓝海");
        waitFor(() -> rows().getCount() == 1);
        rows().getView(0, null, list).performClick();

        Intent result = shadowOf(search).getResultIntent();
        assertEquals(4002, shadowOf(search).getResultCode());
        assertEquals("002-000000000000000000000000000000000003", result.getStringExtra("relateRecordId"));
        assertEquals("Account", result.getStringExtra("relateRecordEntityName"));
        assertEquals("客户", result.getStringExtra("relateRecordEntityLabel"));
        assertEquals("深圳蓝海电子 | 0755-66660003", result.getStringExtra("relateRecordContent"));
    }

    @Test
    public void afterTheLastPageANewSearchStartsAtTheFirstRecord() throws Exception {
        HeaderViewListAdapter pages = (HeaderViewListAdapter) list.getAdapter();
        pages.getView(pages.getCount() - 1, null, list).performClick();
        waitFor(() -> rows().getCount() == 27);
        assertEquals("加载完毕", ShadowToast.getTextOfLatestToast());

        searchBox.setText("张伟");
        waitFor(() -> rows().getCount() == 1);
        assertEquals("13900000001", rows().getItem(0).get("mobilePhone"));
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        float[] ys = {10, 60, 120, 420, 420};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 50, ys[i], 0));
        }
        waitFor(() -> search.getString(R.string.is_new_already).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(20, rows().getCount());
    }
}
