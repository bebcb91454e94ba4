package com.lordetor.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's quick words (part of the server stand-in): mobileApp/quickWordOperate
 * changes or deletes them by their text, for one entity. They are listed and created as records
 * of the QuickWord entity.
 */
class QuickWords {

    private final CrmServer server;
    private final Records records;

    QuickWords(CrmServer server) {
        this.server = server;
        this.records = new Records(server);
    }

    void register() {
        server.handle("mobileApp/quickWordOperate", CrmServer.signedIn(this::operate));
    }

    /** The ids of the user's quick words with this text for the entity. */
    private List<Map<String, Object>> words(CrmServer.Request request, String content) throws SQLException {
        return server.query("SELECT quickWordId AS \"id\" FROM QuickWord WHERE entityName = ? AND content = ? AND createdBy = ?",
                request.get("entityName"), content, request.user.get("userId"));
    }

    /**
     * action "updataQuickWord": oldContent becomes content. action "deleteQuickWord": content holds
     * the texts to delete, joined by "@@@"; the answer is "success" when all went, else the list
     * of those deleted.
     */
    private Object operate(CrmServer.Request request) throws SQLException {
        if ("updataQuickWord".equals(request.get("action"))) {
            List<Map<String, Object>> words = words(request, request.get("oldContent"));
            if (words.isEmpty()) {
                return CrmServer.error("快捷短语不存在");
            }
            for (Map<String, Object> word : words) {
                records.change(request, "QuickWord", (String) word.get("id"),
                        Collections.singletonMap("content", request.get("content")));
            }
            return CrmServer.success("修改成功");
        }
        if (!"deleteQuickWord".equals(request.get("action"))) {
            return CrmServer.error("不支持的操作");
        }
        String[] contents = request.get("content").split("@@@");
        List<String> deleted = new ArrayList<>();
        for (String content : contents) {
            List<Map<String, Object>> words = words(request, content);
            for (Map<String, Object> word : words) {
                server.query("DELETE FROM QuickWord WHERE quickWordId = ?", word.get("id"));
            }
            if (!words.isEmpty()) {
                deleted.add(content);
            }
        }
        return deleted.size() == contents.length ? CrmServer.success("删除成功") : deleted;
    }
}
