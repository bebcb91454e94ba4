package com.lordetor.android.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The attendance search's results: the signs of the person searched ("searchId") from
 * "searchStartDate" to "searchEndDate", only the abnormal ones when "unnormalSearch" is set, the
 * latest first. A tap on a sign-in or sign-out place shows it on the map.
 */
public class SignFragmentSearchResultActivity extends BaseActivity {

    private static final String FIELDS = "attendanceDate@@@startWorkTime@@@onPosition@@@onLngLat@@@endWorkTime@@@offPosition@@@offLngLat@@@status";

    private ListView listView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_search_result_activity);
        listView = (ListView) findViewById(R.id.sign_search_result_activity_listview);
        emptyView = findViewById(R.id.sign_search_result_activity_empty);
        findViewById(R.id.sign_search_result_activity_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadSigns(getIntent());
    }

    private void loadSigns(Intent intent) {
        String criteria = "owningUser = '" + intent.getStringExtra("searchId").replace("'", "''") + "' and attendanceDate >= '"
                + intent.getStringExtra("searchStartDate") + "' and attendanceDate <= '" + intent.getStringExtra("searchEndDate") + "'"
                + (intent.getBooleanExtra("unnormalSearch", false) ? " and status <> 1" : "") + " order by attendanceDate desc";
        RequestParams params = new RequestParams();
        params.put("firstResult", "0");
        params.put("maxResults", "100");
        params.put("entityName", "Attendance");
        params.put("fieldNames", FIELDS);
        params.put("criteria", criteria);
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(SignFragmentSearchResultActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }
                DynamicListViewJsonEntity signs = JsonUtils.toDynamicListViewEntity(response);
                DynamicListViewAdapter adapter = new DynamicListViewAdapter(SignFragmentSearchResultActivity.this, signs,
                        "SignResult$", R.layout.sign_search_result_item, null, null);
                Map<String, ItemClickListener> places = new HashMap<String, ItemClickListener>();
                places.put("SignResult$onPosition", new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, Map<String, String> sign) {
                        showPlace(sign.get("onLngLat"), "signIn", sign.get("onPosition"));
                    }
                });
                places.put("SignResult$offPosition", new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, Map<String, String> sign) {
                        showPlace(sign.get("offLngLat"), "signOut", sign.get("offPosition"));
                    }
                });
                adapter.setOnItemControlClickListenerMap(places);
                listView.setAdapter(adapter);
                emptyView.setVisibility(signs.getData().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Opens the map at "lat,lng"; a place not signed has none. */
    private void showPlace(String lngLat, String pointType, String pointName) {
        if (lngLat == null || lngLat.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, SignPositionMapActivity.class);
        intent.putExtra("lngLat", lngLat);
        intent.putExtra("pointType", pointType);
        intent.putExtra("pointName", pointName);
        startActivity(intent);
    }
}
