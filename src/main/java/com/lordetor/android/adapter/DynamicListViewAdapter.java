package com.lordetor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.PinyinUtil;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows records (a DynamicListViewJsonEntity) in rows of one layout. Each field goes into the text
 * view whose id is the prefix followed by the field's name (e.g. "ContactDLV$contactName"); the
 * binder fills the rest. With a sort field, the sort-letter view shows the field's first letter
 * above the first row of each letter.
 */
public class DynamicListViewAdapter extends BaseAdapter {

    private final Context context;
    private final String idPrefix;
    private final int layoutId;
    private final String sortField;
    private final String sortLetterViewId;
    private List<Map<String, String>> data;
    private ItemBinder binder;
    private ItemClickListener itemClickListener;
    private Map<String, ItemClickListener> controlClickListeners;
    private SortLetterDrawer letterDrawer;
    private DefaultLetterDisplayer letterDisplayer = new DefaultLetterDisplayer();
    private final Map<View, Map<String, String>> boundRows = new WeakHashMap<>();

    public DynamicListViewAdapter(Context context, DynamicListViewJsonEntity entity, String idPrefix, int layoutId,
                                  String sortField, String sortLetterViewId) {
        this(context, entity, idPrefix, layoutId, sortField, sortLetterViewId, null);
    }

    public DynamicListViewAdapter(Context context, DynamicListViewJsonEntity entity, String idPrefix, int layoutId,
                                  String sortField, String sortLetterViewId, ItemBinder binder) {
        this.context = context;
        this.data = entity.getData();
        this.idPrefix = idPrefix;
        this.layoutId = layoutId;
        this.sortField = sortField;
        this.sortLetterViewId = sortLetterViewId;
        this.binder = binder;
    }

    public void setNewData(List<Map<String, String>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnGetViewListener(ItemBinder binder) {
        this.binder = binder;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Listeners for taps on views inside a row, by the view's id name (e.g. "ContactDLV$ivDial"). */
    public void setOnItemControlClickListenerMap(Map<String, ItemClickListener> listeners) {
        this.controlClickListeners = listeners;
    }

    /** Heads the groups with the sort field's whole value. */
    public void setSortLetterDrawer(SortLetterDrawer letterDrawer) {
        this.letterDrawer = letterDrawer;
    }

    public void setSortLetterDisplayer(DefaultLetterDisplayer letterDisplayer) {
        this.letterDisplayer = letterDisplayer;
    }

    /** Shows a row's group label in its sort-letter view, above the first row of each group only. */
    public class DefaultLetterDisplayer {

        void display(TextView letterView, int position) {
            String label = groupLabel(position);
            letterView.setText(label);
            letterView.setVisibility(position == 0 || !label.equals(groupLabel(position - 1)) ? View.VISIBLE : View.GONE);
        }
    }

    private String groupLabel(int position) {
        String value = data.get(position).get(sortField);
        return letterDrawer != null ? letterDrawer.label(value) : PinyinUtil.getSortLetter(value);
    }

    /** The first row whose sort letter is the given one, or -1. */
    public int getPositionForSection(int section) {
        for (int i = 0; sortField != null && i < getCount(); i++) {
            if (PinyinUtil.getSortLetter(data.get(i).get(sortField)).charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        final Map<String, String> row = data.get(position);
        Map<String, String> previous = boundRows.put(view, row);
        if (previous != null) {
            for (String key : previous.keySet()) {
                if (!row.containsKey(key)) {
                    int id = id(idPrefix + key);
                    View fieldView = id == 0 ? null : view.findViewById(id);
                    if (fieldView instanceof TextView) {
                        ((TextView) fieldView).setText("");
                    }
                }
            }
        }
        for (Map.Entry<String, String> field : row.entrySet()) {
            int id = id(idPrefix + field.getKey());
            View fieldView = id == 0 ? null : view.findViewById(id);
            if (fieldView instanceof TextView) {
                ((TextView) fieldView).setText(field.getValue());
            }
        }
        if (sortField != null && sortLetterViewId != null) {
            int id = id(sortLetterViewId);
            TextView letterView = id == 0 ? null : (TextView) view.findViewById(id);
            if (letterView != null) {
                letterDisplayer.display(letterView, position);
            }
        }
        if (itemClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, row);
                }
            });
        }
        if (controlClickListeners != null) {
            for (final Map.Entry<String, ItemClickListener> control : controlClickListeners.entrySet()) {
                int id = id(control.getKey());
                View controlView = id == 0 ? null : view.findViewById(id);
                if (controlView != null) {
                    controlView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            control.getValue().onItemClick(v, row);
                        }
                    });
                }
            }
        }
        if (binder != null) {
            binder.bindView(position, view, parent, row);
        }
        return view;
    }
}
