package com.lordetor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the feed, gold, exchange requests, documents and messages rest on, on the seeded records. */
public class FeedsTest {

    private static final String ADMIN = "027-000000000000000000000000000000000001";
    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";
    private static final String WANGWU = "027-000000000000000000000000000000000004";

    private static CrmServer server;
    private static Feeds feeds;
    private static Messages messages;
    private static Records records;

    @BeforeClass
    public static void start() throws Exception {
        server = new CrmServer(0);
        feeds = new Feeds(server);
        messages = new Messages(server);
        records = new Records(server);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The user's request with the given name/value pairs. */
    private static CrmServer.Request as(String userId, String... params) throws Exception {
        CrmServer.Request request = new CrmServer.Request(new HashMap<String, String>(), "127.0.0.1");
        request.user = server.query("SELECT userId AS \"userId\", organizationId AS \"companyId\" FROM User WHERE userId = ?", userId).get(0);
        for (int i = 0; i < params.length; i += 2) {
            request.params.put(params[i], params[i + 1]);
        }
        return request;
    }

    private static Object result(Object answer) {
        Map<?, ?> map = (Map<?, ?>) answer;
        return map.containsKey("error") ? map.get("error") : map.get("success");
    }

    private static Object column(String sql, Object... args) throws Exception {
        return server.query(sql, args).get(0).values().iterator().next();
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    public void reportsCoverADayAWeekFromMondayOrAMonthAndCountTheirAuthorsRecords() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date[] week = Feeds.period(4, format.parse("2024-05-19"));
        assertEquals("2024-05-13 2024-05-19", day(week[0]) + " " + day(week[1]));
        Date[] february = Feeds.period(5, format.parse("2024-02-10"));
        assertEquals("2024-02-01 2024-02-29", day(february[0]) + " " + day(february[1]));
        List<?> weeks = (List<?>) feeds.periods(4, 4);
        assertEquals(day(Feeds.period(4, new Date())[0]), ((Map<?, ?>) weeks.get(0)).get("value"));
        assertEquals(4, weeks.size());

        String report = (String) result(feeds.create(as(ZHANGSAN, "entityData", "{\"systemTypeCode\":\"6\",\"freshType\":\"4\","
                + "\"content\":\"{\\\"sumUp\\\":\\\"拜访\\\",\\\"plan\\\":\\\"签约\\\"}\",\"reportApprover\":\"" + ADMIN + "\"}",
                "reportTime", "2024-05-15")));
        assertEquals("2024-05-13", day((Date) column("SELECT reportStartTime FROM Activity WHERE activityId = ?", report)));
        assertEquals("2024-05-19", day((Date) column("SELECT reportEndTime FROM Activity WHERE activityId = ?", report)));
        Map<?, ?> statistics = (Map<?, ?>) feeds.reportStatistics(as(ADMIN, "type", "week", "activityId", report));
        assertEquals("{itemLabel=跟进, itemValue=0}", ((List<?>) statistics.get("items")).get(2).toString());
        assertEquals("", statistics.get("reportLastView"));
        Map<?, ?> next = (Map<?, ?>) feeds.reportStatistics(as(ZHANGSAN, "type", "week"));
        assertEquals("上期（2024-05-13 ~ 2024-05-19）计划：<br>签约", next.get("reportLastView"));
    }

    @Test
    public void aQuestionsRewardLeavesTheAskersGoldAndGoesOnceToTheAnswerer() throws Exception {
        String question = "{\"systemTypeCode\":\"6\",\"freshType\":\"1\",\"content\":\"谁认识蓝海电子的人？\",\"askRewardValue\":\"30\"}";
        assertEquals("金币余额不足", result(feeds.create(as(ZHANGSAN, "entityData", question, "costUserValue", "30"))));
        assertEquals("金币池余额不足", result(feeds.create(as(ZHANGSAN, "entityData", question, "costPoolValue", "5"))));
        String id = (String) result(feeds.create(as(ADMIN, "entityData", question, "costUserValue", "10", "costPoolValue", "20",
                "askForAll", "true")));
        assertEquals("[{v=90, l=30}]", server.query("SELECT gold_value AS \"v\", pool_left AS \"l\" FROM gold_account WHERE user_id = ?", ADMIN).toString());
        assertTrue(column("SELECT askUserAndUnit FROM Activity WHERE activityId = ?", id).toString().contains(WANGWU));

        assertEquals("只有提问人可以奖赏", result(feeds.rewardAnswer(as(ZHANGSAN, "activityId", id, "toUser", WANGWU))));
        assertEquals("已奖赏30金币", result(feeds.rewardAnswer(as(ADMIN, "activityId", id, "toUser", WANGWU))));
        assertEquals("该问答已奖赏", result(feeds.rewardAnswer(as(ADMIN, "activityId", id, "toUser", ZHANGSAN))));
        assertEquals(30, column("SELECT gold_value FROM gold_account WHERE user_id = ?", WANGWU));
    }

    @Test
    public void aVoteCountsEachUserOfItsRangeOnceAndNoticesRecordWhoOfTheReceiptRangeOpenedThem() throws Exception {
        String vote = "014-000000000000000000000000000000000003";
        assertEquals("最多可选1项", result(feeds.vote(as(ADMIN, "activityId", vote, "voteIds", "[\"0\",\"1\"]"))));
        assertEquals("投票成功", result(feeds.vote(as(ADMIN, "activityId", vote, "voteIds", "[\"1\"]"))));
        assertEquals("您已投过票", result(feeds.vote(as(ADMIN, "activityId", vote, "voteIds", "[\"0\"]"))));
        assertTrue(column("SELECT voteOptions FROM Activity WHERE activityId = ?", vote).toString()
                .contains("\"content\":\"周六上午\",\"voteCount\":1,\"voteUsers\":\"" + ADMIN + "\""));
        String marketVote = (String) result(feeds.create(as(ZHANGSAN, "entityData", "{\"systemTypeCode\":\"6\",\"freshType\":\"2\",\"content\":\"选址\","
                + "\"voteOptions\":\"[]\",\"voteType\":\"0\",\"voteDeadline\":\"4102444800000\","
                + "\"voteUserAndUnit\":\"030-000000000000000000000000000000000003\"}")));
        assertEquals(WANGWU, column("SELECT voteUserAndUnit FROM Activity WHERE activityId = ?", marketVote));
        assertEquals("您不在投票范围内", result(feeds.vote(as(ADMIN, "activityId", marketVote, "voteIds", "[\"0\"]"))));

        String notice = "014-000000000000000000000000000000000004";
        Feeds.read(server, notice, ADMIN);
        Feeds.read(server, notice, ZHANGSAN);
        Feeds.read(server, notice, ZHANGSAN);
        Map<String, String> read = records.list(as(ADMIN), "Fresh", "noticeReadUserAndUnit", "activityId = '" + notice + "'", 0, 1).get(0);
        assertEquals("王五,张三", read.get("noticeReadUserAndUnit"));
        assertEquals(WANGWU + "," + ZHANGSAN, read.get("noticeReadUserAndUnit-value"));
    }

    @Test
    public void anExchangeRequestIsDecidedOnceByItsApproverAndPassingTakesTheApplicantsGold() throws Exception {
        String exchange = "225-000000000000000000000000000000000001";
        assertEquals("您不是该申请的审批人", result(feeds.decideExchange(as(ZHANGSAN, "logId", exchange, "status", "1"))));
        assertEquals("已同意兑换", result(feeds.decideExchange(as(ADMIN, "logId", exchange, "status", "1", "remark", "下周发放"))));
        assertEquals("该申请已处理", result(feeds.decideExchange(as(ADMIN, "logId", exchange, "status", "2"))));
        Map<?, ?> info = (Map<?, ?>) feeds.exchangeInfo(as(ADMIN, "logId", exchange));
        assertEquals("张三 10 1 下周发放", info.get("actionUserName") + " " + info.get("totalGoldValue") + " " + info.get("status") + " " + info.get("remark"));
        assertEquals(10, column("SELECT gold_value FROM gold_account WHERE user_id = ?", ZHANGSAN));
    }

    @Test
    public void documentsListByFolderAndMoveOrAreDeletedByTheirIdAlone() throws Exception {
        String criteria = "folderId = '009-000000000000000000000000000000000001' order by documentFileName";
        String fields = "documentFileName@@@folderId@@@documentFileSize";
        records.change(as(ADMIN), "Document", "010-000000000000000000000000000000000001",
                Records.data("{\"folderId\":\"009-000000000000000000000000000000000001\",\"documentFileName\":\"产品手册.pdf\"}"));
        List<Map<String, String>> contracts = records.list(as(ADMIN), "Document", fields, criteria, 0, 20);
        assertEquals("[产品手册.pdf, 合同, 2048]", "[" + contracts.get(0).get("documentFileName") + ", " + contracts.get(0).get("folderId")
                + ", " + contracts.get(0).get("documentFileSize") + "]");
        assertEquals(2, contracts.size());
        assertEquals("删除成功", result(records.delete(as(ADMIN, "entityId", "010-000000000000000000000000000000000002"))));
        assertEquals(1, records.list(as(ADMIN), "Document", fields, criteria, 0, 20).size());
    }

    @Test
    public void messagesAreReadOneByOneOrAllAndToDosFilterByTypeAndDate() throws Exception {
        Map<?, ?> page = (Map<?, ?>) messages.page(as(ADMIN, "firstResult", "0", "maxResults", "2", "messageType", ""), "message");
        assertEquals(2, page.get("firstResult"));
        assertEquals("[m-04, m-01]", "[" + msg(page, 0).get("msgId") + ", " + msg(page, 1).get("msgId") + "]");
        assertEquals("1", result(messages.setRead(as(ADMIN, "messageId", "m-01"))));
        assertEquals(false, msg(messages.page(as(ADMIN, "messageType", "comment"), "message"), 0).get("unRead"));
        messages.setAllRead(as(ADMIN));
        assertEquals("0", result(messages.setRead(as(ADMIN, "messageId", "m-03"))));
        assertEquals(true, msg(messages.page(as(ADMIN, "messageType", "audit_flow"), "todo"), 0).get("unRead"));

        Map<?, ?> today = (Map<?, ?>) messages.page(as(ADMIN, "dateFilterValue", "0"), "todo");
        assertEquals(1, ((List<?>) today.get("messageList")).size());
        assertEquals("225-000000000000000000000000000000000001", msg(today, 0).get("relatedId"));
        long may = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01").getTime();
        Map<?, ?> early = (Map<?, ?>) messages.page(as(ADMIN, "startDate", String.valueOf(may), "endDate", String.valueOf(may + 11L * 86400000)), "todo");
        assertEquals("t-01", msg(early, 0).get("msgId"));
        assertEquals(1, ((List<?>) early.get("messageList")).size());
    }

    private static Map<?, ?> msg(Object page, int index) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) page).get("messageList")).get(index);
    }
}
