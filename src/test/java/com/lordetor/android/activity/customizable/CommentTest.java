package com.lordetor.android.activity.customizable;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.forgetOpened;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.picture;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The comments on a record: posted with mentions, photos and attachments, listed, replied to and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    private static final String ORDER = "701-000000000000000000000000000000000001";
    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";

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

    private static String order(String name) throws InterruptedException {
        return JsonUtils.toMap(post("mobileApp/create", "entityName", "e__Order", "entityData", "{\"orderName\":\"" + name + "\"}")).get("entityId");
    }

    private static ListView list(Activity comments, int rows) throws InterruptedException {
        ListView list = (ListView) comments.findViewById(R.id.generic_comment_list_item_activity_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Taps the comment's row, then the item of the menu it shows. */
    private static void tap(Activity comments, ListView list, int row, String item) {
        list.getAdapter().getView(row, null, list).performClick();
        comments.getWindow().getDecorView().findViewWithTag(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(Activity screen, int resultCode, Intent data) {
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void aCommentFromARecordsHomePageMentionsAColleagueWithAPhotoAndAnAttachment() throws Exception {
        signInAsAdmin();
        forgetOpened();
        String order = order("华创补货单");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericHomePageActivity.class).putExtra("entityId", order)
                .putExtra("entityName", "e__Order");
        Activity page = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
        choose(page, R.id.generic_home_page_activity_more_btn, "评论");
        Activity comments = next(page);
        comments.findViewById(R.id.generic_comment_list_item_activity_at_img).performClick();
        answer(comments, 1100, new Intent().putStringArrayListExtra("userIdsList", new ArrayList<>(Arrays.asList(ZHANGSAN)))
                .putStringArrayListExtra("displayNameList", new ArrayList<>(Arrays.asList("张三"))).putStringArrayListExtra("bizUnitNameList",
                new ArrayList<>()).putStringArrayListExtra("roleNameList", new ArrayList<>()));
        EditText text = (EditText) comments.findViewById(R.id.generic_comment_list_item_activity_comment_describe);
        text.append("请看合同");
        choose(comments, R.id.generic_comment_list_item_activity_photo_img, "本地图片");
        answer(comments, 1112, new Intent().putStringArrayListExtra("files", new ArrayList<>(Arrays.asList(picture("货品.png")))));
        comments.findViewById(R.id.generic_comment_list_item_activity_attachment_img).performClick();
        answer(comments, 1004, new Intent().putExtra("filepath", picture("合同.pdf")));
        View attachments = comments.findViewById(R.id.generic_comment_list_item_activity_attach_layout);
        waitFor(() -> attachments.getVisibility() == View.VISIBLE
                && ((android.view.ViewGroup) comments.findViewById(R.id.generic_comment_list_item_activity_photo_container_layout)).getChildCount() == 1);

        comments.findViewById(R.id.generic_comment_list_item_activity_save_btn).performClick();
        list(comments, 1);
        Map<String, Object> stored = query("SELECT content AS \"c\", photoFileUrl AS \"p\", attachmentFileUrl AS \"a\" FROM Comment WHERE objectId = ?",
                order).get(0);
        assertEquals("@张三 请看合同", stored.get("c"));
        assertEquals("货品.png|||", String.valueOf(stored.get("p")).replaceAll(".*/", ""));
        assertEquals("合同.pdf|||", String.valueOf(stored.get("a")).replaceAll(".*/", ""));
        assertEquals(ZHANGSAN, query("SELECT s.shared_with_id FROM sharing s JOIN Comment c ON c.commentId = s.record_id WHERE c.objectId = ?",
                order).get(0).get("shared_with_id"));
    }

    @Test
    public void aColleaguesCommentIsRepliedToAndOnlyOnesOwnIsDeleted() throws Exception {
        signInAsAdmin();
        forgetOpened();
        String order = order("东方退货单");
        query("DELETE FROM Comment WHERE commentId = '006-000000000000000000000000000000009001'");
        query("INSERT INTO Comment (commentId, organizationId, objectId, content, createdBy, createdOn) VALUES (?, ?, ?, ?, ?, ?)",
                "006-000000000000000000000000000000009001", "001-000000000000000000000000000000000001", order, "请确认退货数量", ZHANGSAN,
                java.sql.Timestamp.valueOf("2020-01-01 09:00:00"));
        post("mobileApp/create", "entityName", "Comment", "entityData", "{\"objectId\":\"" + order + "\",\"content\":\"已安排\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericCommentActivity.class).putExtra("objectId", order)
                .putExtra("entityName", "e__Order").putExtra("replyId", "").putExtra("noComment", "no").putExtra("shareFlag", true);
        Activity comments = Robolectric.buildActivity(GenericCommentActivity.class, intent).setup().get();
        ListView list = list(comments, 2);
        tap(comments, list, 1, "回复");
        assertEquals("不能回复自己的评论", ShadowToast.getTextOfLatestToast());
        list.getAdapter().getView(0, null, list).performClick();
        assertNull(comments.getWindow().getDecorView().findViewWithTag("删除"));
        waitFor(() -> {
            tap(comments, list, 0, "回复");
            return shadowOf(comments).peekNextStartedActivity() != null;
        });
        Activity reply = next(comments);
        ((EditText) reply.findViewById(R.id.send_comment_activity_comment_content)).setText("数量无误");
        reply.findViewById(R.id.send_comment_activity_save_btn).performClick();
        waitFor(reply::isFinishing);
        answer(comments, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        list(comments, 3);
        assertEquals("回复给张三", ((TextView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy)).getText().toString());

        tap(comments, list, 1, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list(comments, 2);
        assertEquals(2, query("SELECT 1 FROM Comment WHERE objectId = ? AND content <> ?", order, "已安排").size());
    }
}
