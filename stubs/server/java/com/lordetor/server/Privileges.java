package com.lordetor.server;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Privileges (part of the server stand-in): whether the signed-in user's role holds each privilege
 * code asked for, on every record or, given a record (objectId), on that one; a privilege the role
 * holds only on its own records counts on the records the user owns.
 */
class Privileges {

    private static final Gson gson = new Gson();

    private final CrmServer server;
    private final Records records;

    Privileges(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileApp/checkPrivileges", CrmServer.signedIn(this::check));
        server.handle("mobileApp/checkPrivilegesOn", CrmServer.signedIn(this::check));
        server.handle("mobileApp/checkGenericEntityPrivilegeOn", CrmServer.signedIn(this::checkEntity));
    }

    /** pCodeList: a JSON array of codes. Each code maps to whether it is held. */
    private Object check(CrmServer.Request request) throws SQLException {
        Map<Integer, Boolean> answer = new LinkedHashMap<>();
        for (int code : gson.fromJson(request.get("pCodeList"), int[].class)) {
            answer.put(code, granted(request, code, request.get("objectId")));
        }
        return answer;
    }

    /** Every privilege code of entityName, on the record objectId. */
    private Object checkEntity(CrmServer.Request request) throws SQLException {
        Map<Integer, Boolean> answer = new LinkedHashMap<>();
        for (Map<String, Object> row : server.query("SELECT code AS \"code\" FROM privilege WHERE entity_name = ?",
                request.get("entityName"))) {
            int code = (Integer) row.get("code");
            answer.put(code, granted(request, code, request.get("objectId")));
        }
        return answer;
    }

    /** The code of the entity's action, or -1 when the entity has none. */
    int code(String entityName, String action) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT code AS \"code\" FROM privilege WHERE entity_name = ? AND action = ?",
                entityName, action);
        return rows.isEmpty() ? -1 : (Integer) rows.get(0).get("code");
    }

    boolean granted(CrmServer.Request request, int code, String recordId) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT all_records AS \"all\" FROM role_privilege WHERE role_id = ? AND code = ?",
                request.user.get("roleId"), code);
        if (rows.isEmpty()) {
            return false;
        }
        if (recordId == null || recordId.isEmpty() || (Integer) rows.get(0).get("all") == 1) {
            return true;
        }
        return request.user.get("userId").equals(owner(recordId));
    }

    /** Who owns the record (its ownerId or owningUser), or null. */
    private Object owner(String recordId) throws SQLException {
        String entityName = records.entityOf(recordId);
        if (entityName == null) {
            return null;
        }
        List<Map<String, Object>> rows = server.query("SELECT * FROM " + entityName + " WHERE "
                + records.entity(entityName).get("id_field") + " = ?", recordId);
        if (rows.isEmpty()) {
            return null;
        }
        Object owner = Records.value(rows.get(0), "ownerId");
        return owner != null ? owner : Records.value(rows.get(0), "owningUser");
    }
}
