package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record forms (part of the server stand-in): an entity's form layout assembled from the
 * form tables (form, form_section, form_cell, form_field) and entity_field, with the record's data
 * or a master's detail rows; laid-out lists; the records a lookup offers, its cascades and what a
 * picked record brings into the form.
 */
class Layouts {

    private final CrmServer server;
    private final Records records;

    Layouts(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileApp/queryCustomizableLayout", CrmServer.signedIn(this::queryCustomizableLayout));
        server.handle("mobileApp/queryCustomizableEditListLayout", CrmServer.signedIn(this::queryCustomizableEditListLayout));
        server.handle("mobileApp/queryCustomizableListView", CrmServer.signedIn(this::queryCustomizableListView));
        server.handle("mobileApp/lookupShowListSearch", CrmServer.signedIn(this::lookupShowListSearch));
        server.handle("mobileApp/getCascade", CrmServer.signedIn(this::getCascade));
        server.handle("customizedSystemCtrl/fieldMappingManager", CrmServer.signedIn(this::fieldMappingManager));
    }

    static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The entity's form: names, its flags, its layout and its fields. */
    Map<String, Object> form(String entityName) throws SQLException {
        Map<String, Object> entity = records.entity(entityName);
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("entityName", entityName);
        form.put("entityLabel", entity.get("label"));
        form.put("idFieldName", entity.get("id_field"));
        for (Map<String, Object> flags : server.query("SELECT use_comment AS \"c\", use_audit_flow AS \"a\" FROM form WHERE entity_name = ?", entityName)) {
            form.put("useComment", flags.get("c"));
            form.put("useAuditFlow", flags.get("a"));
        }
        Map<String, Object> layout = new LinkedHashMap<>();
        String detail = detailEntity(entityName);
        layout.put("mainEntity", detail != null);
        if (detail != null) {
            layout.put("detailEntityName", detail);
            layout.put("detailIdFieldName", records.entity(detail).get("id_field"));
        }
        layout.put("sections", new ArrayList<>());
        form.put("layout", layout);
        form.put("fields", new ArrayList<>());
        addForm(form, entityName);
        return form;
    }

