package com.lordetor.server;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls logged (part of the server stand-in): a call becomes a follow-up linked to the customer it
 * was with, who may be created with it.
 */
class Calls {

    private final CrmServer server;
    private final Records records;

    Calls(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileApp/createActivity", CrmServer.signedIn(this::createActivity));
    }

    /**
     * A call (actityData, its startTime the follow-up's beginTime) linked to accountId and
     * contactId; with an accountName or contactName instead, that customer is created first
     * (acountData, contactData), the number called kept as the contact's mobile or phone. A new
     * account whose name is taken is refused.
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
        activity.put("beginTime", activity.remove("startTime"));
        activity.put("accountId", accountId);
        activity.put("contactId", contactId);
        activity.put("phoneNumber", phoneNumber);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", records.insert(request, "Activity", activity));
        return answer;
    }

    private static String blank(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }
}
