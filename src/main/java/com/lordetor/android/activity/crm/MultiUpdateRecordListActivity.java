/*
 * Shows records from the launching intent as a list where the user checks one row, then returns
 * that record's objectId to the caller. onCreate inflates the layout and binds the views before
 * loadData, which parses the intent's responseData JSON into column titles and row maps for the
 * adapter. A row tap marks that position as checked in the adapter. Save sends back the checked
 * row's objectId with the flow extras as RESULT_OK, or shows a toast if no row is checked. Back
 * closes the screen without setting a result.
 */
package com.lordetor.android.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.crm.MultiUpdateRecordListAdapter;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiUpdateRecordListActivity extends BaseActivity {

    private ListView listView;
    private Button saveButton;
    private ImageView backImage;
    /**
     * Starts empty so the adapter still gets non-null data when responseData lacks the expected
     * keys.
     */
    private Map<String,String> titleMap = new HashMap<String ,String>();
    private List<HashMap<String,String>> records = new ArrayList<HashMap<String,String>>();
    private MultiUpdateRecordListAdapter adapter;
    private String flowEntityName;
    private String flowStepId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_update_record_list_activity);
        // Must run before loadData, because loadData sets the adapter on listView.
        initViews();
        loadData();
    }

    private void initViews(){
        listView = (ListView) findViewById(R.id.multi_update_record_list_activity_listview);
        saveButton = (Button) findViewById(R.id.multi_update_record_list_activity_save_btn);
        backImage = (ImageView) findViewById(R.id.multi_update_record_list_activity_back_img);
        // Both clicks go to this activity's onClick below.
        saveButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }


    private void loadData(){
        Intent intent = getIntent();
        // The flow extras are kept only to echo them back in the result intent.
        flowEntityName = intent.getStringExtra("flowEntityName");
        flowStepId = intent.getStringExtra("flowStepId");

        String responseData = intent.getStringExtra("responseData");

        // Both keys are required; if either is missing, the list shows no rows.
        if(JsonUtils.hasKey(responseData,"title") && JsonUtils.hasKey(responseData,"records")){
            String titleStr = JsonUtils.getValue(responseData, "title");
            String recordsStr = JsonUtils.getValue(responseData, "records");

            titleMap = JsonUtils.toMap(titleStr);
            records = JsonUtils.fromJson(recordsStr,new TypeToken<List<HashMap<String,String>>>(){});

            for(int i=0;i<records.size();i++){

            }
        }

        adapter = new MultiUpdateRecordListAdapter(this,records,titleMap);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row in the adapter, then redraws so the checked state shows.
                adapter.setCheckedPosition(position);
                adapter.notifyDataSetChanged();
                HashMap<String,String> item = (HashMap<String,String>)adapter.getItem(position);
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.multi_update_record_list_activity_back_img:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                ActivityTransitions.exit(this);
                break;
            case R.id.multi_update_record_list_activity_save_btn:
                HashMap<String,String> data = adapter.getCheckedData();
                // A null or empty map means no row has been checked yet.
                if(data != null && data.size() > 0){
                    Intent intent = new Intent();
                    // Only objectId is taken from the checked record's map.
                    intent.putExtra("objectId",data.get("objectId"));
                    intent.putExtra("flowEntityName",flowEntityName);
                    intent.putExtra("flowStepId",flowStepId);
                    setResult(RESULT_OK, intent);
                    finish();
                    ActivityTransitions.exit(this);
                }else{
                    Toast.makeText(this,"至少选择一条记录",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
