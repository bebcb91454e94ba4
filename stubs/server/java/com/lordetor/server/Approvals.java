package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Composing records (part of the server stand-in): a new approval stored and shared at once, the
 * approval list's type menu, the records a new one can be related to and the customer of the one
 * chosen, and a record (an attachment, a like) added to another.
 */
class Approvals {

    private final CrmServer server;
    private final Records records;
    private final Sharing sharing;

    Approvals(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.sharing = new Sharing(server);
    }

    void register() {
        server.handle("mobileApp/createAndShare", CrmServer.signedIn(this::createAndShare));
        server.handle("mobileApp/createRelatedActivity", CrmServer.signedIn(this::create));
        server.handle("mobileApproval/getTypeMenus", CrmServer.signedIn(this::getTypeMenus));
        server.handle("mobileApp/getRelateRecordList", CrmServer.signedIn(this::getRelateRecordList));
        server.handle("mobileApp/getRelateRecordContentById", CrmServer.signedIn(this::getRelateRecordContentById));
    }

    /** entityName, entityData; shared as mobileApp/share shares. Answers {"entityId"}. */
    private Object createAndShare(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        String id = records.insert(request, entityName, Records.data(request.get("entityData")));
        sharing.shareRecord(request, entityName, id);
        return entityId(id);
    }

    private Object create(CrmServer.Request request) throws SQLException {
        return entityId(records.insert(request, request.get("entityName"), Records.data(request.get("entityData"))));
    }

    private static Map<String, Object> entityId(String id) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", id);
        return answer;
    }

    /** Each approval type's label, and its type code as menuURL. */
    private Object getTypeMenus(CrmServer.Request request) throws SQLException {
        return server.query("SELECT menu_label AS \"menuLabel\", menu_url AS \"menuURL\" FROM approval_type_menu ORDER BY sort_order");
    }

    /** The entities a record of entityName can be related to, with their id field and label. */
    private Object getRelateRecordList(CrmServer.Request request) throws SQLException {
        return server.query("SELECT r.related_entity AS \"entity\", e.id_field AS \"entityId\", e.label AS \"entityLabel\","
                + " r.search_fields AS \"searchFields\", r.show_fields AS \"showFields\" FROM relate_record_entity r"
                + " JOIN entity e ON e.entity_name = r.related_entity WHERE r.entity_name = ? ORDER BY r.sort_order",
                request.get("entityName"));
    }

    /** The account and contact of the record relateId: the record itself, or the ones it names. */
    private Object getRelateRecordContentById(CrmServer.Request request) throws SQLException {
        String relateId = String.valueOf(request.get("relateId"));
        List<Map<String, Object>> entities = server.query("SELECT entity_name AS \"name\", id_field AS \"id\" FROM entity WHERE id_prefix = ?",
                relateId.split("-")[0]);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!entities.isEmpty()) {
            rows = server.query("SELECT * FROM " + entities.get(0).get("name") + " WHERE " + entities.get(0).get("id") + " = ?", relateId);
        }
        if (rows.isEmpty()) {
            return CrmServer.error("记录不存在");
        }
        String accountId = "Account".equals(entities.get(0).get("name")) ? relateId : (String) Records.value(rows.get(0), "accountId");
        String contactId = "Contact".equals(entities.get(0).get("name")) ? relateId : (String) Records.value(rows.get(0), "contactId");
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map<String, Object> account : server.query("SELECT accountId AS \"accountId\", accountName AS \"accountName\" FROM Account WHERE accountId = ?", accountId)) {
            answer.putAll(account);
        }
        for (Map<String, Object> contact : server.query("SELECT contactId AS \"contactId\", contactName AS \"contactName\" FROM Contact WHERE contactId = ?", contactId)) {
            answer.putAll(contact);
        }
        return answer;
    }
}
