package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follow-ups and what hangs on a record (part of the server stand-in): follow-ups and comments
 * saved and shared at once, their progress steps and "new" menu, a related record's kind, sharing
 * history, gold rewards and the giver's gold, and an approval's history and comments together.
 */
class Activities {

    private final CrmServer server;
    private final Records records;
    private final Sharing sharing;

    Activities(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.sharing = new Sharing(server);
    }

    void register() {
        server.handle("mobileApp/createActivityAndShare", CrmServer.signedIn(this::saveAndShare));
        server.handle("mobileApp/updateActivityAndShare", CrmServer.signedIn(this::saveAndShare));
        server.handle("mobileApp/updateAndShare", CrmServer.signedIn(this::saveAndShare));
        server.handle("mobileApp/deleteRelatedActivity", CrmServer.signedIn(records::delete));
        server.handle("mobileApp/getEventScheduleAndIsMust", CrmServer.signedIn(this::getEventScheduleAndIsMust));
        server.handle("mobileApp/getEventNavMenu", CrmServer.signedIn(this::getEventNavMenu));
        server.handle("mobileApp/getRelateRecordInfo", CrmServer.signedIn(this::getRelateRecordInfo));
        server.handle("mobileApp/getSharingHistory", CrmServer.signedIn(this::getSharingHistory));
        server.handle("mobileApp/getGoldRewardList", CrmServer.signedIn(this::getGoldRewardList));
        server.handle("mobileApp/createGoldReward", CrmServer.signedIn(this::createGoldReward));
        server.handle("mobileApp/getUserGoldValue", CrmServer.signedIn(this::getUserGoldValue));
        server.handle("mobileApp/getUserGoldPool", CrmServer.signedIn(this::getUserGoldPool));
        server.handle("mobileApp/queryApprovalHistoryAndComment", CrmServer.signedIn(this::queryApprovalHistoryAndComment));
    }

    /**
     * entityName, entityData: a new record, or the changes of the one whose id the data holds;
     * progressValue becomes its trackProgress. Shared with sharedUserIds, sharedBizUnitIds,
     * sharedRoleIds and shareAll; when they are sent on a change, they replace its sharing.
     */
    private Object saveAndShare(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = Records.data(request.get("entityData"));
        if (request.get("progressValue") != null) {
            data.put("trackProgress", request.get("progressValue"));
        }
        String id = records.recordId(request, entityName, data);
        boolean exists = id != null && !server.query("SELECT 1 FROM " + entityName + " WHERE "
                + records.entity(entityName).get("id_field") + " = ?", id).isEmpty();
        if (exists) {
            records.change(request, entityName, id, data);
            if (request.get("sharedUserIds") != null) {
                server.query("DELETE FROM sharing WHERE record_id = ?", id);
            }
        } else {
            id = records.insert(request, entityName, data);
        }
        sharing.shareRecord(request, entityName, id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", id);
        return answer;
    }

    /** The follow-up progress steps, and whether a follow-up must name one. */
    private Object getEventScheduleAndIsMust(CrmServer.Request request) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("listEntries", server.query("SELECT label AS \"label\", value AS \"value\" FROM pick_list_entry"
                + " WHERE entity_name = 'Activity' AND field_name = 'trackProgress' ORDER BY value"));
        answer.put("must", server.query("SELECT setting_value AS \"v\" FROM app_setting WHERE setting_name = 'eventScheduleMust'")
                .get(0).get("v"));
        return answer;
    }

    /** The follow-up types a new related follow-up can have: label, and type code as menuURL. */
    private Object getEventNavMenu(CrmServer.Request request) throws SQLException {
        return server.query("SELECT label AS \"menuLabel\", CAST(value AS VARCHAR) AS \"menuURL\" FROM pick_list_entry"
                + " WHERE entity_name = 'Activity' AND field_name = 'systemTypeCode' ORDER BY value");
    }

