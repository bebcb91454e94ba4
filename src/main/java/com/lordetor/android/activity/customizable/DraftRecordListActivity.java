/*
 * Shows the user's saved drafts in a pull-to-refresh list and lets each one be reopened in a
 * matching create page or deleted. Every load goes through loadDrafts, which posts
 * draft/draftList, resets offset unless appending, switches between the list and the empty layout,
 * creates the adapter once, and then appends to or replaces its data. onCreate checks privileges,
 * loads the first page and binds listeners. onResume reloads with fromResume set so the "already
 * latest" toast is skipped, and a successful delete reloads the same way. onRefresh and onLoadMore
 * come from the XListView callbacks and pick the replace or append path.
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.dialog.listener.ConfirmCallback;
import com.popup.menu.listener.ItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.account.ContactDetailActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.pushchat.ui.dialog.AlertDialogHelper;
import com.lordetor.android.adapter.crm.DraftRecordAdapter;
import com.lordetor.android.model.generic.DraftRecordEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements XListViewListener so the list's pull-down and load-more gestures call onRefresh and
 * onLoadMore.
 */
public class DraftRecordListActivity extends BaseActivity implements XListView.XListViewListener {

	private XListView listView;
	private Button rightButton;
	private ImageView backButton;
	private TextView titleText;
	private LinearLayout emptyLayout;
	private List<DraftRecordEntity> draftList;
	private DraftRecordAdapter draftAdapter;
	
