package com.lordetor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server rules follow-ups, comments, likes, sharing, reminders and approval decisions rest on. */
public class ActivitiesTest {

    private static final String CALL = "004-000000000000000000000000000000000001";
    private static final String PRINTER_APPROVAL = "011-000000000000000000000000000000000001";
    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";

    private static CrmServer server;
    private static String admin;
    private static String zhangsan;

    @BeforeClass
    public static void start() throws Exception {
        server = new CrmServer(0);
        admin = session("admin", "admin123");
        zhangsan = session("zhangsan", "zs123456");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static String session(String user, String password) throws Exception {
        return call(null, "mobileApp/login", "organizationName", "示例公司", "userName", user, "password", password)
                .getAsJsonObject().get("session").getAsString();
    }

    private static JsonElement call(String session, String path, String... form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("sessionId", String.valueOf(session));
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The first record the list query finds, with the fields asked for. */
    private static JsonObject first(String session, String entityName, String fieldNames, String criteria) throws Exception {
        JsonArray data = call(session, "mobileApp/queryListView", "entityName", entityName, "fieldNames", fieldNames,
                "criteria", criteria).getAsJsonObject().getAsJsonArray("data");
        return data.size() == 0 ? null : data.get(0).getAsJsonObject();
    }

    private static String create(String session, String path, String entityName, String data, String... more) throws Exception {
        String[] form = new String[4 + more.length];
        form[0] = "entityName";
        form[1] = entityName;
        form[2] = "entityData";
        form[3] = data;
        System.arraycopy(more, 0, form, 4, more.length);
        return call(session, path, form).getAsJsonObject().get("entityId").getAsString();
    }

    @Test
    public void followUpIsSavedSharedAndListedWithItsLabelsCountsAndReminder() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String id = create(admin, "mobileApp/createActivityAndShare", "Activity", "{\"systemTypeCode\":\"4\",\"content\":\"回访客户\","
                + "\"principalId\":\"" + ZHANGSAN + "\",\"relatedActivityId\":\"" + CALL + "\",\"finished\":\"0\",\"beginTime\":\"" + today
                + " 23:59:00\",\"reminderMinutes\":\"30\",\"relateId\":\"002-000000000000000000000000000000000001\"}",
                "progressValue", "30", "sharedUserIds", "[\"" + ZHANGSAN + "\"]", "sharedBizUnitIds", "", "shareAll", "全公司");
        JsonObject task = first(zhangsan, "Task", "content@@@principalId@@@trackProgress@@@systemTypeCode@@@relateId@@@relatedActivityId.content",
                "(activityId='" + id + "')");
        assertEquals("张三", task.get("principalId").getAsString());
        assertEquals("方案报价", task.get("trackProgress").getAsString());
        assertEquals("任务", task.get("systemTypeCode-label").getAsString());
        assertEquals("北京华创科技有限公司", task.get("relateId").getAsString());
        assertEquals("电话沟通打印机采购需求", task.get("relatedActivityId.content").getAsString());
        assertEquals("全公司,张三", task.get("sharingAt").getAsString());
        assertEquals("张三", JsonParser.parseString(task.get("sharingAtId").getAsString()).getAsJsonObject().get(ZHANGSAN).getAsString());
        assertEquals("2", first(admin, "Activity", "taskCount", "(activityId='" + CALL + "')").get("taskCount").getAsString());

        String reminders = " (owningUser='%s') and (finished=0) and (reminderTime > '" + today + " 00:00:00') and (reminderTime <= '"
                + today + " 23:59:59') ";
        assertEquals(id, first(admin, "Activity", "activityId@@@reminderMinutes", String.format(reminders,
                "027-000000000000000000000000000000000001")).get("activityId").getAsString());
        call(admin, "mobileApp/update", "entityName", "Activity", "entityData", "{\"activityId\":\"" + id + "\",\"finished\":\"1\"}");
        assertEquals(null, first(admin, "Activity", "activityId", String.format(reminders, "027-000000000000000000000000000000000001")));

        call(admin, "mobileApp/updateActivityAndShare", "entityName", "Activity", "entityData", "{\"activityId\":\"" + id
                + "\",\"content\":\"回访客户并报价\"}", "sharedUserIds", "[]", "sharedBizUnitIds", "[]", "shareAll", "");
        JsonObject edited = first(admin, "Activity", "content@@@trackProgress", "(activityId='" + id + "')");
        assertEquals("回访客户并报价", edited.get("content").getAsString());
        assertEquals("方案报价", edited.get("trackProgress").getAsString());
        assertEquals("", edited.get("sharingAt").getAsString());
    }

    @Test
    public void commentsRepliesAndLikesAreCountedOnTheFollowUp() throws Exception {
        String reply = create(zhangsan, "mobileApp/createActivityAndShare", "Comment", "{\"content\":\"@管理员 收到\",\"objectId\":\""
                + CALL + "\",\"parentCommentId\":\"006-000000000000000000000000000000000002\"}",
                "sharedUserIds", "[\"027-000000000000000000000000000000000001\"]", "shareAll", "");
        JsonObject comment = first(admin, "Comment", "content@@@createdBy@@@parentCommentId.createdBy", "(commentId='" + reply + "')");
        assertEquals("张三", comment.get("createdBy").getAsString());
        assertEquals("管理员", comment.get("parentCommentId.createdBy").getAsString());
        assertEquals("管理员", comment.get("sharingAt").getAsString());
        String like = create(admin, "mobileApp/createRelatedActivity", "MyLike", "{\"objectId\":\"" + CALL + "\",\"flag\":\"1\"}");
        JsonObject counts = first(admin, "Activity", "commentCount@@@likeCount", "(activityId='" + CALL + "')");
        assertEquals("3", counts.get("commentCount").getAsString());
        assertEquals("2", counts.get("likeCount").getAsString());
        call(admin, "mobileApp/deleteRelatedActivity", "entityName", "MyLike", "entityId", like);
        call(zhangsan, "mobileApp/deleteRelatedActivity", "entityName", "Comment", "entityId", reply);
        counts = first(admin, "Activity", "commentCount@@@likeCount", "(activityId='" + CALL + "')");
        assertEquals("2", counts.get("commentCount").getAsString());
        assertEquals("1", counts.get("likeCount").getAsString());
    }

    @Test
    public void approvalDecisionsChangeTheStateAndListWithCommentsAsHistory() throws Exception {
        String[][] steps = {{"1", "027-000000000000000000000000000000000004", "1"}, {"-1", null, "2"}, {"2", null, "4"}, {"0", ZHANGSAN, "0"}};
        for (String[] step : steps) {
            call(admin, "mobileApp/updateAndShare", "entityName", "Approval", "entityData", "{\"approvalId\":\"" + PRINTER_APPROVAL
                    + "\",\"finished\":\"" + step[0] + "\"" + (step[1] == null ? "" : ",\"approverId\":\"" + step[1] + "\"") + "}");
            create(admin, "mobileApp/create", "ApprovalHistory", "{\"approvalId\":\"" + PRINTER_APPROVAL + "\",\"content\":\"意见\",\"approvalType\":\""
                    + step[2] + "\"" + (step[1] == null ? "" : ",\"nextApproverId\":\"" + step[1] + "\"") + "}");
            JsonObject approval = first(admin, "Approval", "finished@@@approverId@@@historyCount", "(approvalId='" + PRINTER_APPROVAL + "')");
            assertEquals(step[0], approval.get("finished").getAsString());
        }
        JsonObject both = call(admin, "mobileApp/queryApprovalHistoryAndComment", "approvalId", PRINTER_APPROVAL).getAsJsonObject();
        JsonArray history = both.getAsJsonObject("ApprovalHistory").getAsJsonArray("data");
        assertEquals(5, history.size());
        String resubmittedTo = null;
        for (JsonElement row : history) {
            assertTrue(row.getAsJsonObject().has("historyId"));
            if ("0".equals(row.getAsJsonObject().get("approvalType").getAsString()) && !"提交".equals(row.getAsJsonObject().get("content").getAsString())) {
                resubmittedTo = row.getAsJsonObject().get("nextApproverId").getAsString();
            }
        }
        assertEquals("张三", resubmittedTo);
        assertEquals("型号已确认", both.getAsJsonObject("Comment").getAsJsonArray("data").get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("张三", first(admin, "Approval", "approverId", "(approvalId='" + PRINTER_APPROVAL + "')").get("approverId").getAsString());
    }

    @Test
    public void sharingHistoryRelatedRecordsAndGoldRewardsComeFromTheRecords() throws Exception {
        call(admin, "mobileApp/share", "entityName", "Activity", "entityId", CALL, "sharedUserIds", "[\"" + ZHANGSAN + "\"]");
        JsonObject shared = call(admin, "mobileApp/getSharingHistory", "objectId", CALL).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("管理员", shared.get("sharedBy").getAsString());
        assertEquals("张三", shared.get("sharedWith").getAsString());

        JsonObject related = call(admin, "mobileApp/getRelateRecordInfo", "relateId", "003-000000000000000000000000000000000001").getAsJsonObject();
        assertTrue(related.get("hasRecord").getAsBoolean());
        assertEquals("北京华创科技有限公司", related.get("accountName").getAsString());
        assertFalse(call(admin, "mobileApp/getRelateRecordInfo", "relateId", "004-999").getAsJsonObject().get("hasRecord").getAsBoolean());

        JsonObject gold = call(admin, "mobileApp/getGoldRewardList", "activityId", CALL).getAsJsonObject();
        assertEquals("跟进及时", gold.getAsJsonArray("goldRewardList").get(0).getAsJsonObject().get("content").getAsString());
        assertEquals(100, gold.get("userGoldValue").getAsInt());
        assertEquals(50, gold.get("userGoldPoolLeft").getAsInt());
        assertEquals(Integer.MAX_VALUE, call(zhangsan, "mobileApp/getGoldRewardList", "activityId", CALL).getAsJsonObject()
                .get("userGoldPoolLeft").getAsInt());
    }

    @Test
    public void storedFilesGiveTheirSizesAndVoiceLengths() throws Exception {
        server.query("MERGE INTO stored_file KEY (file_key) VALUES ('a1/note.amr', 2048, 7), ('a2/plan.pdf', 4096, NULL)");
        String id = create(admin, "mobileApp/create", "Comment", "{\"objectId\":\"004-000000000000000000000000000000000003\",\"content\":\"附件\","
                + "\"voiceFileUrl\":\"a1/note.amr|||\",\"attachmentFileUrl\":\"a2/plan.pdf|||a1/note.amr|||\"}");
        JsonObject comment = first(admin, "Comment", "content", "(commentId='" + id + "')");
        assertEquals("7|||", comment.get("voiceDurations").getAsString());
        assertEquals("4096|||2048|||", comment.get("attachmentFileSizes").getAsString());
    }
}
