package com.lordetor.android.activity.crm.lookup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.model.crm.lookup.LookupListItem;
import com.lordetor.android.model.crm.lookup.LookupListItemField;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks several records for a multi-record reference field (mobileApp/lookupShowListSearch,
 * narrowed by the search box and the field's cascade filter). 确定 returns 2031 with the field,
 * the ids and the names picked.
 */
public class MultipleReferenceListActiviry extends BaseActivity {

    private ListView listView;
    private List<LookupListItem> items = new ArrayList<LookupListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_reference_list_activity);
        listView = (ListView) findViewById(R.id.multiple_reference_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.multiple_reference_back_btn).setOnClickListener(this);
        findViewById(R.id.multiple_reference_ok_btn).setOnClickListener(this);
        ((ClearEditText) findViewById(R.id.multiple_reference_search_box)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        search("");
    }

    private void search(String text) {
        Intent intent = getIntent();
        RequestParams params = new RequestParams();
        params.put("lookupEntity", intent.getStringExtra("lookupEntity"));
        params.put("lookupShowFields", intent.getStringExtra("lookupShowFields"));
        params.put("cascadeQuery", intent.getStringExtra("relationField"));
        params.put("searchText", text);
        params.put("firstResult", "0");
        params.put("maxResults", "100");
        HttpUtils.post("mobileApp/lookupShowListSearch", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isEmpty(response) || JsonUtils.isError(response)) {
                    ToastUtils.show(MultipleReferenceListActiviry.this, "数据获取失败");
                    return;
                }
                items = JsonUtils.fromJson(response, new TypeToken<List<LookupListItem>>() { });
                List<String> names = new ArrayList<String>();
                for (LookupListItem item : items) {
                    names.add(value(item, false));
                }
                listView.clearChoices();
                listView.setAdapter(new ArrayAdapter<String>(MultipleReferenceListActiviry.this,
                        android.R.layout.simple_list_item_multiple_choice, names));
            }
        });
    }

    /** The record's id, or the text the field shows. */
    private static String value(LookupListItem item, boolean id) {
        String value = "";
        for (LookupListItemField field : item.getFields()) {
            if (id ? field.getIsEntityPrimaryKey() : field.getIsShowField()) {
                value = field.getFieldValue();
            }
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.multiple_reference_ok_btn) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < items.size(); i++) {
                if (checked.get(i)) {
                    ids.add(value(items.get(i), true));
                    names.add(value(items.get(i), false));
                }
            }
            Intent result = new Intent();
            result.putExtra("field", getIntent().getStringExtra("field"));
            result.putStringArrayListExtra("idValue", ids);
            result.putStringArrayListExtra("fieldValue", names);
            result.putExtra("entityName", getIntent().getStringExtra("EntityName"));
            result.putExtra("backfillData", new HashMap<String, String>());
            setResult(2031, result);
        }
        finish();
    }
}
