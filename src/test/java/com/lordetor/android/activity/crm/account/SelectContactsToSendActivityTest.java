package com.lordetor.android.activity.crm.account;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Importing a contact from the phone's address book. */
@RunWith(RobolectricTestRunner.class)
public class SelectContactsToSendActivityTest {

    /** The phone's address book: two people with their numbers. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"1", "周杰", "13611110001", 0});
            cursor.addRow(new Object[] {"2", "安娜", "13611110002", 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aTappedPhoneContactIsStoredAsAContactAndChecked() throws Exception {
        signInAsAdmin();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        SelectContactsToSendActivity screen = Robolectric.setupActivity(SelectContactsToSendActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.select_contacts_tosend_activity_listview);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        waitFor(() -> Boolean.TRUE.equals(SelectContactsToSendAdapter.isSelected.get(1)));
        assertEquals("13611110001", query("SELECT mobilePhone AS \"m\" FROM Contact WHERE contactName = ?", "周杰").get(0).get("m"));
        assertEquals(false, SelectContactsToSendAdapter.isSelected.get(0));
    }
}
