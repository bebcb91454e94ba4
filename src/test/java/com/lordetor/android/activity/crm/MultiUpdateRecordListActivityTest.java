package com.lordetor.android.activity.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiUpdateRecordListActivityTest {

    private static MultiUpdateRecordListActivity open() {
        Intent intent = new Intent().putExtra("flowEntityName", "Contact").putExtra("flowStepId", "step-1")
                .putExtra("responseData", "{\"title\":{\"contactName\":\"姓名\"},\"records\":["
                        + "{\"objectId\":\"003-1\",\"contactName\":\"王五\"},{\"objectId\":\"003-2\",\"contactName\":\"赵六\"}]}");
        return Robolectric.buildActivity(MultiUpdateRecordListActivity.class, intent).setup().get();
    }

    @Test
    public void theChosenRecordIsReturnedWithTheFlowStep() {
        MultiUpdateRecordListActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.multi_update_record_list_activity_listview);
        shadowOf(list).populateItems();
        assertEquals("姓名：赵六", ((android.widget.TextView) list.getChildAt(1)).getText().toString());
        shadowOf(list).performItemClick(1);
        activity.findViewById(R.id.multi_update_record_list_activity_save_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("003-2", result.getStringExtra("objectId"));
        assertEquals("step-1", result.getStringExtra("flowStepId"));
    }

    @Test
    public void savingWithNoRecordChosenStaysWithAMessage() {
        MultiUpdateRecordListActivity activity = open();
        activity.findViewById(R.id.multi_update_record_list_activity_save_btn).performClick();
        assertEquals("至少选择一条记录", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
