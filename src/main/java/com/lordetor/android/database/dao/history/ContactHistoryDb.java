package com.lordetor.android.database.dao.history;

import android.content.Context;

import java.util.List;

/**
 * The contacts last opened from the customer search (table ContactSearchHistory): each contact's
 * list row as JSON.
 */
public class ContactHistoryDb extends HistoryTable {

    public ContactHistoryDb(Context context) {
        super(context, "ContactSearchHistory", "contactId");
    }

    /** Removes the kept row. */
    public void delete(String json) {
        dao.getWritableDatabase().execSQL("delete from ContactSearchHistory where content = ?", new Object[] {json});
    }

    public void insert(String contactId, String json) {
        dao.getWritableDatabase().execSQL("insert into ContactSearchHistory (contactId, content) values (?, ?)", new Object[] {contactId, json});
    }

    /** The contacts' rows, newest first. */
    public List<String> queryAll() {
        return dao.strings("select content from ContactSearchHistory order by id desc");
    }
}
