package com.lordetor.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A record saved with its detail rows (part of the server stand-in): the rows are stored under
 * the master, and the computed fields of both (form_field.formula, an SQL expression over the
 * record's own columns) are worked out on saving, or for the values a form holds.
 */
class DetailRecords {

    private static final Gson gson = new Gson();

    private final CrmServer server;
    private final Records records;
    private final Layouts layouts;

    DetailRecords(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.layouts = new Layouts(server);
    }

    void register() {
        server.handle("mobileApp/createWithDetail", CrmServer.signedIn(this::createWithDetail));
        server.handle("mobileApp/updateWithDetail", CrmServer.signedIn(this::updateWithDetail));
        server.handle("mobileApp/evalComputeField", CrmServer.signedIn(this::evalComputeField));
    }

    static List<Map<String, String>> rows(String json) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Map<String, Object>> raw = json == null ? null : gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() { }.getType());
        if (raw != null) {
            for (Map<String, Object> row : raw) {
                rows.add(Records.data(gson.toJson(row)));
            }
        }
        return rows;
    }

    /** The entity's computed fields with their formulas. */
    private Map<String, String> formulas(String entityName) throws SQLException {
        Map<String, String> formulas = new LinkedHashMap<>();
        for (Map<String, Object> row : server.query("SELECT field_name AS \"f\", formula AS \"x\" FROM form_field WHERE entity_name = ?"
                + " AND formula IS NOT NULL", entityName)) {
            formulas.put((String) row.get("f"), (String) row.get("x"));
        }
        return formulas;
    }

    /** Works out the record's computed fields from its stored columns. */
    void compute(String entityName, String id) throws SQLException {
        String idField = (String) records.entity(entityName).get("id_field");
        for (Map.Entry<String, String> formula : formulas(entityName).entrySet()) {
            server.query("UPDATE " + entityName + " SET " + formula.getKey() + " = (" + formula.getValue() + ") WHERE "
                    + idField + " = ?", id);
        }
    }

    /**
     * Stores the rows under the master: a row whose id ("id") names a stored record changes it,
     * any other becomes a new record (under that id when it has one). Computes each row.
     */
    private void saveRows(CrmServer.Request request, String masterEntity, String masterId, String detailJson) throws SQLException {
        String detailEntity = layouts.detailEntity(masterEntity);
        if (detailEntity == null) {
            return;
        }
        String idField = (String) records.entity(detailEntity).get("id_field");
        for (Map<String, String> row : rows(detailJson)) {
            String id = row.remove("id");
            row.put(layouts.masterField(detailEntity), masterId);
            if (id == null || !records.change(request, detailEntity, id, row)) {
                row.put(idField, id);
                id = records.insert(request, detailEntity, row);
            }
            compute(detailEntity, id);
        }
    }

    /** Stores the request's detail rows under the saved master, computes it and answers its id. */
    Object saved(CrmServer.Request request, String entityName, String id) throws SQLException {
        saveRows(request, entityName, id, request.get("detailData"));
        compute(entityName, id);
        return Collections.singletonMap("entityId", id);
    }

    /** A new record with its rows; an id in the form's data (a copy's, of the record copied) is not the new record's. */
    private Object createWithDetail(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = Records.data(request.get("entityData"));
        data.remove(records.entity(entityName).get("id_field"));
        return saved(request, entityName, records.insert(request, entityName, data));
    }

    private Object updateWithDetail(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = Records.data(request.get("entityData"));
        String id = records.recordId(request, entityName, data);
        return records.change(request, entityName, id, data) ? saved(request, entityName, id)
                : CrmServer.error("该记录不存在或已被删除");
    }

    /**
     * The computed fields asked for (computeFields), worked out from the values given
     * (entityData): each column a formula names takes the given value as a number, none when
     * blank.
     */
    private Object evalComputeField(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = Records.data(request.get("entityData"));
        List<String> asked = gson.fromJson(request.get("computeFields"), new TypeToken<List<String>>() { }.getType());
        Map<String, String> formulas = formulas(entityName);
        Map<String, String> answer = new LinkedHashMap<>();
        for (String field : asked) {
            String formula = formulas.get(field);
            if (formula == null) {
                continue;
            }
            StringBuilder values = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (String column : records.columns(entityName)) {
                if (Pattern.compile("(?i)\\b" + column + "\\b").matcher(formula).find()) {
                    values.append(values.length() == 0 ? "" : ", ").append("CAST(? AS DECIMAL(20, 4)) AS ").append(column);
                    String value = data.get(column);
                    args.add(Layouts.empty(value) ? null : value.trim());
                }
            }
            Object result = server.query("SELECT " + formula + " AS \"v\"" + (values.length() == 0 ? "" : " FROM (SELECT " + values + ") t"),
                    args.toArray()).get(0).get("v");
            answer.put(field, result instanceof BigDecimal ? ((BigDecimal) result).stripTrailingZeros().toPlainString() : Records.text(result));
        }
        return answer;
    }
}
