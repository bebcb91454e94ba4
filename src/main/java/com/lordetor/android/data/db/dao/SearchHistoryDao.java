package com.lordetor.android.data.db.dao;

import android.content.ContentValues;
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

    /** The rows of the kind, newest first. */
    public List<String> queryHistory(String type) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().rawQuery("select content from event_his_tb where type = ? order by _id desc",
                new String[] {type});
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows;
    }

    /** The row id that holds the record, or null. */
    public String findLogId(String recordId) {
        Cursor cursor = getReadableDatabase().rawQuery("select _id from event_his_tb where recordId = ?", new String[] {recordId});
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id;
    }

    public void deleteLog(String logId) {
        getWritableDatabase().delete("event_his_tb", "_id = ?", new String[] {logId});
    }

    public int countHistory(String type) {
        Cursor cursor = getReadableDatabase().rawQuery("select count(*) from event_his_tb where type = ?", new String[] {type});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void insertHistory(String recordId, String json, String type) {
        ContentValues values = new ContentValues();
        values.put("recordId", recordId);
        values.put("content", json);
        values.put("type", type);
        getWritableDatabase().insert("event_his_tb", null, values);
    }
}
