package com.lordetor.android.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.model.crm.account.DynamicAccountExpandableListViewJsonEntity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Accounts as groups, each with its contacts as children. A group row is bound as
 * DynamicListViewAdapter binds a record row (fields by id prefix, sort letters, binder, taps); a
 * contact row shows the contact's name and mobile phone and goes to the row click listener.
 */
public class AccountExpandableAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final DynamicListViewAdapter accounts;
    private Map<String, List<Map<String, String>>> contacts;
    private ItemClickListener rowClickListener;

    public AccountExpandableAdapter(Context context, DynamicAccountExpandableListViewJsonEntity entity, String idPrefix,
                                    int layoutId, String sortField, String sortLetterViewId) {
        this.context = context;
        this.accounts = new DynamicListViewAdapter(context, entity, idPrefix, layoutId, sortField, sortLetterViewId);
        this.contacts = entity.getContacts();
    }

    public void setNewData(List<Map<String, String>> data, Map<String, List<Map<String, String>>> contacts) {
        accounts.setNewData(data);
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void setOnGetViewListener(ItemBinder binder) {
        accounts.setOnGetViewListener(binder);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        accounts.setOnItemClickListener(listener);
    }

    public void setOnItemControlClickListenerMap(Map<String, ItemClickListener> listeners) {
        accounts.setOnItemControlClickListenerMap(listeners);
    }

    /** Taps on a contact row. */
    public void setRowClickListener(ItemClickListener listener) {
        this.rowClickListener = listener;
    }

    public int getPositionForSection(int section) {
        return accounts.getPositionForSection(section);
    }

    private List<Map<String, String>> contactsOf(int groupPosition) {
        List<Map<String, String>> list = contacts == null ? null : contacts.get(accounts.getItem(groupPosition).get("accountId"));
        return list == null ? Collections.<Map<String, String>>emptyList() : list;
    }

    @Override
    public int getGroupCount() {
        return accounts.getCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return contactsOf(groupPosition).size();
    }

    @Override
    public Map<String, String> getGroup(int groupPosition) {
        return accounts.getItem(groupPosition);
    }

    @Override
    public Map<String, String> getChild(int groupPosition, int childPosition) {
        return contactsOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return accounts.getView(groupPosition, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.account_expandable_contact_item, parent, false);
        final Map<String, String> contact = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.account_expandable_contact_name)).setText(contact.get("contactName"));
        ((TextView) view.findViewById(R.id.account_expandable_contact_phone)).setText(contact.get("mobilePhone"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowClickListener != null) {
                    rowClickListener.onItemClick(v, contact);
                }
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
