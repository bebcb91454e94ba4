package com.lordetor.android.activity.customizable;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The comments on a record: one posted is stored on the record and listed. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    private static final String ORDER = "701-000000000000000000000000000000000001";

    @Test
    public void aCommentPostedOnARecordIsListed() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericCommentActivity.class).putExtra("objectId", ORDER)
                .putExtra("entityName", "e__Order").putExtra("replyId", "").putExtra("noComment", "no").putExtra("shareFlag", true);
        GenericCommentActivity comments = Robolectric.buildActivity(GenericCommentActivity.class, intent).setup().get();
        ((EditText) comments.findViewById(R.id.generic_comment_list_item_activity_comment_describe)).setText("请尽快发货");
        comments.findViewById(R.id.generic_comment_list_item_activity_save_btn).performClick();
        ListView list = (ListView) comments.findViewById(R.id.generic_comment_list_item_activity_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("请尽快发货", ((TextView) list.getChildAt(0).findViewById(R.id.event_phone_content_adapter_Content)).getText().toString());
        assertEquals("027-000000000000000000000000000000000001", query("SELECT createdBy FROM Comment WHERE objectId = ?", ORDER)
                .get(0).get("createdBy"));
    }
}
