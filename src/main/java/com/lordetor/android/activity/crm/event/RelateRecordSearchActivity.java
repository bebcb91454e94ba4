/*
 * Lets the user pick one record of a related entity and returns it to the caller. The intent
 * carries a JSON list of entity descriptions; the first one is active at start, and the selector
 * popup can switch to another, which also clears the search box. Typing triggers searchRecords,
 * which posts a paged query to mobileApp/queryListView and rebuilds the list adapter.
 * Pull-to-refresh and load-more go through loadRecords, which sends the same query but resets or
 * advances pageOffset. Tapping a row finishes with result code 4002 and the record's id, entity
 * name, label and display text.
 */
package com.lordetor.android.activity.crm.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.account.RelateRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关联记录搜索页面
 */
public class RelateRecordSearchActivity extends BaseActivity implements XListView.XListViewListener {
    private XListView listView;
    /**
     * Replaced by every searchRecords response; loadRecords only feeds new data into whichever
     * instance is current.
     */
    private DynamicListViewAdapter adapter;
    /**
     * Rows currently shown; load-more appends to it and refresh replaces it.
     */
    private List<Map<String, String>> dataList;
    private List<RelateRecordEntity> relateRecords;
    /**
     * Describe the active entity: its name for the query, the row key holding the record id, its
     * display label, and comma-separated lists of fields to match against and to display.
     */
    private String entityName, entityIdField, entityLabel, searchFields, showFields;
    private ClearEditText searchBox;// 搜索框
    private TextView entityNameText;
    private LinearLayout selectorLayout;
    /**
     * Popup labels in relateRecords order, so a popup position indexes both lists alike.
     */
    private ArrayList<String> labelList;

