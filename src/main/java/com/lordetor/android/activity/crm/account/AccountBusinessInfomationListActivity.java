package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.HashMap;
import java.util.List;

/**
 * The companies the business registry found for an account name (businessResponse, from
 * MobileBusinessCircle/queryBusinessInfoList). Picking one fetches its registry entry with the
 * account fields it fills (MobileBusinessCircle/queryBusinessInfo) and returns it as
 * businessResponse with result 10004.
 */
public class AccountBusinessInfomationListActivity extends BaseActivity {

    private List<HashMap<String, String>> companies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_business_info_list_activity);
        findViewById(R.id.account_business_info_back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.account_business_info_title_tv)).setText(getIntent().getStringExtra("searchVal"));
        companies = JsonUtils.fromJson(getIntent().getStringExtra("businessResponse"),
                new TypeToken<List<HashMap<String, String>>>() { });
        ListView listView = (ListView) findViewById(R.id.account_business_info_list);
        listView.setAdapter(new SimpleAdapter(this, companies, android.R.layout.simple_list_item_2,
                new String[] {"name", "address"}, new int[] {android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(companies.get(position).get("id"));
            }
        });
    }

    private void choose(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        HttpUtils.post("MobileBusinessCircle/queryBusinessInfo", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountBusinessInfomationListActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }
                Intent result = new Intent();
                result.putExtra("businessResponse", response);
                setResult(10004, result);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        finish();
    }
}
