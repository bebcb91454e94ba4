package com.lordetor.android.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.lordetor.android.R;
import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colleagues to choose, sorted by the pinyin of their names, each letter's first row headed by the
 * letter (rows of a named section first, under the name), a check mark on each chosen one. Which rows are checked (by position) and where each user
 * stands (by user id) are shared with the picker screen.
 */
public class SelectContactsToSendAdapter extends BaseAdapter {

    public static Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    public static Map<String, Integer> allNameIndex = new HashMap<String, Integer>();

    private final Context context;
    private final QuickAlphabeticBar alphabeticBar;
    private List<ContactBean> contacts;

    public SelectContactsToSendAdapter(Context context, List<ContactBean> contacts, QuickAlphabeticBar alphabeticBar) {
        this.context = context;
        this.alphabeticBar = alphabeticBar;
        index(contacts);
    }

    /** Shows another list of colleagues; a contact whose selected is 1 starts checked. */
    public void notifyDataChanged(List<ContactBean> contacts) {
        index(contacts);
        notifyDataSetChanged();
    }

    private void index(List<ContactBean> list) {
        contacts = new ArrayList<ContactBean>(list);
        Collections.sort(contacts, new Comparator<ContactBean>() {
            @Override
            public int compare(ContactBean a, ContactBean b) {
                if (section(a.getSortKey()) || section(b.getSortKey())) {
                    return Boolean.compare(section(b.getSortKey()), section(a.getSortKey()));
                }
                return a.getSortKey().compareToIgnoreCase(b.getSortKey());
            }
        });
        isSelected.clear();
        allNameIndex.clear();
        Map<String, Integer> letterPositions = new HashMap<String, Integer>();
        for (int i = 0; i < contacts.size(); i++) {
            ContactBean contact = contacts.get(i);
            isSelected.put(i, contact.getSelected() == 1);
            allNameIndex.put(contact.getUserId(), i);
            if (!letterPositions.containsKey(letter(i))) {
                letterPositions.put(letter(i), i);
            }
        }
        alphabeticBar.setLetterPositions(letterPositions);
    }

    private String letter(int position) {
        String key = contacts.get(position).getSortKey();
        return section(key) ? key : PinyinUtil.getSortLetter(key);
    }

    /** A sort key that is no name's pinyin heads a section of its own, above the names ("★", "最近联系人"). */
    private static boolean section(String key) {
        return key.length() > 0 && key.charAt(0) > 127;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.select_contacts_to_send_item, parent, false);
        TextView letterView = (TextView) view.findViewById(R.id.select_contacts_item_letter);
        boolean first = position == 0 || !letter(position).equals(letter(position - 1));
        letterView.setVisibility(first ? View.VISIBLE : View.GONE);
        letterView.setText(letter(position));
        ((TextView) view.findViewById(R.id.select_contacts_item_name)).setText(contacts.get(position).getDisplayName());
        IconDrawable check = new IconDrawable(context, Boolean.TRUE.equals(isSelected.get(position)) ? Iconify.IconValue.fa_check_square_o : Iconify.IconValue.fa_square_o);
        check.colorRes(R.color.dark_gray_noalpha).sizeDp(26);
        ((ImageView) view.findViewById(R.id.select_contacts_item_check)).setImageDrawable(check);
        return view;
    }
}
