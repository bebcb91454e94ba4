package com.lordetor.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server stand-in's translation of the app's list criteria, run on the seeded records. */
public class RecordsTest {

    private static CrmServer server;
    private static Records records;

    @BeforeClass
    public static void start() throws Exception {
        server = new CrmServer(0);
        records = new Records(server);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The names of the entity's records that the criteria select for a user of the organization. */
    private static List<String> names(String organizationId, String entityName, String criteria) throws Exception {
        CrmServer.Request request = new CrmServer.Request(Collections.<String, String>emptyMap(), "127.0.0.1");
        request.user = new HashMap<>();
        request.user.put("companyId", organizationId);
        String nameField = (String) records.entity(entityName).get("name_field");
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : records.list(request, entityName, nameField, criteria, 0, 100)) {
            names.add(row.get(nameField));
        }
        return names;
    }

    private static List<String> names(String entityName, String criteria) throws Exception {
        return names("001-000000000000000000000000000000000001", entityName, criteria);
    }

    @Test
    public void serverSidePartsAndCorrelatedExistsAreTranslated() throws Exception {
        assertEquals("[王芳]", names("Contact", "(contactName like '王%') and {accountId is not null}").toString());
        assertEquals("[北京华创科技有限公司]", names("Account", "exists Contact[accountId=^.accountId and contactName='李娜']").toString());
        assertEquals("[王芳]", names("Contact", "&accountId = '上海东方贸易公司'").toString());
    }

    @Test
    public void orderByAloneSortsAllRecordsOfTheUsersOrganizationOnly() throws Exception {
        List<String> accounts = names("Account", "order by quickCode desc");
        assertEquals("[深圳蓝海电子, 上海东方贸易公司, 北京华创科技有限公司, 3M中国]", accounts.toString());
        assertEquals("[新版客户]", names("001-000000000000000000000000000000000002", "Account", "").toString());
    }

    @Test
    public void aRecordsAttachedFilesAreItsAttachmentsAsItIsSavedAgainAndDeleted() throws Exception {
        Map<String, String> params = new HashMap<>();
        CrmServer.Request request = new CrmServer.Request(params, "127.0.0.1");
        request.user = new HashMap<>();
        request.user.put("companyId", "001-000000000000000000000000000000000001");
        request.user.put("userId", "027-000000000000000000000000000000000001");
        String id = records.insert(request, "Activity", Records.data("{\"systemTypeCode\":\"2\",\"attachmentFileUrl\":\"k1/甲.pdf|||k2/乙.pdf|||\"}"));
        assertEquals("[甲.pdf, 乙.pdf]", attachments(id));
        records.change(request, "Activity", id, Records.data("{\"attachmentFileUrl\":\"k2/乙.pdf|||k3/丙.pdf|||\"}"));
        assertEquals("[乙.pdf, 丙.pdf]", attachments(id));
        params.put("entityName", "Activity");
        params.put("entityId", id);
        records.delete(request);
        assertEquals("[]", attachments(id));
    }

    private static String attachments(String objectId) throws Exception {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : server.query("SELECT attachmentFileName AS \"n\" FROM Attachment WHERE objectId = ? ORDER BY attachmentFileUrl", objectId)) {
            names.add((String) row.get("n"));
        }
        return names.toString();
    }
}
