package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordetor.android.activity.WiseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The criteria the customer and approval lists build, as they build them, and the filters, search
 * fields and search criteria the server gives them: which records they select.
 */
@RunWith(RobolectricTestRunner.class)
public class ListCriteriaTest {

    @Before
    public void setUp() throws Exception {
        signInAsAdmin();
    }

    /** The field of each record the list query selects. */
    private static List<String> list(String entityName, String field, String criteria, String... more) throws InterruptedException {
        String[] form = new String[8 + more.length];
        System.arraycopy(new String[] {"entityName", entityName, "fieldNames", field, "criteria", criteria, "maxResults", "50"}, 0, form, 0, 8);
        System.arraycopy(more, 0, form, 8, more.length);
        List<String> values = new ArrayList<String>();
        for (JsonElement row : JsonParser.parseString(post("mobileApp/queryListView", form)).getAsJsonObject().getAsJsonArray("data")) {
            values.add(row.getAsJsonObject().get(field).getAsString());
        }
        return values;
    }

    /** The records selected hold the first names and none of the others (other tests add records). */
    private static void selects(List<String> selected, String[] in, String... out) {
        assertTrue(selected + "", selected.containsAll(Arrays.asList(in)));
        for (String name : out) {
            assertFalse(selected + "", selected.contains(name));
        }
    }

    @Test
    public void customerListsSavedFiltersAndThisWeeksAccounts() throws Exception {
        selects(list("Account", "accountName", " owningHighSea { is null } order by accountName asc"),
                new String[] {"上海东方贸易公司", "北京华创科技有限公司", "深圳蓝海电子"}, "3M中国");
        JsonObject filters = JsonParser.parseString(post("mobileApp/queryMobileListFilter", "entityNames", "Account,Contact")).getAsJsonObject();
        assertEquals("测试联系人", filters.getAsJsonArray("Contact").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject manufacturing = filters.getAsJsonArray("Account").get(0).getAsJsonObject();
        assertEquals("制造业客户", manufacturing.get("name").getAsString());
        selects(list("Account", "accountName", manufacturing.get("criteria").getAsString(), "isFilteringHighSeasForAccount", "true"),
                new String[] {"深圳蓝海电子"}, "北京华创科技有限公司", "3M中国");
        selects(list("Account", "accountName", "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})",
                "isFilteringHighSeasForAccount", "false"), new String[] {"3M中国", "北京华创科技有限公司"}, "深圳蓝海电子");
    }

    @Test
    public void filterFieldsAndTheSearchBoxCriteria() throws Exception {
        JsonElement fields = JsonParser.parseString(post("mobileApp/getSearchFieldsInMobile", "entity", "Account"));
        JsonObject industry = fields.getAsJsonArray().get(3).getAsJsonObject();
        assertEquals("PickList", industry.get("fieldType").getAsString());
        assertEquals("互联网", industry.getAsJsonArray("listEntries").get(1).getAsJsonObject().get("label").getAsString());
        selects(list("Account", "accountName",
                "((industry =1) or (industry =2)) and (accountName like '%华%') and owningHighSea { is null } order by accountName asc"),
                new String[] {"北京华创科技有限公司"}, "深圳蓝海电子", "上海东方贸易公司");
        assertEquals("客户名称,简称,电话", String.join(",", JsonParser.parseString(post("mobileApp/getDefaultSearchFields",
                "entityName", "Account")).getAsJsonArray().asList().stream().map(f -> f.getAsJsonObject().get("label").getAsString())
                .toArray(String[]::new)));
        String criteria = JsonParser.parseString(post("mobileApp/buildDefaultSearchCriteria", "entityName", "Account", "q", "蓝海"))
                .getAsJsonObject().get("success").getAsString();
        selects(list("Account", "accountName", "(" + criteria + ") and owningHighSea { is null }"), new String[] {"深圳蓝海电子"}, "北京华创科技有限公司");
    }

    @Test
    public void approvalTabsAndStatusSelectTheUsersApprovals() throws Exception {
        String me = WiseApplication.getCompanyId();
        String fields = "content";
        post("mobileApp/create", "entityName", "Approval", "entityData", "{\"systemTypeCode\":1,\"content\":\"待我审批\",\"approverId\":\"" + me
                + "\",\"createdBy\":\"027-000000000000000000000000000000000002\"}");
        selects(list("Approval", fields, String.format("(approverId = '%s') order by modifiedOn desc", me)),
                new String[] {"待我审批"}, "五月客户拜访费用", "事假一天");
        selects(list("Approval", fields, String.format("(createdBy = '%s') order by modifiedOn desc", me)),
                new String[] {"五月客户拜访费用", "事假一天"}, "待我审批");
        selects(list("Approval", fields, String.format("(createdBy = '%s') and (finished = '0') order by modifiedOn desc", me)),
                new String[] {"五月客户拜访费用"}, "事假一天");
        selects(list("Approval", fields, "(systemTypeCode =2) and (1=1) order by modifiedOn desc"), new String[] {"事假一天"}, "五月客户拜访费用");
    }

    @Test
    public void dialingWithoutACallCentreSeatLeavesItToThePhone() throws Exception {
        assertEquals("[commonUser]", JsonParser.parseString(post("Dial/dialWithMobile", "msgContent", "13900000001")).getAsJsonObject().keySet().toString());
        assertEquals("[nullNumber]", JsonParser.parseString(post("Dial/dialWithMobile", "msgContent", "")).getAsJsonObject().keySet().toString());
    }
}
