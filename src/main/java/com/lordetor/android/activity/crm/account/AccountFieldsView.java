package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * A home page's accounts tab: the accounts the criteria select with their short name and phone, a
 * tapped one opening its home page.
 */
public class AccountFieldsView extends RelatedListBuilder {

    public AccountFieldsView(Activity activity, String criteria, String menuName) {
        super(activity, criteria, menuName, "Account", "accountName@@@shortName@@@phone");
    }

    @Override
    protected void open(Map<String, String> row) {
        Intent intent = new Intent(activity, AccountHomePageActivity.class);
        intent.putExtra("accountId", idOf(row));
        intent.putExtra("accountName", row.get("accountName"));
        activity.startActivity(intent);
    }
}
