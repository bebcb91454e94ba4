package com.lordetor.android.adapter.crm.account;

import android.content.Intent;
import android.view.View;

import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.adapter.ItemClickListener;

import java.util.Map;

/**
 * A tap on a contact under its account: opens the contact's home page, as the contact lists do.
 */
public class AccountRowClickListener implements ItemClickListener {

    @Override
    public void onItemClick(View view, Map<String, String> contact) {
        Intent intent = new Intent(view.getContext(), ContactHomePageActivity.class);
        intent.putExtra("contactId", contact.get("contactId"));
        intent.putExtra("contactName", contact.get("contactName"));
        intent.putExtra("accountId", contact.get("accountId-value"));
        intent.putExtra("accountName", contact.get("accountId"));
        intent.putExtra("pageStatus", "READONLYPAGE");
        view.getContext().startActivity(intent);
    }
}