    /** relateId: whether the record still exists, its entity, and its customer's names. */
    private Object getRelateRecordInfo(CrmServer.Request request) throws SQLException {
        String id = request.get("relateId");
        String entityName = records.entityOf(id);
        List<Map<String, Object>> rows = entityName == null ? new ArrayList<Map<String, Object>>()
                : server.query("SELECT * FROM " + entityName + " WHERE " + records.entity(entityName).get("id_field") + " = ?", id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("hasRecord", !rows.isEmpty());
        answer.put("entityId", id);
        answer.put("entity", entityName);
        if (!rows.isEmpty()) {
            Object accountId = "Account".equals(entityName) ? id : Records.value(rows.get(0), "accountId");
            Object contactId = "Contact".equals(entityName) ? id : Records.value(rows.get(0), "contactId");
            answer.put("accountId", accountId);
            answer.put("accountName", name("SELECT accountName FROM Account WHERE accountId = ?", accountId));
            answer.put("contactName", name("SELECT contactName FROM Contact WHERE contactId = ?", contactId));
            answer.put("systemType", Records.value(rows.get(0), "systemTypeCode"));
        }
        return answer;
    }

    private Object name(String sql, Object id) throws SQLException {
        List<Map<String, Object>> rows = server.query(sql, id);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** objectId: each sharing of the record, latest first: who shared it, with whom, when. */
    private Object getSharingHistory(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT u.userName AS \"sharedBy\", u.myAvatar AS \"sharedByAvatar\","
                + " s.name AS \"sharedWith\", s.shared_on AS \"sharedOn\" FROM sharing_name s JOIN User u ON u.userId = s.shared_by"
                + " WHERE s.record_id = ? ORDER BY s.shared_on DESC", request.get("objectId"));
        for (Map<String, Object> row : rows) {
            row.put("sharedOn", Records.text(row.get("sharedOn")));
        }
        return rows;
    }

    /**
     * activityId: the gold rewards given for the follow-up, the givers' avatars, its owner, and the
     * signed-in user's gold balance and gold pool (NOT_MAX: a pool with no limit).
     */
    private Object getGoldRewardList(CrmServer.Request request) throws SQLException {
        String activityId = request.get("activityId");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("activityId", activityId);
        answer.put("owningUser", name("SELECT owningUser FROM Activity WHERE activityId = ?", activityId));
        List<Map<String, String>> rewards = new ArrayList<>();
        Map<String, String> avatars = new LinkedHashMap<>();
        for (Map<String, Object> row : server.query("SELECT g.createdBy AS \"createdBy\", u.userName AS \"createdByName\","
                + " u.myAvatar AS \"avatar\", g.goldValue AS \"goldValue\", g.content AS \"content\", g.createdOn AS \"createdOn\""
                + " FROM GoldReward g JOIN User u ON u.userId = g.createdBy WHERE g.activityId = ? ORDER BY g.createdOn DESC", activityId)) {
            avatars.put((String) row.get("createdBy"), Records.text(row.remove("avatar")));
            Map<String, String> reward = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : row.entrySet()) {
                reward.put(field.getKey(), Records.text(field.getValue()));
            }
            rewards.add(reward);
        }
        answer.put("goldRewardList", rewards);
        answer.put("userHeadImgs", avatars);
        List<Map<String, Object>> gold = server.query("SELECT gold_value AS \"v\", pool_id AS \"p\", pool_left AS \"l\" FROM gold_account"
                + " WHERE user_id = ?", request.user.get("userId"));
        Map<String, Object> account = gold.isEmpty() ? new LinkedHashMap<String, Object>() : gold.get(0);
        answer.put("userGoldValue", account.get("v") == null ? 0 : account.get("v"));
        answer.put("userGoldPoolId", account.get("p"));
        answer.put("userGoldPoolLeft", account.get("l") == null ? Integer.MAX_VALUE : account.get("l"));
        answer.put("NOT_MAX", account.get("p") != null && account.get("l") == null);
        return answer;
    }

