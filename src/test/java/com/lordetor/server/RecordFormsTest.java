package com.lordetor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server stand-in's record forms: layouts, duplicates, cover, drafts, detail rows, computed fields, lookups. */
@SuppressWarnings("unchecked")
public class RecordFormsTest {

    private static final String ACCOUNT1 = "002-000000000000000000000000000000000001";
    private static final String ORDER1 = "701-000000000000000000000000000000000001";
    private static CrmServer server;
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        server = new CrmServer(0);
        admin = signIn("admin", "admin123");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static String signIn(String user, String password) throws Exception {
        return (String) ((Map<String, Object>) call(null, "mobileApp/login", "organizationName", "示例公司", "userName", user,
                "password", password)).get("session");
    }

    /** The answer to a form post of the name-value pairs, signed in with the session. */
    private static Object call(String session, String path, String... pairs) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        http.setDoOutput(true);
        if (session != null) {
            http.setRequestProperty("sessionId", session);
        }
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return new Gson().fromJson(body.toString("UTF-8"), Object.class);
        }
    }

    private static Map<String, Object> post(String path, String... pairs) throws Exception {
        return (Map<String, Object>) call(admin, path, pairs);
    }

    /** The first column of the query's first row, as the app reads it. */
    private static String value(String sql, Object... args) throws Exception {
        return Records.text(server.query(sql, args).get(0).values().iterator().next());
    }

    private static Object at(Object json, Object... path) {
        for (Object step : path) {
            json = step instanceof Integer ? ((List<Object>) json).get((Integer) step) : ((Map<String, Object>) json).get(step);
        }
        return json;
    }

    @Test
    public void formLayoutIsAssembledFromTheFormTablesAndTheRecord() throws Exception {
        Map<String, Object> order = post("mobileApp/queryCustomizableLayout", "entityName", "e__Order");
        assertEquals("e__OrderItem", at(order, "layout", "detailEntityName"));
        assertEquals("orderName", at(order, "layout", "sections", 0, "rows", 0, 0, "name"));
        assertEquals("true", at(order, "layout", "sections", 0, "rows", 0, 0, "req"));
        assertEquals("date", at(order, "layout", "sections", 0, "rows", 4, 0, "type"));
        assertEquals("$NOW$", at(order, "layout", "sections", 0, "rows", 4, 0, "defaultValue"));
        assertEquals(true, at(order, "layout", "sections", 0, "rows", 6, 0, "compute"));
        assertEquals("contactPhone", at(order, "fields", 2, "fieldMapping", "mobilePhone"));
        assertEquals(true, at(order, "fields", 5, "listEntries", 0, "isDefault"));
        assertEquals(3, ((List<Object>) at(post("mobileApp/queryCustomizableLayout", "entityName", "Account"), "layout", "sections")).size());
        Map<String, Object> read = post("mobileApp/queryCustomizableLayout", "entityName", "e__Order", "entityId", ORDER1);
        assertEquals("北京华创科技有限公司", at(read, "data", "accountId"));
        assertEquals(ACCOUNT1, at(read, "data", "accountId-value"));
        assertEquals("已确认", at(read, "data", "status"));
        Map<String, Object> contact = post("mobileApp/queryCustomizableLayout", "entityName", "Contact", "relativeId", ACCOUNT1);
        assertEquals(ACCOUNT1, at(contact, "data", "accountId-value"));
        assertNotNull(post("mobileApp/queryCustomizableLayout", "entityName", "e__Order", "entityId", "701-9").get("error"));
    }

    @Test
    public void duplicatesFollowTheSeededRules() throws Exception {
        Map<String, Object> repeat = post("mobileRepeat/checkRepeat", "entityName", "Account", "entityData", "{\"accountName\":\" 北京华创科技有限公司 \"}");
        assertEquals(true, at(repeat, "repeat", "cover"));
        assertEquals(true, at(repeat, "repeat", "create"));
        assertEquals(ACCOUNT1, at(repeat, "repeat", "rem", "data", 0, "recordId"));
        assertEquals("客户名称", at(repeat, "repeat", "rem", "title", "accountName"));
        assertEquals(false, at(post("mobileRepeat/checkRepeat", "entityName", "Account", "entityData", "{\"accountName\":\"新客户\",\"phone\":\"010-66660001\"}"),
                "repeat", "cover"));
        assertEquals(true, post("mobileRepeat/checkRepeat", "entityName", "Account", "recordId", ACCOUNT1, "actionType", "update",
                "entityData", "{\"accountName\":\"北京华创科技有限公司\"}").get("result"));
        assertEquals(true, at(post("mobileRepeat/checkRepeat", "entityName", "e__Order", "entityData", "{\"orderName\":\"华创年度采购\"}"),
                "repeat", "forbidSave"));
        assertEquals("true", post("mobileApp/checkAccountRepeat", "Account.accountName", "上海东方贸易公司").get("result"));
        assertEquals("false", post("mobileApp/checkAccountRepeat", "Account.accountName", "上海东方贸易公司",
                "Account.accountId", "002-000000000000000000000000000000000002").get("result"));
    }

    @Test
    public void accountWithContactIsCheckedCreatedOrCovers() throws Exception {
        String form = "{\"Account.accountName\":\"深圳蓝海电子\",\"Account.phone\":\"0755-1\",\"Contact.contactName\":\"陈静\",\"Contact.mobilePhone\":\"13911112222\"}";
        assertNotNull(post("mobileApp/newCreateAccountAndContact", "entityName", "Account", "repeatType", "check", "entityData", form).get("repeat"));
        Map<String, Object> covered = post("mobileApp/coverRecord", "entityName", "Account", "coverIds", "002-000000000000000000000000000000000003",
                "entityData", form);
        assertEquals("0755-1", value("SELECT phone FROM Account WHERE accountId = ?", covered.get("accountId")));
        assertEquals(covered.get("accountId"), value("SELECT accountId FROM Contact WHERE contactId = ?", covered.get("contactId")));
        Map<String, Object> created = post("mobileApp/newCreateAccountAndContact", "entityName", "Account", "repeatType", "new",
                "entityData", form.replace("深圳蓝海电子", "杭州新创").replace("陈静", "周敏"));
        assertTrue(((String) created.get("entityId")).startsWith("002-"));
        assertEquals("周敏", value("SELECT contactName FROM Contact WHERE accountId = ?", created.get("accountId")));

        post("mobileRepeat/coverRecord", "entityName", "Contact", "coverIds", "003-000000000000000000000000000000000003",
                "entityData", "{\"contactName\":\"王芳\",\"title\":\"采购经理\"}");
        assertEquals("采购经理", value("SELECT title FROM Contact WHERE contactId = '003-000000000000000000000000000000000003'"));
    }

    @Test
    public void draftsAreSavedListedChangedAndRemovedForTheirUserOnly() throws Exception {
        String draftId = (String) post("mobileDraft/setDraft42", "entityName", "e__Order", "mainData", "{\"orderName\":\"草稿单\"}",
                "detailData", "[{\"productName\":\"纸\",\"quantity\":\"5\"}]").get("draftId");
        post("mobileDraft/setDraft42", "entityName", "e__Order", "draftId", draftId, "mainData", "{\"orderName\":\"草稿单2\"}");
        List<Object> drafts = (List<Object>) call(admin, "draft/draftList");
        assertEquals("{\"orderName\":\"草稿单2\"}", at(drafts, 0, "mainData", "entityData"));
        assertEquals("订单", at(drafts, 0, "entityLabel"));
        assertEquals(0, ((List<Object>) call(signIn("zhangsan", "zs123456"), "draft/draftList")).size());
        assertNull(post("draft/removeDraft", "draftId", draftId).get("error"));
        assertNotNull(post("draft/removeDraft", "draftId", draftId).get("error"));
        assertEquals(0, ((List<Object>) call(admin, "draft/draftList")).size());
    }

    @Test
    public void detailRowsAreSavedWithTheirMasterAndComputedFieldsWorkedOut() throws Exception {
        String orderId = (String) post("mobileApp/createWithDetail", "entityName", "e__Order", "entityData",
                "{\"orderName\":\"新订单\",\"accountId\":\"" + ACCOUNT1 + "\"}",
                "detailData", "[{\"productName\":\"桌子\",\"quantity\":\"2\",\"price\":\"150\"},{\"productName\":\"椅子\",\"quantity\":\"4\",\"price\":\"50\"}]")
                .get("entityId");
        assertEquals("500.00", value("SELECT amount FROM e__Order WHERE orderId = ?", orderId));
        String tableId = value("SELECT orderItemId FROM e__OrderItem WHERE orderId = ? AND productName = '桌子'", orderId);
        post("mobileApp/updateWithDetail", "entityName", "e__Order", "entityData", "{\"orderId\":\"" + orderId + "\"}",
                "detailData", "[{\"id\":\"" + tableId + "\",\"quantity\":\"3\"},{\"productName\":\"柜子\",\"quantity\":\"1\",\"price\":\"80\"}]");
        assertEquals("450.00", value("SELECT amount FROM e__OrderItem WHERE orderItemId = ?", tableId));
        assertEquals("730.00", value("SELECT amount FROM e__Order WHERE orderId = ?", orderId));
        assertEquals("3", value("SELECT COUNT(*) FROM e__OrderItem WHERE orderId = ?", orderId));
        assertEquals("7.5", post("mobileApp/evalComputeField", "entityName", "e__OrderItem", "entityData", "{\"quantity\":\"3\",\"price\":\"2.5\"}",
                "computeFields", "[\"amount\"]").get("amount"));
        assertEquals("", post("mobileApp/evalComputeField", "entityName", "e__OrderItem", "entityData", "{\"quantity\":\"\",\"price\":\"2\"}",
                "computeFields", "[\"amount\"]").get("amount"));
        assertNotNull(post("mobileApp/updateWithDetail", "entityName", "e__Order", "recordId", "701-9", "entityData", "{}").get("error"));

        List<Object> rows = (List<Object>) at(post("mobileApp/queryCustomizableEditListLayout", "entityName", "e__OrderItem",
                "masterDetailId", orderId), "dataList");
        assertEquals("桌子", at(rows, 0, "productName"));
        Map<String, Object> list = post("mobileApp/queryCustomizableListView", "entityName", "e__OrderItem",
                "criteria", "$masterDetailId$='" + ORDER1 + "'", "firstResult", "0", "maxResults", "99999");
        assertEquals(2, ((List<Object>) list.get("data")).size());
        assertEquals("单价", at(list, "section", "fields", 2, "displayLabel"));
        assertNotNull(post("mobileApp/queryCustomizableListView", "entityName", "User").get("layoutError"));
        assertNull(post("mobileApp/delete", "entityId", orderId).get("error"));
    }

    @Test
    public void lookupsOfferRecordsNarrowedByCascadesAndBringMappedFields() throws Exception {
        Map<String, Object> main = post("mobileApp/getCascade", "entity", "e__Order", "fieldName", "accountId", "id", ACCOUNT1);
        assertEquals(true, at(main, "cascade", 0, "main"));
        assertEquals("contactId", at(main, "cascade", 0, "associateField"));
        Map<String, Object> associate = post("mobileApp/getCascade", "entity", "e__Order", "fieldName", "contactId",
                "id", "003-000000000000000000000000000000000003");
        assertEquals("上海东方贸易公司", at(associate, "cascade", 0, "result", 0, "name"));

        List<Object> contacts = (List<Object>) call(admin, "mobileApp/lookupShowListSearch", "lookupEntity", "Contact",
                "lookupShowFields", "contactName,accountId", "cascadeQuery", "accountId='" + ACCOUNT1 + "'", "searchText", "李");
        assertEquals(1, contacts.size());
        assertEquals("李娜", at(contacts, 0, "fields", 1, "fieldValue"));
        assertEquals(true, at(contacts, 0, "fields", 1, "isShowField"));
        assertEquals(ACCOUNT1, at(contacts, 0, "fields", 2, "idValue"));
        assertEquals(true, at(contacts, 0, "fields", 2, "isRefField"));

        List<Object> mapped = (List<Object>) call(admin, "customizedSystemCtrl/fieldMappingManager", "action", "backFillField",
                "entity", "e__Order", "field", "contactId", "id", "003-000000000000000000000000000000000001", "actionType", "create");
        assertEquals("contactPhone", at(mapped, 0, "destName"));
        assertEquals("13900000001", at(mapped, 0, "destValue"));
        assertEquals("该记录不存在或已被删除", at(call(admin, "customizedSystemCtrl/fieldMappingManager", "entity", "e__Order",
                "field", "contactId", "id", "003-9"), 0, "destLabel"));
    }

    @Test
    public void businessRegistryFindsCompaniesAndTheAccountFieldsTheyFill() throws Exception {
        List<Object> companies = (List<Object>) call(admin, "MobileBusinessCircle/queryBusinessInfoList", "term", "华创");
        assertEquals(2, companies.size());
        Map<String, Object> info = post("MobileBusinessCircle/queryBusinessInfo", "id", (String) at(companies, 0, "id"));
        assertEquals("accountName", at(info, "mappings", 0, "value"));
        assertEquals("name", at(info, "layout", 1, "name"));
    }
}
