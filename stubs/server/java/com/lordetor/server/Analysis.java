package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics (part of the server stand-in): the analyses are data, in catalogs; each counts the
 * records of an entity, or sums one of their fields, grouped by a field or an SQL expression, over
 * the signed-in user's organisation, and names the chart that shows it.
 */
class Analysis {

    private final CrmServer server;
    private final Records records;

    Analysis(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileAnalysis/getCatalogs", CrmServer.signedIn(request ->
                server.query("SELECT id AS \"id\", name AS \"name\" FROM analysis_catalog ORDER BY sort_order")));
        server.handle("mobileAnalysis/getAnalysisByCatalogId", CrmServer.signedIn(request ->
                server.query("SELECT id AS \"id\", name AS \"name\" FROM analysis WHERE catalog_id = ? ORDER BY sort_order",
                        request.get("catalogId"))));
        server.handle("mobileAnalysis/execute", CrmServer.signedIn(this::execute));
    }

    /** analysisId: the chart type, the series' name and a name and value a group. */
    private Object execute(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> analyses = server.query("SELECT * FROM analysis WHERE id = ?", request.get("analysisId"));
        if (analyses.isEmpty()) {
            return CrmServer.error("分析不存在");
        }
        Map<String, Object> analysis = analyses.get(0);
        String entityName = (String) Records.value(analysis, "entity_name");
        String group = (String) Records.value(analysis, "group_field");
        Object valueField = Records.value(analysis, "value_field");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT " + group + " AS \"g\", " + (valueField == null ? "COUNT(*)" : "SUM(" + valueField + ")")
                + " AS \"v\" FROM " + entityName + " WHERE organizationId = ? GROUP BY " + group + " ORDER BY " + group,
                request.user.get("companyId"))) {
            Map<String, String> shown = new LinkedHashMap<>();
            records.putField(entityName, group, row.get("g"), shown);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", shown.get(group).isEmpty() ? "未填写" : shown.get(group));
            item.put("value", row.get("v") == null ? 0 : ((Number) row.get("v")).doubleValue());
            result.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", Records.value(analysis, "chart_type"));
        answer.put("sName", Records.value(analysis, "series_name"));
        answer.put("result", result);
        return answer;
    }
}
