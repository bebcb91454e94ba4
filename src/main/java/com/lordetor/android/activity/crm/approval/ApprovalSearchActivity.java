/*
 * Searches approval records by keyword through the backend list-view endpoint and shows either
 * server results or locally stored history in one ListView that a single adapter drives. onCreate
 * sends an always-false query, and the first response to it builds the adapter, item binder and
 * click listener. loadHistory may then swap in history rows. Every text change resets paging and
 * posts a new query built from criteriaTemplate. The footer either fetches the next page or clears
 * history, depending on hasServerResult. Tapping a row saves it to history, capped at ten entries,
 * and opens ApprovalDetailActivity.
 */
package com.lordetor.android.activity.crm.approval;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.data.db.dao.SearchHistoryDao;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ApprovalSearchActivity extends BaseActivity implements
		TextWatcher {
	private ClearEditText searchEdit;
	private ListView resultList;
	private TextView emptyText;
	private DynamicListViewAdapter adapter;
	private ImageView backButton;
	private Button systemTypeBtn;

	private List<Map<String, String>> resultData;
	private List<Map<String, String>> historyData;
	/**
	 * True while the list shows server rows and false while it shows history; the footer click and
	 * the footer-removal logic both branch on it.
	 */
	private boolean hasServerResult;

	/**
	 * Keyword of the previous search, read once in onCreate and used only to decide whether the
	 * history header is shown.
	 */
	private String lastKeyword;
	private RelativeLayout historyLayout;
	private TextView historyKeywordText;
	private DynamicListViewJsonEntity resultEntity;

	/**
	 * Each %%%s%% becomes %keyword% after String.format, so the keyword abc yields content like
	 * '%abc%'; all five placeholders must receive the same escaped keyword.
	 */
	private String criteriaTemplate = " (&accountId like '%%%s%%') or (&contactId like '%%%s%%') or (&createdBy like '%%%s%%')or (content like '%%%s%%') or (&approverId like '%%%s%%') order by createdOn desc ";
	private View footerView;
	private TextView footerText;
	/**
	 * Set once the first successful response has built and attached the adapter; later responses
	 * only replace its data.
	 */
	private boolean adapterReady = false;
	/**
	 * Row offset sent as firstResult; it grows by pageSize for each extra page and goes back to 0
	 * on each new keyword.
	 */
	private int firstResult = 0;

	private int pageSize = 20;
	private String historyType = "approval";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_search_activity);
		backButton = (ImageView) this.findViewById(R.id.approval_search_back_btn);
		searchEdit = (ClearEditText) this.findViewById(R.id.approval_search_edt);
		resultList = (ListView) this.findViewById(R.id.approval_search_lv);
		emptyText = (TextView) this.findViewById(R.id.approval_search_emptyText);
		footerView = this.getLayoutInflater().inflate(R.layout.event_search_listview_footerview, null);
		footerText = (TextView) footerView.findViewById(R.id.event_search_listview_footer_view);
		resultList.addFooterView(footerView, null, true);

		historyLayout = (RelativeLayout) findViewById(R.id.approval_search_history_lay);
		historyKeywordText = (TextView) findViewById(R.id.approval_search_history_search_content_tv);
		// The stored keyword is shown in quotes in the history header; a null keyword prints as
		// "null", but the header stays hidden in that case.
		lastKeyword = WiseApplication.getInstance().getSearchKeyword();
		historyKeywordText.setText("\"" + lastKeyword + "\"");

		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clicks on the footer container itself delete the approval_his_tb rows, while
				// clicks on footerText are handled separately in bindListeners.
				SearchHistoryDao.getInstance(ApprovalSearchActivity.this).execSQL("delete from approval_his_tb");
				adapter.notifyDataSetChanged();

			}
		});
		// Asks for the soft keyboard on the search field as the screen opens.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, 0);
		
		bindListeners();
		// The always-false criteria returns no rows but still triggers the first onSuccess, which
		// is where the adapter gets created.
		searchApprovals("(1=0)");
	}
	/**
	 * Replaces the list contents with stored history for historyType when any exists, decoding
	 * each stored JSON string back to a row map. It calls adapter.setNewData, so it must run after
	 * the adapter exists. With no history the server rows stay and hasServerResult is left
	 * unchanged.
	 */
	private void loadHistory() {
		List<String> historys = SearchHistoryDao.getInstance(ApprovalSearchActivity.this).queryHistory(historyType);
		if (historys.size() > 0) {
			historyData = new ArrayList<Map<String, String>>();
			for (String string : historys) {
				Map<String, String> history = JsonUtils.toMap(string);
				historyData.add(history);
			}
			if (lastKeyword != null && !lastKeyword.equals("")) {
				historyLayout.setVisibility(View.VISIBLE);
			} else {
				historyLayout.setVisibility(View.GONE);
			}
			hasServerResult = false;
			adapter.setNewData(historyData);
			footerText.setText(R.string.event_search_activity_clean_history);
		} else {
			historyLayout.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		footerText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasServerResult) {
					loadNextPage();
				} else {
					SearchHistoryDao.getInstance(ApprovalSearchActivity.this).execSQL(
							"delete from event_his_tb");
					historyData.clear();
					adapter.notifyDataSetChanged();
					historyLayout.setVisibility(View.GONE);
				}
			}

		});
		searchEdit.addTextChangedListener(this);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ApprovalSearchActivity.this.finish();
				ActivityTransitions.exit(ApprovalSearchActivity.this);
			}
		});
	}

	/**
	 * Posts one page query starting at firstResult. The first success builds the adapter; later
	 * successes replace the adapter data with the new page.
	 */
	private void searchApprovals(String criteria) {
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", "Approval");
		params.put("fieldNames",
				"contactId@@@content@@@approvalId@@@systemTypeCode@@@createdBy@@@owningUser");
		params.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", params,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							Toast.makeText(ApprovalSearchActivity.this, ApprovalSearchActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
						} else {
							// A previous short page may have removed the footer, so it is added
							// back before new results are shown.
							if (resultList.getFooterViewsCount() < 1) {
								resultList.addFooterView(footerView);
							}
							footerText.setText(R.string.event_search_activity_more_data);
							historyLayout.setVisibility(View.GONE);
							hasServerResult = true;
							resultEntity = JsonUtils.toDynamicListViewEntity(content);
							resultData = resultEntity.getData();
							// The no-match toast is skipped for the placeholder query, so opening
							// the screen or clearing the field stays silent.
							if (resultData.size() == 0 && !criteria.equals("(1=0)")) {
								Toast.makeText(ApprovalSearchActivity.this, "没有匹配的数据", Toast.LENGTH_SHORT).show();
							}
							if (adapterReady) {
								// Fewer rows than pageSize means this is the last page, so the
								// load-more footer is dropped.
								if (resultData.size() < pageSize) {
									resultList.removeFooterView(footerView);
								}
								adapter.setNewData(resultData);
							} else {
								ItemBinder binder = new ItemBinder() {
									@Override
									public void bindView(int position, View view, ViewGroup parent, Map<String, String> data) {
										// setSystemTypeText writes through this field, so it must
										// point at the current row's button before that call.
										systemTypeBtn = (Button) view.findViewById(R.id.event_search_system_type_btn);
										TextView ReminderTime = (TextView) view.findViewById(R.id.event_search_ReminderTime);
										ImageView tvHead_img = (ImageView) view.findViewById(R.id.event_search_tvHead_img);
										String myAvatar = data.get("myAvatar");
										if (myAvatar == null) {
											tvHead_img.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
										} else {
											loadAvatar(myAvatar, tvHead_img);
										}
										ReminderTime.setVisibility(View.GONE);
										// parseInt throws NumberFormatException if systemTypeCode
										// is missing or not numeric.
										int systemType = Integer.parseInt(data.get("systemTypeCode"));
										setSystemTypeText(systemType);
									}
								};
								adapter = new DynamicListViewAdapter(ApprovalSearchActivity.this, resultEntity,
										"event_search_", R.layout.eventsearch_adapter_lay,
										null, null, binder);
								adapter.setOnItemClickListener(new ItemClickListener() {

									@Override
									public void onItemClick(View view, Map<String, String> data) {
										String userid = data.get("contactId");
										String content = data.get("content");
										final String pkValue = data.get("approvalId");
										int systemType = Integer.parseInt(data.get("systemTypeCode"));
										
										// 判断是否已经存在数据库中
										// 存在则先删除，再插入新记录
										String logId = SearchHistoryDao.getInstance(ApprovalSearchActivity.this).findLogId(pkValue);
										// A stored id of the text "null" is treated the same as no
										// entry.
										if (!TextUtils.isEmpty(logId) && !"null".equals(logId)) {
											SearchHistoryDao.getInstance(ApprovalSearchActivity.this)
													.deleteLog(logId);
										}
										// Once ten entries of this type exist, the row with the
										// smallest _id is removed before the insert, keeping the
										// count at ten.
										if (SearchHistoryDao.getInstance(ApprovalSearchActivity.this).countHistory(historyType) >= 10) {
											SearchHistoryDao
													.getInstance(ApprovalSearchActivity.this)
													.execSQL("delete from event_his_tb where _id = (select min(_id) from event_his_tb) and type='"
															+ historyType + "'");
										}
										// The whole row map is stored as JSON so loadHistory can
										// rebuild it with JsonUtils.toMap.
										SearchHistoryDao.getInstance(ApprovalSearchActivity.this).insertHistory(pkValue, JsonUtils.toJson(data) , historyType);
										System.out.println("JsonHelper.objectToJson(dataMapObj):"
												+ JsonUtils.toJson(data));
										Intent intent = new Intent(
												ApprovalSearchActivity.this,
												ApprovalDetailActivity.class);
										intent.putExtra("approvalId", pkValue);
										intent.putExtra("systemType", systemType);
										intent.putExtra("approvalParam",
												"ApprovalDetailMsgParam");
										ApprovalSearchActivity.this
												.startActivity(intent);
									}

								});
								// Runs before setAdapter, so that when history exists the list
								// first appears with history instead of the empty server result.
								loadHistory();
								adapterReady = true;
								resultList.setAdapter(adapter);
								// 通过hasServerResult标识判断当前是从网路请求还是从本地历史数据
								// 从网路，比较返回数据和每页数据
								// 从本地，比较历史数据
								if (hasServerResult) {
									if (resultData.size() < pageSize) {
										resultList.removeFooterView(footerView);
									}
								} else {
									// historyData is non-null here, because hasServerResult was
									// set true above and only loadHistory, after building
									// historyData, sets it back to false.
									if (historyData.size() < 1) {
										resultList.removeFooterView(footerView);
									}
								}

								emptyText.setVisibility(View.VISIBLE);
								// emptyText shows whenever the adapter has no rows.
								resultList.setEmptyView(emptyText);
							}
						}
					}
				});
	}

	private void loadNextPage() {
		// Pages repeat the last non-empty keyword saved in onTextChanged, escaped the same way as
		// the first page.
		final String criteria = escapeLiteral(WiseApplication.getInstance().getSearchKeyword());
		// The offset advances before the request, so starting from 0 the second page asks for rows
		// 20 to 39.
		firstResult += pageSize;
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", "Approval");
		params.put("fieldNames",
				"contactId@@@content@@@approvalId@@@systemTypeCode@@@createdBy");
		params.put("criteria", String.format(criteriaTemplate, criteria, criteria, criteria, criteria, criteria));
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

					@Override
					public void onSuccess(String content) {
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						if(JsonUtils.isError(new String(arg2))) {
							ToastUtils.show(ApprovalSearchActivity.this, R.string.backend_data_request_fail);
						}else {
							DynamicListViewJsonEntity data = JsonUtils.toDynamicListViewEntity(new String(arg2));
							if (data.getData().size() < 1) {
								// An empty page resets the offset to 0 and removes the footer; the
								// next check removes it for any short page as well.
								firstResult = 0;
								ToastUtils.show(ApprovalSearchActivity.this, R.string.event_list_inform_more_data);
								resultList.removeFooterView(footerView);
							}
							if (data.getData().size() < pageSize)
								resultList.removeFooterView(footerView);
							// Appends to resultData so the list grows page by page, which needs
							// resultData to already hold the first page from searchApprovals.
							resultData.addAll(data.getData());
							adapter.setNewData(resultData);
						}
					}

				});
	}
	
	/**
	 * 按审批类型设置类型按钮的文字
	 */
	private void setSystemTypeText(int systemType) {
		// Codes outside 1 to 7 leave the button's text as it was, so a recycled row keeps the
		// previous row's label.
		switch (systemType) {
		case 1:
			systemTypeBtn.setText(getString(R.string.normal_approval));
			break;
		case 2:
			systemTypeBtn.setText(getString(R.string.leave_approval));
			break;
		case 3:
			systemTypeBtn.setText(getString(R.string.overtime_approval));
			break;
		case 4:
			systemTypeBtn.setText(getString(R.string.travel_approval));
			break;
		case 5:
			systemTypeBtn.setText(getString(R.string.expense_approval));
			break;
		case 6:
			systemTypeBtn.setText(getString(R.string.quote_approval));
			break;
		case 7:
			systemTypeBtn.setText(getString(R.string.offer_approval));
			break;
		}
	}
	
	/**
	 * Doubles single quotes so the keyword stays inside the quoted literal, for example it's
	 * becomes it''s; null passes through as null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	private void loadAvatar(String imagePath, ImageView imageView) {
		if (imagePath != null && !"".equals(imagePath)) {
			// Tags the view with the download cache key for this path before loading, with
			// default_avatar passed for both drawable arguments; a null or empty path leaves the
			// view untouched.
			imageView.setTag(FileDownloader.getCacheKey(imagePath));
			ImageLoader.loadImage(this, imageView, imagePath, Integer.valueOf(R.drawable.default_avatar), Integer.valueOf(R.drawable.default_avatar));
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// 新的搜索从第一页开始
		firstResult = 0;
		// Empty text reuses the placeholder query, which clears server rows without a no-match
		// toast.
		if (TextUtils.isEmpty(arg0)) {
			searchApprovals("(1=0)");
		} else {
			String keyword = escapeLiteral(arg0.toString());
			String criteria = String.format(criteriaTemplate, keyword, keyword, keyword,
					keyword, keyword);
			searchApprovals(criteria);
			// Saved only for non-empty text and after the query is sent; loadNextPage and the next
			// onCreate read it back.
			WiseApplication.getInstance().setSearchKeyword(arg0.toString());
		}
	}
}