    /**
     * activityId, goldValue, costPoolValue, costUserValue, content: the signed-in user gives the
     * follow-up's owner gold, paid from the gold pool and the balance as split; refused when either
     * holds too little.
     */
    private Object createGoldReward(CrmServer.Request request) throws SQLException {
        int fromPool = Records.number(request.get("costPoolValue"), 0);
        int fromBalance = Records.number(request.get("costUserValue"), 0);
        Object userId = request.user.get("userId");
        List<Map<String, Object>> gold = server.query("SELECT gold_value AS \"v\", pool_id AS \"p\", pool_left AS \"l\" FROM gold_account"
                + " WHERE user_id = ?", userId);
        Map<String, Object> account = gold.isEmpty() ? new LinkedHashMap<String, Object>() : gold.get(0);
        if (fromBalance > (account.get("v") == null ? 0 : (Integer) account.get("v"))) {
            return CrmServer.error("账户余额不足");
        }
        if (fromPool > 0 && (account.get("p") == null || account.get("l") != null && fromPool > (Integer) account.get("l"))) {
            return CrmServer.error("金币池余额不足");
        }
        Object owner = name("SELECT owningUser FROM Activity WHERE activityId = ?", request.get("activityId"));
        server.query("UPDATE gold_account SET gold_value = gold_value - ?, pool_left = pool_left - ? WHERE user_id = ?",
                fromBalance, fromPool, userId);
        server.query("MERGE INTO gold_account g USING (SELECT CAST(? AS VARCHAR) AS u) n ON g.user_id = n.u"
                + " WHEN MATCHED THEN UPDATE SET gold_value = gold_value + ? WHEN NOT MATCHED THEN INSERT (user_id, gold_value) VALUES (n.u, ?)",
                owner, fromPool + fromBalance, fromPool + fromBalance);
        Map<String, String> reward = new LinkedHashMap<>();
        reward.put("activityId", request.get("activityId"));
        reward.put("goldValue", String.valueOf(fromPool + fromBalance));
        reward.put("content", request.get("content"));
        records.insert(request, "GoldReward", reward);
        return CrmServer.success("打赏成功");
    }

    /** The signed-in user's gold balance. */
    private Object getUserGoldValue(CrmServer.Request request) throws SQLException {
        Object value = name("SELECT gold_value FROM gold_account WHERE user_id = ?", request.user.get("userId"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("userGoldValue", value == null ? 0 : value);
        return answer;
    }

    /** What is left in the signed-in user's gold pool: empty with no pool, Integer.MAX_VALUE for one with no limit. */
    private Object getUserGoldPool(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> pool = server.query("SELECT pool_left AS \"l\" FROM gold_account WHERE user_id = ? AND pool_id IS NOT NULL",
                request.user.get("userId"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("userGoldPool", pool.isEmpty() ? "" : pool.get(0).get("l") == null ? Integer.MAX_VALUE : pool.get(0).get("l"));
        return answer;
    }

    /** approvalId: its comments and its history rows, each a list as mobileApp/queryListView gives it. */
    private Object queryApprovalHistoryAndComment(CrmServer.Request request) throws SQLException {
        String approvalId = request.get("approvalId");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Comment", list(records.items("Comment", "objectId@@@content@@@parentCommentId@@@parentCommentId.createdBy@@@createdBy"
                + "@@@createdOn@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl",
                server.query("SELECT * FROM Comment WHERE objectId = ? ORDER BY createdOn", approvalId))));
        answer.put("ApprovalHistory", list(records.items("ApprovalHistory", "content@@@nextApproverId@@@approvalType@@@createdBy"
                + "@@@createdOn@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl",
                server.query("SELECT * FROM ApprovalHistory WHERE approvalId = ? ORDER BY createdOn", approvalId))));
        return answer;
    }

    private static Map<String, Object> list(List<Map<String, String>> data) {
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("data", data);
        return list;
    }
}
