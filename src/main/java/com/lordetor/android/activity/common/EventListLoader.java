package com.lordetor.android.activity.common;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.crm.dynamic.FreshDetailActivity;
import com.lordetor.android.activity.crm.event.EventSearchActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.Map;

/**
 * Runs a follow-up list's query (mobileApp/queryListView with the fragment's request) and shows its
 * page in the fragment's list: a row a record, a tap opens its detail (a feed's, or a follow-up's)
 * for the fragment's result. Pulling refreshes the first page, "more" adds the next one.
 */
public class EventListLoader {

    private static final int PAGE_SIZE = 20;

    private final MainWorkActivity host;
    private final RequestParams params;
    private final String entityName;
    private final View rootView;
    private EventListInformationFragment fragment;
    private DynamicListViewJsonEntity entity;
    private DynamicListViewAdapter adapter;

    public EventListLoader(MainWorkActivity host, RequestParams params, String entityName, String orderBy, View rootView) {
        this.host = host;
        this.params = params;
        this.entityName = entityName;
        this.rootView = rootView;
    }

    public void setFragment(EventListInformationFragment fragment) {
        this.fragment = fragment;
    }

    /** The first page into a new adapter of the fragment's list; the list. */
    public XListView create() {
        final XListView listView = (XListView) rootView.findViewById(R.id.event_list_information_lv);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                fragment.setPageOffset(0);
                params.put("firstResult", "0");
                bind(adapter, listView);
            }

            @Override
            public void onLoadMore() {
                fragment.setPageOffset(fragment.getPageOffset() + PAGE_SIZE);
                params.put("firstResult", String.valueOf(fragment.getPageOffset()));
                query(new Page() {
                    @Override
                    public void show(DynamicListViewJsonEntity page) {
                        entity.getData().addAll(page.getData());
                        adapter.setNewData(entity.getData());
                        listView.pageLoaded(page.getData().size(), PAGE_SIZE);
                    }
                });
            }
        });
        query(new Page() {
            @Override
            public void show(DynamicListViewJsonEntity page) {
                entity = page;
                adapter = new DynamicListViewAdapter(host, page, "event_list_item_", R.layout.event_list_information_item, null, null, new ItemBinder() {
                    @Override
                    public void bindView(int position, View view, ViewGroup parent, Map<String, String> row) {
                        ((TextView) view.findViewById(R.id.event_list_item_content)).setText(EventSearchActivity.reportText(host, row.get("freshType"), row.get("content")));
                    }
                });
                adapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, Map<String, String> row) {
                        Intent intent = new Intent(host, "Feed".equals(entityName) ? FreshDetailActivity.class : EventViewGraphActivity.class);
                        intent.putExtra("activityId", row.get("activityId"));
                        intent.putExtra("systemType", Integer.parseInt(row.get("systemTypeCode")));
                        intent.putExtra("eventMsgParam", "eventCheckParam");
                        fragment.startActivityForResult(intent, 1020);
                    }
                });
                fragment.setJsonEntity(page);
                fragment.setAdapter(adapter);
                listView.setAdapter(adapter);
                listView.pageLoaded(page.getData().size(), PAGE_SIZE);
            }
        });
        return listView;
    }

    /** The rows the request selects, shown instead in the adapter. */
    public void bind(final DynamicListViewAdapter adapter, final XListView listView) {
        query(new Page() {
            @Override
            public void show(DynamicListViewJsonEntity page) {
                entity = page;
                fragment.setJsonEntity(page);
                adapter.setNewData(page.getData());
                listView.pageLoaded(page.getData().size(), PAGE_SIZE);
            }
        });
    }

    /** What is done with an answered page. */
    private interface Page {
        void show(DynamicListViewJsonEntity page);
    }

    private void query(final Page page) {
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(host, R.string.request_data_wrong);
                } else {
                    page.show(JsonUtils.toDynamicListViewEntity(content));
                }
            }
        });
    }
}
