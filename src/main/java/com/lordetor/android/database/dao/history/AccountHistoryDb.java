package com.lordetor.android.database.dao.history;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts last opened from the customer search (table AccountSearchHistory): each account's
 * list row and its contacts, as JSON.
 */
public class AccountHistoryDb extends HistoryTable {

    public AccountHistoryDb(Context context) {
        super(context, "AccountSearchHistory", "accountId");
    }

    public void delete(String accountId) {
        dao.getWritableDatabase().execSQL("delete from AccountSearchHistory where accountId = ?", new Object[] {accountId});
    }

    public void insert(String accountId, String json, String contactsJson) {
        dao.getWritableDatabase().execSQL("insert into AccountSearchHistory (accountId, content, contacts) values (?, ?, ?)",
                new Object[] {accountId, json, contactsJson});
    }

    /** Newest first: the accounts' rows, their contacts and their ids, three lists in step. */
    public List<List<String>> queryAll() {
        List<List<String>> all = new ArrayList<List<String>>();
        for (String column : new String[] {"content", "contacts", "accountId"}) {
            all.add(dao.strings("select " + column + " from AccountSearchHistory order by id desc"));
        }
        return all;
    }
}
