package com.lordetor.server;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Who may do what to a record in its audit flow, on the server stand-in's seeded flow. */
public class AuditsTest {

    private static final String ADMIN = "027-000000000000000000000000000000000001";
    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";
    private static final String WANGWU = "027-000000000000000000000000000000000004";
    private static final String FLOW = "044-000000000000000000000000000000000001";

    private static CrmServer server;
    private static Audits audits;

    @BeforeClass
    public static void start() throws Exception {
        server = new CrmServer(0);
        audits = new Audits(server);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The endpoint's answer to the user's request with the given name/value pairs. */
    private static Map<?, ?> call(CrmServer.Endpoint endpoint, String userId, String... params) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        CrmServer.Request request = new CrmServer.Request(form, "127.0.0.1");
        request.user = new HashMap<>();
        request.user.put("userId", userId);
        return (Map<?, ?>) endpoint.answer(request);
    }

    private static Object result(Map<?, ?> answer) {
        return answer.containsKey("error") ? answer.get("error") : answer.get("success");
    }

    private static Object state(String account) throws Exception {
        return server.query("SELECT state AS \"s\", auditers AS \"a\" FROM audit_record WHERE record_id = ?", account).get(0).values().toString();
    }

    @Test
    public void onlyTheStepsAuditorsActAndTheChosenOnesAuditNext() throws Exception {
        String account = "002-000000000000000000000000000000000002";
        assertEquals("提交成功", result(call(audits::submit, ADMIN, "recordId", account, "flowId", FLOW)));
        assertEquals("该记录正在审核中", result(call(audits::submit, ADMIN, "recordId", account, "flowId", FLOW)));
        assertEquals("您不是当前步骤的审核人", result(call(audits::audit, ZHANGSAN, "id", account, "state", "1")));
        assertEquals("当前为第一步，不能复议", result(call(audits::audit, ADMIN, "id", account, "state", "3")));
        assertEquals(true, call(audits::getAuditHistories, ADMIN, "id", account).get("recordNextStep_canSelect"));

        call(audits::audit, ADMIN, "id", account, "state", "1", "remark", "同意", "nextAuditers", WANGWU);
        assertEquals("[0, " + WANGWU + "]", state(account));
        assertEquals(null, call(audits::getAuditHistories, ADMIN, "id", account).get("recordCurrStep"));
        assertEquals("总经理审批", call(audits::getAuditHistories, WANGWU, "id", account).get("recordCurrStep"));
        assertEquals("当前状态不能撤销", result(call(audits::revokeAudit, ADMIN, "id", account)));

        call(audits::audit, WANGWU, "id", account, "state", "3", "remark", "再看看");
        assertEquals("[3, " + ADMIN + "]", state(account));
        call(audits::audit, ADMIN, "id", account, "state", "1", "remark", "同意", "closeFlow", "true");
        assertEquals("[1, null]", state(account));
        assertEquals("该记录已审核通过", result(call(audits::submit, ADMIN, "recordId", account, "flowId", FLOW)));
        assertEquals("只有提交人可以撤销", result(call(audits::revokeAudit, ZHANGSAN, "id", account)));
        assertEquals("撤销成功", result(call(audits::revokeAudit, ADMIN, "id", account)));
        assertEquals("[2, null]", state(account));
    }

    @Test
    public void anApprovalIsTakenBackOnlyUntilTheNextStepActs() throws Exception {
        String account = "002-000000000000000000000000000000000003";
        call(audits::submit, ADMIN, "recordId", account, "flowId", FLOW);
        call(audits::audit, ADMIN, "id", account, "state", "1", "remark", "同意");
        Object approval = server.query("SELECT history_id AS \"h\" FROM audit_history WHERE record_id = ? AND audit_state = 1", account).get(0).get("h");
        assertEquals("该审核已被处理，不能收回", result(call(audits::recorvery, ZHANGSAN, "historyId", approval.toString())));
        assertEquals("收回成功", result(call(audits::recorvery, ADMIN, "historyId", approval.toString())));
        assertEquals("[0, " + ADMIN + "]", state(account));

        call(audits::audit, ADMIN, "id", account, "state", "1", "remark", "同意");
        approval = server.query("SELECT history_id AS \"h\" FROM audit_history WHERE record_id = ? AND audit_state = 1", account).get(0).get("h");
        call(audits::audit, ZHANGSAN, "id", account, "state", "-1", "remark", "拒绝");
        assertEquals("[-1, null]", state(account));
        assertEquals("该审核已被处理，不能收回", result(call(audits::recorvery, ADMIN, "historyId", approval.toString())));
        assertEquals("提交成功", result(call(audits::submit, ADMIN, "recordId", account, "flowId", FLOW)));
    }
}
