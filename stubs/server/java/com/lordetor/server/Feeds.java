package com.lordetor.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Feed posts and gold (part of the server stand-in). A post is saved as a follow-up of type 6 with
 * an id of prefix 014, its ranges as the users they name (a department or role stands for its
 * members, "...ForAll" for the whole organization). A question's reward leaves the asker's gold
 * and gold pool when it is posted and goes to the answerer the asker rewards; a vote counts each
 * user of its range once until its deadline; a notice records who of its receipt range opened it;
 * a report covers a day, a week from Monday or a month, and its statistics count the author's
 * records of that period. Also the gold exchange requests an approver passes (taking the gold from
 * the applicant) or refuses.
 */
class Feeds {

    private static final Gson gson = new Gson();
    private static final long DAY = 24L * 3600 * 1000;

    private final CrmServer server;
    private final Records records;
    private final Sharing sharing;

    Feeds(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.sharing = new Sharing(server);
    }

    void register() {
        server.handle("mobileFresh/create", CrmServer.signedIn(this::create));
        server.handle("mobileFresh/update", CrmServer.signedIn(this::update));
        server.handle("mobileFresh/vote", CrmServer.signedIn(this::vote));
        server.handle("mobileFresh/createGoldRewardForAsk", CrmServer.signedIn(this::rewardAnswer));
        server.handle("mobileFresh/getWeekReportDateList", CrmServer.signedIn(request -> periods(4, 4)));
        server.handle("mobileFresh/getMonthReportDateList", CrmServer.signedIn(request -> periods(5, 3)));
        server.handle("mobileFresh/loadReportStatisticsItemsByType", CrmServer.signedIn(this::reportStatistics));
        server.handle("mobileApp/getGoldExchangeApprovalInfo", CrmServer.signedIn(this::exchangeInfo));
        server.handle("mobileApp/approvalGoldExchange", CrmServer.signedIn(this::decideExchange));
    }

    /**
     * entityData (a post), goldValue, costPoolValue and costUserValue (a question's reward and what it
     * takes from the pool and the balance), the "...ForAll" ranges, reportTime, the sharing: the new
     * post's id under "success".
     */
    Object create(CrmServer.Request request) throws SQLException {
        Map<String, String> data = post(request);
        if ("1".equals(data.get("freshType"))) {
            Object refused = pay(request.user.get("userId"), Records.number(request.get("costUserValue"), 0),
                    Records.number(request.get("costPoolValue"), 0));
            if (refused != null) {
                return refused;
            }
        }
        data.put("activityId", Records.prefixedId("014"));
        String id = records.insert(request, "Activity", data);
        sharing.shareRecord(request, "Activity", id);
        return CrmServer.success(id);
    }

    /** The post's changes (its activityId in entityData); sharing sent replaces its sharing. */
    Object update(CrmServer.Request request) throws SQLException {
        Map<String, String> data = post(request);
        String id = data.get("activityId");
        if (!records.change(request, "Activity", id, data)) {
            return CrmServer.error("记录不存在");
        }
        if (request.get("sharedUserIds") != null) {
            server.query("DELETE FROM sharing WHERE record_id = ?", id);
            sharing.shareRecord(request, "Activity", id);
        }
        return CrmServer.success("保存成功");
    }

    /** The request's post as stored: ranges as users, deadlines (epoch ms) as times, a report's period. */
    private Map<String, String> post(CrmServer.Request request) throws SQLException {
        Map<String, String> data = Records.data(request.get("entityData"));
        String[][] ranges = {{"askUserAndUnit", "askForAll"}, {"voteUserAndUnit", "voteForAll"},
                {"noticeUserAndUnit", "noticeForAll"}, {"noticeReceiptUserAndUnit", "noticeReceiptForAll"}};
        for (String[] range : ranges) {
            boolean all = "true".equals(request.get(range[1]));
            if (all || data.get(range[0]) != null) {
                data.put(range[0], users(request, all ? null : data.get(range[0])));
            }
        }
        for (String deadline : new String[] {"voteDeadline", "noticeDeadline"}) {
            if (data.get(deadline) != null && data.get(deadline).matches("\\d+")) {
                data.put(deadline, Records.text(new Timestamp(Long.parseLong(data.get(deadline)))));
            }
        }
        int type = Records.number(data.get("freshType"), 0);
        String reportTime = request.get("reportTime");
        if (type >= 4 && reportTime != null && !reportTime.isEmpty()) {
            Date[] period = period(type, parse(reportTime));
            data.put("reportTimeSel", reportTime);
            data.put("reportStartTime", Records.text(new Timestamp(period[0].getTime())));
            data.put("reportEndTime", Records.text(new Timestamp(period[1].getTime())));
        }
        return data;
    }

