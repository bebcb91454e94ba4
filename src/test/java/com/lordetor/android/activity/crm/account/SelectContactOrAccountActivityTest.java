package com.lordetor.android.activity.crm.account;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.listview.XExpandableListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectContactOrAccountActivityTest {

    private SelectContactOrAccountActivity picker;
    private ListView contacts;
    private XExpandableListView accounts;

    @Before
    public void open() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContactOrAccountActivity.class)
                .putExtra("pagerIndex", 1).putExtra("selectfromActivity", "TestActivity");
        picker = Robolectric.buildActivity(SelectContactOrAccountActivity.class, intent).setup().get();
        waitFor(() -> picker.findViewById(R.id.account_contact_list_activity_account_expandablelistview) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        contacts = (ListView) picker.findViewById(R.id.account_contact_list_activity_contact_listview);
        accounts = (XExpandableListView) picker.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
    }

    private DynamicListViewAdapter contactRows() {
        return (DynamicListViewAdapter) ((HeaderViewListAdapter) contacts.getAdapter()).getWrappedAdapter();
    }

    private String accountNames() {
        ExpandableListAdapter adapter = accounts.getExpandableListAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((Map<?, ?>) adapter.getGroup(i)).get("accountName"));
        }
        return names.toString();
    }

    @Test
    public void aTappedAccountIsReturned() throws Exception {
        assertEquals("3M中国,北京华创科技有限公司,上海东方贸易公司,深圳蓝海电子", accountNames());
        accounts.getExpandableListAdapter().getGroupView(2, false, null, accounts).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("002-000000000000000000000000000000000002", result.getStringExtra("accountId"));
        assertEquals("上海东方贸易公司", result.getStringExtra("accountName"));
        assertEquals("onlyAccount", result.getStringExtra("pageStatus"));
    }

    @Test
    public void aTappedContactIsReturnedWithItsAccount() throws Exception {
        contactRows().getView(contactRows().getCount() - 1, null, contacts).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("张伟", result.getStringExtra("contactName"));
        assertEquals("002-000000000000000000000000000000000001", result.getStringExtra("accountId"));
        assertEquals("北京华创科技有限公司", result.getStringExtra("accountName"));
        assertEquals("onlyContact", result.getStringExtra("pageStatus"));
    }

    @Test
    public void searchAndSideBarLetterFilterTheLists() throws Exception {
        picker.<EditText>findViewById(R.id.account_contact_list_activity_search).setText("华创");
        waitFor(() -> accountNames().equals("北京华创科技有限公司"));

        View sideBar = picker.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
        float hash = sideBar.getHeight() * 26.5f / 27;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, hash, 0));
        waitFor(() -> accountNames().equals("3M中国"));
        assertEquals("#", picker.<TextView>findViewById(R.id.account_contact_list_activity_fast_position_name).getText().toString());
    }

    @Test
    public void typingBeforeTheContactsArriveStillLeadsToTheAccounts() throws Exception {
        ActivityController<SelectContactOrAccountActivity> early =
                Robolectric.buildActivity(SelectContactOrAccountActivity.class, picker.getIntent()).create();
        early.get().<EditText>findViewById(R.id.account_contact_list_activity_search).setText("华创");
        early.start().resume().visible();
        waitFor(() -> early.get().findViewById(R.id.account_contact_list_activity_account_expandablelistview) != null);
    }

    @Test
    public void contactsComeInPagesOfTwenty() throws Exception {
        assertEquals(20, contactRows().getCount());
        HeaderViewListAdapter list = (HeaderViewListAdapter) contacts.getAdapter();
        list.getView(list.getCount() - 1, null, contacts).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> contactRows().getCount() == 27);
        assertEquals("测试联系人01", contactRows().getItem(0).get("contactName"));
    }
}
