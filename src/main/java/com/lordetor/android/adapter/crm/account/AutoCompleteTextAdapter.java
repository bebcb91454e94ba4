package com.lordetor.android.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.model.crm.lookup.LookupListItem;
import com.lordetor.android.model.crm.lookup.LookupListItemField;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggestions of existing accounts for a typed name (mobileApp/lookupShowListSearch): each row
 * shows the account's name and keeps all its fields, as {"fields":[{fieldName, value}]}, in a
 * hidden text for the one who picks it.
 */
public class AutoCompleteTextAdapter extends DynamicAdapter implements Filterable {

    public AutoCompleteTextAdapter(Context context) {
        super(context, new ArrayList<LookupListItem>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.auto_complete_textview_item, parent, false);
        List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
        for (LookupListItemField field : getItem(position).getFields()) {
            if (field.getIsShowField()) {
                ((TextView) view.findViewById(R.id.auto_complete_textview_label)).setText(field.getFieldValue());
            }
            Map<String, String> item = new HashMap<String, String>();
            item.put("fieldName", field.getFieldName());
            item.put("value", field.getFieldValue());
            fields.add(item);
        }
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("fields", fields);
        ((TextView) view.findViewById(R.id.auto_complete_textview_all_fields_data)).setText(JsonUtils.toJson(record));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null) {
                    search(constraint.toString());
                }
            }
        };
    }

    private void search(String text) {
        RequestParams params = new RequestParams();
        params.put("lookupEntity", "Account");
        params.put("lookupShowFields", "accountName,phone");
        params.put("searchText", text);
        params.put("firstResult", "0");
        params.put("maxResults", "10");
        HttpUtils.post("mobileApp/lookupShowListSearch", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isEmpty(response) && !JsonUtils.isError(response)) {
                    items.clear();
                    items.addAll(JsonUtils.fromJson(response, new TypeToken<List<LookupListItem>>() { }));
                    notifyDataSetChanged();
                }
            }
        });
    }
}
