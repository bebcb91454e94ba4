/*
 * Shows the user's message notifications in a pull-to-refresh list. It pages them from the server
 * 50 at a time and lets the user filter by type, mark one or all as read, and open the record a
 * message points to. onCreate wires the views, starts the first page load behind a loading dialog,
 * and asks the server for the type list, which fills typeNames for the title-bar menu. Every list
 * load goes through loadMessages, whose hasMore and forTypeChange flags choose between replacing
 * and appending rows; firstResult, currentType and the adapter are shared across these
 * asynchronous callbacks. Read state is mirrored into the application-wide message tag, which
 * gates the read-all button.
 */
package com.lordetor.android.activity.pushchat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.ExchangeMsgActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.crm.dynamic.FreshDetailActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.activity.pushchat.jpush.AttendanceAppealAuditActivity;
import com.lordetor.android.adapter.crm.message.MessageNotifyAdapter;
import com.lordetor.android.model.pushchat.MessageNotifyEntityItem;
import com.lordetor.android.model.pushchat.NewMessageEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class MessageNotifyActivity extends BaseActivity implements XListView.XListViewListener {
    private XListView listView;
    private Button readAllButton;
    private TextView typeTitleText;
    private RelativeLayout typeTitleLayout;
    private ImageView backButton;
    /**
     * Maps each type key to its display label, in server order with the all-messages entry first;
     * it stays null until getMessageTypeList succeeds, and while null the type menu cannot open.
     */
    private LinkedHashMap<String, String> typeNames;
    /**
     * Maps each menu position to a type key; it is rebuilt each time the menu opens so positions
     * match the label list just shown.
     */
    private LinkedHashMap<Integer, String> typeIndexes;
    private MessageNotifyAdapter adapter;
    /**
     * Paging offset sent with each load; it is reset to 0 for refreshes and overwritten with the
     * value the server returns after every successful page.
     */
    private int firstResult = 0;
    /**
     * Page size; a page shorter than this is taken to mean there is nothing more to load.
     */
    private int maxResults = 50;
    /**
     * Type key sent as messageType; it is null until the user picks a type from the menu.
     */
    private String currentType;

    /**
     * Views must be found before loading starts because the load callbacks use listView; the type
     * list is fetched alongside and only matters once the title is tapped.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.message_notify_activity_view);
        this.initViews();
        this.loadInitialData();
        this.bindListeners();
        this.loadMessageTypes();
    }

	private void bindListeners() {
        this.backButton.setOnClickListener(this);
        this.readAllButton.setOnClickListener(this);
        this.typeTitleLayout.setOnClickListener(this);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is one past the adapter index, so row 1 reads adapter item
                // 0.
                final MessageNotifyEntityItem item = (MessageNotifyEntityItem) adapter.getItem(position - 1);
                RequestParams requestParams = new RequestParams();
                requestParams.put("messageId", item.getMsgId());
                requestParams.put("messageType", item.getMsgType());
                // The record opens only after the server accepts the read mark; on an error reply
                // or a network failure the user stays on the list and the row stays unread.
                HttpUtils.post("mobileApp/setIsReadById", requestParams, new TextResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						Log.d("AsyncHttpClient", arg0);
                        if (JsonUtils.isError(arg0)) {
                            Toast.makeText(MessageNotifyActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Any '0' character in the reply sets the application message tag to "0",
                        // otherwise it is set to "1"; that tag is what enables the read-all
                        // button.
                        if (arg0.indexOf("0") > -1) {
                            WiseApplication.setMessageTag(MessageNotifyActivity.this, "0");
                        } else {
                            WiseApplication.setMessageTag(MessageNotifyActivity.this, "1");
                        }
                        MessageNotifyActivity.this.openRelatedRecord(item.getEntityName(), item.getRelatedId());
                        // Flips the row locally instead of reloading, which keeps the scroll
                        // position and the paging offset.
                        item.setUnRead(false);
                        adapter.notifyDataSetChanged();
                        
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						super.onFailure(arg0, arg1, arg2, arg3);
						Toast.makeText(MessageNotifyActivity.this, getResources().getString(R.string.network_time_out), Toast.LENGTH_LONG).show();
					}
                    
                    
                });
            }

        });
    }

    /**
     * Chooses the screen by the first four characters of relatedId and passes the id under the
     * extra name that screen reads.
     */
    private void openRelatedRecord(String entityName, String relatedId) {
        // An id that is not exactly 40 characters long is reported to the user as missing and
        // nothing opens; this also keeps substring(0, 4) below in range.
        if (relatedId.length() != 40) {
            Toast.makeText(this,"该记录不存在或已删除",Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        if ("004-".equals(relatedId.substring(0, 4))) {
            intent.setClass(this, EventViewGraphActivity.class);
            intent.putExtra("activityId", relatedId);
            intent.putExtra("eventMsgParam", "eventMsgParam");
        } else if ("014-".equals(relatedId.substring(0, 4))) {
            intent.setClass(this, FreshDetailActivity.class);
            intent.putExtra("activityId", relatedId);
            intent.putExtra("eventMsgParam", "eventMsgParam");
        } else if ("011-".equals(relatedId.substring(0, 4))) {
            intent.setClass(this, ApprovalDetailActivity.class);
            intent.putExtra("approvalId", relatedId);
            intent.putExtra("approvalParam", "approvalNOCommentParam");
        } else if ("002-".equals(relatedId.substring(0, 4))) {
            intent.setClass(this, AccountHomePageActivity.class);
            intent.putExtra("accountId", relatedId);
        } else if ("003-".equals(relatedId.substring(0, 4))) {
            intent.setClass(this, ContactHomePageActivity.class);
            intent.putExtra("contactId", relatedId);
        } else if ("225-".equals(relatedId.substring(0, 4))) {
            intent.setClass(this, ExchangeMsgActivity.class);
            intent.putExtra("exchangeId", relatedId);
        } else if ("AttendanceAppeal".equals(entityName)) {
            intent.setClass(this, AttendanceAppealAuditActivity.class);
            intent.putExtra("relatedId", relatedId);
        } else {
            intent.setClass(this, GenericHomePageActivity.class);
            intent.putExtra("entityId", relatedId);
            intent.putExtra("entityName", entityName);
        }
        this.startActivity(intent);
    }

    /**
     * The loading dialog shown here is dismissed by the loadMessages callback on every path;
     * forTypeChange=true makes the first reply replace the list without stopping the pull
     * indicators.
     */
    private void loadInitialData() {
        DialogUtils.createLoadingDialog(this).show();
        this.loadMessages(false, true);
    }

    private void initViews() {
        this.listView = (XListView) this.findViewById(R.id.message_notify_activity_listview);
        this.listView.setPullRefreshEnable(true);
        this.listView.setPullLoadEnable(true);
        this.listView.setXListViewListener(this);
        this.readAllButton = (Button) this.findViewById(R.id.message_notify_activity_read_all_btn);
        this.typeTitleText = (TextView) this.findViewById(R.id.message_notify_activity_type_title_tv);
        this.typeTitleLayout = (RelativeLayout) this.findViewById(R.id.message_notify_activity_type_title_layout);
        this.backButton = (ImageView) this.findViewById(R.id.message_notify_activity_back_btn);
    }

    /**
     * Pull-down reloads from offset 0 and replaces the rows.
     */
    @Override
    public void onRefresh() {
        this.loadMessages(false, false);
    }

    /**
     * Pull-up requests the next page from the stored firstResult and appends it.
     */
    @Override
    public void onLoadMore() {
        this.loadMessages(true, false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.message_notify_activity_back_btn:
                this.finish();
                break;
            case R.id.message_notify_activity_type_title_layout:
                this.showTypeMenu(v);
                break;
            case R.id.message_notify_activity_read_all_btn:
            	// Read-all only calls the server while the tag says there are unread messages;
            	// with tag "0" the tap does nothing.
            	if("1".equals(WiseApplication.getMessageTag())){
            		this.readAllMessages();	
            	}
                break;
        }

    }

    /**
     * On success it clears the tag and marks every adapter row read locally; the dialog is
     * dismissed on success, on a server error and on a network failure alike.
     */
    private void readAllMessages() {
        DialogUtils.createLoadingDialog(this).show();
        HttpUtils.post("mobileApp/setAllIsRead", null, new TextResponseHandler() {

            @Override
            public void onSuccess(String arg0) {
                if (JsonUtils.isError(arg0)) {
                    Toast.makeText(MessageNotifyActivity.this, JsonUtils.getErrorMessage(arg0), Toast.LENGTH_SHORT).show();
                    DialogUtils.dismissLoadingDialog();
                    return;
                }
                WiseApplication.setMessageTag(MessageNotifyActivity.this, "0");
                adapter.readAllMessage();
                DialogUtils.dismissLoadingDialog();
            }
            
			@Override
			public void onFailure(int arg0, Header[] arg1,
					byte[] arg2, Throwable arg3) {
				super.onFailure(arg0, arg1, arg2, arg3);
				DialogUtils.dismissLoadingDialog();
			}
        });
    }

    /**
     * Returns silently until the type list has loaded.
     */
    private void showTypeMenu(final View v) {
        if (typeNames == null)
            return;
        List<String> typeLabels = new ArrayList<String>();
        // Because typeNames is a LinkedHashMap, labels and keys line up by insertion order: with
        // three types loaded, tapping position 2 picks the third key.
        this.typeIndexes = new LinkedHashMap<Integer, String>();
        int i = 0;
        for (String string : typeNames.keySet()) {
            typeLabels.add(typeNames.get(string));
            typeIndexes.put(i, string);
            i++;
        }
        String currentTitle = this.typeTitleText.getText().toString();
        QuickActionPopup.show(v.getContext(), v, typeLabels, null, currentTitle, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
                // Changing type restarts paging from offset 0 and replaces the list, which is the
                // same path as the first load.
                currentType = typeIndexes.get(position);
                typeTitleText.setText(typeNames.get(currentType));
                DialogUtils.createLoadingDialog(view.getContext()).show();
                MessageNotifyActivity.this.loadMessages(false, true);
            }
        });
    }

    /**
     * Runs once, from onCreate; an error reply leaves typeNames as it was, so if it is still null
     * the type menu stays closed.
     */
    private void loadMessageTypes() {
        HttpUtils.post("mobileApp/getMessageTypeList", null, new TextResponseHandler() {

			@Override
			public void onSuccess(String arg0) {
				
				Log.d("AsyncHttpClient", arg0);
                if (JsonUtils.isError(arg0)) {
                    Toast.makeText(MessageNotifyActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                // The reply is a list of maps. Every key/value pair in every map becomes one type,
                // and a key repeated later overwrites the earlier label but keeps its first
                // position.
                List<Map<String, String>> entities = gson.fromJson(arg0, new TypeToken<List<Map<String, String>>>(){}.getType());
                if (typeNames == null)
                    typeNames = new LinkedHashMap<String, String>();
                else
                    typeNames.clear();
                // Inserted first so the all-messages entry heads the menu.
                typeNames.put("",getResources().getString(R.string.all_message));
                for (Map<String, String> entity : entities) {
                    for (String string : entity.keySet()) {
                        typeNames.put(string, entity.get(string));
                    }
                }
			}
        });
    }

    /**
     * Stops both pull indicators, because either a refresh or a load-more may be in progress, and
     * stamps the current time as the last refresh.
     */
    private void finishLoading() {
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
        this.listView.setRefreshTime(DateUtils2.formatDate(new Date()));
    }

    /**
     * hasMore=true appends the next page, while false resets the offset to 0. forTypeChange=true
     * marks loads run behind a loading dialog (the first load and type changes); these replace the
     * rows and skip the toasts.
     */
    private void loadMessages(final boolean hasMore, final boolean forTypeChange) {
        RequestParams requestParams = new RequestParams();
        if (!hasMore)
            firstResult = 0;
        requestParams.put("firstResult", firstResult);
        requestParams.put("maxResults", String.valueOf(maxResults));
        requestParams.put("messageType", currentType);
        HttpUtils.post("mobileApp/getMessageNotificationsByTypeNew", requestParams, new TextResponseHandler() {

			@Override
			public void onSuccess(String arg0) {
				Log.d("AsyncHttpClient", arg0);
                if (JsonUtils.isError(arg0)) {
                	DialogUtils.dismissLoadingDialog();
                    Toast.makeText(MessageNotifyActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                NewMessageEntity entity = gson.fromJson(arg0, new TypeToken<NewMessageEntity>(){}.getType());
                // The next page starts at the offset the server reports, not at an offset computed
                // locally from the page size.
                firstResult = entity.getFirstResult();
                final List<MessageNotifyEntityItem> items = entity.getMessageList();
                // Sets the tag to "1" as soon as one unread item appears; a page with none leaves
                // the tag as it was, so only read actions clear it.
                for (int i = 0; items != null && i < items.size(); i++) {
                    if (items.get(i).isUnRead()) {
                        WiseApplication.setMessageTag(MessageNotifyActivity.this, "1");
                        break;
                    }
                }
                // The adapter is created on the first successful reply and reused afterwards;
                // later replies change its rows through refresh or load.
                if (adapter == null) {
                    adapter = new MessageNotifyAdapter(MessageNotifyActivity.this, items);
                }
                if (listView.getAdapter() == null)
                    listView.setAdapter(adapter);
                // A null list is handled here, so the branches below can call items.size().
                if (forTypeChange || items == null) {
                    adapter.refresh(items);
                    DialogUtils.dismissLoadingDialog();
                    //没有下拉加载直接刷新时
                    if(items != null && items.size() < maxResults){
                    	//没有更多数据时
                    	listView.showNoMoreData();
                    }
                    return;
                }
                if (hasMore) {
                    // An empty next page means the end was reached: the rows stay as they are and
                    // the footer shows no more data.
                    if(items.size() == 0){
                    	ToastUtils.show(MessageNotifyActivity.this, R.string.event_list_inform_more_data);
                    	finishLoading();
                        listView.showNoMoreData();
                        return;
                    }else{
                    	Toast.makeText(MessageNotifyActivity.this,"加载完成",Toast.LENGTH_LONG).show();
                    	adapter.load(items);
                        finishLoading();
                        // Example: with maxResults 50, a page of 30 rows is appended and the
                        // footer switches to no more data, because a full page would have held 50.
                        if(items.size() < maxResults){
                        	//没有更多数据时
                        	listView.showNoMoreData();
                        }
                    }
                } else {
                    // A refresh replaces all rows with the first page.
                    ToastUtils.show(MessageNotifyActivity.this, R.string.is_new_already);
                    adapter.refresh(items);
                    finishLoading();
                    if(items.size() < maxResults){
                    	//没有更多数据时
                    	listView.showNoMoreData();
                    }
                }
                DialogUtils.dismissLoadingDialog();
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1,
					byte[] arg2, Throwable arg3) {
				// A network failure dismisses the dialog and stops both indicators so the list is
				// usable again; firstResult is left unchanged, so retrying load-more asks for the
				// same page.
				super.onFailure(arg0, arg1, arg2, arg3);
				Toast.makeText(MessageNotifyActivity.this, getResources().getString(R.string.network_time_out), Toast.LENGTH_LONG).show();
				DialogUtils.dismissLoadingDialog();
				finishLoading();
			}
        });
    }

}
