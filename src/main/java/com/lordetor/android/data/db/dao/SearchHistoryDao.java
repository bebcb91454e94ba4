package com.lordetor.android.data.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The records last opened from the search screens, kept on the device: each a row of event_his_tb
 * with the record's id, its list row as JSON and the kind of search ("event", "task", "fresh",
 * "approval"); the account and contact searches keep theirs in tables of their own.
 */
public class SearchHistoryDao extends SQLiteOpenHelper {

    private static SearchHistoryDao instance;

    private SearchHistoryDao(Context context) {
        super(context.getApplicationContext(), "search_history.db", null, 1);
    }

    public static synchronized SearchHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistoryDao(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[] {"event_his_tb", "approval_his_tb"}) {
            db.execSQL("create table " + table + " (_id integer primary key autoincrement, recordId text, content text, type text)");
        }
        db.execSQL("create table AccountSearchHistory (id integer primary key autoincrement, accountId text, content text, contacts text)");
        db.execSQL("create table ContactSearchHistory (id integer primary key autoincrement, contactId text, content text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void execSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /** The first column of the rows the query selects. */
    public List<String> strings(String sql, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** The first row's first column, or null when the query selects none. */
    public String first(String sql, String... args) {
        List<String> values = strings(sql, args);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The rows of the kind, newest first. */
    public List<String> queryHistory(String type) {
        return strings("select content from event_his_tb where type = ? order by _id desc", type);
    }

    /** The row id that holds the record, or null. */
    public String findLogId(String recordId) {
        return first("select _id from event_his_tb where recordId = ?", recordId);
    }

    public void deleteLog(String logId) {
        getWritableDatabase().execSQL("delete from event_his_tb where _id = ?", new Object[] {logId});
    }

    public int countHistory(String type) {
        return Integer.parseInt(first("select count(*) from event_his_tb where type = ?", type));
    }

    public void insertHistory(String recordId, String json, String type) {
        getWritableDatabase().execSQL("insert into event_his_tb (recordId, content, type) values (?, ?, ?)", new Object[] {recordId, json, type});
    }
}
