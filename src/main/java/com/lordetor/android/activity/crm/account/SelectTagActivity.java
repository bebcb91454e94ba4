package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag picker: lists the record's tags (extra "tags", joined by commas) ticked; a new tag can be
 * typed in and a tag unticked. Done answers result 2005 with the ticked "tags", joined by commas,
 * and the "entityName" it was given.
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
        addTags(getIntent().getStringExtra("tags"));
        findViewById(R.id.select_tag_activity_back).setOnClickListener(this);
        findViewById(R.id.select_tag_activity_add).setOnClickListener(this);
        findViewById(R.id.select_tag_activity_done).setOnClickListener(this);
    }

    /** Adds the tags of a comma list that are not listed yet, ticked. */
    private void addTags(String joined) {
        for (String tag : joined == null ? new String[0] : joined.split(",")) {
            tag = tag.trim();
            if (!tag.isEmpty() && !tags.contains(tag)) {
                tags.add(tag);
                adapter.notifyDataSetChanged();
                tagList.setItemChecked(tags.size() - 1, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_tag_activity_add) {
            addTags(tagInput.getText().toString());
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
