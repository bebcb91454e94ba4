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
import com.lordetor.android.model.crm.fresh.QuickWordEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick words being managed, in their order, each with a check box showing whether it is
 * selected. Dragging a row moves the word and its check together.
 */
public class SelectManageQuickWordListViewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<QuickWordEntity> words;
    private final List<Boolean> checkStates;

    public SelectManageQuickWordListViewAdapter(Context context, ArrayList<QuickWordEntity> words, List<Boolean> checkStates) {
        this.context = context;
        this.words = words;
        this.checkStates = checkStates;
    }

    /** Moves the word from one place in the order to another. */
    public void insert(QuickWordEntity word, int from, int to) {
        words.remove(from);
        words.add(to, word);
        checkStates.add(to, checkStates.remove(from));
        notifyDataSetChanged();
    }

    public ArrayList<QuickWordEntity> getItems() {
        return words;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public QuickWordEntity getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.new_manage_quick_word_item, parent, false);
        ((TextView) view.findViewById(R.id.new_manage_quick_word_item_content)).setText(words.get(position).getContent());
        boolean checked = position < checkStates.size() && checkStates.get(position);
        IconDrawable icon = new IconDrawable(context, checked ? Iconify.IconValue.fa_check_square_o : Iconify.IconValue.fa_square_o);
        icon.colorRes(R.color.third_dark_gray).sizeDp(18).setAlpha(122);
        ((ImageView) view.findViewById(R.id.new_select_tag_activity_all_tags_listview_item_img)).setImageDrawable(icon);
        return view;
    }
}
