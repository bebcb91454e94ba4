package com.lordetor.android.database.dao.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordetor.android.data.db.dao.SearchHistoryDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts last opened from the customer search (table AccountSearchHistory of the search
 * history database): each account's list row and its contacts, as JSON.
 */
public class AccountHistoryDb {

    private final SQLiteDatabase db;

    public AccountHistoryDb(Context context) {
        db = SearchHistoryDao.getInstance(context).getWritableDatabase();
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    /** The account's row, or null when it is not kept. */
    public String getJson(String accountId) {
        Cursor cursor = db.rawQuery("select content from AccountSearchHistory where accountId = ?", new String[] {accountId});
        String json = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return json;
    }

    public void delete(String accountId) {
        db.delete("AccountSearchHistory", "accountId = ?", new String[] {accountId});
    }

    public int count() {
        Cursor cursor = db.rawQuery("select count(*) from AccountSearchHistory", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void insert(String accountId, String json, String contactsJson) {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("content", json);
        values.put("contacts", contactsJson);
        db.insert("AccountSearchHistory", null, values);
    }

    /** Newest first: the accounts' rows, their contacts and their ids, three lists in step. */
    public List<List<String>> queryAll() {
        List<List<String>> all = new ArrayList<List<String>>();
        for (int i = 0; i < 3; i++) {
            all.add(new ArrayList<String>());
        }
        Cursor cursor = db.rawQuery("select content, contacts, accountId from AccountSearchHistory order by id desc", null);
        while (cursor.moveToNext()) {
            for (int i = 0; i < 3; i++) {
                all.get(i).add(cursor.getString(i));
            }
        }
        cursor.close();
        return all;
    }
}
