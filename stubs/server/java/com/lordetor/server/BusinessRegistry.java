package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside business registry the app asks about companies (part of the server
 * stand-in): companies whose name holds the term, and a company's registered fields with the
 * account fields they fill, from the seeded tables business_info and business_mapping.
 */
class BusinessRegistry {

    private static final String[] FIELDS = {"id", "name", "legalPerson", "regCapital", "address", "phone"};

    private final CrmServer server;

    BusinessRegistry(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("MobileBusinessCircle/queryBusinessInfoList", CrmServer.signedIn(this::queryBusinessInfoList));
        server.handle("MobileBusinessCircle/queryBusinessInfo", CrmServer.signedIn(this::queryBusinessInfo));
    }

    private List<Map<String, String>> companies(String condition, Object arg) throws SQLException {
        List<Map<String, String>> companies = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT * FROM business_info WHERE " + condition + " ORDER BY name", arg)) {
            Map<String, String> company = new LinkedHashMap<>();
            for (String field : FIELDS) {
                company.put(field, Records.text(Records.value(row, field)));
            }
            companies.add(company);
        }
        return companies;
    }

    private Object queryBusinessInfoList(CrmServer.Request request) throws SQLException {
        return companies("name LIKE ?", "%" + (request.get("term") == null ? "" : request.get("term").trim()) + "%");
    }

    /** {"mappings": [{key: company field, value: account field}], "layout": [{name: company field, value}]}. */
    private Object queryBusinessInfo(CrmServer.Request request) throws SQLException {
        List<Map<String, String>> found = companies("id = ?", request.get("id"));
        if (found.isEmpty()) {
            return CrmServer.error("未获取到工商信息");
        }
        List<Map<String, String>> mappings = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT biz_field AS \"key\", account_field AS \"value\" FROM business_mapping")) {
            Map<String, String> mapping = new LinkedHashMap<>();
            mapping.put("key", (String) row.get("key"));
            mapping.put("value", (String) row.get("value"));
            mappings.add(mapping);
        }
        List<Map<String, String>> layout = new ArrayList<>();
        for (Map.Entry<String, String> field : found.get(0).entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("name", field.getKey());
            item.put("value", field.getValue());
            layout.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("mappings", mappings);
        answer.put("layout", layout);
        return answer;
    }
}
