package com.lordetor.server;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follow-ups made from other screens (part of the server stand-in): one published and shared at
 * once (a sign's mood and comment), and a call logged with the customer it is linked to, who may
 * be created with it.
 */
class FollowUps {

    private final CrmServer server;
    private final Records records;
    private final Sharing sharing;

    FollowUps(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.sharing = new Sharing(server);
    }

    void register() {
        server.handle("mobileApp/createActivityAndShare", CrmServer.signedIn(this::createAndShare));
        server.handle("mobileApp/createActivity", CrmServer.signedIn(this::createActivity));
    }

    /** entityName, entityData; shared as mobileApp/share shares, with the whole company when no one is named. */
    private Object createAndShare(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        String id = records.insert(request, entityName, Records.data(request.get("entityData")));
        if (request.get("sharedUserIds") == null && request.get("sharedBizUnitIds") == null && request.get("sharedRoleIds") == null) {
            request.params.put("shareAll", "全公司");
        }
        sharing.shareRecord(request, entityName, id);
        return entityId(id);
    }

    /**
     * A call (actityData) linked to accountId and contactId; with an accountName or contactName
     * instead, that customer is created first (acountData, contactData), the number called kept as
     * the contact's mobile or phone. A new account whose name is taken is refused.
     */
    private Object createActivity(CrmServer.Request request) throws SQLException {
        String accountId = blank(request.get("accountId"));
        String contactId = blank(request.get("contactId"));
        String phoneNumber = blank(request.get("phoneNumber"));
        if (accountId == null && blank(request.get("accountName")) != null) {
            if (!server.query("SELECT 1 FROM Account WHERE accountName = ? AND organizationId = ?", request.get("accountName"),
                    request.user.get("companyId")).isEmpty()) {
                Map<String, Object> answer = CrmServer.error("客户已经存在");
                answer.put("duplicateAccount", true);
                return answer;
            }
            Map<String, String> account = Records.data(request.get("acountData"));
            account.put("accountName", request.get("accountName"));
            accountId = records.insert(request, "Account", account);
        }
        if (contactId == null && blank(request.get("contactName")) != null) {
            Map<String, String> contact = Records.data(request.get("contactData"));
            contact.values().removeIf(value -> value == null || value.isEmpty());
            contact.put("contactName", request.get("contactName"));
            contact.put("accountId", accountId);
            if (phoneNumber != null) {
                contact.putIfAbsent(phoneNumber.matches("^1[3-9]\\d{9}$") ? "mobilePhone" : "phone", phoneNumber);
            }
            contactId = records.insert(request, "Contact", contact);
        }
        Map<String, String> activity = Records.data(request.get("actityData"));
        activity.put("accountId", accountId);
        activity.put("contactId", contactId);
        activity.put("phoneNumber", phoneNumber);
        return entityId(records.insert(request, "Activity", activity));
    }

    private static String blank(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static Map<String, Object> entityId(String id) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", id);
        return answer;
    }
}
