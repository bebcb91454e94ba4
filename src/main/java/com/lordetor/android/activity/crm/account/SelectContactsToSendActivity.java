package com.lordetor.android.activity.crm.account;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.PinyinUtil;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports contacts from the phone's address book: the phone's contacts by the pinyin of their
 * names; a tap on one stores it as a contact (mobileApp/create) and checks its row.
 */
public class SelectContactsToSendActivity extends BaseActivity {

    private SelectContactsToSendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts_to_send_frg);
        ListView listView = (ListView) findViewById(R.id.select_contacts_tosend_activity_listview);
        listView.setEmptyView(findViewById(R.id.emptyText));
        QuickAlphabeticBar quickBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        adapter = new SelectContactsToSendAdapter(this, phoneContacts(), quickBar);
        listView.setAdapter(adapter);
        quickBar.init(this);
        quickBar.setListView(listView);
        quickBar.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!Boolean.TRUE.equals(SelectContactsToSendAdapter.isSelected.get(position))) {
                importContact(position);
            }
        });
    }

    private List<ContactBean> phoneContacts() {
        List<ContactBean> contacts = new ArrayList<ContactBean>();
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            ContactBean contact = new ContactBean();
            contact.setUserId(cursor.getString(0));
            contact.setDisplayName(cursor.getString(1));
            contact.setPhoneNum(cursor.getString(2));
            contact.setPhotoId(cursor.getLong(3));
            contact.setSortKey(PinyinUtil.toPinyin(cursor.getString(1)).toUpperCase());
            contacts.add(contact);
        }
        if (cursor != null) {
            cursor.close();
        }
        return contacts;
    }

    private void importContact(final int position) {
        ContactBean contact = (ContactBean) adapter.getItem(position);
        Map<String, String> data = new HashMap<String, String>();
        data.put("contactName", contact.getDisplayName());
        data.put("mobilePhone", contact.getPhoneNum());
        RequestParams params = new RequestParams();
        params.put("entityName", "Contact");
        params.put("entityData", JsonUtils.toJson(data));
        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(SelectContactsToSendActivity.this, JsonUtils.getErrorMessage(content));
                    return;
                }
                SelectContactsToSendAdapter.isSelected.put(position, true);
                adapter.notifyDataSetChanged();
                ToastUtils.show(SelectContactsToSendActivity.this, R.string.import_contacts_success);
            }
        });
    }
}
