package com.lordetor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server rules a record's home page rests on, asked over HTTP as the app asks them. */
public class HomePagesTest {

    private static final String ACCOUNT = "002-000000000000000000000000000000000001";
    private static final String ADMINS_CONTACT = "003-000000000000000000000000000000000001";
    private static final String ZHANGSANS_CONTACT = "003-000000000000000000000000000000000101";
    private static final String STEP_1 = "051-000000000000000000000000000000000001";

    private static CrmServer server;
    private static String admin;
    private static String zhangsan;
    private static String zhaoliu;

    @BeforeClass
    public static void start() throws Exception {
        server = new CrmServer(0);
        admin = signIn("admin", "admin123");
        zhangsan = signIn("zhangsan", "zs123456");
        zhaoliu = signIn("zhaoliu", "zl123456");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static String signIn(String user, String password) throws Exception {
        return post(null, "mobileApp/login", "organizationName", "示例公司", "userName", user, "password", password)
                .getAsJsonObject().get("session").getAsString();
    }

    private static com.google.gson.JsonElement post(String session, String path, String... form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        http.setDoOutput(true);
        if (session != null) {
            http.setRequestProperty("sessionId", session);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static JsonObject ask(String session, String path, String... form) throws Exception {
        return post(session, path, form).getAsJsonObject();
    }

    private static Object owner(String accountId) throws Exception {
        return server.query("SELECT ownerId AS \"o\", owningHighSea AS \"s\" FROM Account WHERE accountId = ?", accountId).get(0);
    }

    @Test
    public void privilegesFollowTheRoleAndOwnScopeCountsOnlyOnOwnRecords() throws Exception {
        assertEquals("{\"103\":true,\"107\":true,\"108\":false}", ask(admin, "mobileApp/checkPrivileges", "pCodeList", "[103,107,108]").toString());
        assertEquals("{\"603\":false,\"602\":true}", ask(zhangsan, "mobileApp/checkPrivilegesOn", "pCodeList", "[603,602]",
                "objectId", ADMINS_CONTACT).toString());
        assertEquals("{\"603\":true,\"607\":false}", ask(zhangsan, "mobileApp/checkPrivilegesOn", "pCodeList", "[603,607]",
                "objectId", ZHANGSANS_CONTACT).toString());
        assertEquals("{\"601\":true,\"603\":false}", ask(zhaoliu, "mobileApp/checkPrivileges", "pCodeList", "[601,603]").toString());
        JsonObject onRecord = ask(zhangsan, "mobileApp/checkGenericEntityPrivilegeOn", "entityName", "Contact", "objectId", ZHANGSANS_CONTACT);
        assertEquals(6, onRecord.size());
        assertTrue(onRecord.get("604").getAsBoolean() && onRecord.get("606").getAsBoolean());
    }

    @Test
    public void menusAndCountsComeFromTheRecordsAndARecordIsDeletedByItsIdAlone() throws Exception {
        JsonObject menu = ask(admin, "mobileApp/getCustomMenu", "entityName", "Account", "entityId", ACCOUNT);
        assertEquals("北京华创科技有限公司", menu.get("showLabel").getAsString());
        assertEquals("Contact", menu.getAsJsonObject("relateItemsMap").get("联系人").getAsString());
        assertEquals("[\"accountId\"]", menu.getAsJsonObject("referenceFieldNameMap").get("Contact").toString());
        assertEquals("{\"Contact\":2,\"Account\":2}", ask(admin, "mobileApp/queryRecordCount", "id", ACCOUNT, "recordCounts",
                "Contact,Account,ProgressAxis").toString());
        String created = ask(admin, "mobileApp/create", "entityName", "Contact", "entityData",
                "{\"contactName\":\"赵敏\",\"accountId\":\"" + ACCOUNT + "\"}").get("entityId").getAsString();
        assertEquals(3, ask(admin, "mobileApp/queryRecordCount", "id", ACCOUNT, "recordCounts", "Contact").get("Contact").getAsInt());
        assertTrue(ask(admin, "mobileApp/delete", "entityId", created).has("success"));
        assertTrue(ask(admin, "mobileApp/getCustomMenu", "entityName", "Contact", "entityId", created).get("deleted").getAsBoolean());
        assertEquals("[true,true,false]", each(ask(admin, "mobileProgressAxis/getProgressAxis", "id",
                "002-000000000000000000000000000000000002").getAsJsonArray("points"), "reached"));
    }

    /** The key's value in each object of the array, as "[a,b]". */
    private static String each(com.google.gson.JsonArray array, String key) {
        StringBuilder values = new StringBuilder();
        array.forEach(item -> values.append(values.length() == 0 ? "[" : ",").append(item.getAsJsonObject().get(key)));
        return values.append("]").toString();
    }

    @Test
    public void assigningChangesTheOwnerOnlyForWhoMayAssign() throws Exception {
        String account = "002-000000000000000000000000000000000002";
        String[] assign = {"ids", account, "entity", "Account", "owningUser", "027-000000000000000000000000000000000002", "sendMessage", "false"};
        assertTrue(ask(zhangsan, "mobileApp/assign", assign).has("error"));
        assertTrue(ask(admin, "mobileApp/assign", assign).has("success"));
        assertEquals("027-000000000000000000000000000000000002", ((java.util.Map<?, ?>) owner(account)).get("o"));
        assertTrue(ask(zhangsan, "mobileApp/checkPrivilegesOn", "pCodeList", "[103]", "objectId", account).get("103").getAsBoolean());
        assertTrue(ask(zhangsan, "mobileApp/shareRecord", "ids", account, "entity", "Account", "owningUser",
                "027-000000000000000000000000000000000004,027-000000000000000000000000000000000005").has("success"));
        assertEquals(2, server.query("SELECT 1 FROM sharing WHERE record_id = ?", account).size());
    }

    @Test
    public void anAccountGoesIntoAHighSeaIsClaimedReleasedAndTakenOut() throws Exception {
        assertEquals("[{\"highSeaId\":\"050-000000000000000000000000000000000002\",\"highSeaName\":\"华南公海\"},"
                + "{\"highSeaId\":\"050-000000000000000000000000000000000003\",\"highSeaName\":\"客服公海\"}]",
                post(zhaoliu, "mobileAccountPool/getOwnHighSeas").toString());
        String id = "002-000000000000000000000000000000000003";
        assertTrue(ask(admin, "mobileAccountPool/transAccoutPool", "highSea", "050-000000000000000000000000000000000001", "id", id).has("success"));
        assertTrue(ask(admin, "mobileAccountPool/transAccoutPool", "highSea", "050-000000000000000000000000000000000001", "id", id).has("error"));
        assertTrue(ask(admin, "mobileAccountPool/transAccoutPoolFromAccountPool", "highSea", "050-000000000000000000000000000000000002",
                "id", id).has("success"));
        assertTrue(ask(zhangsan, "mobileAccountPool/pickup", "id", id).has("success"));
        assertTrue(ask(admin, "mobileAccountPool/pickup", "id", id).has("error"));
        assertTrue(ask(admin, "mobileAccountPool/release", "id", id).has("error"));
        assertTrue(ask(admin, "mobileAccountPool/retweet", "id", id).has("error"));
        assertTrue(ask(zhangsan, "mobileAccountPool/release", "id", id).has("success"));
        assertTrue(ask(admin, "mobileAccountPool/retweet", "id", id).has("success"));
        assertEquals("{o=027-000000000000000000000000000000000001, s=null}", owner(id).toString());
        assertTrue(ask(admin, "mobileAccountPool/retweet", "id", id).has("error"));
    }

    @Test
    public void workFlowStepsRunInOrderAndAStepIsDoneOnceARecordIsSavedForIt() throws Exception {
        String account = "002-000000000000000000000000000000000004";
        assertEquals("{\"notFound\":\"没有可编辑的联系人\"}", ask(admin, "mobileWorkFlow/getUpdateRecord", "entityName", "Contact",
                "relativeId", account, "flowStepId", "051-000000000000000000000000000000000003").toString());
        assertEquals("false", ask(admin, "mobileWorkFlow/checkFlowOrder", "relatedId", account, "flowStepId",
                "051-000000000000000000000000000000000002").get("success").getAsString());
        String contact = ask(admin, "mobileApp/create", "entityName", "Contact", "flowStepId", STEP_1, "workFlowRelativeId", account,
                "entityData", "{\"contactName\":\"钱七\",\"accountId\":\"" + account + "\"}").get("entityId").getAsString();
        assertEquals("[1,0,0]", each(post(admin, "mobileWorkFlow/getWorkFlow", "id", account).getAsJsonArray(), "state"));
        assertTrue(ask(admin, "mobileWorkFlow/checkFlowOrder", "relatedId", account, "flowStepId", STEP_1).has("canNotOperate"));
        assertEquals("true", ask(admin, "mobileWorkFlow/checkFlowOrder", "relatedId", account, "flowStepId",
                "051-000000000000000000000000000000000002").get("success").getAsString());
        assertEquals(account, ask(admin, "mobileWorkFlow/getUpdateRecord", "entityName", "Account", "relativeId", account,
                "flowStepId", "051-000000000000000000000000000000000002").get("updateRelative").getAsString());
        assertEquals(contact, ask(admin, "mobileWorkFlow/getUpdateRecord", "entityName", "Contact", "relativeId", account,
                "flowStepId", "051-000000000000000000000000000000000003").get("one").getAsString());
        assertEquals("multi", ask(admin, "mobileWorkFlow/getUpdateRecord", "entityName", "Contact", "relativeId", ACCOUNT,
                "flowStepId", "051-000000000000000000000000000000000003").keySet().iterator().next());
    }

    @Test
    public void theOrganisationChartStartsAtTheTopAccount() throws Exception {
        assertEquals("{\"id\":\"" + ACCOUNT + "\",\"name\":\"北京华创科技有限公司\",\"children\":["
                + "{\"id\":\"002-000000000000000000000000000000000002\",\"name\":\"上海东方贸易公司\",\"children\":[]},"
                + "{\"id\":\"002-000000000000000000000000000000000003\",\"name\":\"深圳蓝海电子\",\"children\":[]}]}",
                ask(zhangsan, "mobileApp/getAccountMap", "accountId", "002-000000000000000000000000000000000003").toString());
    }
}