    /** The ids of the users a range names, joined by ","; a null range names the whole organization. */
    private String users(CrmServer.Request request, String range) throws SQLException {
        Set<String> users = new LinkedHashSet<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (range == null) {
            rows = server.query("SELECT userId AS \"u\" FROM User WHERE organizationId = ? AND isDisabled = 0 ORDER BY userId",
                    request.user.get("companyId"));
        } else {
            for (String id : range.split(",")) {
                rows.addAll(server.query("SELECT userId AS \"u\" FROM User WHERE userId = ? OR businessUnitId = ? OR roleId = ?"
                        + " ORDER BY userId", id.trim(), id.trim(), id.trim()));
            }
        }
        for (Map<String, Object> row : rows) {
            users.add((String) row.get("u"));
        }
        return String.join(",", users);
    }

    private Map<String, Object> post(String id) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT * FROM Activity WHERE activityId = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<String> ids(Object joined) {
        String text = Records.text(joined);
        return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split(","));
    }

    /** activityId, voteIds (a JSON array of option ids): the signed-in user's choice, counted once. */
    Object vote(CrmServer.Request request) throws SQLException {
        Map<String, Object> post = post(request.get("activityId"));
        String user = (String) request.user.get("userId");
        if (post == null || Records.number(Records.text(Records.value(post, "freshType")), 0) != 2) {
            return CrmServer.error("投票不存在");
        } else if (!ids(Records.value(post, "voteUserAndUnit")).contains(user)) {
            return CrmServer.error("您不在投票范围内");
        } else if (ids(Records.value(post, "voteSuccessUserAndUnit")).contains(user)) {
            return CrmServer.error("您已投过票");
        } else if (((Timestamp) Records.value(post, "voteDeadline")).getTime() < System.currentTimeMillis()) {
            return CrmServer.error("投票已结束");
        }
        List<String> chosen = Arrays.asList(gson.fromJson(String.valueOf(request.get("voteIds")), String[].class));
        int limit = Records.number(Records.text(Records.value(post, "voteType")), 0) == 0 ? 1
                : Records.number(Records.text(Records.value(post, "voteMultLimit")), 1);
        if (chosen.isEmpty() || chosen.size() > limit) {
            return CrmServer.error(chosen.isEmpty() ? "请选择投票选项" : "最多可选" + limit + "项");
        }
        JsonArray options = JsonParser.parseString(Records.text(Records.value(post, "voteOptions"))).getAsJsonArray();
        for (JsonElement element : options) {
            JsonObject option = element.getAsJsonObject();
            if (chosen.contains(option.get("id").getAsString())) {
                String voters = option.has("voteUsers") ? option.get("voteUsers").getAsString() : "";
                option.addProperty("voteCount", option.get("voteCount").getAsInt() + 1);
                option.addProperty("voteUsers", voters.isEmpty() ? user : voters + "," + user);
            }
        }
        server.query("UPDATE Activity SET voteOptions = ?, voteSuccessUserAndUnit = CONCAT_WS(',', NULLIF(voteSuccessUserAndUnit, ''), ?)"
                + " WHERE activityId = ?", options.toString(), user, request.get("activityId"));
        return CrmServer.success("投票成功");
    }

    /** A user opening a notice whose receipt range holds them has read it. */
    static void read(CrmServer server, String id, Object userId) throws SQLException {
        server.query("UPDATE Activity SET noticeReadUserAndUnit = CONCAT_WS(',', NULLIF(noticeReadUserAndUnit, ''), ?)"
                + " WHERE activityId = ? AND freshType = 3 AND noticeIsReceipt = 1 AND POSITION(? IN noticeReceiptUserAndUnit) > 0"
                + " AND POSITION(? IN COALESCE(noticeReadUserAndUnit, '')) = 0", userId, id, userId, userId);
    }

    /** activityId, toUser: the question's reward goes, once, from the asker to the user who answered. */
    Object rewardAnswer(CrmServer.Request request) throws SQLException {
        Map<String, Object> post = post(request.get("activityId"));
        int reward = post == null ? 0 : Records.number(Records.text(Records.value(post, "askRewardValue")), 0);
        String toUser = request.get("toUser");
        if (reward <= 0 || Records.number(Records.text(Records.value(post, "freshType")), 0) != 1) {
            return CrmServer.error("该问答没有悬赏");
        } else if (!request.user.get("userId").equals(Records.value(post, "createdBy"))) {
            return CrmServer.error("只有提问人可以奖赏");
        } else if (Records.value(post, "askRewardUser") != null) {
            return CrmServer.error("该问答已奖赏");
        } else if (request.user.get("userId").equals(toUser)) {
            return CrmServer.error("不能奖赏自己");
        }
        if (server.query("SELECT 1 FROM gold_account WHERE user_id = ?", toUser).isEmpty()) {
            server.query("INSERT INTO gold_account (user_id, gold_value) VALUES (?, 0)", toUser);
        }
        server.query("UPDATE gold_account SET gold_value = gold_value + ? WHERE user_id = ?", reward, toUser);
        server.query("UPDATE Activity SET askRewardUser = ? WHERE activityId = ?", toUser, request.get("activityId"));
        return CrmServer.success("已奖赏" + reward + "金币");
    }

    /** The user's gold: balance, pool id and what is left in the pool (null: no limit). */
    private Map<String, Object> account(Object userId) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT gold_value AS \"value\", pool_id AS \"pool\", pool_left AS \"left\""
                + " FROM gold_account WHERE user_id = ?", userId);
        return rows.isEmpty() ? new LinkedHashMap<String, Object>() : rows.get(0);
    }

    /** Takes the gold from the user's balance and pool; refused, taking nothing, when either is short. */
    private Object pay(Object userId, int fromBalance, int fromPool) throws SQLException {
        Map<String, Object> account = account(userId);
        if (fromBalance > Records.number(Records.text(account.get("value")), 0)) {
            return CrmServer.error("金币余额不足");
        } else if (fromPool > 0 && (account.get("pool") == null
                || account.get("left") != null && fromPool > Records.number(Records.text(account.get("left")), 0))) {
            return CrmServer.error("金币池余额不足");
        }
        server.query("UPDATE gold_account SET gold_value = gold_value - ?, pool_left = pool_left - ? WHERE user_id = ?",
                fromBalance, fromPool, userId);
        return null;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static Date parse(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day);
        }
    }

    /** The first and last day of the report period of the type (4 a week from Monday, 5 a month, 6 a day) holding the date. */
    static Date[] period(int type, Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(parse(day(date)));
        if (type == 4) {
            start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (type == 5) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar end = (Calendar) start.clone();
        if (type == 4) {
            end.add(Calendar.DAY_OF_MONTH, 6);
        } else if (type == 5) {
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
        }
        return new Date[] {start.getTime(), end.getTime()};
    }

    /** The periods a week (4) or month (5) report can cover, the current one first: label, and first day as value. */
    Object periods(int type, int count) {
        List<Map<String, String>> list = new ArrayList<>();
        Calendar at = Calendar.getInstance();
        for (int i = 0; i < count; i++) {
            Date[] period = period(type, at.getTime());
            Map<String, String> option = new LinkedHashMap<>();
            option.put("label", type == 5 ? new SimpleDateFormat("yyyy年MM月").format(period[0]) : day(period[0]) + " ~ " + day(period[1]));
            option.put("value", day(period[0]));
            list.add(option);
            at.setTime(period[0]);
            at.add(Calendar.DAY_OF_MONTH, -1);
        }
        return list;
    }

    /**
     * type (day, week or month) and, for a report, its activityId: what the author did in the period
     * (the current one without a report), and the plan of the author's report of that type before.
     */
    Object reportStatistics(CrmServer.Request request) throws SQLException {
        int type = "week".equals(request.get("type")) ? 4 : "month".equals(request.get("type")) ? 5 : 6;
        Object user = request.user.get("userId");
        Date[] period = period(type, new Date());
        Object before = new Timestamp(System.currentTimeMillis());
        Map<String, Object> report = request.get("activityId") == null ? null : post(request.get("activityId"));
        if (report != null) {
            user = Records.value(report, "createdBy");
            period = new Date[] {(Date) Records.value(report, "reportStartTime"), (Date) Records.value(report, "reportEndTime")};
            before = Records.value(report, "createdOn");
        }
        Timestamp from = new Timestamp(period[0].getTime());
        Timestamp to = new Timestamp(period[1].getTime() + DAY);
        String[][] counts = {{"新增客户", "Account", "1 = 1"}, {"新增联系人", "Contact", "1 = 1"},
                {"跟进", "Activity", "systemTypeCode NOT IN (4, 6)"}, {"任务", "Activity", "systemTypeCode = 4"}, {"审批", "Approval", "1 = 1"}};
        List<Map<String, String>> items = new ArrayList<>();
        for (String[] count : counts) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("itemLabel", count[0]);
            item.put("itemValue", Records.text(server.query("SELECT COUNT(*) AS \"n\" FROM " + count[1] + " WHERE createdBy = ?"
                    + " AND createdOn >= ? AND createdOn < ? AND " + count[2], user, from, to).get(0).get("n")));
            items.add(item);
        }
        List<Map<String, Object>> last = server.query("SELECT content AS \"c\", reportStartTime AS \"s\", reportEndTime AS \"e\" FROM Activity"
                + " WHERE createdBy = ? AND freshType = ? AND createdOn < ? ORDER BY createdOn DESC LIMIT 1", user, type, before);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("reportLastView", last.isEmpty() ? "" : "上期（" + day((Date) last.get(0).get("s")) + " ~ " + day((Date) last.get(0).get("e"))
                + "）计划：<br>" + JsonParser.parseString(Records.text(last.get(0).get("c"))).getAsJsonObject().get("plan").getAsString());
        answer.put("items", items);
        return answer;
    }

    private Map<String, Object> exchange(String id) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT e.description AS \"descrition\", e.photoFileUrl AS \"photoFileUrl\","
                + " e.number AS \"number\", e.goldValue AS \"goldValue\", e.number * e.goldValue AS \"totalGoldValue\","
                + " u.userName AS \"actionUserName\", e.status AS \"status\", e.remark AS \"remark\", e.createdBy AS \"createdBy\","
                + " e.approverId AS \"approverId\" FROM GoldExchange e JOIN User u ON u.userId = e.createdBy WHERE e.exchangeId = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** logId: the exchange request: goods, photo, number, unit price, total, applicant, status and remark. */
    Object exchangeInfo(CrmServer.Request request) throws SQLException {
        Map<String, Object> exchange = exchange(request.get("logId"));
        if (exchange == null) {
            return CrmServer.error("兑换申请不存在");
        }
        Map<String, String> answer = new LinkedHashMap<>();
        for (String key : new String[] {"descrition", "photoFileUrl", "number", "goldValue", "totalGoldValue", "actionUserName", "status", "remark"}) {
            answer.put(key, Records.text(exchange.get(key)));
        }
        return answer;
    }

    /** logId, status (1 pass, 2 refuse), remark: the approver's decision on a pending request; passing takes the gold. */
    Object decideExchange(CrmServer.Request request) throws SQLException {
        Map<String, Object> exchange = exchange(request.get("logId"));
        boolean pass = "1".equals(request.get("status"));
        if (exchange == null) {
            return CrmServer.error("兑换申请不存在");
        } else if (!request.user.get("userId").equals(exchange.get("approverId"))) {
            return CrmServer.error("您不是该申请的审批人");
        } else if (Records.number(Records.text(exchange.get("status")), 0) != 0) {
            return CrmServer.error("该申请已处理");
        }
        if (pass) {
            Object refused = pay(exchange.get("createdBy"), Records.number(Records.text(exchange.get("totalGoldValue")), 0), 0);
            if (refused != null) {
                return CrmServer.error("申请人金币余额不足");
            }
        }
        server.query("UPDATE GoldExchange SET status = ?, remark = ? WHERE exchangeId = ?", pass ? 1 : 2, request.get("remark"), request.get("logId"));
        return CrmServer.success(pass ? "已同意兑换" : "已拒绝兑换");
    }
}
