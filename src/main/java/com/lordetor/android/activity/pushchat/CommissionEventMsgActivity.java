/*
 * Shows a paged list of notification messages from the server, filtered by a message type picked
 * from a popup and by a preset or custom date range. `loadMessages` and `reloadFirstPage` post the
 * same query and split each page: items whose type is "audit_flow" go through `loadAuditFlow`,
 * which makes a second request and adds the item to `displayedMessages` when it answers; all other
 * items are added at once. `updateList` then creates the adapter on first use, or replaces or
 * appends rows depending on its flags. The filter fields, `firstResult` and both message lists are
 * shared by all of these callbacks, so a later request can overtake an earlier one. Tapping a row
 * opens a detail screen chosen by the prefix of the row's related id.
 */
package com.lordetor.android.activity.pushchat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.popup.menu.listener.ItemClickListener;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.common.ExchangeMsgActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.crm.dynamic.FreshDetailActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.adapter.CommissionEventMsgAdapter;
import com.lordetor.android.model.pushchat.MessageNotifyEntityItem;
import com.lordetor.android.model.pushchat.NewMessageEntity;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommissionEventMsgActivity extends BaseActivity implements XListView.XListViewListener {

	private XListView listView;
	private TextView typeTitleText;
	private RelativeLayout typeTitleLayout;
	private CommissionEventMsgAdapter adapter;
	private Button readAllButton;  //是否全部设置为已读按钮
	/**
	 * Key from `typeNameMap` picked in the type popup, sent unchanged as the "messageType"
	 * parameter; null until a type is picked.
	 */
	private String messageType;

	/**
	 * Filled from the server in `loadFilterTypes`, with the empty key first so the "all" entry
	 * always heads the popup; stays null until that response arrives.
	 */
	private LinkedHashMap<String, String> typeNameMap; //类型名map
	/**
	 * Rebuilt every time the type popup opens, mapping popup position to `typeNameMap` key in the
	 * same iteration order as the labels.
	 */
	private LinkedHashMap<Integer, String> typeIndexMap; //类型索引名map 用于显示QuickAction的动作时所需要的数据

	/**
	 * The last page returned by the server; pending `loadAuditFlow` callbacks check membership in
	 * this list so replies that belong to an older page are dropped.
	 */
	private List<MessageNotifyEntityItem> fetchedMessages;
	/**
	 * Rows ready to show; audit items are added only when their second request returns, so their
	 * order can differ from `fetchedMessages`.
	 */
	private List<MessageNotifyEntityItem> displayedMessages;

	private GoogleIconTextView timeIcon;

	/**
	 * Offset sent as "firstResult"; reset to 0 for every non-append load and then overwritten with
	 * the value each response reports.
	 */
	private int firstResult = 0;
	private final int pageSize = 10;

	private ArrayList<String> dateOptions;
	// 选中的时间筛选项
	private String dateFilterValue;
	/**
	 * Epoch milliseconds; `endTime` is set one day past the chosen end date, and 0 marks an unset
	 * end.
	 */
	private Long startTime = 0L;
	private Long endTime = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notify_activity_view);
		initViews();
		bindListeners();
		// Runs after the views exist, because the response callbacks write to the list view and
		// title.
		loadData();
	}
	
	private void bindListeners() {
		typeTitleLayout.setOnClickListener(this);
		timeIcon.setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the first page when returning from a detail screen, so changes made there show
		// up.
		reloadFirstPage();
	}

	/**
	 * Same query as `loadMessages` from offset 0, but every `updateList` call here passes
	 * `createControl` true, which only replaces the adapter contents; the hard-coded 10 matches
	 * `pageSize`.
	 */
	private void reloadFirstPage() {
		firstResult = 0;
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 10);
		params.put("messageType", messageType);
		if("5".equals(dateFilterValue)){
			params.put("startDate", "" + startTime);
			params.put("endDate", "" +endTime);
		}else{
			params.put("dateFilterValue", dateFilterValue);
		}

		HttpUtils.post("mobileApp/getAppointNotificationsByTypeNew", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(new String(content))) {
					Toast.makeText(CommissionEventMsgActivity.this, getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
					DialogUtils.dismissLoadingDialog();
				} else {
					Gson gson = new Gson();

					NewMessageEntity messageEntity = gson.fromJson(content,
							new TypeToken<NewMessageEntity>() {
							}.getType());

					firstResult = messageEntity.getFirstResult();
					fetchedMessages = new ArrayList<MessageNotifyEntityItem>();

					/* 查询到的消息 */
					fetchedMessages = messageEntity.getMessageList();
					/* 显示的消息 */
					displayedMessages = new ArrayList<MessageNotifyEntityItem>();
					// 1-based position in `fetchedMessages`; `loadAuditFlow` subtracts one to read
					// the item back.
					int i = 1;
					for (MessageNotifyEntityItem messageNotifyEntityItem : fetchedMessages) {
						String msgType = messageNotifyEntityItem.getMsgType();
						if ("audit_flow".equals(msgType)) {
							loadAuditFlow(messageNotifyEntityItem, i, false, true, true);
						} else {
							messageNotifyEntityItem.setAuditFlowData(null);
							displayedMessages.add(messageNotifyEntityItem);
							// The list is redrawn only when the loop reaches the last item and
							// that item is not an audit item; if the last item is an audit item,
							// the redraw comes from its `loadAuditFlow` reply instead.
							if (i == fetchedMessages.size()) {
								updateList(false, true, true);
							}
						}
						i++;
					}
					// An empty page still refreshes the adapter, so old rows are cleared.
					if (fetchedMessages.isEmpty()) {
						updateList(false, true, true);
					}

				}
			}
		});

	}

	/**
	 * 打开详情
	 * 
	 * @param entityName
	 * @param relatedId
	 */
	private void openDetail(String entityName, String relatedId) {
		// Ids must be exactly 40 characters long and their first four characters choose the
		// screen; for example, an id starting with "002-" opens the account page with "accountId",
		// and any unknown prefix falls through to the generic page, which also needs `entityName`.
		if (relatedId.length() != 40) {
			Toast.makeText(this, "该记录不存在或已删除", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent();
			/* 004: 事件 ; 011--审批; 014--动态*/ 
			 if ("004-".equals(relatedId.substring(0, 4))) {
				intent.setClass(this, EventViewGraphActivity.class);
				intent.putExtra("activityId", relatedId);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if("011-".equals(relatedId.substring(0, 4))){
				intent.setClass(this, ApprovalDetailActivity.class);
				intent.putExtra("approvalId", relatedId);
				intent.putExtra("approvalParam", "approvalNOCommentParam");
			} else if("014-".equals(relatedId.substring(0, 4))){
				intent.setClass(this, FreshDetailActivity.class);
				intent.putExtra("activityId", relatedId);
				intent.putExtra("eventMsgParam", "eventMsgParam");  
			} else if("002-".equals(relatedId.substring(0, 4))) {
				intent.setClass(this, AccountHomePageActivity.class);
				intent.putExtra("accountId", relatedId);
			} else if("003-".equals(relatedId.substring(0, 4))) {
				intent.setClass(this, ContactHomePageActivity.class);
				intent.putExtra("contactId", relatedId);
			}else if("225-".equals(relatedId.substring(0, 4))) {
				intent.setClass(this, ExchangeMsgActivity.class);
				intent.putExtra("exchangeId", relatedId);
			}else{
				intent.setClass(this, GenericHomePageActivity.class);
				intent.putExtra("entityId", relatedId);
				intent.putExtra("entityName", entityName);
			}
			startActivity(intent);
		}
	}

	/**
	 * The type list and the first page are requested at the same time; the loading dialog is
	 * dismissed by `updateList` or by the error branch of the message request.
	 */
	private void loadData() {
		loadFilterTypes();
		DialogUtils.createLoadingDialog(this).show();
		loadMessages(false, true);
	}

	/**
	 * The response is a list of maps, and every entry of every map is merged into `typeNameMap`; a
	 * repeated key takes the later name but keeps its first position, as `LinkedHashMap` keeps
	 * insertion order when a key is put again.
	 */
	private void loadFilterTypes() {
		HttpUtils.post("mobileApp/getToDoEventList", null, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Log.d("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(CommissionEventMsgActivity.this, getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
				} else {
					Gson gson = new Gson();

					List<Map<String, String>> messageTypeMapList = gson.fromJson(content,
							new TypeToken<List<Map<String, String>>>() {
							}.getType());
					if (typeNameMap == null) {
						typeNameMap = new LinkedHashMap<String, String>();
					} else {
						typeNameMap.clear();
					}
					// Empty key stands for all types and is put first so it is popup position 0.
					typeNameMap.put("", getResources().getString(R.string.all_commission));
					Iterator<Map<String, String>> itMap = messageTypeMapList.iterator();
					while (itMap.hasNext()) {
						Map<String, String> typeMap = itMap.next();
						Iterator<String> itSet = typeMap.keySet().iterator();
						while (itSet.hasNext()) {
							String key = itSet.next();
							typeNameMap.put(key, typeMap.get(key));
						}
					}
				}
			}
		});
	}

	private void initViews() {
		listView = (XListView) findViewById(R.id.message_notify_activity_listview);
		// 可以刷新
		listView.setPullRefreshEnable(true);
		// 可以加载更多
		listView.setPullLoadEnable(true);
		// Pull-down calls `onRefresh`, and pull-up calls `onLoadMore`.
		listView.setXListViewListener(this);
		typeTitleText = (TextView) findViewById(R.id.message_notify_activity_type_title_tv);
		readAllButton = (Button) findViewById(R.id.message_notify_activity_read_all_btn);

		typeTitleLayout = (RelativeLayout) findViewById(R.id.message_notify_activity_type_title_layout);
		timeIcon = (GoogleIconTextView) findViewById(R.id.message_notify_activity_time_icon);

		typeTitleText.setText(getResources().getString(R.string.all_commission));

		ImageView backBtn = (ImageView) findViewById(R.id.message_notify_activity_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		timeIcon.setVisibility(View.VISIBLE);
		readAllButton.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.message_notify_activity_type_title_layout:
			showTypeFilter(v);
			break;
		case R.id.message_notify_activity_time_icon:
			showDateFilter(v);
			break;
		}
	}

	/**
	 * Does nothing until `loadFilterTypes` has filled `typeNameMap`; the current title is passed
	 * so the popup can mark the selected label.
	 */
	private void showTypeFilter(View v) {
		if (typeNameMap == null) {
			return;
		}
		ArrayList<String> typeAnchorItems = new ArrayList<String>();
		typeIndexMap = new LinkedHashMap<Integer, String>();
		int index = 0;
		for (String key : typeNameMap.keySet()) {
			typeAnchorItems.add(typeNameMap.get(key));
			typeIndexMap.put(index, key);
			index++;
		}
		String data = typeTitleText.getText().toString();

		QuickActionPopup.show(v.getContext(), v, typeAnchorItems, null, data, new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				messageType = typeIndexMap.get(position);
				typeTitleText.setText(typeNameMap.get(messageType));
				// Changing the type clears the date filter, and the list reloads from offset 0 as
				// a first page.
				dateFilterValue="";
				DialogUtils.createLoadingDialog(view.getContext()).show();
				loadMessages(false, true);
			}
		});
	}

	/**
	 * Options are matched by their label text; every choice is followed by a first-page load with
	 * whatever `dateFilterValue` holds at that moment, and the custom choice loads again with "5"
	 * once its dialog is confirmed.
	 */
	private void showDateFilter(View v) {
		dateOptions = new ArrayList<String>();
		dateOptions.add("今天");
		dateOptions.add("本周");
		dateOptions.add("本月");

		dateOptions.add("自定义");
		QuickActionPopup.show(v.getContext(), v, dateOptions, null, new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				String obj = dateOptions.get(position);
				if (obj.equals("今天")) {
					dateFilterValue = "0";
				} else if (obj.equals("本周")) {
					dateFilterValue = "1";
				}
				else if (obj.equals("本月")) {
					dateFilterValue="3";
				}
				else if (obj.equals("自定义")) {
					showCustomDateDialog();
				}
				DialogUtils.createLoadingDialog(view.getContext()).show();
				loadMessages(false, true);
			}
		});
	}

	/**
	 * Opens the custom range dialog; the start defaults to today, while `endTime` keeps any
	 * earlier value until a new end date is picked.
	 */
	private void showCustomDateDialog() {
		View customDateView = LayoutInflater.from(this).inflate(R.layout.commission_time_quantum_dialog, null);
		LinearLayout translateLayout = (LinearLayout) customDateView
				.findViewById(R.id.commission_time_quantum_dialog_lay);
		final TextView startTimeText = (TextView) customDateView.findViewById(R.id.commission_time_quantum_start_time_content);
		final TextView endTimeText = (TextView) customDateView.findViewById(R.id.commission_time_quantum_end_time_content);

		TextView sureText = (TextView) customDateView.findViewById(R.id.commission_time_quantum_sure);
		TextView cancelText = (TextView) customDateView.findViewById(R.id.commission_time_quantum_cancel);

		final Dialog dialog = new Dialog(CommissionEventMsgActivity.this, R.style.event_status_dialog_style);
		dialog.setCanceledOnTouchOutside(true);
		dialog.addContentView(translateLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setTitle("自定义时间");

		
		String startTimeStr = DateUtils.getToday();
		startTimeText.setText(startTimeStr);
		// Today's date parsed back to milliseconds, so the start is the beginning of today.
		startTime = DateUtils.parse(startTimeStr).getTime();
		
		startTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DatePickerUtils.show(CommissionEventMsgActivity.this, false, new DatePickerUtils.DateSelectListener() {

					@Override
					public void onDateSelected(String date) {
						startTimeText.setText(date);
						startTime = DateUtils.parse(date).getTime();
						// A start at or after the current end clears the end, forcing a new end
						// date to be picked.
						if (startTime >= endTime) {
							endTime = 0l;
							endTimeText.setText("");
						}
					}
				});
			}
		});

		endTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DatePickerUtils.show(CommissionEventMsgActivity.this, false, new DatePickerUtils.DateSelectListener() {

					@Override
					public void onDateSelected(String date) {
						// Adds 86,400,000 ms so the whole end day is included; picking the same
						// day as the start gives `endTime` = `startTime` + 86,400,000, which
						// passes the check below.
						endTime = DateUtils.parse(date).getTime() + 24 * 60 * 60 * 1000;
						if (startTime >= endTime) {
							endTime = 0l;
							Toast.makeText(CommissionEventMsgActivity.this, "结束时间不能小于起始时间", Toast.LENGTH_LONG)
									.show();
						} else {
							endTimeText.setText(date);
						}
					}
				});
			}
		});

		sureText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(startTimeText.getText().toString())) {
					Toast.makeText(CommissionEventMsgActivity.this, "起始时间不能为空", Toast.LENGTH_LONG).show();
				} else {
					if (TextUtils.isEmpty(endTimeText.getText().toString())) {
						// No end picked means the range ends at the close of today, using the same
						// one-day offset.
						endTime = DateUtils.parse(DateUtils.getToday()).getTime() + 24 * 60 * 60 * 1000;
					}

					// "5" makes the query send "startDate"/"endDate" instead of "dateFilterValue".
					dateFilterValue = "5";
					dialog.dismiss();
					DialogUtils.createLoadingDialog(v.getContext()).show();
					loadMessages(false,true);
				}

			}
		});
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Dialog width is 70% of the screen width.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (width * 0.7);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		// Pull-down: offset reset to 0, rows replaced, with the "already newest" toast from
		// `updateList`.
		loadMessages(false, false);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Pull-up: keeps `firstResult` as the last response reported and appends the result.
		loadMessages(true, false);
	}

	/**
	 * 列表刷新结束
	 */
	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * 加载消息
	 * 
	 * @param clearList
	 *            为 false 时从第一条开始加载，为 true 时加载下一页
	 */
	private void loadMessages(boolean clearList, boolean isFirstPage) {
		// Despite the parameter comment, `clearList` true means append from the current
		// `firstResult`, and false means restart at 0; `isFirstPage` marks initial and filter
		// loads. Non-audit rows are pushed through one `updateList` call after the loop, and each
		// audit row arrives later through `loadAuditFlow`.
		RequestParams params = new RequestParams();
		if (!clearList) {
			firstResult = 0;
		}
		params.put("firstResult", firstResult);
		// Sent as a String here, while `reloadFirstPage` sends the number 10.
		params.put("maxResults", String.valueOf(pageSize));
		params.put("messageType", messageType);
		if("5".equals(dateFilterValue)){
			params.put("startDate", "" + startTime);
			params.put("endDate", "" +endTime);
		}else{
			params.put("dateFilterValue", dateFilterValue);
		}

		HttpUtils.post("mobileApp/getAppointNotificationsByTypeNew", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(new String(content))) {
					Toast.makeText(CommissionEventMsgActivity.this, getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
					DialogUtils.dismissLoadingDialog();
				} else {
					Gson gson = new Gson();
					NewMessageEntity messageEntity = gson.fromJson(content,
							new TypeToken<NewMessageEntity>() {
							}.getType());

					firstResult = messageEntity.getFirstResult();
					fetchedMessages = new ArrayList<MessageNotifyEntityItem>();

					/* 查询到的消息 */
					fetchedMessages = messageEntity.getMessageList();

					/* 显示的消息 */
					displayedMessages = new ArrayList<MessageNotifyEntityItem>();
					int i = 1;
					for (MessageNotifyEntityItem messageNotifyEntityItem : fetchedMessages) {
						String msgType = messageNotifyEntityItem.getMsgType();
						if ("audit_flow".equals(msgType)) {
							loadAuditFlow(messageNotifyEntityItem, i, isFirstPage, clearList, false);
							i++;
						} else {
							messageNotifyEntityItem.setAuditFlowData(null);
							displayedMessages.add(messageNotifyEntityItem);
							i++;
						}
					}
					// Called even when every item on the page is an audit item, in which case
					// `displayedMessages` is still empty at this point.
					updateList(isFirstPage, clearList, false);
				}
			}
		});
	}

	/**
	 * 加载流程
	 */
	protected void loadAuditFlow(final MessageNotifyEntityItem item, final int index, final boolean isFirstPage,
			final boolean clearList, final boolean createControl) {
		// Asks for at most one record whose `layoutName` field equals the related id, newest
		// `modifiedOn` first, i.e. the latest flow record for that item.
		String entityName = item.getEntityName();
		String layoutName = item.getLayoutName();
		String relatedId = item.getRelatedId();
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("criteria", String.format("(" + layoutName + "='" + relatedId + "') order by modifiedOn desc"));
		params.put("firstResult", 0);
		params.put("maxResults", 1);

		HttpUtils.post("mobileApp/queryCustomizableListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {

				// A newer load has replaced `fetchedMessages`, so this reply belongs to a page no
				// longer shown and is ignored.
				if (!fetchedMessages.contains(item)) {
					return;
				}
				MessageNotifyEntityItem messageNotifyEntityItem = fetchedMessages.get(index - 1);
				// Flow data is kept only when the reply is valid JSON, is not an error and has no
				// "layoutError" key; otherwise the item is shown without it.
				if (JsonUtils.isValid(content)) {
					if (!JsonUtils.isError(content) && !JsonUtils.hasKey(content, "layoutError")) {
						messageNotifyEntityItem.setAuditFlowData(content);
					} else {
						messageNotifyEntityItem.setAuditFlowData(null);
					}
				} else {
					messageNotifyEntityItem.setAuditFlowData(null);
				}
				displayedMessages.add(messageNotifyEntityItem);
				// When appending a page, the single row is added to the end of the adapter;
				// otherwise `updateList` redraws the whole list from `displayedMessages`, which
				// now includes this item.
				if (clearList && !isFirstPage && !createControl) {
					adapter.load(Collections.singletonList(messageNotifyEntityItem));
				} else {
					updateList(isFirstPage, clearList, createControl);
				}
			}
		});
	}

	/**
	 * 刷新列表
	 * 
	 * @param isFirstPage
	 *            是否首页
	 * @param clearList
	 *            为 true 时追加到列表，否则替换列表
	 * @param createControl
	 *            为 true 时只刷新适配器
	 */
	protected void updateList(boolean isFirstPage, boolean clearList, boolean createControl) {
		// The first call only creates the adapter around `displayedMessages` and returns; the
		// flags are ignored until the next call.
		if (null == adapter) {
			adapter = new CommissionEventMsgAdapter(this, displayedMessages);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position is shifted by one because the `XListView` header takes position 0.
					MessageNotifyEntityItem messageItem = (MessageNotifyEntityItem) adapter.getItem(position - 1);
					adapter.notifyDataSetChanged();
					openDetail(messageItem.getEntityName(), messageItem.getRelatedId());
				}
			});
			DialogUtils.dismissLoadingDialog();
			return;
		}
		if (!createControl) {
			// First-page loads replace all rows; fewer than `pageSize` rows (for example 7 of 10)
			// means there is no further page.
			if ((isFirstPage) || (displayedMessages == null)) {
				// 刷新
				adapter.refresh(displayedMessages);
				if (displayedMessages.size() < pageSize) {
					listView.showNoMoreData();
				}
				DialogUtils.dismissLoadingDialog();
			} else {
				// Append mode: an empty page ends paging with a "no more data" message; otherwise
				// the rows are added and a short page also ends paging.
				if (clearList) {
					if (displayedMessages.size() == 0) {
						finishRefresh();
						listView.showNoMoreData();
						ToastUtils.show(this, R.string.event_list_inform_more_data);
					} else {
						// 加载完成
						Toast.makeText(this, "加载完成", Toast.LENGTH_LONG).show();
						adapter.load(displayedMessages);
						finishRefresh();
						if (displayedMessages.size() < pageSize) {
							listView.showNoMoreData();
						}
					}
				} else {// 刷新
					ToastUtils.show(this, R.string.is_new_already);
					finishRefresh();
					adapter.refresh(displayedMessages);
					if (displayedMessages.size() < pageSize) {
						listView.showNoMoreData();
					}
				}
			}
		} else {
			// `createControl` (set only by `reloadFirstPage`) just replaces the rows, with no
			// toast, paging check or dialog dismissal.
			adapter.refresh(displayedMessages);
		}
	}
}
