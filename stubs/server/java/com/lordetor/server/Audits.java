package com.lordetor.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit flows (part of the server stand-in). A record is submitted to one of its entity's flows
 * and then goes from step to step: each step's auditors approve it on (or end the flow), refuse it
 * (ending it, or sending it back to an earlier approval where the step allows) or ask the step that
 * sent it to reconsider. The submitter can revoke it, and an auditor can take back an approval the
 * next step has not acted on yet. Record states: 0 in audit, 1 approved, -1 refused, 2 revoked,
 * 3 in reconsideration, 4 (no flow yet) to be submitted.
 */
class Audits {

    private static final Map<Integer, String> LABELS = new LinkedHashMap<>();

    static {
        LABELS.put(0, "提交");
        LABELS.put(1, "同意");
        LABELS.put(-1, "拒绝");
        LABELS.put(2, "撤销");
        LABELS.put(3, "复议");
    }

    private final CrmServer server;

    Audits(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileAudit/getAuditHistories", CrmServer.signedIn(this::getAuditHistories));
        server.handle("mobileAudit/getAutitFlows", CrmServer.signedIn(this::getAutitFlows));
        server.handle("mobileAudit/submit", CrmServer.signedIn(this::submit));
        server.handle("mobileAudit/audit", CrmServer.signedIn(this::audit));
        server.handle("mobileAudit/revokeAudit", CrmServer.signedIn(this::revokeAudit));
        server.handle("mobileAudit/recorvery", CrmServer.signedIn(this::recorvery));
    }

    private Map<String, Object> one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = server.query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Map<String, Object> record(String recordId) throws SQLException {
        return one("SELECT * FROM audit_record WHERE record_id = ?", recordId);
    }

    private Map<String, Object> step(Object stepId) throws SQLException {
        return one("SELECT * FROM audit_flow_step WHERE step_id = ?", stepId);
    }

    /** The step after this one in its flow, or null at the last step. */
    private Map<String, Object> nextStep(Map<String, Object> step) throws SQLException {
        return one("SELECT * FROM audit_flow_step WHERE flow_id = ? AND sort_order > ? ORDER BY sort_order LIMIT 1",
                step.get("flow_id"), step.get("sort_order"));
    }

    private static int number(Object value) {
        return ((Number) value).intValue();
    }

    private static boolean flag(Map<String, Object> row, String column) {
        return number(row.get(column)) == 1;
    }

    private static List<String> ids(Object joined) {
        return joined == null ? new ArrayList<String>() : Arrays.asList(((String) joined).split(","));
    }

    /** The users of the ids joined by ",", as {userId, userName}, in that order. */
    private List<Map<String, Object>> users(Object joined) throws SQLException {
        List<Map<String, Object>> users = new ArrayList<>();
        for (String id : ids(joined)) {
            users.add(one("SELECT userId AS \"userId\", userName AS \"userName\" FROM User WHERE userId = ?", id));
        }
        return users;
    }

    private void history(String recordId, Object stepId, int state, Object auditer, String remark, String photos,
                         String attachments, Object nextStepId, Object nextAuditers) throws SQLException {
        server.query("INSERT INTO audit_history (history_id, record_id, step_id, audit_state, auditer, remark, photos,"
                + " attachments, next_step_id, next_auditers, audited_on) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Records.prefixedId("046"), recordId, stepId, state, auditer, remark, photos, attachments, nextStepId,
                nextAuditers, new Timestamp(System.currentTimeMillis()));
    }

    private void moveTo(String recordId, int state, Object stepId, Object auditers) throws SQLException {
        server.query("UPDATE audit_record SET state = ?, step_id = ?, auditers = ? WHERE record_id = ?", state, stepId,
                auditers, recordId);
    }

