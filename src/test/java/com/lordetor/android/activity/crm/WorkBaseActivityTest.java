package com.lordetor.android.activity.crm;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.WANGWU;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.ZHANGSAN;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.answer;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.approval;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.approver;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.open;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.save;
import static com.lordetor.android.activity.crm.approval.NewApprovalActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventEditActivity;
import com.lordetor.android.activity.crm.event.FollowUpTest;
import com.lordetor.android.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The compose screens' toolbar, through the new approval and new follow-up screens. */
@RunWith(RobolectricTestRunner.class)
public class WorkBaseActivityTest {

    @Test
    public void whatTheToolbarAddsIsSentWithTheApproval() throws Exception {
        signInAsAdmin();
        RuntimeEnvironment.getApplication().getSharedPreferences("location_setting", Context.MODE_PRIVATE).edit()
                .putString("latitude", "31.82").putString("longitude", "117.22").putString("address", "合肥市政务区").commit();
        file(Environment.getExternalStorageDirectory() + "/lordetor/temp", "1.amr");
        file(Environment.getExternalStorageDirectory().getPath(), "plan.txt");
        NewApprovalActivity form = open(1);
        type(form, R.id.new_approval_activity_approval_describe, "季度计划 ");
        approver(form, ZHANGSAN, "张三");
        View toolbar = form.findViewById(R.id.new_approval_activity_bottom_tool_bar);

        form.onSend("1.amr", "3");
        toolbar.findViewWithTag(5).performClick();
        Activity files = next(form);
        ListView list = (ListView) files.findViewById(R.id.local_file_lv);
        list.performItemClick(null, names(list).indexOf("plan.txt"), 0);
        answer(form, files);
        toolbar.findViewWithTag(9).performClick();
        toolbar.findViewWithTag(7).performClick();
        answer(form, 2005, new Intent().putExtra("tags", "重要"));
        toolbar.findViewWithTag(4).performClick();
        answer(form, 1100, new Intent().putStringArrayListExtra("userIdsList", new ArrayList<>(Arrays.asList(WANGWU)))
                .putStringArrayListExtra("displayNameList", new ArrayList<>(Arrays.asList("王五"))));
        waitFor(() -> form.canSave && "合肥市政务区".equals(((TextView) form.findViewById(R.id.new_approval_activity_position_tv)).getText().toString()));

        save(form);
        waitFor(form::isFinishing);
        Map<String, Object> stored = approval("季度计划 @王五 ");
        assertTrue(String.valueOf(stored.get("voice")).contains("1.amr"));
        assertTrue(String.valueOf(stored.get("attach")).contains("plan.txt"));
        assertEquals("合肥市政务区", stored.get("location"));
        assertEquals("重要", stored.get("tags"));
        assertEquals(1, query("SELECT 1 FROM sharing WHERE record_id = ? AND shared_with_id = ?", stored.get("id"), WANGWU).size());
    }

    @Test
    public void aVoiceNoteRecordedOnANewFollowUpPlaysThereAndOnceSavedShowsItsSecondsAndPlaysFromTheServer() throws Exception {
        signInAsAdmin();
        file(StorageUtils.getRootPath() + "/temp", "visit.amr");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity work = openTile("Activity");
        work.findViewById(R.id.event_list_inform_add_img).performClick();
        choose("电话");
        EventActivity form = (EventActivity) next(work);
        form.onSend("visit.amr", "3");
        waitFor(() -> form.canSave);
        play(form);
        ((EditText) form.findViewById(R.id.event_activity_content_et)).setText("录音记录的拜访");
        form.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(form::isFinishing);
        StorageUtils.getCacheFile("tempVoice", "visit.amr").delete();
        Activity saved = FollowUpTest.edit((String) query("SELECT activityId FROM Activity WHERE content = ?", "录音记录的拜访").get(0).get("activityId"), "录音记录的拜访");
        GridView voices = (GridView) saved.findViewById(R.id.event_activity_voice_container_layout);
        waitFor(() -> voices.getAdapter() != null && voices.getAdapter().getCount() > 0);
        assertEquals("3\"", ((TextView) voices.getAdapter().getView(0, null, voices).findViewById(R.id.work_media_item_text)).getText().toString());
        play(saved);
    }

    @Test
    public void aVoiceNoteAddedToAFollowUpBeingEditedIsNotLeftWithoutAsking() throws Exception {
        signInAsAdmin();
        file(StorageUtils.getRootPath() + "/temp", "later.amr");
        String id = create("Activity", "{\"systemTypeCode\":\"1\",\"content\":\"电话回访\",\"finished\":\"0\",\"trackProgress\":\"10\","
                + "\"beginTime\":\"2030-05-06 10:00:00\"}");
        EventEditActivity edit = (EventEditActivity) FollowUpTest.edit(id, "电话回访");
        edit.onSend("later.amr", "3");
        waitFor(() -> edit.canSave);
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
    }

    /** Taps the screen's first voice note and waits for the player it opens to play it. */
    private static void play(Activity screen) throws InterruptedException {
        GridView voices = (GridView) screen.findViewById(R.id.event_activity_voice_container_layout);
        waitFor(() -> voices.getAdapter() != null && voices.getAdapter().getCount() > 0);
        voices.performItemClick(null, 0, 0);
        Activity player = next(screen);
        waitFor(() -> player.findViewById(R.id.play_voice_img).isSelected());
    }

    private static File file(String folder, String name) throws Exception {
        new File(folder).mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("data".getBytes());
        }
        return file;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(new File((String) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
