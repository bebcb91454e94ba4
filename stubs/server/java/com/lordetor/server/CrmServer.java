package com.lordetor.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's CRM server, which can't be had: a small working replacement on
 * 127.0.0.1. Records live in an in-memory H2 database (MySQL mode) made from schema.sql and seeded
 * from data.sql beside this folder. Each endpoint path the app calls has one handler; it reads the
 * form-encoded request and answers JSON computed from the stored records. A refused request is
 * answered with {"error": message}. Run by itself with -Dcrm.server.port=PORT (default 8089).
 */
public class CrmServer {

    private static final AtomicInteger databases = new AtomicInteger();
    private static final Gson gson = new Gson();

    /** One endpoint: the answer to a request, turned into JSON. */
    interface Endpoint {
        Object answer(Request request) throws SQLException;
    }

    /** A request's form fields, the address it was sent to, and the signed-in user, if any. */
    static class Request {
        final Map<String, String> params;
        final String host;
        Map<String, Object> user;

        Request(Map<String, String> params, String host) {
            this.params = params;
            this.host = host;
        }

        String get(String name) {
            return params.get(name);
        }
    }

    private final Connection db;
    private final HttpServer http;

    public CrmServer(int port) throws IOException, SQLException {
        org.h2.Driver.load();
        db = DriverManager.getConnection("jdbc:h2:mem:crm" + databases.incrementAndGet() + ";MODE=MySQL;DB_CLOSE_DELAY=-1"
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=USER,VALUE");
        runScript("/schema.sql");
        runScript("/data.sql");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        handle("mobileApp/getServerIp", this::getServerIp);
        handle("mobileApp/login", this::login);
        handle("pushChat/bindUserId", signedIn(this::bindUserId));
        handle("mobileApp/getNavMenus", signedIn(this::getNavMenus));
        new QuickWords(this).register();
        new Subjects(this).register();
        new Records(this).register();
        new ListFilters(this).register();
        new Dial(this).register();
        new Privileges(this).register();
        new HomePages(this).register();
        new WorkFlows(this).register();
        new AccountPools(this).register();
        new Sharing(this).register();
        new Audits(this).register();
        new Files(this).register(http);
        new Approvals(this).register();
        new Layouts(this).register();
        new DetailRecords(this).register();
        new Duplicates(this).register();
        new Drafts(this).register();
        new BusinessRegistry(this).register();
        new Activities(this).register();
        new Attendance(this).register();
        new Calls(this).register();
        new Analysis(this).register();
        new Feeds(this).register();
        new Messages(this).register();
        new Settings(this).register();
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CrmServer server = new CrmServer(Integer.getInteger("crm.server.port", 8089));
        System.out.println("CRM server stand-in at " + server.getUrl());
    }

    private void runScript(String name) throws IOException, SQLException {
        try (InputStream in = CrmServer.class.getResourceAsStream(name)) {
            String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            for (String statement : script.split(";\\s*\n")) {
                if (statement.trim().length() > 0) {
                    db.createStatement().execute(statement);
                }
            }
        }
    }

    /** Rows of a query, each a map from column label (as written in the SQL) to value. */
    public synchronized List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            if (!statement.execute()) {
                return rows;
            }
            ResultSet result = statement.getResultSet();
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    row.put(meta.getColumnLabel(c), result.getObject(c));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    void handle(String path, Endpoint endpoint) {
        http.createContext("/" + path, exchange -> {
            byte[] body;
            try {
                Request request = new Request(form(exchange), exchange.getRequestHeaders().getFirst("Host"));
                request.user = session(exchange.getRequestHeaders().getFirst("sessionId"));
                body = gson.toJson(endpoint.answer(request)).getBytes(StandardCharsets.UTF_8);
            } catch (SQLException | RuntimeException e) {
                e.printStackTrace();
                body = gson.toJson(error("请求数据失败")).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            text = query + "&" + text;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private Map<String, Object> session(String sessionId) throws SQLException {
        List<Map<String, Object>> users = query("SELECT u.userId AS \"userId\", u.organizationId AS \"companyId\", u.roleId AS \"roleId\" FROM session s JOIN User u ON u.userId = s.user_id"
                + " WHERE s.session_id = ?", sessionId);
        return users.isEmpty() ? null : users.get(0);
    }

    /** The endpoint answers only a signed-in user. */
    static Endpoint signedIn(Endpoint endpoint) {
        return request -> request.user == null ? error("登录状态已失效，请重新登录") : endpoint.answer(request);
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("error", message);
        return answer;
    }

    static Map<String, Object> success(String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", message);
        return answer;
    }

    /** Which server holds the user's organization: this one. */
    private Object getServerIp(Request request) throws SQLException {
        List<Map<String, Object>> rows = query("SELECT c.organization_name AS \"organizationName\" FROM User u"
                + " JOIN company c ON c.company_id = u.organizationId WHERE u.loginName = ? ORDER BY u.userId", request.get("userName"));
        if (rows.isEmpty()) {
            return error("用户不存在");
        }
        Map<String, Object> answer = rows.get(0);
        answer.put("serverIp", "http://" + request.host + "/");
        return answer;
    }

    private Object login(Request request) throws SQLException {
        List<Map<String, Object>> rows = query("SELECT u.userId AS \"userId\", u.userName AS \"name\", u.loginName AS \"userName\","
                + " c.company_id AS \"companyId\", c.organization_name AS \"organizationName\", u.roleId AS \"roleId\","
                + " u.password AS \"password\" FROM User u JOIN company c ON c.company_id = u.organizationId"
                + " WHERE c.organization_name = ? AND u.loginName = ? AND u.isDisabled = 0", request.get("organizationName"), request.get("userName"));
        if (rows.isEmpty() || !rows.get(0).remove("password").equals(request.get("password"))) {
            return error("用户名或密码错误");
        }
        Map<String, Object> answer = rows.get(0);
        String session = UUID.randomUUID().toString();
        String sessionKey = UUID.randomUUID().toString();
        query("INSERT INTO session (session_id, session_key, user_id) VALUES (?, ?, ?)", session, sessionKey, answer.get("userId"));
        answer.put("session", session);
        answer.put("sessionKey", sessionKey);
        answer.put("accessToken", sessionKey);
        answer.put("rongToken", session);
        answer.put("appKey", "");
        for (Map<String, Object> version : query("SELECT edition AS \"edition\", android_build_url AS"
                + " \"android_build_url\", android_build_id AS \"android_build_id\", android_verison AS \"android_verison\" FROM app_version WHERE company_id = ?", answer.remove("companyId"))) {
            answer.put((String) version.remove("edition"), version);
        }
        return answer;
    }

    private Object bindUserId(Request request) throws SQLException {
        query("UPDATE User SET jpushUserId = ? WHERE userId = ?", request.get("jpushUserId"), request.user.get("userId"));
        return success("绑定成功");
    }

    private Object getNavMenus(Request request) throws SQLException {
        return query("SELECT menu_name AS \"menuName\", menu_label AS \"menuLabel\", menu_url AS \"menuUrl\","
                + " menu_icon AS \"menuIcon\" FROM mobile_nav_menu WHERE company_id = ? ORDER BY sort_order",
                request.user.get("companyId"));
    }
}
