package com.lordetor.android.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RepeatCustomEntitiesActivityTest {

    private static RepeatCustomEntitiesActivity open(String flags, boolean composite) {
        String response = "{\"repeat\":{" + flags + ",\"rem\":{\"title\":{\"accountName\":\"客户名称\"},\"data\":["
                + "{\"recordId\":\"002-1\",\"accountId\":\"002-1\",\"accountName\":\"星辰科技\"},"
                + "{\"recordId\":\"002-2\",\"accountId\":\"002-2\",\"accountName\":\"星辰科技有限公司\"}]}}}";
        Intent intent = new Intent().putExtra("entityName", "Account").putExtra("checkRepeatResponse", response)
                .putExtra("isFromAccountContactComposite", composite);
        return Robolectric.buildActivity(RepeatCustomEntitiesActivity.class, intent).setup().get();
    }

    @Test
    public void coverReturnsTheChosenRecordsAndNeedsOne() {
        RepeatCustomEntitiesActivity activity = open("\"cover\":true,\"create\":true", false);
        activity.findViewById(R.id.customizable_repeat_activity_cover_btn).performClick();
        assertEquals("最少选择一条记录进行覆盖", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ListView list = (ListView) activity.findViewById(R.id.customizable_repeat_activity_listview);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.customizable_repeat_activity_cover_btn).performClick();
        assertEquals(4072, shadowOf(activity).getResultCode());
        assertEquals("002-1,002-2", shadowOf(activity).getResultIntent().getStringExtra("ids"));
    }

    @Test
    public void theServersFlagsDecideWhichWayIsOpen() {
        RepeatCustomEntitiesActivity forbidden = open("\"forbidSave\":true,\"cover\":true,\"create\":true", false);
        assertFalse(forbidden.findViewById(R.id.customizable_repeat_activity_continue_save_btn).isEnabled());
        assertFalse(forbidden.findViewById(R.id.customizable_repeat_activity_cover_btn).isEnabled());

        RepeatCustomEntitiesActivity composite = open("\"forbidSave\":true,\"save\":true", true);
        assertFalse(composite.findViewById(R.id.customizable_repeat_activity_cover_btn).isEnabled());
        assertTrue(composite.findViewById(R.id.customizable_repeat_activity_continue_save_btn).isEnabled());
        composite.findViewById(R.id.customizable_repeat_activity_continue_save_btn).performClick();
        assertEquals(4071, shadowOf(composite).getResultCode());
    }
}
