package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.adapter.CustomizableListViewAdapter;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.model.CustomizableListViewJsonEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.Map;

/**
 * The records of any other entity (extra "entityName"), newest first, laid out as the server lays
 * out its list (mobileApp/queryCustomizableListView), 20 at a time. A tap opens a record's home
 * page, "+" a new record's form; the list is read again on return.
 */
public class CustomizeActivity extends BaseActivity implements XListView.XListViewListener {

    private static final int PAGE_SIZE = 20;

    private String entityName;
    private XListView listView;
    private TextView titleText;
    private CustomizableListViewJsonEntity list;
    private CustomizableListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customize_activity);
        entityName = getIntent().getStringExtra("entityName");
        titleText = (TextView) findViewById(R.id.customize_activity_title);
        listView = (XListView) findViewById(R.id.customize_activity_lv);
        listView.setEmptyView(findViewById(R.id.customize_activity_empty));
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        findViewById(R.id.customize_activity_back_btn).setOnClickListener(this);
        findViewById(R.id.customize_activity_add_btn).setOnClickListener(this);
        load(0);
    }

    @Override
    public void onRefresh() {
        load(0);
    }

    @Override
    public void onLoadMore() {
        load(list == null ? 0 : list.getData().size());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.customize_activity_back_btn) {
            finish();
        } else if (v.getId() == R.id.customize_activity_add_btn) {
            Intent intent = new Intent(this, GenericActivity.class);
            intent.putExtra("entityName", entityName);
            intent.putExtra("pageStatus", "NEWPAGE");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        load(0);
    }

    /** The page from the first row on; the first page replaces the list. */
    private void load(final int first) {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("criteria", "(1=1) order by createdOn desc");
        params.put("firstResult", String.valueOf(first));
        params.put("maxResults", String.valueOf(PAGE_SIZE));
        HttpUtils.post("mobileApp/queryCustomizableListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content) || JsonUtils.hasKey(content, "layoutError")) {
                    ToastUtils.show(CustomizeActivity.this, R.string.backend_data_request_fail);
                    return;
                }
                CustomizableListViewJsonEntity page = JsonUtils.parseListViewEntity(content);
                if (first == 0) {
                    list = page;
                    titleText.setText(page.getEntityLabel());
                    adapter = new CustomizableListViewAdapter(CustomizeActivity.this, list, new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, Map<String, String> row) {
                            Intent intent = new Intent(CustomizeActivity.this, GenericHomePageActivity.class);
                            intent.putExtra("entityName", entityName);
                            intent.putExtra("entityId", row.get(list.getIdFieldName()));
                            startActivityForResult(intent, 2);
                        }
                    }, null, false, true);
                    listView.setAdapter(adapter);
                } else {
                    list.getData().addAll(page.getData());
                    adapter.notifyDataSetChanged();
                }
                listView.pageLoaded(page.getData().size(), PAGE_SIZE);
            }
        });
    }
}
