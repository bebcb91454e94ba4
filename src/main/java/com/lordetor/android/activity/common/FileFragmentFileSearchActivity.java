package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the knowledge base's documents by name as it is typed; a tap opens the document.
 */
public class FileFragmentFileSearchActivity extends BaseActivity implements TextWatcher {

    private ListView listView;
    private List<Map<String, String>> documents = new ArrayList<Map<String, String>>();
    private int searchSequence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_fragment_file_search_activity);
        findViewById(R.id.file_fragment_file_search_back_btn).setOnClickListener(this);
        ((EditText) findViewById(R.id.file_fragment_file_search_edit)).addTextChangedListener(this);
        listView = (ListView) findViewById(R.id.file_fragment_file_search_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileDownloader.openFile(documents.get(position).get("documentFileUrl"));
            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int sequence = ++searchSequence;
        RequestParams params = new RequestParams();
        params.put("entityName", "Document");
        params.put("fieldNames", "documentFileName@@@documentFileUrl");
        params.put("criteria", "documentFileName like '%" + s.toString().replace("'", "''") + "%' order by documentFileName");
        params.put("firstResult", "0");
        params.put("maxResults", "50");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (sequence != searchSequence) {
                    return;
                }
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(FileFragmentFileSearchActivity.this, R.string.request_data_wrong);
                    return;
                }
                documents = JsonUtils.toDynamicListViewEntity(content).getData();
                List<String> names = new ArrayList<String>();
                for (Map<String, String> document : documents) {
                    names.add(document.get("documentFileName"));
                }
                listView.setAdapter(new ArrayAdapter<String>(FileFragmentFileSearchActivity.this, android.R.layout.simple_list_item_1, names));
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
