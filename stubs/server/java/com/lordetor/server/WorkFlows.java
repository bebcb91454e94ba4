package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Work flows (part of the server stand-in): the steps an entity's records go through in order, each
 * creating or editing a record; a step is done for a record once a record is saved with the step
 * (flowStepId) for it (workFlowRelativeId).
 */
class WorkFlows {

    private final CrmServer server;
    private final Records records;

    WorkFlows(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileWorkFlow/getWorkFlow", CrmServer.signedIn(this::getWorkFlow));
        server.handle("mobileWorkFlow/checkFlowOrder", CrmServer.signedIn(this::checkFlowOrder));
        server.handle("mobileWorkFlow/getUpdateRecord", CrmServer.signedIn(this::getUpdateRecord));
        server.handle("mobileWorkFlow/showUpdateRecordList", CrmServer.signedIn(this::showUpdateRecordList));
    }

    /** Marks the request's step done for its record, when a record is saved as a step of a work flow. */
    static void record(CrmServer server, CrmServer.Request request) throws SQLException {
        String step = request.get("flowStepId");
        String record = request.get("workFlowRelativeId");
        if (step != null && !step.isEmpty() && record != null && !record.isEmpty() && !done(server, step, record)) {
            server.query("INSERT INTO work_flow_done (flow_step_id, record_id) VALUES (?, ?)", step, record);
        }
    }

    private static boolean done(CrmServer server, Object step, String record) throws SQLException {
        return !server.query("SELECT 1 FROM work_flow_done WHERE flow_step_id = ? AND record_id = ?", step, record).isEmpty();
    }

    private Map<String, Object> step(String flowStepId) throws SQLException {
        return server.query("SELECT * FROM work_flow_step WHERE flow_step_id = ?", flowStepId).get(0);
    }

    /** id: the record. Its entity's steps in order, with what they create or edit and whether each is done. */
    private Object getWorkFlow(CrmServer.Request request) throws SQLException {
        String id = request.get("id");
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT * FROM work_flow_step WHERE entity_name = ? ORDER BY sort_order",
                records.entityOf(id))) {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("flowStepId", row.get("flow_step_id"));
            step.put("entityName", row.get("step_entity"));
            step.put("entityLabel", records.entity((String) row.get("step_entity")).get("label"));
            step.put("actionType", row.get("action_type"));
            step.put("state", done(server, row.get("flow_step_id"), id) ? 1 : 0);
            steps.add(step);
        }
        return steps;
    }

    /** relatedId, flowStepId: a done step can't be run again, nor one whose earlier steps are not all done. */
    private Object checkFlowOrder(CrmServer.Request request) throws SQLException {
        Map<String, Object> step = step(request.get("flowStepId"));
        String record = request.get("relatedId");
        if (done(server, step.get("flow_step_id"), record)) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("canNotOperate", "该步骤已完成");
            return answer;
        }
        for (Map<String, Object> earlier : server.query("SELECT flow_step_id AS \"id\" FROM work_flow_step WHERE entity_name = ?"
                + " AND sort_order < ?", step.get("entity_name"), step.get("sort_order"))) {
            if (!done(server, earlier.get("id"), record)) {
                return CrmServer.success("false");
            }
        }
        return CrmServer.success("true");
    }

    /** The records of the step's entity whose relation field holds the record's id: id and name. */
    private List<Map<String, Object>> related(Map<String, Object> step, String record) throws SQLException {
        Map<String, Object> entity = records.entity((String) step.get("step_entity"));
        return server.query("SELECT " + entity.get("id_field") + " AS \"objectId\", " + entity.get("name_field") + " AS \"name\" FROM "
                + step.get("step_entity") + " WHERE " + step.get("relation_field") + " = ?", record);
    }

    /**
     * entityName, relativeId, flowStepId: the record an edit step edits. updateRelative: the record
     * itself; one: the only related record; multi: several to choose from; notFound: none.
     */
    private Object getUpdateRecord(CrmServer.Request request) throws SQLException {
        Map<String, Object> step = step(request.get("flowStepId"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (step.get("relation_field") == null) {
            answer.put("updateRelative", request.get("relativeId"));
            return answer;
        }
        List<Map<String, Object>> related = related(step, request.get("relativeId"));
        if (related.isEmpty()) {
            answer.put("notFound", "没有可编辑的" + records.entity((String) step.get("step_entity")).get("label"));
        } else if (related.size() == 1) {
            answer.put("one", related.get(0).get("objectId"));
        } else {
            answer.put("multi", "true");
        }
        return answer;
    }

    /** The related records an edit step may edit: title (field to label) and records (objectId and name). */
    private Object showUpdateRecordList(CrmServer.Request request) throws SQLException {
        Map<String, Object> step = step(request.get("flowStepId"));
        Map<String, Object> title = new LinkedHashMap<>();
        title.put("name", records.entity((String) step.get("step_entity")).get("label"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("title", title);
        answer.put("records", related(step, request.get("relativeId")));
        return answer;
    }
}
