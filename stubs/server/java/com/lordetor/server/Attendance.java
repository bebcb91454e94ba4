package com.lordetor.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attendance (part of the server stand-in): the organisation's rule (a shift's start and end, a
 * sign point and how far from it a sign counts), the signs (one Attendance record a user a day)
 * and the appeals against them. A sign is abnormal when made away from the point, late, or early;
 * an abnormal sign is stored only with a note. Both the attendance API and the older mobileApp one
 * are answered.
 */
class Attendance {

    private static final int NORMAL = 1;
    private static final int LATE = 2;
    private static final int EARLY = 3;
    private static final int AWAY = 4;

    private final CrmServer server;
    private final Records records;

    Attendance(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileAttendance/initView", CrmServer.signedIn(this::initView));
        server.handle("mobileAttendance/attendance", CrmServer.signedIn(this::attendance));
        server.handle("mobileApp/mobileAttendance", CrmServer.signedIn(
                request -> "initView".equals(request.get("action")) ? initView(request) : attendance(request)));
        server.handle("mobileAttendance/attendanceAppealView", CrmServer.signedIn(this::appealView));
        server.handle("mobileAttendance/handle", CrmServer.signedIn(this::handle));
        server.handle("mobileApp/getPickListEntry", CrmServer.signedIn(this::pickListEntries));
    }

    /** What is wrong with a sign: its status, the message and whether the place is the fault. */
    private static class Check {
        int status = NORMAL;
        String message;
        boolean addressError;
    }

    private Map<String, Object> rule(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rules = server.query("SELECT * FROM attendance_rule WHERE organization_id = ?", request.user.get("companyId"));
        return rules.isEmpty() ? null : rules.get(0);
    }

