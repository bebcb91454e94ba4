package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.model.CustomizableHomeNumber;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A tab of a record's home page: the records of one entity that the criteria select, listed from
 * mobileApp/queryListView twenty at a time (pull to refresh, tap the footer for more), each row
 * showing its first field over the others. After each load the tab's menu name and the number of
 * rows listed go out on the EventBus as a CustomizableHomeNumber, for the home page to update the
 * tab's count.
 */
public class RelatedListBuilder implements XListView.XListViewListener {

    private static final int PAGE_SIZE = 20;

    protected final Activity activity;
    private final String criteria;
    private final String menuName;
    private final String entityName;
    private final String fieldNames;
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private final RowAdapter adapter = new RowAdapter();
    private String idFieldName;
    protected XListView listView;

    /** fieldNames joined by "@@@", the first one the row's title; null lists every field. */
    RelatedListBuilder(Activity activity, String criteria, String menuName, String entityName, String fieldNames) {
        this.activity = activity;
        this.criteria = criteria;
        this.menuName = menuName;
        this.entityName = entityName;
        this.fieldNames = fieldNames;
    }

    public View build() {
        listView = new XListView(activity, null);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object row = parent.getItemAtPosition(position);
                if (row != null) {
                    open((Map<String, String>) row);
                }
            }
        });
        load(0);
        return listView;
    }

    @Override
    public void onRefresh() {
        load(0);
    }

    @Override
    public void onLoadMore() {
        load(rows.size());
    }

    private void load(final int first) {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("fieldNames", fieldNames);
        params.put("criteria", criteria);
        params.put("firstResult", String.valueOf(first));
        params.put("maxResults", String.valueOf(PAGE_SIZE));
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                listView.stopRefresh();
                listView.stopLoadMore();
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(activity, JsonUtils.getErrorMessage(response));
                } else {
                    DynamicListViewJsonEntity page = JsonUtils.toDynamicListViewEntity(response);
                    idFieldName = page.getIdFieldName();
                    if (first == 0) {
                        rows.clear();
                    }
                    rows.addAll(page.getData());
                    if (page.getData().size() < PAGE_SIZE) {
                        listView.showNoMoreData();
                    } else {
                        listView.enableLoadMore();
                    }
                    adapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new CustomizableHomeNumber(menuName, rows.size()));
                }
                onLoaded();
            }
        });
    }

    /** The id of the record in the row. */
    protected String idOf(Map<String, String> row) {
        return row.get(idFieldName);
    }

    /** Opens the row's record; a tab whose records open nowhere leaves this as it is. */
    protected void open(Map<String, String> row) {
    }

    /** Called after each answer to a load, listed or refused. */
    protected void onLoaded() {
    }

    /** The fields shown for the row: those asked for, or else its own but ids, lookup ids and the organization. */
    private List<String> fields(Map<String, String> row) {
        List<String> fields = new ArrayList<String>();
        if (fieldNames != null) {
            for (String field : fieldNames.split("@@@")) {
                fields.add(field);
            }
        } else {
            for (String field : row.keySet()) {
                if (!field.equals(idFieldName) && !field.endsWith("-value") && !field.equals("organizationId")) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** A row: its first field as the title, the others under it. */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Map<String, String> getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            Map<String, String> row = rows.get(position);
            List<String> fields = fields(row);
            StringBuilder details = new StringBuilder();
            for (String field : fields.subList(Math.min(1, fields.size()), fields.size())) {
                String value = row.get(field);
                if (value != null && !value.isEmpty()) {
                    details.append(details.length() == 0 ? "" : "  ").append(value);
                }
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(fields.isEmpty() ? "" : row.get(fields.get(0)));
            ((TextView) view.findViewById(android.R.id.text2)).setText(details);
            return view;
        }
    }
}
