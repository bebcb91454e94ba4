package com.lordetor.server;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Sharing a record (part of the server stand-in): mobileApp/share stores who the record is shared
 * with, one row of the sharing table per user, business unit or the whole company.
 */
class Sharing {

    private static final Gson gson = new Gson();

    private final CrmServer server;

    Sharing(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileApp/share", CrmServer.signedIn(this::share));
    }

    /** entityName, entityId, sharedUserIds and sharedBizUnitIds (JSON arrays of ids), shareAll ("全公司" or ""). */
    private Object share(CrmServer.Request request) throws SQLException {
        shareRecord(request, request.get("entityName"), request.get("entityId"));
        return CrmServer.success("分享成功");
    }

    /** Stores who the record is shared with: the request's sharedUserIds, sharedBizUnitIds, sharedRoleIds and shareAll. */
    void shareRecord(CrmServer.Request request, String entityName, String entityId) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String[][] targets = {{"User", "sharedUserIds"}, {"Businessunit", "sharedBizUnitIds"}, {"Role", "sharedRoleIds"}};
        for (String[] target : targets) {
            String ids = request.get(target[1]);
            for (String id : ids == null || ids.isEmpty() ? new String[0] : gson.fromJson(ids, String[].class)) {
                save(request, entityName, entityId, target[0], id, now);
            }
        }
        String shareAll = request.get("shareAll");
        if (shareAll != null && !shareAll.isEmpty()) {
            save(request, entityName, entityId, "company", (String) request.user.get("companyId"), now);
        }
    }

    private void save(CrmServer.Request request, String entityName, String entityId, String entity, String id, Timestamp now)
            throws SQLException {
        server.query("INSERT INTO sharing (entity_name, record_id, shared_with_entity, shared_with_id, shared_by, shared_on)"
                + " VALUES (?, ?, ?, ?, ?, ?)", entityName, entityId, entity, id, request.user.get("userId"), now);
    }
}
