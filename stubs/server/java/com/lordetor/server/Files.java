package com.lordetor.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files sent to the server (part of the server stand-in), kept in memory. mobileApp/uploadFile
 * takes a signed-in user's multipart upload (part "file") and answers {"fileName", "fileUrl"}, the
 * key "id/file name" it keeps the file under, and notes its size and the seconds of a voice note
 * (part "messageTime"); mobileApp/downloadFile?fileKey=KEY serves the file.
 */
class Files {

    private static final Gson gson = new Gson();

    private final CrmServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Files(CrmServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/mobileApp/uploadFile", this::upload);
        http.createContext("/mobileApp/downloadFile", this::download);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int name = text.indexOf("name=\"file\"; filename=\"");
        Object answer;
        try {
            if (server.query("SELECT 1 FROM session WHERE session_id = ?", exchange.getRequestHeaders().getFirst("sessionId")).isEmpty()) {
                answer = CrmServer.error("登录状态已失效，请重新登录");
            } else if (name < 0 || !contentType.contains("boundary=")) {
                answer = CrmServer.error("没有收到文件");
            } else {
                name += "name=\"file\"; filename=\"".length();
                String fileName = new String(text.substring(name, text.indexOf('"', name)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                int start = text.indexOf("\r\n\r\n", name) + 4;
                int end = text.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start);
                String key = UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
                files.put(key, Arrays.copyOfRange(body, start, end));
                int seconds = text.indexOf("name=\"messageTime\"");
                seconds = seconds < 0 ? -1 : text.indexOf("\r\n\r\n", seconds) + 4;
                server.query("INSERT INTO stored_file VALUES (?, ?, ?)", key, end - start,
                        seconds < 0 ? null : Records.number(text.substring(seconds, text.indexOf("\r\n", seconds)), -1));
                Map<String, String> kept = new HashMap<>();
                kept.put("fileName", fileName);
                kept.put("fileUrl", key);
                answer = kept;
            }
        } catch (SQLException e) {
            answer = CrmServer.error("请求数据失败");
        }
        send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        int at = query.indexOf("fileKey=");
        byte[] data = at < 0 ? null : files.get(URLDecoder.decode(query.substring(at + 8).split("&")[0], "UTF-8"));
        send(exchange, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