    /**
     * Offset of the first row requested; reset to 0 by every new search and advanced by pageSize
     * on load-more.
     */
    private int pageOffset = 0;
    /**
     * Rows per request, and also the threshold for deciding whether another page may exist.
     */
    private int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relate_record_search_activity_layout);
        // initViews must run first because loadRelateRecords writes into entityNameText.
        // loadRelateRecords must precede searchRecords, which reads entityName, showFields and
        // searchFields.
        initViews();
        loadRelateRecords();

        initEntitySelector();
        initSearchBox();
        // An empty key yields the (1=1) criteria, so the first page lists all records of the
        // default entity.
        searchRecords("");
    }

    private void initViews() {

        listView = (XListView) findViewById(R.id.relate_record_search_activity_listview);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        selectorLayout = (LinearLayout) findViewById(R.id.relate_record_search_activity_entity_selector);
        entityNameText = (TextView) findViewById(R.id.relate_record_search_activity_entity_selector_name);
        searchBox = (com.lordetor.android.widget.ClearEditText) findViewById(R.id.relate_record_search_activity_layout_searchbox);
        ((ImageView) findViewById(R.id.relate_record_search_activity_back_img)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ActivityTransitions.exit(RelateRecordSearchActivity.this);
            }
        });
    }

    private void loadRelateRecords() {
        // The relateRecordList extra must hold a non-empty JSON array; its first entry becomes the
        // default entity, otherwise get(0) throws.
        relateRecords = JsonUtils.fromJson(getIntent().getStringExtra("relateRecordList"),
                new TypeToken<List<RelateRecordEntity>>() {
                });
        entityName = relateRecords.get(0).getEntity();
        entityIdField = relateRecords.get(0).getEntityId();
        entityLabel = relateRecords.get(0).getEntityLabel();
        searchFields = relateRecords.get(0).getSearchFields();
        showFields = relateRecords.get(0).getShowFields();
        entityNameText.setText(entityLabel);
        Map<String, String> relateRecordEntityMap = new HashMap<String, String>();
        for (RelateRecordEntity relateRecord : relateRecords) {
            relateRecordEntityMap.put(relateRecord.getEntityLabel(), relateRecord.getEntity());
        }
    }

    /**
     * 搜索内容编辑框初始化
     */
    private void initSearchBox() {
        searchBox = (com.lordetor.android.widget.ClearEditText) findViewById(R.id.relate_record_search_activity_layout_searchbox);
        searchBox.setFocusableInTouchMode(true);
        searchBox.requestFocus();
        // 点击编辑框
        searchBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the edit box still handle the touch itself after focus is
                // requested.
                searchBox.setFocusable(true);
                searchBox.setFocusableInTouchMode(true);
                searchBox.requestFocus();
                return false;
            }
        });

        InputMethodManager inputManager = (InputMethodManager) searchBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard right away, since the box has just requested focus.
        inputManager.showSoftInput(searchBox, 0);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据输入搜索相应的值
                boolean empty = TextUtils.isEmpty(s.toString());
                // Every text change restarts from the first page before searching.
                pageOffset = 0;
                searchRecords(empty ? "" : s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 点击实体选择器，弹出下拉选择框
     */
    private void initEntitySelector() {
        selectorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Labels are rebuilt on each click so that the popup positions line up with
                // relateRecords.
                labelList = new ArrayList<String>();
                for (RelateRecordEntity relateRecord : relateRecords) {
                    labelList.add(relateRecord.getEntityLabel());
                }
                QuickActionPopup.show(view.getContext(), view, labelList, null, new com.popup.menu.listener.ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String label = labelList.get(position);
                        // Matching is by label, so if two entities share a label the first one
                        // wins.
                        for (RelateRecordEntity relateRecord : relateRecords) {
                            if (label.equals(relateRecord.getEntityLabel())) {
                                entityNameText.setText(relateRecord.getEntityLabel());
                                entityName = relateRecord.getEntity();
                                entityIdField = relateRecord.getEntityId();
                                entityLabel = relateRecord.getEntityLabel();
                                searchFields = relateRecord.getSearchFields();
                                showFields = relateRecord.getShowFields();
                                pageOffset = 0;
                                // Clearing the box fires the text watcher from initSearchBox,
                                // which runs a fresh first-page search for the newly chosen
                                // entity.
                                searchBox.setText("");
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 根据关键字搜索相关的数据，然后填充到listview里面
     *
     * @param searchValue 关键字
     */
    private void searchRecords(final String searchValue) {
        RequestParams params = new RequestParams();
        params.put("firstResult", pageOffset);// 分页数据起始位
        params.put("maxResults", pageSize);// 分页数据大小
        params.put("entityName", entityName);
        params.put("fieldNames", showFields.replace(",", "@@@"));// 待查询的字段，以@@@分隔
        // criteria is a where-style clause built by buildCriteria from the active search fields
        // and the key.
        params.put("criteria", buildCriteria(searchFields, searchValue));

        HttpUtils.post("mobileApp/queryListView", params,
                new TextResponseHandler() {

                    @Override
                    public void onSuccess(String responseBody) {
                        // Each successful response installs a new adapter, so this path always
                        // shows a fresh first page rather than appending.
                        if (JsonUtils.isError(responseBody)) {
                            Toast.makeText(RelateRecordSearchActivity.this,
                                    getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                        } else {
                            // 列表项内容渲染函数
                            ItemBinder binder = new ItemBinder() {
                                @Override
                                public void bindView(int position, View view, ViewGroup viewGroup,
                                                                         Map<String, String> row) {
                                    TextView contentTextView = (TextView) view.findViewById(R.id.RelateRecord$tvContent);
                                    // Row text joins the values of the show fields with " | ";
                                    // e.g. fields "name,code" and a row {name=A, code=7} give "A |
                                    // 7".
                                    String[] shows = showFields.split(",");
                                    String content = "";
                                    for (String fieldName : shows) {
                                        if (content != "") {
                                            content = content + " | " + row.get(fieldName);
                                        } else {
                                            content = row.get(fieldName);
                                        }
                                    }
                                    contentTextView.setText(content);
                                }
                            };
                            // 后台返回的数据
                            DynamicListViewJsonEntity json = JsonUtils.toDynamicListViewEntity(responseBody);
                            // An empty result installs the no-data tip as the list's empty view.
                            if (json.getData().size() == 0) {
                                View noDataRemindView = getLayoutInflater().inflate(R.layout.page_no_data_tips, null);
                                TextView remindText = (TextView) noDataRemindView.findViewById(R.id.page_no_data_remind);
                                remindText.setText(R.string.current_no_data_relate_record);
                                listView.setEmptyView(noDataRemindView);
                            }

                            // Kept so that a later load-more in loadRecords can append to this
                            // same list.
                            dataList = json.getData();

                            // 填充到listview中
                            if (dataList.size() < pageSize) {
                                // A short page (fewer than 20 rows) means there is nothing further
                                // to load.
                                listView.showNoMoreData();
                            } else {
                                listView.enableLoadMore();
                            }
                            adapter = new DynamicListViewAdapter(RelateRecordSearchActivity.this,
                                    json, "RelateRecord$", R.layout.relate_record_list_item_view, null,
                                    null, binder);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            adapter.setOnItemClickListener(new ItemClickListener() {
                                @Override
                                public void onItemClick(View view, Map<String, String> row) {
                                    // Rebuilds the same " | "-joined text as bindView, so the
                                    // caller can display the chosen record.
                                    String[] shows = showFields.split(",");
                                    String content = "";
                                    for (String fieldName : shows) {
                                        if (content != "") {
                                            content = content + " | " + row.get(fieldName);
                                        } else {
                                            content = row.get(fieldName);
                                        }
                                    }
                                    Intent intent = new Intent();
                                    // The id is read from the row under entityIdField, the key
                                    // named by the active entity.
                                    intent.putExtra("relateRecordId", row.get(entityIdField));
                                    intent.putExtra("relateRecordEntityLabel", entityLabel);
                                    intent.putExtra("relateRecordEntityName", entityName);
                                    intent.putExtra("relateRecordContent", content);
                                    // Result code 4002 tells the calling activity that a record
                                    // was chosen and the extras are filled.
                                    setResult(4002, intent);
                                    finish();
                                    ActivityTransitions.exit(RelateRecordSearchActivity.this);
                                }
                            });
                        }
                    }
                });
    }

    private String buildCriteria(String searchField, String searchKey) {
        // One like clause is built per search field, the clauses are joined with or, and
        // String.format then fills the key into every clause. E.g. fields "name,code" with key
        // "ab" give " (name like '%ab%') or (code like '%ab%')": %% becomes a literal percent sign
        // and %1$s becomes the key.
        String[] searchFields = searchField.split(",");
        String cri = "";// like查询
        for (String s : searchFields) {
            if (cri != "") {
                cri += " or (" + s + " like '%%%1$s%%')";
            } else {
                cri += " (" + s + " like '%%%1$s%%')";
            }
        }
        if (!TextUtils.isEmpty(searchKey)) {
            // 转义单引号，避免关键字改变查询条件
            cri = String.format(cri, searchKey.replace("'", "''"));
        } else {
            // With no key, the criteria matches every record.
            cri = "(1=1)";
        }
        return cri;
    }

    @Override
    public void onRefresh() {
        loadRecords(false);
    }

    @Override
    public void onLoadMore() {
        loadRecords(true);
    }

    private void loadRecords(final boolean isLoadMore) {
        // Load-more advances by one page (0, 20, 40, ...), while refresh returns to the first
        // page; both reuse the current search text and entity.
        if (isLoadMore) {
            pageOffset += pageSize;
        } else {
            pageOffset = 0;
        }
        RequestParams params = new RequestParams();
        params.put("firstResult", pageOffset);// 分页数据起始位
        params.put("maxResults", pageSize);// 分页数据大小
        params.put("entityName", entityName);
        params.put("fieldNames", showFields.replace(",", "@@@"));// 待查询的字段，以@@@分隔
        params.put("criteria", buildCriteria(searchFields, searchBox.getText().toString()));

        HttpUtils.post("mobileApp/queryListView", params,
                new TextResponseHandler() {

                    @Override
                    public void onSuccess(String responseBody) {
                        if (JsonUtils.isError(responseBody)) {
                            Toast.makeText(RelateRecordSearchActivity.this,
                                    getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                        } else {
                            DynamicListViewJsonEntity json = JsonUtils.toDynamicListViewEntity(responseBody);
                            // Load-more appends to dataList and pushes the whole list to the
                            // adapter; refresh replaces the list instead.
                            if (isLoadMore) {
                                // 如果listView的数据小于需要的数据，则不会出现加载更多
                                if (json.getData().size() < pageSize) {
                                    ToastUtils.show(RelateRecordSearchActivity.this, "加载完毕");
                                    listView.showNoMoreData();
                                }
                                // dataList holds the rows from searchRecords or the last refresh,
                                // so the new page lands after the rows already shown.
                                dataList.addAll(json.getData());
                                adapter.setNewData(dataList);
                                refreshListView();
                            } else {
                                // 如果listView的数据小于需要的数据，则不会出现加载更多
                                if (json.getData().size() >= pageSize) {
                                    listView.enableLoadMore();
                                }
                                ToastUtils.show(RelateRecordSearchActivity.this,
                                        R.string.is_new_already);
                                dataList = json.getData();
                                // adapter is null until the first searchRecords response has
                                // arrived, so a refresh before then only updates dataList.
                                if (adapter != null) {
                                    adapter.setNewData(dataList);
                                }
                                refreshListView();
                                // 如果listView的数据小于需要的数据，则不会出现加载更多
                                if (json.getData().size() == pageSize) {
                                    listView.enableLoadMore();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * do things :<br/>
     * list refresh when load or refresh finished;stop list loading state
     * otherwise it still loading
     */
    private void refreshListView() {
        // refresh list
        listView.stopRefresh();
        // Both stop calls run whichever gesture finished, so a single helper serves refresh and
        // load-more alike.
        listView.stopLoadMore();
        // set refresh time
        listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }
}
