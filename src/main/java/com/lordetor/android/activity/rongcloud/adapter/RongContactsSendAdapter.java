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
 * The IM picker's list starts with a row to the discussions ("★") and the recent chats.
 */
public class RongContactsSendAdapter extends SelectContactsToSendAdapter {

    public RongContactsSendAdapter(Context context, List<ContactBean> contacts, QuickAlphabeticBar alphabeticBar,
                                   boolean multiSelection, ArrayList<String> selectedIds, boolean showSelection) {
        super(context, contacts, alphabeticBar);
    }

    public RongContactsSendAdapter(Context context, List<ContactBean> contacts, QuickAlphabeticBar alphabeticBar,
                                   boolean multiSelection, ArrayList<String> membersIdList, List<ContactBean> recentContacts) {
        super(context, withRecent(contacts, recentContacts), alphabeticBar);
    }

    private static List<ContactBean> withRecent(List<ContactBean> contacts, List<ContactBean> recentContacts) {
        ContactBean discussions = new ContactBean();
        discussions.setDisplayName("讨论组");
        discussions.setUserId("");
        discussions.setSortKey("★");
        List<ContactBean> all = new ArrayList<ContactBean>();
        all.add(discussions);
        if (recentContacts != null) {
            all.addAll(recentContacts);
        }
        all.addAll(contacts);
        return all;
    }
}
