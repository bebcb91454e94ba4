package com.lordetor.android.database.dao.history;

import android.content.Context;

import com.lordetor.android.data.db.dao.SearchHistoryDao;

/**
 * A table of the search history database that keeps the records last opened from the customer
 * search, each row by its record's id (keyColumn) with its list row as JSON (content).
 */
abstract class HistoryTable {

    protected final SearchHistoryDao dao;
    private final String table;
    private final String keyColumn;

    HistoryTable(Context context, String table, String keyColumn) {
        this.dao = SearchHistoryDao.getInstance(context);
        this.table = table;
        this.keyColumn = keyColumn;
    }

    public void execSql(String sql) {
        dao.execSQL(sql);
    }

    /** The record's row, or null when it is not kept. */
    public String getJson(String id) {
        return dao.first("select content from " + table + " where " + keyColumn + " = ?", id);
    }

    public int count() {
        return Integer.parseInt(dao.first("select count(*) from " + table));
    }
}
