package com.lordetor.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A record's home page (part of the server stand-in): its tabs, "new" menu and the entities that
 * refer to it, the count of each tab's records, its progress axis, assigning and sharing it, the
 * user's open to-do on it, and an account's organisation chart.
 */
class HomePages {

    private final CrmServer server;
    private final Records records;
    private final Privileges privileges;
    private final Layouts layouts;

    HomePages(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
        this.privileges = new Privileges(server);
        this.layouts = new Layouts(server);
    }

    void register() {
        server.handle("mobileApp/getCustomMenu", CrmServer.signedIn(this::getCustomMenu));
        server.handle("mobileApp/queryRecordCount", CrmServer.signedIn(this::queryRecordCount));
        server.handle("mobileProgressAxis/getProgressAxis", CrmServer.signedIn(this::getProgressAxis));
        server.handle("mobileApp/assign", CrmServer.signedIn(this::assign));
        server.handle("mobileApp/shareRecord", CrmServer.signedIn(this::shareRecord));
        server.handle("mobileApp/getAccountMap", CrmServer.signedIn(this::getAccountMap));
        server.handle("mobileApp/queryToDoEvent", CrmServer.signedIn(this::queryToDoEvent));
    }

    /**
     * accountId (an account's or a contact's id), userId: the user's earliest unfinished follow-up
     * on that customer, as activityId; none when there is none.
     */
    private Object queryToDoEvent(CrmServer.Request request) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map<String, Object> row : server.query("SELECT activityId AS \"activityId\" FROM Activity WHERE finished = 0 AND owningUser = ?"
                + " AND ? IN (accountId, contactId) ORDER BY beginTime LIMIT 1", request.get("userId"), request.get("accountId"))) {
            answer.putAll(row);
        }
        return answer;
    }

    /** entityName, entityId: the record's labels, detail entity, tabs with their criteria, "new" menu and what refers to it. */
    private Object getCustomMenu(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, Object> entity = records.entity(entityName);
        List<Map<String, Object>> rows = server.query("SELECT * FROM " + entityName + " WHERE " + entity.get("id_field") + " = ?",
                request.get("entityId"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("deleted", rows.isEmpty());
        if (rows.isEmpty()) {
            return answer;
        }
        String nameField = (String) entity.get("name_field");
        answer.put("entityIdName", entity.get("id_field"));
        answer.put("entityLabel", entity.get("label"));
        answer.put("detailEntityName", layouts.detailEntity(entityName));
        answer.put("showLabel", Records.text(Records.value(rows.get(0), nameField)));
        List<Map<String, Object>> menus = new ArrayList<>();
        Map<String, Object> criteria = new LinkedHashMap<>();
        for (Map<String, Object> menu : server.query("SELECT menu_name AS \"menuName\", menu_label AS \"menuLabel\", criteria AS \"c\""
                + " FROM home_page_menu WHERE entity_name = ? ORDER BY sort_order", entityName)) {
            Object template = menu.remove("c");
            if (template != null) {
                criteria.put((String) menu.get("menuName"), template);
            }
            menus.add(menu);
        }
        answer.put("showMenu", menus);
        answer.put("showMenuCriteria", criteria);
        answer.put("recordMenu", server.query("SELECT menu_id AS \"menuId\", menu_label AS \"menuLabel\", parent_id AS \"parentId\","
                + " is_parent AS \"parent\", event_type_code AS \"eventTypeCode\" FROM record_menu WHERE entity_name = ?"
                + " ORDER BY sort_order", entityName));
        Map<String, String> relateItems = new LinkedHashMap<>();
        answer.put("referenceFieldNameMap", references(entityName, relateItems));
        answer.put("relateItemsMap", relateItems);
        answer.put("accountReferenceFieldNameMap", references("Account", new LinkedHashMap<String, String>()));
        Map<String, String> showFields = new LinkedHashMap<>();
        for (String shownIn : new String[] {"Activity", "Task", "Approval"}) {
            showFields.put(shownIn, nameField);
        }
        answer.put("recordMenuShowFields", showFields);
        return answer;
    }

    /**
     * The entities whose lookups refer to the target, each with those fields; labels maps the label of each one that has a
     * form (follow-ups and approvals are written on screens of their own) to its name.
     */
    private Map<String, List<String>> references(String target, Map<String, String> labels) throws SQLException {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (Map<String, Object> row : server.query("SELECT f.entity_name AS \"e\", f.field_name AS \"f\", e.label AS \"l\","
                + " EXISTS (SELECT 1 FROM form WHERE form.entity_name = f.entity_name) AS \"form\""
                + " FROM entity_field f JOIN entity e ON e.entity_name = f.entity_name WHERE f.field_type = 'Lookup'"
                + " AND f.lookup_entity = ? ORDER BY f.entity_name, f.sort_order", target)) {
            String entity = (String) row.get("e");
            if (Boolean.TRUE.equals(row.get("form"))) {
                labels.put((String) row.get("l"), entity);
            }
            if (!fields.containsKey(entity)) {
                fields.put(entity, new ArrayList<String>());
            }
            fields.get(entity).add((String) row.get("f"));
        }
        return fields;
    }

    /**
     * The value of the aggregate over the records of the entity in the user's organization that the
     * criteria template (its quoted %s being the record's id) selects.
     */
    private Object aggregate(CrmServer.Request request, String aggregate, String entityName, String template, String id)
            throws SQLException {
        String sql = records.translate(entityName, template.replace("'%s'", "?"));
        List<Object> args = new ArrayList<>();
        for (int i = sql.indexOf('?'); i >= 0; i = sql.indexOf('?', i + 1)) {
            args.add(id);
        }
        if (records.columns(entityName).contains("organizationId")) {
            sql = entityName + ".organizationId = ? AND (" + sql + ")";
            args.add(0, request.user.get("companyId"));
        }
        return server.query("SELECT " + aggregate + " AS \"v\" FROM " + entityName + " WHERE " + sql, args.toArray()).get(0).get("v");
    }

    /** id: the record; recordCounts: its tabs' menu names joined by ",". Each tab with a list maps to its count. */
    private Object queryRecordCount(CrmServer.Request request) throws SQLException {
        String id = request.get("id");
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String menu : request.get("recordCounts").split(",")) {
            List<Map<String, Object>> rows = server.query("SELECT m.list_entity AS \"e\", m.criteria AS \"c\" FROM home_page_menu m"
                    + " JOIN entity e ON e.entity_name = m.entity_name WHERE e.id_prefix = ? AND m.menu_name = ? AND m.criteria IS NOT NULL",
                    id.substring(0, 3), menu);
            if (!rows.isEmpty()) {
                counts.put(menu, ((Number) aggregate(request, "COUNT(*)", (String) rows.get(0).get("e"),
                        (String) rows.get(0).get("c"), id)).intValue());
            }
        }
        return counts;
    }

    /** id: the record. Its entity's points in order, each reached on the day its first record was created. */
    private Object getProgressAxis(CrmServer.Request request) throws SQLException {
        String id = request.get("id");
        List<Map<String, Object>> points = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT point_name AS \"p\", list_entity AS \"e\", criteria AS \"c\""
                + " FROM progress_axis_point WHERE entity_name = ? ORDER BY sort_order", records.entityOf(id))) {
            Object reachedOn = aggregate(request, "MIN(createdOn)", (String) row.get("e"), (String) row.get("c"), id);
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("pointName", row.get("p"));
            point.put("reached", reachedOn != null);
            point.put("reachedOn", Records.text(reachedOn));
            points.add(point);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("points", points);
        return answer;
    }

    /** ids: the records of entity given to owningUser (the first id in it), each only if the user may assign it. */
    private Object assign(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entity");
        int code = privileges.code(entityName, "assign");
        Map<String, String> owner = new LinkedHashMap<>();
        owner.put("ownerId", request.get("owningUser").split(",")[0]);
        owner.put("owningUser", owner.get("ownerId"));
        for (String id : request.get("ids").split(",")) {
            if (code < 0 || !privileges.granted(request, code, id)) {
                return CrmServer.error("没有分配权限");
            }
            records.change(request, entityName, id, owner);
        }
        return CrmServer.success("分配成功");
    }

    /** ids: the records of entity shared with the users in owningUser (ids joined by ","), if the user may share them. */
    private Object shareRecord(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entity");
        int code = privileges.code(entityName, "share");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (String id : request.get("ids").split(",")) {
            if (code < 0 || !privileges.granted(request, code, id)) {
                return CrmServer.error("没有共享权限");
            }
            for (String user : request.get("owningUser").split(",")) {
                server.query("INSERT INTO sharing (entity_name, record_id, shared_with_entity, shared_with_id, shared_by, shared_on)"
                        + " VALUES (?, ?, 'User', ?, ?, ?)", entityName, id, user, request.user.get("userId"), now);
            }
        }
        return CrmServer.success("共享成功");
    }

    /** accountId: the chart of the account's top account down, each account with its name and those below it. */
    private Object getAccountMap(CrmServer.Request request) throws SQLException {
        String top = request.get("accountId");
        Set<String> seen = new HashSet<>();
        while (seen.add(top)) {
            List<Map<String, Object>> rows = server.query("SELECT parentAccountId AS \"p\" FROM Account WHERE accountId = ? AND organizationId = ?",
                    top, request.user.get("companyId"));
            if (rows.isEmpty()) {
                return CrmServer.error("客户不存在");
            }
            if (rows.get(0).get("p") == null) {
                break;
            }
            top = (String) rows.get(0).get("p");
        }
        return node(top, (String) server.query("SELECT accountName AS \"n\" FROM Account WHERE accountId = ?", top).get(0).get("n"));
    }

    private Map<String, Object> node(String id, String name) throws SQLException {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> child : server.query("SELECT accountId AS \"i\", accountName AS \"n\" FROM Account"
                + " WHERE parentAccountId = ? ORDER BY accountName", id)) {
            children.add(node((String) child.get("i"), (String) child.get("n")));
        }
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        node.put("name", name);
        node.put("children", children);
        return node;
    }
}
