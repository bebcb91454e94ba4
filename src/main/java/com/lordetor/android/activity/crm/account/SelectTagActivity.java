package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tag picker: lists the record's tags (extra "tags", joined by commas) ticked and the tags other
 * records of the entity (extra "entityName") carry; a new tag can be typed in. Done answers result
 * 2005 with the ticked "tags", joined by commas, and the "entityName".
 */
public class SelectTagActivity extends BaseActivity {

    private final List<String> tags = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private ListView tagList;
    private EditText tagInput;
    private String entityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tag_activity);
        entityName = getIntent().getStringExtra("entityName");
        tagList = (ListView) findViewById(R.id.select_tag_activity_list);
        tagInput = (EditText) findViewById(R.id.select_tag_activity_input);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, tags);
        tagList.setAdapter(adapter);
        addTags(getIntent().getStringExtra("tags"), true);
        findViewById(R.id.select_tag_activity_back).setOnClickListener(this);
        findViewById(R.id.select_tag_activity_add).setOnClickListener(this);
        findViewById(R.id.select_tag_activity_done).setOnClickListener(this);
        loadUsedTags();
    }

    /** Adds the tags of a comma list not listed yet, ticked or not. */
    private void addTags(String joined, boolean checked) {
        for (String tag : joined == null ? new String[0] : joined.split(",")) {
            tag = tag.trim();
            if (!tag.isEmpty() && !tags.contains(tag)) {
                tags.add(tag);
                adapter.notifyDataSetChanged();
                tagList.setItemChecked(tags.size() - 1, checked);
            }
        }
    }

    private void loadUsedTags() {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("fieldNames", "tags");
        params.put("criteria", "tags <> ''");
        params.put("firstResult", "0");
        params.put("maxResults", "200");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    return;
                }
                for (Map<String, String> record : JsonUtils.toDynamicListViewEntity(content).getData()) {
                    addTags(record.get("tags"), false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_tag_activity_add) {
            addTags(tagInput.getText().toString(), true);
            tagInput.setText("");
        } else if (v.getId() == R.id.select_tag_activity_done) {
            StringBuilder chosen = new StringBuilder();
            for (int i = 0; i < tags.size(); i++) {
                if (tagList.isItemChecked(i)) {
                    chosen.append(chosen.length() > 0 ? "," : "").append(tags.get(i));
                }
            }
            Intent result = new Intent();
            result.putExtra("tags", chosen.toString());
            result.putExtra("entityName", entityName);
            setResult(2005, result);
            finish();
        } else {
            finish();
        }
    }
}
