package com.lordetor.android.activity;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.started;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.rows;
import static com.lordetor.android.activity.RecordFormTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.model.generic.DraftRecordEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drafts a form's back prompt saves: listed, reopened filled, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DraftRecordListActivityTest {

    /** Taps the button with the text in the dialog on the screen. */
    private static void press(String text) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    private static View button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aDraftSavedOnLeavingAFormIsListedReopenedFilledAndDeleted() throws Exception {
        signInAsAdmin();
        Activity orders = openTile("e__Order");
        orders.findViewById(R.id.customize_activity_add_btn).performClick();
        CustomizableLayoutActivity form = (CustomizableLayoutActivity) next(orders);
        waitFor(() -> !form.components.isEmpty());
        field(form, "orderName").setValue("未写完的蓝海订单");
        form.findViewById(R.id.customizable_layout_header_back_btn).performClick();
        press("存为草稿");
        waitFor(form::isFinishing);
        assertEquals("已保存到草稿箱", ShadowToast.getTextOfLatestToast());

        Activity drafts = openTile("Draft");
        ListView list = drafts.findViewById(R.id.draft_record_list_view_activity_listview);
        waitFor(() -> rows(list) != null && rows(list).getCount() > 0);
        assertEquals("订单", ((DraftRecordEntity) rows(list).getItem(0)).getEntityLabel());
        rows(list).getView(0, null, list).performClick();
        choose("编辑记录");
        Intent edit = started(drafts, GenericActivity.class);
        CustomizableLayoutActivity reopened = Robolectric.buildActivity(GenericActivity.class, edit).setup().get();
        waitFor(() -> !reopened.components.isEmpty());
        assertEquals("未写完的蓝海订单", field(reopened, "orderName").getValue());

        String draftId = String.valueOf(query("SELECT draftId FROM draft WHERE mainData LIKE ?", "%未写完的蓝海订单%").get(0).get("draftId"));
        rows(list).getView(0, null, list).performClick();
        choose("删除");
        press("确定");
        waitFor(() -> "删除草稿记录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(query("SELECT 1 FROM draft WHERE draftId = ?", draftId).isEmpty());
    }
}
