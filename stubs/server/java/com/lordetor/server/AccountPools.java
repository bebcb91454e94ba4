package com.lordetor.server;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * High seas (part of the server stand-in): pools of accounts that no one owns. An account moves
 * into a high sea, from one to another, is claimed by a user (applyStatus 1, the user its owner) and
 * released, or is taken out as the user's own account.
 */
class AccountPools {

    private final CrmServer server;

    AccountPools(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("mobileAccountPool/getOwnHighSeas", CrmServer.signedIn(this::getOwnHighSeas));
        server.handle("mobileAccountPool/transAccoutPool", CrmServer.signedIn(request -> moveIn(request, false)));
        server.handle("mobileAccountPool/transAccoutPoolFromAccountPool", CrmServer.signedIn(request -> moveIn(request, true)));
        server.handle("mobileAccountPool/pickup", CrmServer.signedIn(this::pickup));
        server.handle("mobileAccountPool/release", CrmServer.signedIn(this::release));
        server.handle("mobileAccountPool/retweet", CrmServer.signedIn(this::retweet));
    }

    /** The high seas of the user's business unit and those of the whole organization. */
    private Object getOwnHighSeas(CrmServer.Request request) throws SQLException {
        return server.query("SELECT highSeaId AS \"highSeaId\", highSeaName AS \"highSeaName\" FROM HighSea WHERE organizationId = ?"
                + " AND (businessUnitId IS NULL OR businessUnitId = (SELECT businessUnitId FROM User WHERE userId = ?)) ORDER BY highSeaName",
                request.user.get("companyId"), request.user.get("userId"));
    }

    /** The account id of the request in the user's organization: its high sea, claim and owner; null when there is none. */
    private Map<String, Object> account(CrmServer.Request request) throws SQLException {
        List<Map<String, Object>> rows = server.query("SELECT owningHighSea AS \"sea\", applyStatus AS \"status\", ownerId AS \"owner\""
                + " FROM Account WHERE accountId = ? AND organizationId = ?", request.get("id"), request.user.get("companyId"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void set(CrmServer.Request request, String sea, int status, Object owner) throws SQLException {
        server.query("UPDATE Account SET owningHighSea = ?, applyStatus = ?, ownerId = ?, modifiedOn = CURRENT_TIMESTAMP WHERE accountId = ?",
                sea, status, owner, request.get("id"));
    }

    /** id into highSea: an account of no high sea, or (fromPool) one already in a high sea. */
    private Object moveIn(CrmServer.Request request, boolean fromPool) throws SQLException {
        Map<String, Object> account = account(request);
        if (account == null || (account.get("sea") != null) != fromPool) {
            return CrmServer.error(fromPool ? "该客户不在公海中" : "该客户已在公海中");
        }
        if (server.query("SELECT 1 FROM HighSea WHERE highSeaId = ? AND organizationId = ?", request.get("highSea"),
                request.user.get("companyId")).isEmpty()) {
            return CrmServer.error("公海不存在");
        }
        set(request, request.get("highSea"), 0, null);
        return CrmServer.success("已转入公海");
    }

    /** The account id if it is in a high sea. */
    private Map<String, Object> pooled(CrmServer.Request request) throws SQLException {
        Map<String, Object> account = account(request);
        return account == null || account.get("sea") == null ? null : account;
    }

    private static boolean claimedBy(Map<String, Object> account, Object user) {
        return Integer.valueOf(1).equals(account.get("status")) && user.equals(account.get("owner"));
    }

    private Object pickup(CrmServer.Request request) throws SQLException {
        Map<String, Object> account = pooled(request);
        if (account == null) {
            return CrmServer.error("该客户不在公海中");
        }
        if (Integer.valueOf(1).equals(account.get("status"))) {
            return CrmServer.error("该客户已被申领");
        }
        set(request, (String) account.get("sea"), 1, request.user.get("userId"));
        return CrmServer.success("申领成功");
    }

    private Object release(CrmServer.Request request) throws SQLException {
        Map<String, Object> account = pooled(request);
        if (account == null || !claimedBy(account, request.user.get("userId"))) {
            return CrmServer.error("只能释放自己申领的客户");
        }
        set(request, (String) account.get("sea"), 0, null);
        return CrmServer.success("释放成功");
    }

    /** Out of the high sea as the user's own account, unless someone else has claimed it. */
    private Object retweet(CrmServer.Request request) throws SQLException {
        Map<String, Object> account = pooled(request);
        if (account == null) {
            return CrmServer.error("该客户不在公海中");
        }
        if (Integer.valueOf(1).equals(account.get("status")) && !claimedBy(account, request.user.get("userId"))) {
            return CrmServer.error("该客户已被他人申领");
        }
        set(request, null, 0, request.user.get("userId"));
        return CrmServer.success("已转为我的客户");
    }
}
