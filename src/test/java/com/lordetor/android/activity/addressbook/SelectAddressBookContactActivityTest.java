package com.lordetor.android.activity.addressbook;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.ContactBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking colleagues: the A–Z bar finds them by the first letter of their names' pinyin, and several are picked. */
@RunWith(RobolectricTestRunner.class)
public class SelectAddressBookContactActivityTest {

    @Test
    public void theLetterBarScrollsToTheColleaguesUnderItAndThePickedOnesAreReturned() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAddressBookContactActivity.class)
                .putExtra("selectfromActivity", "EventActivity").putExtra("selectParam", "MultiSelect");
        Activity picker = Robolectric.buildActivity(SelectAddressBookContactActivity.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 4);
        assertEquals("选择人员", text(picker, R.id.topbar_title));

        View bar = picker.findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 22.5f / 27, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("W", text(picker, R.id.select_contacts_tosend_activity_fast_position));
        assertEquals("王五", ((ContactBean) list.getSelectedItem()).getDisplayName());
        shadowOf(list).performItemClick(list.getSelectedItemPosition());
        shadowOf(list).performItemClick(list.getSelectedItemPosition() + 1);
        picker.findViewById(R.id.btn_done).performClick();
        assertEquals(-1, shadowOf(picker).getResultCode());
        StringBuilder picked = new StringBuilder();
        for (ContactBean colleague : new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("list"), ContactBean[].class)) {
            picked.append(colleague.getDisplayName()).append(' ');
        }
        assertEquals("王五 张三 ", picked.toString());
    }
}