    private Map<String, Object> today(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT * FROM Attendance WHERE owningUser = ? AND attendanceDate = CURRENT_DATE",
                request.user.get("userId"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** type "0" signs in, "1" out, at latitude,longitude. */
    private Check check(Map<String, Object> rule, Map<String, Object> today, String type, double latitude, double longitude) {
        Check check = new Check();
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        double distance = distance(latitude, longitude, ((Number) Records.value(rule, "latitude")).doubleValue(),
                ((Number) Records.value(rule, "longitude")).doubleValue());
        if ("0".equals(type) && today != null && Records.value(today, "startWorkTime") != null) {
            check.message = "今天已经签到过了";
            check.status = 0;
        } else if (distance > ((Number) Records.value(rule, "radius")).doubleValue()) {
            check.message = "当前位置不在考勤范围内（距考勤点" + Math.round(distance) + "米）";
            check.addressError = true;
            check.status = AWAY;
        } else if ("0".equals(type) && now.compareTo((String) Records.value(rule, "start_time")) > 0) {
            check.message = "已过上班时间，签到为迟到";
            check.status = LATE;
        } else if ("1".equals(type) && now.compareTo((String) Records.value(rule, "end_time")) < 0) {
            check.message = "未到下班时间，签退为早退";
            check.status = EARLY;
        }
        return check;
    }

    /** Metres between two points on the earth. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6378137 * Math.asin(Math.sqrt(a));
    }

    /** type, locationLat, locationLng: the rule and sign point, and what is wrong with signing there now. */
    private Object initView(CrmServer.Request request) throws SQLException {
        Map<String, Object> rule = rule(request);
        if (rule == null) {
            Map<String, Object> answer = CrmServer.error("未设置考勤规则，不能签到/签退");
            answer.put("errorType", "NoRules");
            return answer;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("attendanceSchedule", Records.value(rule, "rule_id"));
        answer.put("className", Records.value(rule, "class_name"));
        answer.put("addressName", Records.value(rule, "point_name"));
        answer.put("name", Records.value(rule, "point_name"));
        answer.put("attendancelat", String.valueOf(Records.value(rule, "latitude")));
        answer.put("attendancelng", String.valueOf(Records.value(rule, "longitude")));
        Check check = check(rule, today(request), request.get("type"), Double.parseDouble(request.get("locationLat")),
                Double.parseDouble(request.get("locationLng")));
        if (check.message != null) {
            answer.put("error", check.message);
            answer.put("address-error", check.addressError);
        }
        return answer;
    }

    /**
     * attendanceScheduleId, type and for a sign-in onPosition, onLngLat ("lat,lng") and workOnDesc
     * (for a sign-out off...): stores the sign; answers its record, how many signed so before in
     * the organisation today, the times and the hours worked.
     */
    private Object attendance(CrmServer.Request request) throws SQLException {
        Map<String, Object> rule = rule(request);
        if (rule == null) {
            return CrmServer.error("未设置考勤规则，不能签到/签退");
        }
        boolean in = "0".equals(request.get("type"));
        String prefix = in ? "on" : "off";
        String[] latLng = request.get(prefix + "LngLat").split(",");
        String note = request.get(in ? "workOnDesc" : "workOffDesc");
        Map<String, Object> today = today(request);
        Check check = check(rule, today, request.get("type"), Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        if (check.status == 0) {
            return CrmServer.error(check.message);
        }
        if (check.status != NORMAL && (note == null || note.trim().isEmpty())) {
            return CrmServer.error("当前考勤异常，必须填写备注信息");
        }
        Map<String, String> sign = new LinkedHashMap<>();
        sign.put(in ? "startWorkTime" : "endWorkTime", new Timestamp(System.currentTimeMillis()).toString());
        sign.put(prefix + "Position", request.get(prefix + "Position"));
        sign.put(prefix + "LngLat", request.get(prefix + "LngLat"));
        sign.put(in ? "workOnDesc" : "workOffDesc", note);
        sign.put("attendanceScheduleId", (String) Records.value(rule, "rule_id"));
        if (check.status != NORMAL && (today == null || Integer.valueOf(NORMAL).equals(Records.value(today, "status")))) {
            sign.put("status", String.valueOf(check.status));
        }
        String id;
        if (today == null) {
            sign.put("owningUser", (String) request.user.get("userId"));
            sign.put("attendanceDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            id = records.insert(request, "Attendance", sign);
        } else {
            id = (String) Records.value(today, "attendanceId");
            records.change(request, "Attendance", id, sign);
        }
        Map<String, Object> row = server.query("SELECT * FROM Attendance WHERE attendanceId = ?", id).get(0);
        Object start = Records.value(row, "startWorkTime");
        Object end = Records.value(row, "endWorkTime");
        String timeField = in ? "startWorkTime" : "endWorkTime";
        Map<String, Object> answer = CrmServer.success(in ? "签到成功" : "签退成功");
        answer.put("attendanceId", id);
        answer.put("sequence", String.valueOf(server.query("SELECT COUNT(*) AS \"n\" FROM Attendance WHERE organizationId = ?"
                + " AND attendanceDate = CURRENT_DATE AND " + timeField + " <= ?", request.user.get("companyId"),
                Records.value(row, timeField)).get(0).get("n")));
        answer.put("startWorkTime", start == null ? null : Records.text(start));
        answer.put("endWorkTime", end == null ? null : Records.text(end));
        if (start != null && end != null) {
            answer.put("workTime", String.format("%.1f", (((Timestamp) end).getTime() - ((Timestamp) start).getTime()) / 3600000.0));
        }
        return answer;
    }

    private static Map<String, Object> field(String label, Object value) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("label", label);
        field.put("value", value == null ? null : Records.text(value));
        return field;
    }

    private String pickLabel(String entityName, String field, Object value) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT label AS \"l\" FROM pick_list_entry WHERE entity_name = ? AND field_name = ?"
                + " AND value = ?", entityName, field, value);
        return rows.isEmpty() ? "" : (String) rows.get(0).get("l");
    }

    /** id: the appeal, its attendance, who appealed and who handles it, as fields with labels and values. */
    private Object appealView(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT p.*, a.attendanceDate AS \"day\", a.startWorkTime AS \"startWorkTime\","
                + " a.endWorkTime AS \"endWorkTime\", a.status AS \"status\", o.userName AS \"owner\", h.userName AS \"handler\""
                + " FROM AttendanceAppeal p JOIN Attendance a ON a.attendanceId = p.attendanceId JOIN User o ON o.userId = p.owningUser"
                + " LEFT JOIN User h ON h.userId = p.approver WHERE p.appealId = ? AND p.organizationId = ?",
                request.get("id"), request.user.get("companyId"));
        if (rows.isEmpty()) {
            return CrmServer.error("考勤申诉不存在");
        }
        Map<String, Object> appeal = rows.get(0);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("owningUser", field((String) appeal.get("owner"), appeal.get("owningUser")));
        fields.put("attendanceId", field(Records.text(appeal.get("day")) + " 考勤", appeal.get("attendanceId")));
        fields.put("attendanceId.startWorkTime", field(null, appeal.get("startWorkTime")));
        fields.put("attendanceId.endWorkTime", field(null, appeal.get("endWorkTime")));
        fields.put("attendanceId.status", field(pickLabel("Attendance", "status", appeal.get("status")), appeal.get("status")));
        fields.put("reason", field(null, Records.value(appeal, "reason")));
        fields.put("approver", field((String) appeal.get("handler"), Records.value(appeal, "approver")));
        Object result = Records.value(appeal, "handleResult");
        fields.put("handleResult", field(result == null ? null : pickLabel("AttendanceAppeal", "handleResult", result), result));
        fields.put("handleTime", field(null, Records.value(appeal, "handleTime")));
        fields.put("handleDesc", field(null, Records.value(appeal, "handleDesc")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("fieldsMap", fields);
        return answer;
    }

    /** id, handleResult (a pick-list value), handleDesc: the appeal handled; an appeal granted makes its attendance normal. */
    private Object handle(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT * FROM AttendanceAppeal WHERE appealId = ? AND organizationId = ?",
                request.get("id"), request.user.get("companyId"));
        if (rows.isEmpty()) {
            return CrmServer.error("考勤申诉不存在");
        }
        if (Records.value(rows.get(0), "handleTime") != null) {
            return CrmServer.error("该申诉已经处理过了");
        }
        int result = Records.number(request.get("handleResult"), -1);
        if (pickLabel("AttendanceAppeal", "handleResult", result).isEmpty()) {
            return CrmServer.error("请选择处理结果");
        }
        server.query("UPDATE AttendanceAppeal SET handleResult = ?, handleDesc = ?, handleTime = ?, approver = ? WHERE appealId = ?",
                result, request.get("handleDesc"), new Timestamp(System.currentTimeMillis()), request.user.get("userId"), request.get("id"));
        if (result == 1) {
            server.query("UPDATE Attendance SET status = ? WHERE attendanceId = ?", NORMAL, Records.value(rows.get(0), "attendanceId"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        return answer;
    }

    /** fields (comma-separated) of entity: each field's choices, label and value. */
    private Object pickListEntries(CrmServer.Request request) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String field : request.get("fields").split(",")) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Map<String, Object> entry : server.query("SELECT label AS \"label\", value AS \"value\", is_default AS \"isDefault\""
                    + " FROM pick_list_entry WHERE entity_name = ? AND field_name = ? ORDER BY value", request.get("entity"), field.trim())) {
                entries.add(entry);
            }
            answer.put(field.trim(), entries);
        }
        return answer;
    }
}
