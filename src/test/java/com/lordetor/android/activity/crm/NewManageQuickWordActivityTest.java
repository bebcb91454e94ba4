package com.lordetor.android.activity.crm;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.crm.account.SelectManageQuickWordListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewManageQuickWordActivityTest {

    private NewManageQuickWordActivity screen;
    private ListView list;

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
    }

    /** Opens the screen for the entity as its callers do and waits for the words. */
    private void open(String entityName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewManageQuickWordActivity.class)
                .putExtra("entityName", entityName);
        screen = Robolectric.buildActivity(NewManageQuickWordActivity.class, intent).setup().get();
        list = (ListView) screen.findViewById(R.id.dslvList);
        waitFor(() -> list.getAdapter() != null);
    }

    private SelectManageQuickWordListViewAdapter words() {
        return (SelectManageQuickWordListViewAdapter) list.getAdapter();
    }

    private List<String> contents() {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < words().getCount(); i++) {
            contents.add(words().getItem(i).getContent());
        }
        return contents;
    }

    private void tap(int position) {
        list.performItemClick(words().getView(position, null, list), position, position);
    }

    private void write(String content) throws Exception {
        ((EditText) screen.findViewById(R.id.new_manage_quick_word_activity_new_content_edittext)).setText(content);
        screen.findViewById(R.id.new_manage_quick_word_activity_create_btn).performClick();
    }

    @Test
    public void aWordAddedIsListedNextTime() throws Exception {
        open("Activity");
        int count = words().getCount();
        write("明天电话跟进");
        waitFor(() -> words().getCount() == count + 1);

        open("Activity");
        assertTrue(contents().contains("明天电话跟进"));
        open("Approval");
        assertFalse(contents().contains("明天电话跟进"));
    }

    @Test
    public void aSelectedWordIsEditedOrDeleted() throws Exception {
        open("Activity");
        int position = contents().indexOf("下周再次拜访");
        tap(position);
        assertEquals("修改", ((TextView) screen.findViewById(R.id.new_manage_quick_word_activity_create_btn)).getText().toString());
        write("下周三再次拜访");
        waitFor(() -> "下周三再次拜访".equals(words().getItem(position).getContent()));

        open("Activity");
        int count = words().getCount();
        tap(contents().indexOf("下周三再次拜访"));
        screen.findViewById(R.id.new_manage_quick_word_activity_delete_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> words().getCount() == count - 1);

        open("Activity");
        assertFalse(contents().contains("下周三再次拜访"));
        assertTrue(contents().contains("已电话沟通，客户有意向"));
    }

    @Test
    public void aWordDraggedToAnotherPlaceKeepsItThere() throws Exception {
        open("Approval");
        int count = words().getCount();
        write("金额较大，请复核");
        waitFor(() -> words().getCount() == count + 1);
        List<String> before = contents();
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        long down = SystemClock.uptimeMillis();
        long held = down + ViewConfiguration.getLongPressTimeout();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, first.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, held, MotionEvent.ACTION_MOVE, 10, first.getTop() + 6, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, held + 50, MotionEvent.ACTION_UP, 10, second.getTop() + 5, 0));
        assertEquals(before.get(1), contents().get(0));
        screen.findViewById(R.id.new_manage_quick_word_activity_save_btn).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ApprovalQuickWordSort", Context.MODE_PRIVATE)
                .getString("quickword", "").isEmpty());

        open("Approval");
        assertEquals(before.get(1) + "," + before.get(0), String.join(",", contents()));
    }
}
