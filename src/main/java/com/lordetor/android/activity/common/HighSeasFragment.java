package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * The account pool: the accounts in the high seas (entity AccountPool) by name, each with its high
 * sea and whether it is claimed, a page of 20 at a time. A tap opens the pool account's home page,
 * where it is picked up, released or taken out; the list is read again whenever it shows.
 */
public class HighSeasFragment extends Fragment implements XListView.XListViewListener {

    private static final int PAGE_SIZE = 20;

    private XListView listView;
    private DynamicListViewAdapter adapter;
    private final DynamicListViewJsonEntity entity = new DynamicListViewJsonEntity();
    private final List<Map<String, String>> rows = entity.getData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.high_seas_fragment, container, false);
        view.findViewById(R.id.high_seas_fragment_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        listView = (XListView) view.findViewById(R.id.high_seas_fragment_lv);
        listView.setEmptyView(view.findViewById(R.id.high_seas_fragment_empty));
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        adapter = new DynamicListViewAdapter(getActivity(), entity, "HighSea$", R.layout.high_seas_item, null, null);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, Map<String, String> row) {
                Intent intent = new Intent(getActivity(), GenericHomePageActivity.class);
                intent.putExtra("entityName", "AccountPool");
                intent.putExtra("entityId", row.get("accountId"));
                startActivity(intent);
            }
        });
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRefresh() {
        load(0);
    }

    @Override
    public void onLoadMore() {
        load(rows.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        load(0);
    }

    /** The page of pool accounts from the first row on; the first page replaces the list. */
    private void load(final int first) {
        RequestParams params = new RequestParams();
        params.put("entityName", "AccountPool");
        params.put("fieldNames", "accountName@@@owningHighSea@@@applyStatus");
        params.put("criteria", "(1=1) order by accountName asc");
        params.put("firstResult", String.valueOf(first));
        params.put("maxResults", String.valueOf(PAGE_SIZE));
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(getActivity(), R.string.backend_data_request_fail);
                    return;
                }
                List<Map<String, String>> page = JsonUtils.toDynamicListViewEntity(content).getData();
                if (first == 0) {
                    rows.clear();
                }
                rows.addAll(page);
                adapter.setNewData(rows);
                listView.pageLoaded(page.size(), PAGE_SIZE);
            }
        });
    }
}
