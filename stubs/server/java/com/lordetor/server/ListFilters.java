package com.lordetor.server;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List filters (part of the server stand-in): each entity's saved list filters, the fields its
 * list's filter offers, and the fields the search box searches; and MySQL's YEARWEEK and
 * DATE_FORMAT, which list criteria use, for H2.
 */
public class ListFilters {

    private final CrmServer server;
    private final Layouts layouts;

    ListFilters(CrmServer server) {
        this.server = server;
        this.layouts = new Layouts(server);
    }

    void register() {
        server.handle("mobileApp/queryMobileListFilter", CrmServer.signedIn(this::queryMobileListFilter));
        server.handle("mobileApp/getSearchFieldsInMobile", CrmServer.signedIn(this::getSearchFieldsInMobile));
        server.handle("mobileApp/getDefaultSearchFields", CrmServer.signedIn(this::getDefaultSearchFields));
        server.handle("mobileApp/buildDefaultSearchCriteria", CrmServer.signedIn(this::buildDefaultSearchCriteria));
    }

    /** entityNames "A,B": {"A": [{name, criteria}], "B": [...]}. */
    private Object queryMobileListFilter(CrmServer.Request request) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String entityName : request.get("entityNames").split(",")) {
            answer.put(entityName.trim(), server.query("SELECT name AS \"name\", criteria AS \"criteria\" FROM mobile_list_filter"
                    + " WHERE entity_name = ? ORDER BY sort_order", entityName.trim()));
        }
        return answer;
    }

    /** The entity's (request "entity") filter fields, described as its form describes fields. */
    private Object getSearchFieldsInMobile(CrmServer.Request request) throws SQLException {
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT * FROM search_field WHERE entity_name = ? ORDER BY sort_order",
                request.get("entity"))) {
            fields.add(layouts.field(row));
        }
        return fields;
    }

    private List<Map<String, Object>> defaultFields(String entityName) throws SQLException {
        return server.query("SELECT field_name AS \"fieldName\", label AS \"label\" FROM search_field WHERE entity_name = ?"
                + " AND default_search ORDER BY sort_order", entityName);
    }

    private Object getDefaultSearchFields(CrmServer.Request request) throws SQLException {
        return defaultFields(request.get("entityName"));
    }

    /** The criteria that finds the text q in the entity's searched fields: {"success": criteria}. */
    private Object buildDefaultSearchCriteria(CrmServer.Request request) throws SQLException {
        String text = request.get("q") == null ? "" : request.get("q").replace("'", "''");
        StringBuilder criteria = new StringBuilder();
        for (Map<String, Object> field : defaultFields(request.get("entityName"))) {
            criteria.append(criteria.length() == 0 ? "" : " or ").append(field.get("fieldName")).append(" like '%").append(text).append("%'");
        }
        return criteria.length() == 0 ? CrmServer.error("没有设置搜索字段") : CrmServer.success("(" + criteria + ")");
    }

    /** MySQL's YEARWEEK (mode 0): the year and week of the day, weeks starting on Sunday. */
    public static int yearWeek(java.sql.Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setMinimalDaysInFirstWeek(7);
        calendar.setTime(day);
        return calendar.getWeekYear() * 100 + calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /** MySQL's DATE_FORMAT for the parts the app's criteria use (%Y %m %d %H %i %s). */
    public static String dateFormat(Timestamp time, String format) {
        return time == null ? null : new SimpleDateFormat(format.replace("%Y", "yyyy").replace("%m", "MM").replace("%d", "dd")
                .replace("%H", "HH").replace("%i", "mm").replace("%s", "ss")).format(time);
    }
}
