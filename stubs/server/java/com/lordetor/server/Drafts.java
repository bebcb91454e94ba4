package com.lordetor.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Drafts (part of the server stand-in): a form its user saved unfinished, its main values and its
 * detail rows as the app sent them, listed newest first for that user and removed once it became
 * a record.
 */
class Drafts {

    private final CrmServer server;

    Drafts(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileDraft/setDraft42", CrmServer.signedIn(this::setDraft));
        server.handle("draft/draftList", CrmServer.signedIn(this::draftList));
        server.handle("draft/removeDraft", CrmServer.signedIn(this::removeDraft));
    }

    /** Stores a new draft, or changes the user's draft named by draftId. */
    private Object setDraft(CrmServer.Request request) throws SQLException {
        String draftId = request.get("draftId");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (draftId != null && !draftId.isEmpty()) {
            if (server.query("SELECT 1 FROM draft WHERE draftId = ? AND userId = ?", draftId, request.user.get("userId")).isEmpty()) {
                return CrmServer.error("草稿不存在");
            }
            server.query("UPDATE draft SET mainData = ?, detailData = ?, modifiedOn = ? WHERE draftId = ?", request.get("mainData"),
                    request.get("detailData"), now, draftId);
        } else {
            draftId = String.format("709-%036d", Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000000000L));
            server.query("INSERT INTO draft (draftId, userId, entityName, relativeId, mainData, detailData, createdOn, modifiedOn)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", draftId, request.user.get("userId"), request.get("entityName"),
                    request.get("relativeId"), request.get("mainData"), request.get("detailData"), now, now);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("draftId", draftId);
        return answer;
    }

    /** The user's drafts, newest first: {draftId, entityName, entityLabel, relativeId, modifiedOn, mainData: {entityData}, detailData}. */
    private Object draftList(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> drafts = server.query("SELECT d.draftId AS \"draftId\", d.entityName AS \"entityName\","
                + " e.label AS \"entityLabel\", d.relativeId AS \"relativeId\", d.mainData AS \"mainData\", d.detailData AS \"detailData\","
                + " d.modifiedOn AS \"modifiedOn\" FROM draft d LEFT JOIN entity e ON e.entity_name = d.entityName WHERE d.userId = ?"
                + " ORDER BY d.modifiedOn DESC", request.user.get("userId"));
        for (Map<String, Object> draft : drafts) {
            Map<String, Object> main = new LinkedHashMap<>();
            main.put("entityData", draft.get("mainData"));
            draft.put("mainData", main);
            draft.put("detailData", DetailRecords.rows((String) draft.get("detailData")));
            draft.put("modifiedOn", Records.text(draft.get("modifiedOn")));
        }
        return drafts;
    }

    private Object removeDraft(CrmServer.Request request) throws SQLException {
        if (server.query("SELECT 1 FROM draft WHERE draftId = ? AND userId = ?", request.get("draftId"), request.user.get("userId")).isEmpty()) {
            return CrmServer.error("草稿不存在");
        }
        server.query("DELETE FROM draft WHERE draftId = ?", request.get("draftId"));
        return CrmServer.success("删除成功");
    }
}