    /** id: the record. Its history, where it stands, and what the signed-in user may do at its step. */
    Object getAuditHistories(CrmServer.Request request) throws SQLException {
        String recordId = request.get("id");
        Object caller = request.user.get("userId");
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> histories = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT h.*, s.step_name FROM audit_history h LEFT JOIN audit_flow_step s"
                + " ON s.step_id = h.next_step_id WHERE h.record_id = ? ORDER BY h.seq", recordId)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("historyId", row.get("history_id"));
            item.put("auditState", row.get("audit_state"));
            item.put("auditStateLabel", LABELS.get(number(row.get("audit_state"))));
            item.put("auditer", users(row.get("auditer")).get(0));
            item.put("remark", row.get("remark"));
            item.put("photos", row.get("photos"));
            item.put("attachments", row.get("attachments"));
            item.put("auditedOn", Records.text(row.get("audited_on")));
            item.put("nextStepName", row.get("step_name"));
            item.put("nextAuditers", users(row.get("next_auditers")));
            histories.add(item);
        }
        answer.put("histories", histories);
        answer.put("caller", caller);
        Map<String, Object> record = record(recordId);
        answer.put("recordCurrState", record == null ? 4 : record.get("state"));
        if (record == null) {
            return answer;
        }
        answer.put("isRepeal", flag(one("SELECT * FROM audit_flow WHERE flow_id = ?", record.get("flow_id")), "can_repeal") ? "1" : "0");
        int state = number(record.get("state"));
        if ((state == 0 || state == 3) && ids(record.get("auditers")).contains(caller)) {
            Map<String, Object> step = step(record.get("step_id"));
            answer.put("recordCurrStep", step.get("step_name"));
            answer.put("currentAuditFlowStep_canClose", flag(step, "can_close"));
            answer.put("currentAuditFlowStepCanFreeBack", flag(step, "can_free_back"));
            Map<String, Object> next = nextStep(step);
            if (next != null) {
                answer.put("recordNextStep", next.get("step_name"));
                answer.put("recordNextStep_id", next.get("step_id"));
                answer.put("recordNextStep_canSelect", flag(next, "can_select"));
                answer.put("nextAuditers", users(next.get("auditers")));
            }
        }
        return answer;
    }

    /** entity: the flows a record of that entity may be submitted to, flow id to flow name. */
    Object getAutitFlows(CrmServer.Request request) throws SQLException {
        Map<String, Object> flows = new LinkedHashMap<>();
        for (Map<String, Object> flow : server.query("SELECT * FROM audit_flow WHERE entity_name = ? ORDER BY flow_name",
                request.get("entity"))) {
            flows.put((String) flow.get("flow_id"), flow.get("flow_name"));
        }
        return flows;
    }

    /** recordId, flowId: starts the flow at its first step; a refused or revoked record starts again. */
    Object submit(CrmServer.Request request) throws SQLException {
        String recordId = request.get("recordId");
        Map<String, Object> flow = one("SELECT * FROM audit_flow WHERE flow_id = ?", request.get("flowId"));
        if (flow == null) {
            return CrmServer.error("审核流程不存在");
        }
        Map<String, Object> entity = new Records(server).entity((String) flow.get("entity_name"));
        if (one("SELECT 1 FROM " + entity.get("entity_name") + " WHERE " + entity.get("id_field") + " = ?", recordId) == null) {
            return CrmServer.error("记录不存在");
        }
        Map<String, Object> record = record(recordId);
        if (record != null && Arrays.asList(0, 1, 3).contains(number(record.get("state")))) {
            return CrmServer.error(number(record.get("state")) == 1 ? "该记录已审核通过" : "该记录正在审核中");
        }
        Map<String, Object> first = one("SELECT * FROM audit_flow_step WHERE flow_id = ? ORDER BY sort_order LIMIT 1",
                flow.get("flow_id"));
        server.query("DELETE FROM audit_record WHERE record_id = ?", recordId);
        server.query("INSERT INTO audit_record (record_id, flow_id, state, step_id, auditers, submitted_by) VALUES (?, ?, 0, ?, ?, ?)",
                recordId, flow.get("flow_id"), first.get("step_id"), first.get("auditers"), request.user.get("userId"));
        history(recordId, null, 0, request.user.get("userId"), "", "", "", first.get("step_id"), first.get("auditers"));
        return CrmServer.success("提交成功");
    }

    /**
     * id, state (1 approve, -1 refuse, 3 reconsider), remark, photos, attachments, nextAuditers
     * (ids joined by ","; taken where the next step lets them be chosen), closeFlow, backId (the
     * approval a refusal sends the record back to, where the step allows).
     */
    Object audit(CrmServer.Request request) throws SQLException {
        String recordId = request.get("id");
        Object caller = request.user.get("userId");
        Map<String, Object> record = record(recordId);
        if (record == null || !Arrays.asList(0, 3).contains(number(record.get("state")))) {
            return CrmServer.error("该记录不在审核中");
        }
        if (!ids(record.get("auditers")).contains(caller)) {
            return CrmServer.error("您不是当前步骤的审核人");
        }
        Map<String, Object> step = step(record.get("step_id"));
        int state = Records.number(request.get("state"), 0);
        int newState;
        Object toStep = null;
        Object toAuditers = null;
        if (state == 1) {
            Map<String, Object> next = "true".equals(request.get("closeFlow")) && flag(step, "can_close") ? null : nextStep(step);
            newState = next == null ? 1 : 0;
            if (next != null) {
                String chosen = request.get("nextAuditers");
                toStep = next.get("step_id");
                toAuditers = flag(next, "can_select") && chosen != null && !chosen.isEmpty() ? chosen : next.get("auditers");
            }
        } else if (state == -1) {
            String backId = request.get("backId");
            newState = -1;
            if (backId != null && !backId.isEmpty() && flag(step, "can_free_back")) {
                Map<String, Object> back = one("SELECT * FROM audit_history WHERE history_id = ? AND record_id = ?"
                        + " AND audit_state = 1", backId, recordId);
                if (back == null) {
                    return CrmServer.error("不能退回到该步骤");
                }
                newState = 0;
                toStep = back.get("step_id");
                toAuditers = back.get("auditer");
            }
        } else if (state == 3) {
            Map<String, Object> sender = one("SELECT * FROM audit_history WHERE record_id = ? AND next_step_id = ?"
                    + " AND audit_state IN (0, 1) ORDER BY seq DESC LIMIT 1", recordId, step.get("step_id"));
            if (sender == null || sender.get("step_id") == null) {
                return CrmServer.error("当前为第一步，不能复议");
            }
            newState = 3;
            toStep = sender.get("step_id");
            toAuditers = sender.get("auditer");
        } else {
            return CrmServer.error("审核状态不正确");
        }
        moveTo(recordId, newState, toStep, toAuditers);
        history(recordId, step.get("step_id"), state, caller, request.get("remark"), request.get("photos"),
                request.get("attachments"), toStep, toAuditers);
        return CrmServer.success("审核成功");
    }

    /**
     * id: the submitter withdraws the record from its flow: before anyone audited it, after it was
     * refused, or after it was approved where the flow allows.
     */
    Object revokeAudit(CrmServer.Request request) throws SQLException {
        String recordId = request.get("id");
        Map<String, Object> record = record(recordId);
        if (record == null) {
            return CrmServer.error("该记录未提交审核");
        }
        if (!record.get("submitted_by").equals(request.user.get("userId"))) {
            return CrmServer.error("只有提交人可以撤销");
        }
        int state = number(record.get("state"));
        Map<String, Object> last = one("SELECT * FROM audit_history WHERE record_id = ? ORDER BY seq DESC LIMIT 1", recordId);
        boolean repealable = flag(one("SELECT * FROM audit_flow WHERE flow_id = ?", record.get("flow_id")), "can_repeal");
        if (!(state == 0 && number(last.get("audit_state")) == 0 || state == -1 || state == 1 && repealable)) {
            return CrmServer.error("当前状态不能撤销");
        }
        moveTo(recordId, 2, null, null);
        history(recordId, null, 2, request.user.get("userId"), "", "", "", null, null);
        return CrmServer.success("撤销成功");
    }

    /** historyId: the auditor takes back the approval, while it is the last step taken and the flow is in audit. */
    Object recorvery(CrmServer.Request request) throws SQLException {
        Map<String, Object> approval = one("SELECT * FROM audit_history WHERE history_id = ?", request.get("historyId"));
        if (approval == null) {
            return CrmServer.error("审核记录不存在");
        }
        String recordId = (String) approval.get("record_id");
        List<Map<String, Object>> last = server.query("SELECT * FROM audit_history WHERE record_id = ? ORDER BY seq DESC LIMIT 2", recordId);
        if (!last.get(0).get("history_id").equals(approval.get("history_id")) || number(approval.get("audit_state")) != 1
                || !approval.get("auditer").equals(request.user.get("userId")) || number(record(recordId).get("state")) != 0) {
            return CrmServer.error("该审核已被处理，不能收回");
        }
        Map<String, Object> before = last.get(1);
        server.query("DELETE FROM audit_history WHERE history_id = ?", approval.get("history_id"));
        moveTo(recordId, number(before.get("audit_state")) == 3 ? 3 : 0, approval.get("step_id"), before.get("next_auditers"));
        return CrmServer.success("收回成功");
    }
}
