package com.lordetor.android.database.dao.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordetor.android.data.db.dao.SearchHistoryDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts last opened from the customer search (table ContactSearchHistory of the search
 * history database): each contact's list row as JSON.
 */
public class ContactHistoryDb {

    private final SQLiteDatabase db;

    public ContactHistoryDb(Context context) {
        db = SearchHistoryDao.getInstance(context).getWritableDatabase();
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    /** The contact's row, or null when it is not kept. */
    public String getJson(String contactId) {
        Cursor cursor = db.rawQuery("select content from ContactSearchHistory where contactId = ?", new String[] {contactId});
        String json = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return json;
    }

    /** Removes the kept row. */
    public void delete(String json) {
        db.delete("ContactSearchHistory", "content = ?", new String[] {json});
    }

    public int count() {
        Cursor cursor = db.rawQuery("select count(*) from ContactSearchHistory", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void insert(String contactId, String json) {
        ContentValues values = new ContentValues();
        values.put("contactId", contactId);
        values.put("content", json);
        db.insert("ContactSearchHistory", null, values);
    }

    /** The contacts' rows, newest first. */
    public List<String> queryAll() {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db.rawQuery("select content from ContactSearchHistory order by id desc", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows;
    }
}
