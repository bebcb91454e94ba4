package com.lordetor.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The app's records (part of the server stand-in): each entity is a table named as the entity,
 * its columns named as the app's fields. Lists are filtered by the app's criteria, run as given
 * once the server's own query syntax is translated (see {@link #translate}).
 */
class Records {

    private static final Gson gson = new Gson();
    private static final Pattern EXISTS = Pattern.compile("(?i)\\bexists\\s+(\\w+)\\s*\\[([^\\]]*)\\]");
    private static final Pattern DISPLAY = Pattern.compile("&(\\w+)");

    private final CrmServer server;

    Records(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileApp/queryListView", CrmServer.signedIn(this::queryListView));
        server.handle("mobileApp/create", CrmServer.signedIn(this::create));
        server.handle("mobileApp/update", CrmServer.signedIn(this::update));
        server.handle("mobileApp/delete", CrmServer.signedIn(this::delete));
    }

    /** The entity's row of the entity table: label, id_field, name_field, id_prefix. */
    Map<String, Object> entity(String entityName) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT * FROM entity WHERE entity_name = ?", entityName);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("no entity " + entityName);
        }
        return rows.get(0);
    }

    /** The entity whose records have the id's prefix. */
    String entityOf(String id) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT entity_name AS \"e\" FROM entity WHERE id_prefix = ?",
                id == null || id.length() < 3 ? "" : id.substring(0, 3));
        return rows.isEmpty() ? null : (String) rows.get(0).get("e");
    }

    /** The table's columns, as written in the schema. */
    List<String> columns(String entityName) throws SQLException {
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT column_name AS \"c\" FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE LOWER(table_name) = LOWER(?) ORDER BY ordinal_position", entityName)) {
            columns.add((String) row.get("c"));
        }
        return columns;
    }

    /**
     * The app's criteria as SQL: "{ ... }" marks server-side SQL (the braces go), "exists E[cond]"
     * is a correlated sub-query in which "^.field" names the outer record, and "&field" is the
     * display text of a lookup field. An empty criteria selects all.
     */
    String translate(String entityName, String criteria) throws SQLException {
        String sql = criteria == null ? "" : criteria.replace("{", "").replace("}", "");
        Matcher exists = EXISTS.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (exists.find()) {
            exists.appendReplacement(out, Matcher.quoteReplacement("EXISTS (SELECT 1 FROM " + exists.group(1)
                    + " WHERE " + exists.group(2).replace("^.", entityName + ".") + ")"));
        }
        exists.appendTail(out);
        Matcher display = DISPLAY.matcher(out.toString());
        out = new StringBuffer();
        while (display.find()) {
            display.appendReplacement(out, Matcher.quoteReplacement(displayExpression(entityName, display.group(1))));
        }
        display.appendTail(out);
        sql = out.toString().trim();
        if (sql.isEmpty() || sql.toLowerCase().startsWith("order by")) {
            sql = "1=1 " + sql;
        }
        if (sql.toLowerCase().endsWith("order by")) {
            sql = sql.substring(0, sql.length() - "order by".length());
        }
        return sql;
    }

    private String displayExpression(String entityName, String field) throws SQLException {
        Map<String, Object> meta = fieldMeta(entityName, field);
        if (meta != null && "Lookup".equals(meta.get("field_type"))) {
            Map<String, Object> target = entity((String) meta.get("lookup_entity"));
            return "(SELECT " + target.get("name_field") + " FROM " + target.get("entity_name") + " WHERE "
                    + target.get("id_field") + " = \"" + entityName + "\"." + field + ")";
        }
        return entityName + "." + field;
    }

    Map<String, Object> fieldMeta(String entityName, String field) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT * FROM entity_field WHERE entity_name = ? AND field_name = ?",
                entityName, field);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows of the entity that match the criteria, each field as the app reads it. */
    List<Map<String, String>> list(CrmServer.Request request, String entityName, String fieldNames, String criteria,
                                   int first, int max) throws SQLException {
        Matcher where = Pattern.compile("(?is)^(.*?)(\\border\\s+by\\b.*)?$").matcher(translate(entityName, criteria));
        where.matches();
        String condition = "(" + where.group(1) + ")";
        List<Object> args = new ArrayList<>();
        if (columns(entityName).contains("organizationId")) {
            condition = "\"" + entityName + "\".organizationId = ? AND " + condition;
            args.add(request.user.get("companyId"));
        }
        if ("true".equals(request.get("isFilteringHighSeasForAccount"))) {
            condition += " AND owningHighSea IS NULL";
        }
        args.add(max);
        args.add(first);
        return items(entityName, fieldNames, server.query("SELECT * FROM " + entityName + " WHERE " + condition + " "
                + (where.group(2) == null ? "" : where.group(2)) + " LIMIT ? OFFSET ?", args.toArray()));
    }

    /**
     * The rows, each with the given fields (all but the password when none are given) and the id; a
     * "lookup.field" is that field of the record the lookup names. Derived fields come when asked
     * for, or always when so marked, and a list of stored files with each one's size or voice length.
     */
    List<Map<String, String>> items(String entityName, String fieldNames, List<Map<String, Object>> rows) throws SQLException {
        List<String> fields = new ArrayList<>();
        if (fieldNames != null && !fieldNames.trim().isEmpty()) {
            for (String field : fieldNames.split("@@@")) {
                fields.add(field.trim());
            }
        } else {
            fields.addAll(columns(entityName));
            fields.remove("password");
        }
        String idField = (String) entity(entityName).get("id_field");
        if (!fields.contains(idField)) {
            fields.add(idField);
        }
        List<Map<String, Object>> derived = server.query("SELECT field_name AS \"f\", expression AS \"x\", always_shown AS \"a\""
                + " FROM derived_field WHERE entity_name = ?", entityName);
        List<Map<String, String>> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, String> item = new LinkedHashMap<>();
            for (String field : fields) {
                int dot = field.indexOf('.');
                Map<String, Object> meta = dot < 0 ? null : fieldMeta(entityName, field.substring(0, dot));
                if (meta != null) {
                    putRelatedField(meta, text(value(row, field.substring(0, dot))), field, item);
                } else {
                    putField(entityName, field, value(row, field), item);
                }
            }
            for (Map<String, Object> field : derived) {
                if (Boolean.TRUE.equals(field.get("a")) || fields.contains(field.get("f"))) {
                    List<Map<String, Object>> values = server.query((String) field.get("x"), text(value(row, idField)));
                    item.put((String) field.get("f"), values.isEmpty() ? "" : text(values.get(0).values().iterator().next()));
                }
            }
            putFileDetails(row, "attachmentFileUrl", "attachmentFileSizes", "file_size", item);
            putFileDetails(row, "voiceFileUrl", "voiceDurations", "voice_seconds", item);
            data.add(item);
        }
        return data;
    }

    /** "lookup.field": the field of the record the lookup names. */
    private void putRelatedField(Map<String, Object> meta, String id, String field, Map<String, String> item) throws SQLException {
        String target = (String) (meta.get("lookup_entity") != null ? meta.get("lookup_entity") : entityOf(id));
        String name = field.substring(field.indexOf('.') + 1);
        List<Map<String, Object>> rows = target == null ? new ArrayList<Map<String, Object>>()
                : server.query("SELECT * FROM " + target + " WHERE " + entity(target).get("id_field") + " = ?", id);
        Map<String, String> related = new LinkedHashMap<>();
        putField(target, name, rows.isEmpty() ? null : value(rows.get(0), name), related);
        item.put(field, related.get(name));
    }

    /**
     * For a list of stored files (keys joined by "|||"), each one's size or voice length, joined alike;
     * empty for no files when the list was asked for.
     */
    private void putFileDetails(Map<String, Object> row, String urlField, String field, String column,
                                Map<String, String> item) throws SQLException {
        String urls = text(value(row, urlField));
        if (urls.isEmpty()) {
            if (item.containsKey(urlField)) {
                item.put(field, "");
            }
            return;
        }
        StringBuilder details = new StringBuilder();
        for (String key : urls.split("\\|\\|\\|")) {
            List<Map<String, Object>> files = server.query("SELECT " + column + " AS \"d\" FROM stored_file WHERE file_key = ?", key);
            details.append(files.isEmpty() ? "0" : text(files.get(0).get("d"))).append("|||");
        }
        item.put(field, details.toString());
    }

    /** The column's value in the row, found without regard to case. */
    static Object value(Map<String, Object> row, String field) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(field)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A lookup shows its record's name with the id under "-value" (a lookup of no one entity names the
     * record its id's prefix tells), several lookups ("Lookups", or a "ReferenceList" of records picked
     * together; ids joined by ",") their names joined alike; a pick list its label with the value; a
     * code its value with the label under "-label".
     */
    void putField(String entityName, String field, Object value, Map<String, String> item) throws SQLException {
        String text = text(value);
        Map<String, Object> meta = fieldMeta(entityName, field);
        if (meta != null && "Lookup".equals(meta.get("field_type"))) {
            item.put(field + "-value", text);
            String targetName = (String) (meta.get("lookup_entity") != null ? meta.get("lookup_entity") : entityOf(text));
            Map<String, Object> target = targetName == null ? null : entity(targetName);
            List<Map<String, Object>> names = target == null ? new ArrayList<Map<String, Object>>() : server.query("SELECT "
                    + target.get("name_field") + " AS \"n\" FROM " + target.get("entity_name") + " WHERE " + target.get("id_field") + " = ?", text);
            text = names.isEmpty() ? "" : text(names.get(0).get("n"));
        } else if (meta != null && ("Lookups".equals(meta.get("field_type")) || "ReferenceList".equals(meta.get("field_type")))) {
            item.put(field + "-value", text);
            StringBuilder names = new StringBuilder();
            for (String id : text.isEmpty() ? new String[0] : text.split(",")) {
                Map<String, Object> target = entity(entityOf(id));
                names.append(names.length() == 0 ? "" : ",").append(text(server.query("SELECT " + target.get("name_field") + " AS \"n\" FROM "
                        + target.get("entity_name") + " WHERE " + target.get("id_field") + " = ?", id).get(0).get("n")));
            }
            text = names.toString();
        } else if (meta != null && ("PickList".equals(meta.get("field_type")) || "Code".equals(meta.get("field_type")))) {
            List<Map<String, Object>> labels = server.query("SELECT label AS \"l\" FROM pick_list_entry WHERE entity_name = ?"
                    + " AND field_name = ? AND CAST(value AS VARCHAR) = ?", entityName, field, text);
            String label = labels.isEmpty() ? "" : text(labels.get(0).get("l"));
            if ("Code".equals(meta.get("field_type"))) {
                item.put(field + "-label", label);
            } else {
                item.put(field + "-value", text);
                text = label;
            }
        }
        item.put(field, text);
    }

    static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Timestamp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value.toString();
    }

    private Object queryListView(CrmServer.Request request) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        String entityName = request.get("entityName");
        if (request.get("entityId") != null) {
            Feeds.read(server, request.get("entityId"), request.user.get("userId"));
        }
        answer.put("entityName", entityName);
        answer.put("idFieldName", entity(entityName).get("id_field"));
        List<Map<String, String>> data = list(request, entityName, request.get("fieldNames"), request.get("criteria"),
                number(request.get("firstResult"), 0), number(request.get("maxResults"), Integer.MAX_VALUE));
        answer.put("data", data);
        if ("Account".equals(entityName)) {
            Map<String, List<Map<String, String>>> contacts = new LinkedHashMap<>();
            for (Map<String, String> account : data) {
                contacts.put(account.get("accountId"), items("Contact", "contactName@@@mobilePhone@@@accountId",
                        server.query("SELECT * FROM Contact WHERE accountId = ? ORDER BY contactName", account.get("accountId"))));
            }
            answer.put("contacts", contacts);
        }
        return answer;
    }

    static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    /**
     * The entity data as columns of its table: "Entity.field" keys lose the prefix, a "field-value"
     * (a lookup's id, a pick list's value) is what the field stores, "-dValue" display texts go.
     */
    Map<String, Object> columnValues(String entityName, Map<String, String> data) throws SQLException {
        List<String> columns = columns(entityName);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(entityName + ".")) {
                key = key.substring(entityName.length() + 1);
            }
            boolean stored = key.endsWith("-value");
            key = key.replaceFirst("-value$", "");
            for (String column : columns) {
                if (column.equalsIgnoreCase(key) && (stored || !values.containsKey(column) || !hasStored(data, entityName, key))) {
                    String value = entry.getValue();
                    values.put(column, value == null || value.isEmpty() ? null : value);
                }
            }
        }
        return values;
    }

    private static boolean hasStored(Map<String, String> data, String entityName, String key) {
        return data.containsKey(key + "-value") || data.containsKey(entityName + "." + key + "-value");
    }

    static Map<String, String> data(String json) {
        Map<String, Object> raw = json == null ? null : gson.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
        Map<String, String> data = new LinkedHashMap<>();
        if (raw != null) {
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                    value = String.valueOf(((Double) value).longValue());
                }
                data.put(entry.getKey(), value == null ? null : value.toString());
            }
        }
        return data;
    }

    /** A new id in the seed's pattern: the entity's three-digit prefix, a dash, then digits. */
    String newId(String entityName) throws SQLException {
        return prefixedId((String) entity(entityName).get("id_prefix"));
    }

    /** A new id with the given three-digit prefix. */
    static String prefixedId(String prefix) {
        return prefix + "-" + String.format("%036d", Math.abs(UUID.randomUUID().getMostSignificantBits()) % 1000000000000000000L);
    }

    /**
     * A record stored or renamed gets the quick code its list's letter bar looks up: the initials
     * of its name's pinyin, other letters and digits kept (3M中国: 3MZG), when its table has one.
     */
    private void quickCode(String entityName, Map<String, Object> values) throws SQLException {
        Object name = values.get(entity(entityName).get("name_field"));
        if (name == null || !columns(entityName).contains("quickCode")) {
            return;
        }
        StringBuilder code = new StringBuilder();
        for (char c : name.toString().toCharArray()) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
            char letter = readings != null && readings.length > 0 ? readings[0].charAt(0) : c;
            if (Character.isLetterOrDigit(letter)) {
                code.append(Character.toUpperCase(letter));
            }
        }
        values.put("quickCode", code.toString());
    }

    /** Stores a new record of the entity; the signed-in user creates and owns it. Returns its id. */
    String insert(CrmServer.Request request, String entityName, Map<String, String> data) throws SQLException {
        Map<String, Object> values = columnValues(entityName, data);
        quickCode(entityName, values);
        List<String> columns = columns(entityName);
        String idField = (String) entity(entityName).get("id_field");
        String id = values.get(idField) == null ? newId(entityName) : values.get(idField).toString();
        values.put(idField, id);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (String[] auto : new String[][] {{"createdBy", "userId"}, {"ownerId", "userId"}, {"owningUser", "userId"},
                {"modifiedBy", "userId"}, {"organizationId", "companyId"}}) {
            if (columns.contains(auto[0]) && values.get(auto[0]) == null) {
                values.put(auto[0], request.user.get(auto[1]));
            }
        }
        for (String time : new String[] {"createdOn", "modifiedOn"}) {
            if (columns.contains(time) && values.get(time) == null) {
                values.put(time, now);
            }
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : values.keySet()) {
            names.append(names.length() == 0 ? "" : ", ").append(column);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        server.query("INSERT INTO " + entityName + " (" + names + ") VALUES (" + marks + ")", values.values().toArray());
        attachments(request, entityName, id, null, values);
        WorkFlows.record(server, request);
        return id;
    }

    /** Changes the given fields of the record; returns false when there is no such record. */
    boolean change(CrmServer.Request request, String entityName, String id, Map<String, String> data) throws SQLException {
        Map<String, Object> values = columnValues(entityName, data);
        quickCode(entityName, values);
        String idField = (String) entity(entityName).get("id_field");
        values.remove(idField);
        if (columns(entityName).contains("modifiedOn")) {
            values.put("modifiedOn", new Timestamp(System.currentTimeMillis()));
        }
        List<Map<String, Object>> before = server.query("SELECT * FROM " + entityName + " WHERE " + idField + " = ?", id);
        if (before.isEmpty()) {
            return false;
        }
        if (!values.isEmpty()) {
            StringBuilder set = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                set.append(set.length() == 0 ? "" : ", ").append(value.getKey()).append(" = ?");
                args.add(value.getValue());
            }
            args.add(id);
            server.query("UPDATE " + entityName + " SET " + set + " WHERE " + idField + " = ?", args.toArray());
        }
        attachments(request, entityName, id, value(before.get(0), "attachmentFileUrl"), values);
        WorkFlows.record(server, request);
        return true;
    }

    /**
     * The files a record lists in its attachmentFileUrl (stored files' keys joined by "|||") are its
     * Attachment rows: one no longer listed goes, one newly listed comes with its name (the key's
     * end), its stored size and the user who saved it.
     */
    private void attachments(CrmServer.Request request, String entityName, String id, Object before, Map<String, Object> values)
            throws SQLException {
        if ("Attachment".equals(entityName) || !values.containsKey("attachmentFileUrl")) {
            return;
        }
        List<String> old = Arrays.asList(text(before).split("\\|\\|\\|"));
        List<String> now = Arrays.asList(text(values.get("attachmentFileUrl")).split("\\|\\|\\|"));
        for (String key : old) {
            if (!now.contains(key)) {
                server.query("DELETE FROM Attachment WHERE objectId = ? AND attachmentFileUrl = ?", id, key);
            }
        }
        for (String key : now) {
            if (!key.isEmpty() && !old.contains(key)) {
                List<Map<String, Object>> stored = server.query("SELECT file_size AS \"s\" FROM stored_file WHERE file_key = ?", key);
                server.query("INSERT INTO Attachment (attachmentId, organizationId, objectId, attachmentFileName, attachmentFileUrl,"
                        + " attachmentFileSize, createdBy) VALUES (?, ?, ?, ?, ?, ?, ?)", newId("Attachment"), request.user.get("companyId"), id,
                        key.substring(key.lastIndexOf('/') + 1), key, stored.isEmpty() ? 0 : stored.get(0).get("s"), request.user.get("userId"));
            }
        }
    }

    private Object create(CrmServer.Request request) throws SQLException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", insert(request, request.get("entityName"), data(request.get("entityData"))));
        return answer;
    }

    /** The record's id: the request's recordId or entityId, else the id field in the entity data. */
    String recordId(CrmServer.Request request, String entityName, Map<String, String> data) throws SQLException {
        String idField = (String) entity(entityName).get("id_field");
        for (String id : new String[] {request.get("recordId"), request.get("entityId"), data.get(idField),
                data.get(entityName + "." + idField)}) {
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return null;
    }

    private Object update(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName");
        Map<String, String> data = data(request.get("entityData"));
        String id = recordId(request, entityName, data);
        if (!change(request, entityName, id, data)) {
            return CrmServer.error("记录不存在");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityId", id);
        return answer;
    }

    Object delete(CrmServer.Request request) throws SQLException {
        String entityName = request.get("entityName") == null ? entityOf(request.get("entityId")) : request.get("entityName");
        String idField = (String) entity(entityName).get("id_field");
        if (server.query("SELECT 1 FROM " + entityName + " WHERE " + idField + " = ?", request.get("entityId")).isEmpty()) {
            return CrmServer.error("记录不存在");
        }
        // Fresh lists the posts of the follow-ups' table (a view), which takes no deletes itself
        server.query("DELETE FROM " + ("Fresh".equals(entityName) ? "Activity" : entityName) + " WHERE " + idField + " = ?", request.get("entityId"));
        server.query("DELETE FROM Attachment WHERE objectId = ?", request.get("entityId"));
        return CrmServer.success("删除成功");
    }
}