	/**
	 * Reset to 0 on every non-append load and raised by pageSize after each load that reaches the
	 * adapter.
	 */
	private int offset=0;
	private int pageSize=10;
	/**
	 * Set when the list reloads after a resume or a delete; it only suppresses the "already
	 * latest" toast on the refresh path.
	 */
	private boolean fromResume=false;
    /**
     * Filled asynchronously by checkPrivileges; both stay false until the server answers with a
     * granted flag.
     */
    private boolean canCreateAccount;
    private boolean canCreateContact;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draft_record_list_view_activity);
		// The privilege request runs alongside the draft request; its answer only sets the two
		// flags.
		checkPrivileges();
		initViews();
		
		//通过后台接口第一次初始化最初的数据
		loadFirstPage();

		// 绑定控件事件
		bindListeners();
	}
	

	private void initViews(){

		listView=(XListView) findViewById(R.id.draft_record_list_view_activity_listview);
        listView.setPullRefreshEnable(true);
        // Load-more is switched off here, so the append path runs only if the list still calls
        // onLoadMore.
        listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		titleText= (TextView) findViewById(R.id.draft_record_list_view_activity_title_tv);
		backButton= (ImageView) findViewById(R.id.draft_record_list_view_activity_back_btn);
		rightButton=(Button) findViewById(R.id.draft_record_list_view_activity_right_btn);
		emptyLayout=(LinearLayout)findViewById(R.id.draft_record_list_view_activity_no_data_view_layout);
	}
	
	/**
	 * 第一次加载页面
	 */
	private void loadFirstPage(){
        fromResume=false;
		loadDrafts(false,true);
	}
	
	/**
	 * 加载草稿箱
	 * @param fromAddition 是否从增补下一页进入
	 * @param isFirstPage 是否是第一次加载列表
	 */
	private void loadDrafts(final boolean fromAddition,final boolean isFirstPage){
		
		if(!fromAddition){ //非增补加载时重置为0
			offset=0;
		}
		// Posts with no parameters; the response alone decides which drafts come back.
		HttpUtils.post("draft/draftList", null, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.log("draftList", content);
				if (JsonUtils.isError(content)) {
					DialogUtils.dismissLoadingDialog();
					Toast.makeText(DraftRecordListActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					// A null parse result becomes an empty list, so later size checks never see
					// null.
					draftList = JsonUtils.fromJson(content, new TypeToken<List<DraftRecordEntity>>(){});
					if (draftList == null) {
						draftList = new ArrayList<DraftRecordEntity>();
					}
					// Any non-addition load switches to the empty layout. It returns before the
					// adapter is created and before the loading dialog is dismissed.
					if (!fromAddition&&draftList!=null&&draftList.size()==0) {
						listView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						finishListRefresh();
						return ;
					}else{
						listView.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.GONE);
					}
					// For example, the first load moves offset from 0 to 10; a refresh resets it
					// to 0 and raises it to 10 again.
					offset=offset+pageSize;// 每次加载后增加页码偏移量
					// Created once from the first list that gets this far; later loads reach the
					// adapter through load or refresh.
					if(draftAdapter==null){
						draftAdapter = new DraftRecordAdapter(DraftRecordListActivity.this,draftList);
                    }
					// Registered again on every load that reaches this point.
					draftAdapter.setOnItemClickListener(new DraftRecordAdapter.ItemClickListener() {
						@Override
						public void onItemClick(final View v, final DraftRecordEntity entity) {
                            // The popup shows these two labels; the tapped position indexes this
                            // list and the label text picks the action.
                            final ArrayList<String> list = new ArrayList<String>();
                            list.add(getString(R.string.edit_record));
                            list.add(getString(R.string.event_view_graph_activity_edit_delete));

                            QuickActionPopup.show(v.getContext(), v, list, null, new ItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String action = list.get(position);
                                    if (action.equals(getString(R.string.edit_record))) {
                                        String entityName = entity.getEntityName();
                                        // Names with the "e__" prefix go to GenericActivity, as
                                        // does any name that matches no branch, including null.
                                        if (entityName != null && entityName.startsWith("e__")) {
                                            Intent intent = new Intent(DraftRecordListActivity.this, GenericActivity.class);
                                            intent.putExtra("entityName", entityName);
                                            intent.putExtra("pageStatus", "NEWPAGE");
                                            // Every branch opens its target in NEWPAGE mode with
                                            // the draft entity itself as draftRecordData.
                                            intent.putExtra("draftRecordData", entity);
                                            startActivity(intent);
                                        } else if (entityName != null && "Account".equals(entityName)) {
                                            Intent intent = new Intent(DraftRecordListActivity.this, AccountContactCompositeCreateActivity.class);
                                            intent.putExtra("pageStatus", "NEWPAGE");
                                            intent.putExtra("initFormAccountListFlag", "false");
                                            intent.putExtra("draftRecordData", entity);
                                            startActivity(intent);
                                        } else if (entityName != null && "Contact".equals(entityName)) {
                                            Intent intent = new Intent(DraftRecordListActivity.this, ContactDetailActivity.class);
                                            intent.putExtra("pageStatus", "NEWPAGE");
                                            intent.putExtra("draftRecordData", entity);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(DraftRecordListActivity.this, GenericActivity.class);
                                            intent.putExtra("entityName", entityName);
                                            intent.putExtra("pageStatus", "NEWPAGE");
                                            intent.putExtra("draftRecordData", entity);
                                            startActivity(intent);
                                        }
                                    } else if (action.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
                                        // Delete asks for confirmation first, and the list reloads
                                        // only after the server accepts the removal.
                                        deleteDraft(entity.getDraftId());
                                    }
                                }
                            });
                        }
					});
					// The adapter is attached only on the first load that gets this far.
					if(listView.getAdapter()==null){
						listView.setAdapter(draftAdapter);
					}
					// First-page loads take the else branch and only replace the data; later loads
					// either append (load more) or replace (refresh). draftList cannot be null
					// here after the substitution above.
					if(!isFirstPage&&draftList!=null){
                        if(fromAddition){ //增补下一页
                            // An empty append page shows a hint and the no-more footer, then
                            // returns before the loading dialog is dismissed.
                            if(draftList.size()==0){
                                ToastUtils.show(DraftRecordListActivity.this, R.string.event_list_inform_more_data);
                                finishListRefresh();
                                listView.showNoMoreData();
                                return;
                            }else{
                                Toast.makeText(DraftRecordListActivity.this,"加载完成",Toast.LENGTH_LONG).show();
                                draftAdapter.load(draftList);
                                finishListRefresh();
                                // A short page marks the end: for example 7 new drafts with
                                // pageSize 10 shows the no-more footer.
                                if(draftList.size()<pageSize){
                                    listView.showNoMoreData();
                                }
                            }
                        }else{//刷新
                            // Returning to the page or deleting a draft sets fromResume, so that
                            // reload shows no "already latest" toast.
                            if(!fromResume) {//不是从草稿里返回的才显示提示语
                                ToastUtils.show(DraftRecordListActivity.this, R.string.is_new_already);
                            }
							draftAdapter.refresh(draftList);
                            finishListRefresh();
                            if(draftList.size()<pageSize){
                                listView.showNoMoreData();
                            }
						}
						DialogUtils.dismissLoadingDialog();
					}else{
                        // First-page path: no toast and no finishListRefresh, only new data and
                        // the end-of-list check.
                        draftAdapter.refresh(draftList);
						DialogUtils.dismissLoadingDialog();
                        if(draftList.size()<pageSize){
                            listView.showNoMoreData();
                        }
					}
				}
			}
		});
	}

	/**
	 * 删除草稿记录
	 * @param draftId
	 */
	private void deleteDraft(final String draftId){
        // Nothing is sent until the user confirms in this dialog.
        AlertDialogHelper.showConfirmDialog(DraftRecordListActivity.this, "确定要删除当前草稿记录？", 20,"确定", "取消",
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        RequestParams params = new RequestParams();
                        params.put("draftId",draftId);
                        HttpUtils.post("draft/removeDraft", params, new TextResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                LogUtils.log("removeDraft", content);
                                if (JsonUtils.isError(content)) {
                                    ToastUtils.show(DraftRecordListActivity.this,getString(R.string.request_data_wrong));
                                } else {
                                    ToastUtils.show(DraftRecordListActivity.this,"删除草稿记录成功");
                                    // Reloads as a non-append, non-first-page load with fromResume
                                    // set, so the list is replaced without the "already latest"
                                    // toast.
                                    fromResume=true;
                                    loadDrafts(false,false);
                                }
                            }
                        });

                    }
                }, null).show();
	}
	
	/**
	 * Called on every path that ends a pull gesture so neither the header nor the footer keeps
	 * spinning; also stamps the current time as the last refresh time.
	 */
	private void finishListRefresh(){
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}
	
	/**
	 * 绑定控件事件
	 */
	private void bindListeners(){
		// Both buttons route to onClick, where only the back button has a case; right-button
		// clicks fall to default after super.onClick.
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}
	
	@Override
	public void onRefresh() {
		// Pull-down refresh: replaces the data starting from offset 0 and shows the "already
		// latest" toast.
		fromResume=false;
		loadDrafts(false,false);
		
	}

	@Override
	public void onLoadMore() {
		// Append path: keeps the current offset and adds the returned drafts to the adapter.
		fromResume=false;
		loadDrafts(true,false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.draft_record_list_view_activity_back_btn: { //返回按钮
				finish();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 判断权限，获取当前人所拥有的权限
	 */
	private void checkPrivileges() {
		// Asks about exactly two privilege codes, sent as a JSON array in pCodeList.
		List<Integer> codeList = new ArrayList<Integer>();
		codeList.add(Privileges.CREATE_ACCOUNT.getCode());
		codeList.add(Privileges.CREATE_CONTACT.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(codeList));
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.log("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(DraftRecordListActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					// The response is read as a map from privilege code to granted flag.
					Map<Integer, Boolean> privilegesMap = JsonUtils.fromJson(content, new TypeToken<Map<Integer, Boolean>>(){});
					// Reads keys 101 and 601 from the response; a missing one counts as not held.
					canCreateAccount = privilegesMap != null ? Boolean.TRUE.equals(privilegesMap.get(101)) : false;
					canCreateContact = privilegesMap != null ? Boolean.TRUE.equals(privilegesMap.get(601)) : false;
				}
			}
		});
	}

    @Override
    protected void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so opening the page sends two draftList
        // requests; this one replaces the list quietly because fromResume is set.
        fromResume=true;
        loadDrafts(false,false);

    }
}
