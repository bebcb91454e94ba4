package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Duplicate checks (part of the server stand-in), by the seeded rules (repeat_rule): the records
 * of the user's organization whose rule field equals the form's, what the rules allow (refuse,
 * cover the duplicates, save all the same), and covering. Also the account made with its first
 * contact in one form, checked first for duplicate accounts.
 */
class Duplicates {

    private final CrmServer server;
    private final Records records;
    private final DetailRecords details;

    Duplicates(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.details = new DetailRecords(server);
    }

    void register() {
        server.handle("mobileRepeat/checkRepeat", CrmServer.signedIn(this::checkRepeat));
        server.handle("mobileRepeat/coverRecord", CrmServer.signedIn(this::coverRecord));
        server.handle("mobileApp/checkAccountRepeat", CrmServer.signedIn(this::checkAccountRepeat));
        server.handle("mobileApp/newCreateAccountAndContact", CrmServer.signedIn(this::newCreateAccountAndContact));
        server.handle("mobileApp/coverRecord", CrmServer.signedIn(this::coverAccountAndContact));
    }

    /**
     * The verdict on the record's values (columns of the entity): null when no rule finds a
     * duplicate, else {forbidSave, cover, create, save, rem: {title: field to label, data: the
     * duplicates, each with its id under recordId and its id field}}. A record being changed
     * (recordId) is no duplicate of itself.
     */
    Map<String, Object> repeat(CrmServer.Request request, String entityName, Map<String, Object> values, String recordId)
            throws SQLException {
        Map<String, Object> entity = records.entity(entityName);
        String idField = (String) entity.get("id_field");
        String nameField = (String) entity.get("name_field");
        boolean forbid = false;
        boolean cover = true;
        boolean create = true;
        Map<String, String> title = new LinkedHashMap<>();
        title.put(nameField, label(entityName, nameField));
        Map<String, Map<String, String>> found = new LinkedHashMap<>();
        for (Map<String, Object> rule : server.query("SELECT * FROM repeat_rule WHERE entity_name = ?", entityName)) {
            String field = (String) rule.get("field_name");
            Object value = values.get(field);
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            List<Map<String, Object>> rows = server.query("SELECT * FROM " + entityName + " WHERE organizationId = ? AND "
                    + "LOWER(TRIM(" + field + ")) = LOWER(TRIM(?)) AND " + idField + " <> ?", request.user.get("companyId"),
                    value.toString(), recordId == null ? "" : recordId);
            if (rows.isEmpty()) {
                continue;
            }
            forbid |= (Boolean) rule.get("forbid_save");
            cover &= (Boolean) rule.get("allow_cover");
            create &= (Boolean) rule.get("allow_create");
            title.put(field, label(entityName, field));
            for (Map<String, String> row : records.items(entityName, null, rows)) {
                row.put("recordId", row.get(idField));
                found.put(row.get(idField), row);
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        Map<String, Object> rem = new LinkedHashMap<>();
        rem.put("title", title);
        rem.put("data", new ArrayList<>(found.values()));
        Map<String, Object> verdict = new LinkedHashMap<>();
        verdict.put("forbidSave", forbid);
        verdict.put("cover", cover);
        verdict.put("create", create);
        verdict.put("save", create);
        verdict.put("rem", rem);
        return verdict;
    }

    private String label(String entityName, String field) throws SQLException {
        Map<String, Object> meta = records.fieldMeta(entityName, field);
        return meta == null ? field : (String) meta.get("label");
    }

    /** {"result": true} when the form's record has no duplicate, else {"repeat": verdict}. */
    private Object checkRepeat(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = Records.data(request.get("entityData"));
        Map<String, Object> verdict = repeat(request, entityName, records.columnValues(entityName, data),
                "update".equals(request.get("actionType")) ? records.recordId(request, entityName, data) : null);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(verdict == null ? "result" : "repeat", verdict == null ? Boolean.TRUE : verdict);
        return answer;
    }

    /** The account form's "Account."-prefixed values: {"result": "true"} when another account repeats them. */
    private Object checkAccountRepeat(CrmServer.Request request) throws SQLException {
        Map<String, Object> values = records.columnValues("Account", request.params);
        Object id = values.get("accountId");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", String.valueOf(repeat(request, "Account", values, id == null ? null : id.toString()) != null));
        return answer;
    }

    /**
     * Writes the form's values (blank owner fields left out) into each record covered (coverIds)
     * and stores the detail rows under the first.
     */
    private Object coverRecord(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = Records.data(request.get("entityData"));
        data.remove(records.entity(entityName).get("id_field"));
        String[] ids = request.get("coverIds").split(",");
        for (String id : ids) {
            if (!records.change(request, entityName, id.trim(), data)) {
                return CrmServer.error("该记录不存在或已被删除");
            }
            details.compute(entityName, id.trim());
        }
        return details.saved(request, entityName, ids[0].trim());
    }

    /**
     * A new account with its first contact ("Account." and "Contact." values). Checked first
     * (repeatType "check"): a duplicate account gives {"repeat": verdict}. The contact is made
     * only when named.
     */
    private Object newCreateAccountAndContact(CrmServer.Request request) throws SQLException {
        Map<String, String> data = Records.data(request.get("entityData"));
        if ("check".equals(request.get("repeatType"))) {
            Map<String, Object> verdict = repeat(request, "Account", records.columnValues("Account", data), null);
            if (verdict != null) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("repeat", verdict);
                return answer;
            }
        }
        return accountAndContact(request, records.insert(request, "Account", data), data);
    }

    /** The covered account (coverIds) takes the form's account values and gets the form's contact. */
    private Object coverAccountAndContact(CrmServer.Request request) throws SQLException {
        Map<String, String> data = Records.data(request.get("entityData"));
        String accountId = request.get("coverIds").split(",")[0].trim();
        Map<String, String> account = new LinkedHashMap<>(data);
        account.remove("Account.accountId");
        if (!records.change(request, "Account", accountId, account)) {
            return CrmServer.error("该记录不存在或已被删除");
        }
        return accountAndContact(request, accountId, data);
    }

    /** Makes the form's contact, when named, for the account; answers both ids and names. */
    private Object accountAndContact(CrmServer.Request request, String accountId, Map<String, String> data) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", accountId);
        answer.put("accountId", accountId);
        answer.put("accountName", Records.text(server.query("SELECT accountName AS \"n\" FROM Account WHERE accountId = ?",
                accountId).get(0).get("n")));
        String contactName = data.get("Contact.contactName");
        if (contactName != null && !contactName.trim().isEmpty()) {
            Map<String, String> contact = new LinkedHashMap<>(data);
            contact.put("Contact.accountId", accountId);
            contact.remove("Contact.accountId-value");
            answer.put("contactId", records.insert(request, "Contact", contact));
            answer.put("contactName", contactName);
        }
        return answer;
    }
}
