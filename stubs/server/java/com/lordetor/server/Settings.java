package com.lordetor.server;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen and the settings (part of the server stand-in): the home page's figures of this
 * week, the latest app build of the user's organization, keeping a session alive, unbinding the
 * device's push registration, and registering a new address by e-mail (the mail that would carry
 * its check code goes nowhere; the address is kept as registered).
 */
class Settings {

    private final CrmServer server;

    Settings(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileApp/getHomeData", CrmServer.signedIn(this::getHomeData));
        server.handle("mobileApp/getLatestAPK", CrmServer.signedIn(this::getLatestApk));
        server.handle("mobileApp/noop", CrmServer.signedIn(request -> CrmServer.success("")));
        server.handle("pushChat/unbindUserId", CrmServer.signedIn(this::unbindUserId));
        server.handle("mobileApp/registerByEmail", this::registerByEmail);
    }

    /**
     * The organization's accounts created this week, and the accounts its finished follow-ups of
     * this week were about, as the home page's two lists count them.
     */
    private Object getHomeData(CrmServer.Request request) throws SQLException {
        Object company = request.user.get("companyId");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("newAccountWeek", count("SELECT COUNT(*) AS \"n\" FROM Account WHERE organizationId = ?"
                + " AND YEARWEEK(createdOn) = YEARWEEK(NOW())", company));
        answer.put("activeAccountWeek", count("SELECT COUNT(DISTINCT accountId) AS \"n\" FROM Activity WHERE organizationId = ?"
                + " AND finished = 1 AND YEARWEEK(createdOn) = YEARWEEK(NOW())", company));
        return answer;
    }

    private String count(String sql, Object company) throws SQLException {
        return String.valueOf(server.query(sql, company).get(0).get("n"));
    }

    /** The newest build the organization offers: its number, version and download path. */
    private Object getLatestApk(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT android_build_url AS \"android_build_url\", android_build_id AS"
                + " \"android_build_id\", android_verison AS \"android_verison\" FROM app_version WHERE company_id = ?"
                + " ORDER BY CAST(android_build_id AS INT) DESC LIMIT 1", request.user.get("companyId"));
        return rows.isEmpty() ? CrmServer.error("没有可用的版本") : rows.get(0);
    }

    /** Unbinds the device (jpushUserId) from the signed-in user, when it is the one bound. */
    private Object unbindUserId(CrmServer.Request request) throws SQLException {
        if (server.query("SELECT 1 FROM User WHERE userId = ? AND jpushUserId = ?", request.user.get("userId"),
                request.get("jpushUserId")).isEmpty()) {
            return CrmServer.error("该设备未绑定");
        }
        server.query("UPDATE User SET jpushUserId = NULL WHERE userId = ?", request.user.get("userId"));
        return CrmServer.success("解除绑定成功");
    }

    /** An address no user holds and none registered before is registered; another is refused as duplicate. */
    private Object registerByEmail(CrmServer.Request request) throws SQLException {
        String address = request.get("emailAddress").trim().toLowerCase();
        if (!server.query("SELECT 1 FROM User WHERE LOWER(email) = ? UNION SELECT 1 FROM email_registration WHERE email_address = ?",
                address, address).isEmpty()) {
            Map<String, Object> answer = CrmServer.error("该邮箱已注册");
            answer.put("duplicateEmailAddress", true);
            return answer;
        }
        server.query("INSERT INTO email_registration (email_address) VALUES (?)", address);
        return CrmServer.success("验证码已发送至 " + address);
    }
}
