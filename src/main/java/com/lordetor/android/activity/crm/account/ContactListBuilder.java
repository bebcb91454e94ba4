package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * A home page's contacts tab: the contacts the criteria select, a tapped one opening its home page.
 */
public class ContactListBuilder extends RelatedListBuilder {

    public ContactListBuilder(Activity activity, String criteria, String menuName) {
        super(activity, criteria, menuName, "Contact", "contactName@@@mobilePhone@@@accountId");
    }

    @Override
    protected void open(Map<String, String> row) {
        Intent intent = new Intent(activity, ContactHomePageActivity.class);
        intent.putExtra("contactId", idOf(row));
        intent.putExtra("contactName", row.get("contactName"));
        intent.putExtra("accountId", row.get("accountId-value"));
        intent.putExtra("accountName", row.get("accountId"));
        activity.startActivity(intent);
    }
}
