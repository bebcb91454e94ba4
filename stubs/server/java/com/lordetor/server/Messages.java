package com.lordetor.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's messages and to-dos (part of the server stand-in), newest first, a page at a
 * time, by type (the types of each category from message_type); to-dos also by date: today, this
 * week (from Monday), this month, or between two times. A message is read once opened, or all at
 * once.
 */
class Messages {

    private final CrmServer server;

    Messages(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileApp/getMessageTypeList", CrmServer.signedIn(request -> types("message")));
        server.handle("mobileApp/getToDoEventList", CrmServer.signedIn(request -> types("todo")));
        server.handle("mobileApp/getMessageNotificationsByTypeNew", CrmServer.signedIn(request -> page(request, "message")));
        server.handle("mobileApp/getAppointNotificationsByTypeNew", CrmServer.signedIn(request -> page(request, "todo")));
        server.handle("mobileApp/setIsReadById", CrmServer.signedIn(this::setRead));
        server.handle("mobileApp/setAllIsRead", CrmServer.signedIn(this::setAllRead));
    }

    /** The category's types, each {type: label}. */
    Object types(String category) throws SQLException {
        List<Map<String, Object>> types = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT type_key AS \"k\", label AS \"l\" FROM message_type WHERE category = ? ORDER BY sort_order",
                category)) {
            Map<String, Object> type = new LinkedHashMap<>();
            type.put((String) row.get("k"), row.get("l"));
            types.add(type);
        }
        return types;
    }

    /**
     * firstResult, maxResults, messageType ("" all); for to-dos dateFilterValue ("0" today, "1" this
     * week, "3" this month) or startDate and endDate (epoch ms): the page, and where the next starts.
     */
    Object page(CrmServer.Request request, String category) throws SQLException {
        StringBuilder where = new StringBuilder("m.user_id = ? AND t.category = ?");
        List<Object> args = new ArrayList<>();
        args.add(request.user.get("userId"));
        args.add(category);
        if (request.get("messageType") != null && !request.get("messageType").isEmpty()) {
            where.append(" AND m.msg_type = ?");
            args.add(request.get("messageType"));
        }
        Timestamp[] dates = dates(request);
        if (dates != null) {
            where.append(" AND m.created_on >= ? AND m.created_on < ?");
            args.add(dates[0]);
            args.add(dates[1]);
        }
        int first = Records.number(request.get("firstResult"), 0);
        args.add(Records.number(request.get("maxResults"), 10));
        args.add(first);
        List<Map<String, Object>> messages = server.query("SELECT m.message_id AS \"msgId\", m.msg_type AS \"msgType\", m.content AS \"content\","
                + " m.record_content AS \"recordContent\", u.userName AS \"sender\", u.myAvatar AS \"senderHeadImg\", m.created_on AS \"time\","
                + " m.is_read = 0 AS \"unRead\", m.entity_name AS \"entityName\", m.layout_name AS \"layoutName\", m.related_id AS \"relatedId\""
                + " FROM message m JOIN message_type t ON t.type_key = m.msg_type LEFT JOIN User u ON u.userId = m.sender_id WHERE " + where
                + " ORDER BY m.created_on DESC LIMIT ? OFFSET ?", args.toArray());
        for (Map<String, Object> message : messages) {
            message.put("time", ((Timestamp) message.get("time")).getTime());
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("firstResult", first + messages.size());
        answer.put("messageList", messages);
        return answer;
    }

    /** The to-dos' time range the request asks for, or null for all. */
    private static Timestamp[] dates(CrmServer.Request request) {
        if (request.get("startDate") != null) {
            return new Timestamp[] {new Timestamp(Long.parseLong(request.get("startDate"))), new Timestamp(Long.parseLong(request.get("endDate")))};
        }
        String filter = request.get("dateFilterValue");
        if (!"0".equals(filter) && !"1".equals(filter) && !"3".equals(filter)) {
            return null;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(Feeds.period("0".equals(filter) ? 6 : "1".equals(filter) ? 4 : 5, start.getTime())[0]);
        Calendar end = (Calendar) start.clone();
        end.add("0".equals(filter) ? Calendar.DAY_OF_MONTH : "1".equals(filter) ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
        return new Timestamp[] {new Timestamp(start.getTimeInMillis()), new Timestamp(end.getTimeInMillis())};
    }

    /** messageId: read; "success" is "1" while the user has unread messages left, else "0". */
    Object setRead(CrmServer.Request request) throws SQLException {
        server.query("UPDATE message SET is_read = 1 WHERE message_id = ? AND user_id = ?", request.get("messageId"), request.user.get("userId"));
        return CrmServer.success(unread(request) ? "1" : "0");
    }

    private boolean unread(CrmServer.Request request) throws SQLException {
        return !server.query("SELECT 1 FROM message m JOIN message_type t ON t.type_key = m.msg_type WHERE m.user_id = ? AND t.category = 'message'"
                + " AND m.is_read = 0", request.user.get("userId")).isEmpty();
    }

    /** Every message of the user read. */
    Object setAllRead(CrmServer.Request request) throws SQLException {
        server.query("UPDATE message SET is_read = 1 WHERE user_id = ? AND msg_type IN (SELECT type_key FROM message_type WHERE category = 'message')",
                request.user.get("userId"));
        return CrmServer.success("已全部设为已读");
    }
}
