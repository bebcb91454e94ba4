package com.lordetor.android.activity.rongcloud.adapter;

import android.content.Context;

import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;
import com.lordetor.android.model.crm.account.ContactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The colleague list of the contact pickers (SelectContactsToSendAdapter) under the name the user
 * pickers use: the callers mark the users that start checked (selected 1) before they build it.
 */
public class RongContactsSendAdapter extends SelectContactsToSendAdapter {

    public RongContactsSendAdapter(Context context, List<ContactBean> contacts, QuickAlphabeticBar alphabeticBar,
                                   boolean multiSelection, ArrayList<String> selectedIds, boolean showSelection) {
        super(context, contacts, alphabeticBar);
    }
}