    /** Adds the entity's sections and fields to the form. */
    @SuppressWarnings("unchecked")
    void addForm(Map<String, Object> form, String entityName) throws SQLException {
        List<Object> sections = (List<Object>) ((Map<String, Object>) form.get("layout")).get("sections");
        for (Map<String, Object> row : server.query("SELECT * FROM form_section WHERE entity_name = ? ORDER BY section_no", entityName)) {
            Map<String, Object> section = new LinkedHashMap<>();
            section.put("title", row.get("title"));
            section.put("isSpread", row.get("is_spread"));
            section.put("packUpDetail", row.get("pack_up_detail"));
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> cell : cells(entityName, row.get("section_no"))) {
                rows.add(Arrays.asList(cell));
            }
            section.put("rows", rows);
            sections.add(section);
        }
        List<Object> fields = (List<Object>) form.get("fields");
        for (Map<String, Object> field : server.query("SELECT * FROM entity_field WHERE entity_name = ? ORDER BY sort_order", entityName)) {
            fields.add(field(field));
        }
    }

    private List<Map<String, Object>> cells(String entityName, Object sectionNo) throws SQLException {
        List<Map<String, Object>> cells = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT c.*, f.field_type AS \"field_type\", ff.date_type AS \"date_type\","
                + " ff.formula AS \"formula\" FROM form_cell c JOIN entity_field f ON f.entity_name = c.entity_name AND f.field_name = c.field_name"
                + " LEFT JOIN form_field ff ON ff.entity_name = c.entity_name AND ff.field_name = c.field_name"
                + " WHERE c.entity_name = ? AND c.section_no = ? ORDER BY c.row_no", entityName, sectionNo)) {
            Map<String, Object> cell = new LinkedHashMap<>();
            cell.put("entity", entityName);
            cell.put("name", row.get("field_name"));
            String type = (String) row.get("field_type");
            cell.put("type", "DatePicker".equals(type) ? (row.get("date_type") == null ? "date" : row.get("date_type")) : type.toLowerCase());
            cell.put("defaultValue", row.get("default_value"));
            cell.put("length", row.get("date_length"));
            cell.put("req", row.get("req"));
            cell.put("canCreate", row.get("can_create"));
            cell.put("canUpdate", row.get("can_update"));
            cell.put("readable", row.get("readable"));
            cell.put("compute", row.get("formula") != null);
            cell.put("rows", row.get("text_rows"));
            cell.put("allowPhotograph", row.get("allow_photograph"));
            cell.put("allowUpload", row.get("allow_upload"));
            cell.put("autoLocation", row.get("auto_location"));
            cells.add(cell);
        }
        return cells;
    }

    /** A field as the form describes it, from its entity_field row. */
    Map<String, Object> field(Map<String, Object> row) throws SQLException {
        String entityName = (String) row.get("entity_name");
        String name = (String) row.get("field_name");
        String type = (String) row.get("field_type");
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("entityName", entityName);
        field.put("fieldName", name);
        field.put("fieldType", type);
        field.put("displayLabel", row.get("label"));
        field.put("lookupEntity", row.get("lookup_entity"));
        for (Map<String, Object> more : server.query("SELECT * FROM form_field WHERE entity_name = ? AND field_name = ?", entityName, name)) {
            field.put("lookupShowFields", more.get("lookup_show_fields"));
            field.put("dateType", more.get("date_type"));
            field.put("compute", more.get("formula") != null);
        }
        for (Map<String, Object> cell : server.query("SELECT default_value AS \"d\" FROM form_cell WHERE entity_name = ? AND field_name = ?"
                + " AND default_value IS NOT NULL", entityName, name)) {
            field.put("defaultValue", cell.get("d"));
        }
        List<Map<String, Object>> entries = server.query("SELECT label AS \"label\", value AS \"value\", is_default AS \"isDefault\""
                + " FROM pick_list_entry WHERE entity_name = ? AND field_name = ? ORDER BY value", entityName, name);
        field.put("Multi".equals(type) ? "optionItems" : "listEntries", entries);
        Map<String, String> mapping = new LinkedHashMap<>();
        for (Map<String, Object> pair : server.query("SELECT source_field AS \"s\", dest_field AS \"d\" FROM field_mapping"
                + " WHERE entity_name = ? AND field_name = ?", entityName, name)) {
            mapping.put((String) pair.get("s"), (String) pair.get("d"));
        }
        field.put("fieldMapping", mapping);
        return field;
    }

    /** The entity's detail entity, or null when it has none. */
    String detailEntity(String entityName) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT detail_entity AS \"d\" FROM detail_entity WHERE master_entity = ?", entityName);
        return rows.isEmpty() ? null : (String) rows.get(0).get("d");
    }

    /** The detail entity's field that holds its master's id, or null when it is no detail entity. */
    String masterField(String detailEntity) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT master_field AS \"m\" FROM detail_entity WHERE detail_entity = ?", detailEntity);
        return rows.isEmpty() ? null : (String) rows.get(0).get("m");
    }

    /** The record as the app reads it, or null when there is none. */
    Map<String, String> record(String entityName, String id) throws SQLException {
        String idField = (String) records.entity(entityName).get("id_field");
        List<Map<String, String>> rows = records.items(entityName, null,
                server.query("SELECT * FROM " + entityName + " WHERE " + idField + " = ?", id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The form with the record (entityId) or, for a new record, the lookups that refer to the
     * related record (relativeId) filled in. A new account is made with its first contact, so its
     * form has the contact's sections too.
     */
    private Object queryCustomizableLayout(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        String entityId = request.get("entityId");
        Map<String, Object> form = form(entityName);
        Map<String, String> data = new LinkedHashMap<>();
        if (!empty(entityId)) {
            data = record(entityName, entityId);
            if (data == null) {
                return CrmServer.error("该记录不存在或已被删除");
            }
        } else {
            if ("Account".equals(entityName)) {
                addForm(form, "Contact");
            }
            String relativeId = request.get("relativeId");
            String relative = empty(relativeId) ? null : records.entityOf(relativeId);
            Map<String, String> related = relative == null ? null : record(relative, relativeId);
            for (Map<String, Object> field : server.query("SELECT field_name AS \"f\" FROM entity_field WHERE entity_name = ?"
                    + " AND field_type = 'Lookup' AND lookup_entity = ?", entityName, relative)) {
                if (related != null) {
                    data.put((String) field.get("f"), related.get(records.entity(relative).get("name_field")));
                    data.put(field.get("f") + "-value", relativeId);
                }
            }
        }
        form.put("data", data);
        return form;
    }

    /** The detail entity's form with the master's rows (dataList), oldest first. */
    private Object queryCustomizableEditListLayout(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, Object> form = form(entityName);
        String masterField = masterField(entityName);
        List<Map<String, String>> rows = new ArrayList<>();
        if (masterField != null && !empty(request.get("masterDetailId"))) {
            rows = records.items(entityName, null, server.query("SELECT * FROM " + entityName + " WHERE " + masterField
                    + " = ? ORDER BY createdOn", request.get("masterDetailId")));
        }
        form.put("data", new LinkedHashMap<>());
        form.put("dataList", rows);
        return form;
    }

    /**
     * The records the criteria select, with the fields of the entity's form as the list's section.
     * "$masterDetailId$" in the criteria names the detail entity's field holding its master's id.
     */
    @SuppressWarnings("unchecked")
    private Object queryCustomizableListView(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, Object> form = form(entityName);
        List<Object> fields = new ArrayList<>();
        for (Object section : (List<Object>) ((Map<String, Object>) form.get("layout")).get("sections")) {
            for (List<Map<String, Object>> row : (List<List<Map<String, Object>>>) ((Map<String, Object>) section).get("rows")) {
                for (Map<String, Object> cell : row) {
                    for (Object field : (List<Object>) form.get("fields")) {
                        if (cell.get("name").equals(((Map<String, Object>) field).get("fieldName")) && (Boolean) cell.get("readable")) {
                            fields.add(field);
                        }
                    }
                }
            }
        }
        if (fields.isEmpty()) {
            return Collections.singletonMap("layoutError", "列表布局未设置");
        }
        String criteria = request.get("criteria");
        String masterField = masterField(entityName);
        if (criteria != null && masterField != null) {
            criteria = criteria.replace("$masterDetailId$", masterField);
        }
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("isShowFieldName", "true");
        section.put("fields", fields);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityName", entityName);
        answer.put("entityLabel", form.get("entityLabel"));
        answer.put("idFieldName", form.get("idFieldName"));
        answer.put("section", section);
        answer.put("data", records.list(request, entityName, null, criteria, Records.number(request.get("firstResult"), 0),
                Records.number(request.get("maxResults"), Integer.MAX_VALUE)));
        return answer;
    }

    /**
     * The records a lookup offers: those of the lookup entity (in the user's organization) that
     * the cascade filter selects and whose shown fields hold the search text, by name; or the one
     * just created (lookupEntityId). Each gives its id, its name (the shown field) and the other
     * fields the lookup shows, a lookup among them with the id it refers to.
     */
    private Object lookupShowListSearch(CrmServer.Request request) throws SQLException {
        String entityName = request.get("lookupEntity");
        Map<String, Object> entity = records.entity(entityName);
        String idField = (String) entity.get("id_field");
        String nameField = (String) entity.get("name_field");
        List<String> shown = new ArrayList<>();
        shown.add(nameField);
        for (String field : empty(request.get("lookupShowFields")) ? new String[0] : request.get("lookupShowFields").split(",")) {
            if (!shown.contains(field.trim())) {
                shown.add(field.trim());
            }
        }
        StringBuilder where = new StringBuilder("1=1");
        List<Object> args = new ArrayList<>();
        if (records.columns(entityName).contains("organizationId")) {
            where.append(" AND organizationId = ?");
            args.add(request.user.get("companyId"));
        }
        if (!empty(request.get("cascadeQuery"))) {
            where.append(" AND (").append(records.translate(entityName, request.get("cascadeQuery"))).append(")");
        }
        if (!empty(request.get("searchText"))) {
            StringBuilder search = new StringBuilder();
            for (String field : shown) {
                search.append(search.length() == 0 ? "" : " OR ").append(field).append(" LIKE ?");
                args.add("%" + request.get("searchText").trim() + "%");
            }
            where.append(" AND (").append(search).append(")");
        }
        if (!empty(request.get("lookupEntityId"))) {
            where.append(" AND ").append(idField).append(" = ?");
            args.add(request.get("lookupEntityId"));
        }
        args.add(Records.number(request.get("maxResults"), 20));
        args.add(Records.number(request.get("firstResult"), 0));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT * FROM " + entityName + " WHERE " + where + " ORDER BY " + nameField
                + " LIMIT ? OFFSET ?", args.toArray())) {
            List<Object> fields = new ArrayList<>();
            String id = Records.text(Records.value(row, idField));
            fields.add(itemField(idField, id, id, true, false, false));
            for (String field : shown) {
                Map<String, String> values = new LinkedHashMap<>();
                records.putField(entityName, field, Records.value(row, field), values);
                Map<String, Object> meta = records.fieldMeta(entityName, field);
                boolean lookup = meta != null && "Lookup".equals(meta.get("field_type"));
                fields.add(itemField(field, values.get(field), lookup ? values.get(field + "-value") : values.get(field),
                        false, field.equals(nameField), lookup));
            }
            items.add(Collections.singletonMap("fields", fields));
        }
        return items;
    }

    private static Map<String, Object> itemField(String name, String value, String id, boolean key, boolean shown, boolean lookup) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("fieldName", name);
        field.put("fieldValue", value);
        field.put("idValue", id);
        field.put("isEntityPrimaryKey", key);
        field.put("isShowField", shown);
        field.put("isRefField", lookup);
        return field;
    }

    /**
     * The cascade rules of the entity's form that the field takes part in. Where it is the
     * associate, the result is the main record of the record picked (id).
     */
    private Object getCascade(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entity");
        String fieldName = request.get("fieldName");
        List<Object> cascade = new ArrayList<>();
        for (Map<String, Object> rule : server.query("SELECT * FROM cascade_rule WHERE entity_name = ? AND (main_field = ?"
                + " OR associate_field = ?)", entityName, fieldName, fieldName)) {
            Map<String, Object> item = new LinkedHashMap<>();
            boolean associate = fieldName.equals(rule.get("associate_field"));
            item.put("main", fieldName.equals(rule.get("main_field")));
            item.put("associate", associate);
            item.put("mainField", rule.get("main_field"));
            item.put("associateField", rule.get("associate_field"));
            item.put("relationField", rule.get("relation_field"));
            List<Object> result = new ArrayList<>();
            Map<String, String> picked = associate && !empty(request.get("id"))
                    ? record((String) records.fieldMeta(entityName, fieldName).get("lookup_entity"), request.get("id")) : null;
            String relation = (String) rule.get("relation_field");
            if (picked != null && !empty(picked.get(relation + "-value"))) {
                Map<String, String> main = new LinkedHashMap<>();
                main.put("id", picked.get(relation + "-value"));
                main.put("name", picked.get(relation));
                result.add(main);
            }
            item.put("result", result);
            cascade.add(item);
        }
        return Collections.singletonMap("cascade", cascade);
    }

    /**
     * What the record picked (id) for the form's lookup field brings into the form: each mapped
     * field's stored value and, for a lookup or pick list, its text; a record that is gone clears
     * the fields it would fill.
     */
    private Object fieldMappingManager(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entity");
        String field = request.get("field");
        List<Object> answer = new ArrayList<>();
        Map<String, Object> meta = records.fieldMeta(entityName, field);
        if (meta == null || empty(request.get("id"))) {
            return answer;
        }
        Map<String, String> picked = record((String) meta.get("lookup_entity"), request.get("id"));
        for (Map<String, Object> pair : server.query("SELECT source_field AS \"s\", dest_field AS \"d\" FROM field_mapping"
                + " WHERE entity_name = ? AND field_name = ?", entityName, field)) {
            String source = (String) pair.get("s");
            Map<String, String> mapped = new LinkedHashMap<>();
            mapped.put("destName", (String) pair.get("d"));
            if (picked == null) {
                mapped.put("destValue", "");
                mapped.put("destLabel", "该记录不存在或已被删除");
            } else if (picked.containsKey(source + "-value")) {
                mapped.put("destValue", picked.get(source + "-value"));
                mapped.put("destLabel", picked.get(source));
            } else {
                mapped.put("destValue", picked.get(source));
            }
            answer.add(mapped);
        }
        return answer;
    }
}
