package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.listview.SideBar;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddressBookFragmentTest {

    private FragmentsStorageActivity book;
    private XListView byName;
    private XListView byDepartment;

    @Before
    public void open() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentsStorageActivity.class).putExtra("flag", "3");
        book = Robolectric.buildActivity(FragmentsStorageActivity.class, intent).setup().get();
        byName = (XListView) book.findViewById(R.id.addbScros_activity_list_byname);
        byDepartment = (XListView) book.findViewById(R.id.addbScros_activity_list_bydepartment);
        waitFor(() -> rows(byName) != null && rows(byName).getCount() == 4 && rows(byDepartment) != null);
    }

    private static DynamicListViewAdapter rows(XListView list) {
        return list.getAdapter() == null ? null : (DynamicListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void colleaguesAreFoundByNameWithTheLetterBarOrByDepartment() throws Exception {
        View first = rows(byName).getView(0, null, byName);
        assertEquals("管理员 G 销售部", text(first, R.id.AddressBook$userName) + " " + text(first, R.id.AddressBookUserName)
                + " " + text(first, R.id.address_book_business_unit));
        assertEquals("王五", rows(byName).getItem(1).get("userName"));
        SideBar bar = (SideBar) book.findViewById(R.id.addbScros_activity_fast_scroller_byname);
        bar.layout(0, 0, 24, 270);
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 12, 255, 0));
        assertEquals("Z", ((TextView) book.findViewById(R.id.addbScros_activity_fast_position_name)).getText().toString());
        assertEquals(2, byName.getSelectedItemPosition());

        View shop = rows(byDepartment).getView(1, null, byDepartment);
        assertEquals("市场部 王五", text(shop, R.id.AddressBook$tvBusinessUnitId) + " " + text(shop, R.id.AddressBook$userName));
        assertEquals(View.GONE, rows(byDepartment).getView(3, null, byDepartment).findViewById(R.id.AddressBook$tvBusinessUnitId).getVisibility());

        ((TextView) book.findViewById(R.id.addbScros_activity_search_edit_byname)).setText("13800000002");
        waitFor(() -> rows(byName).getCount() == 1);
        assertEquals("张三", rows(byName).getItem(0).get("userName"));
    }

    @Test
    public void aColleagueIsOpenedCalledTextedOrSavedToThePhone() throws Exception {
        int zhangsan = 2;
        byName.performItemClick(null, zhangsan + 1, 0);
        Intent page = shadowOf(book).getNextStartedActivity();
        assertEquals("027-000000000000000000000000000000000002 张三", page.getStringExtra("userId") + " " + page.getStringExtra("userName"));

        rows(byName).getView(zhangsan, null, byName).findViewById(R.id.AddressBook$ivDial).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent call = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());

        rows(byName).getView(zhangsan, null, byName).findViewById(R.id.AddressBook$ivDial).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("smsto:13800000002", shadowOf(book).getNextStartedActivity().getData().toString());

        byName.getOnItemLongClickListener().onItemLongClick(byName, byName, zhangsan + 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent save = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT + " 张三 13800000002", save.getAction() + " " + save.getStringExtra("name") + " " + save.getStringExtra("phone"));
    }
}
