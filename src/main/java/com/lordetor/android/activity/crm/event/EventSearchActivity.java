/*
 * Searches follow-ups, tasks or feed posts on the server by keyword, shows the results in a paged
 * list, and keeps recently opened items as local search history. onCreate builds the views, wires
 * the listeners, then runs a search with the criterion "(1=0)", which matches no rows. The first
 * response builds the adapter and fills the list with stored history instead of results. Every
 * text change or editor action formats a LIKE criterion from the keyword and calls
 * searchWithCriteria, which resets paging. hasMoreData decides whether the footer loads the next
 * page or clears the history.
 */
package com.lordetor.android.activity.crm.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.data.db.dao.SearchHistoryDao;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.dynamic.FreshDetailActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.fresh.FreshReportContent;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 跟进,任务,动态搜索界面实现类
 */
public class EventSearchActivity extends BaseActivity implements TextWatcher{
	private ImageView backButton; //返回按钮
	private ClearEditText searchEditText; //输入搜索内容
	private ListView listView; //搜索显示内容
	private TextView emptyView;
	private RelativeLayout historyLayout;
	private TextView searchContentView; //搜索历史标题上的search关键字
	private TextView reminderTimeView;
	private Button systemTypeButton;//跟进 任务 备注 日程(会议) 销售机会的标题上 跟进类型标识图标
	private DynamicListViewAdapter adapter; 
	private TextView titleView;
	/**
	 * Parsed first-page response. dataList is its row list, and loadMore appends later pages to
	 * that same list.
	 */
	private DynamicListViewJsonEntity jsonEntity;
	private List<Map<String, String>> dataList;
	private String keyword; //输入的搜索关键字
	private String savedKeyword; //保存用户已经搜索的内容
	/**
	 * True while server results are shown and false while history is shown. The footer click
	 * handler uses it to choose between paging and clearing history.
	 */
	private boolean hasMoreData;
	private View footerView;
	private TextView footerTextView;
	/**
	 * Overridden by the "entityName" intent extra. The value "Fresh" adds freshType to the
	 * requested fields and drops defaultCriteria from the query.
	 */
	private String entityName = "Activity";
	private List<Map<String, String>> historyList;
	private String historyType;
	
	/**
	 * Columns requested from the server, separated by "@@@".
	 */
	private String fieldNames = "contactId@@@content@@@reminderTime@@@activityId@@@systemTypeCode@@@createdBy@@@principalId@@@accountId@@@owningUser";										
	/**
	 * Put in front of every non-Fresh search with " and ". The "defaultCriteria" intent extra
	 * replaces it.
	 */
	private String defaultCriteria = " (systemTypeCode {not in (3,4,5,6)}) ";

	/**
	 * All five %s slots receive the same quoted keyword, and %% prints a literal %, so the keyword
	 * ab yields content like '%ab%'. The order by clause at the end means this text must come last
	 * in any criteria it is joined to.
	 */
	private String searchCriteriaFormat = " ((&accountId like '%%%s%%') or (&contactId like '%%%s%%') or  (&principalId like '%%%s%%') or (content like '%%%s%%') or (&owningUser like '%%%s%%')) order by createdOn desc ";
	
	/**
	 * Only the first successful search builds the adapter. Later searches only replace its data.
	 */
	private boolean adapterCreated = false;
	/**
	 * Paging offset sent as firstResult. A new search resets it to 0, and each loadMore adds
	 * pageSize, giving 20, then 40, and so on.
	 */
	private int firstResult = 0;
	private int pageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventsearch_activity);
		initViews();
		bindListeners();
		// "(1=0)" returns no rows, so this first request only creates the adapter and lets
		// loadHistory show the saved items.
		searchWithCriteria("(1=0)");
	}

	private void initViews() {
		historyLayout = (RelativeLayout) findViewById(R.id.event_search_history_lay);
		searchContentView = (TextView) findViewById(R.id.event_search_history_search_content_tv);
		
		titleView = (TextView) findViewById(R.id.eventsearch_title);
		// Each extra replaces its default only when present.
		if(getIntent().getStringExtra("searchTitleTV") != null){
			titleView.setText(getIntent().getStringExtra("searchTitleTV"));
		}
		if(getIntent().getStringExtra("defaultCriteria") != null){
			defaultCriteria = getIntent().getStringExtra("defaultCriteria");
		}
		if(getIntent().getStringExtra("entityName") != null){
			entityName = getIntent().getStringExtra("entityName");
		}
	
		// Selects the history bucket. Because it is set after searchTitleTV, a known type also
		// overrides that title.
		historyType = getIntent().getStringExtra("type");
		if("event".equals(historyType)){
			titleView.setText("跟进");
		}else if("task".equals(historyType)){
			titleView.setText("任务");
		}else if("fresh".equals(historyType)){
			titleView.setText("动态");
		}
		backButton = (ImageView)findViewById(R.id.event_search_back_btn);
		searchEditText = (ClearEditText) findViewById(R.id.eventsearch_et);
		listView = (ListView) findViewById(R.id.eventsearch_lv);
		emptyView = (TextView) findViewById(R.id.eventsearch_emptyText);
		footerView = getLayoutInflater().inflate(R.layout.event_search_listview_footerview,null);
		footerTextView = (TextView) footerView.findViewById(R.id.event_search_listview_footer_view);
		// The footer must be added before setAdapter, and the true flag makes it selectable.
		listView.addFooterView(footerView,null,true);

		// Keyword from an earlier search, shown in quotes in the history header.
		savedKeyword = WiseApplication.getInstance().getSearchKeyword();
		searchContentView.setText("\"" + savedKeyword + "\"");
		((InputMethodManager)(getSystemService(INPUT_METHOD_SERVICE))).showSoftInput(searchEditText,0);
		
		// 清除搜索历史
		footerView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The SQL has no type filter, so history rows of every type are removed.
				SearchHistoryDao.getInstance(EventSearchActivity.this).execSQL("delete from event_his_tb");
				adapter.notifyDataSetChanged();
			}
		});
		
	}
	

	/**
	 * 载入最近的搜索历史
	 */
	private void loadHistory() {
		// Each stored string is the JSON of a row map saved on item click. It is turned back into
		// a map so the same adapter can show it.
		List<String> list = SearchHistoryDao.getInstance(this).queryHistory(historyType);

		if (list.size() > 0) {
			historyList = new ArrayList<Map<String, String>>();
			for (String string : list) {
				Map<String, String> map = JsonUtils.toMap(string);
				historyList.add(map);
			}

			// The history header only appears when an earlier keyword exists.
			if (savedKeyword != null && !savedKeyword.equals("")) {
				historyLayout.setVisibility(View.VISIBLE);
			} else {
				historyLayout.setVisibility(View.GONE);
			}
			// With hasMoreData false, the footer text and its click act as "clear history".
			hasMoreData = false;
			adapter.setNewData(historyList);
			footerTextView.setText(R.string.event_search_activity_clean_history);
		} else {
			historyLayout.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		footerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Pages through results while results are shown. Otherwise it wipes the history
				// table, the in-memory list and the header.
				if (hasMoreData) {
					loadMore();
				} else {
					SearchHistoryDao.getInstance(EventSearchActivity.this).execSQL("delete from event_his_tb");
					historyList.clear();
					adapter.notifyDataSetChanged();
					historyLayout.setVisibility(View.GONE);
				}
			}
		});
		
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the default IME action run as well. An empty keyword only
				// shows a toast and sends no request.
				keyword = searchEditText.getText().toString().trim();
				if (TextUtils.isEmpty(keyword)) {
					Toast.makeText(getBaseContext(),getString(R.string.search_content_not_null),Toast.LENGTH_SHORT).show();
				} else {
					// Single quotes are doubled so the keyword stays inside the quoted literal,
					// for example O'Neil becomes O''Neil.
					String quoted = keyword.replace("'", "''");
					searchWithCriteria(String.format(searchCriteriaFormat, quoted, quoted, quoted, quoted, quoted));
					// Stored in the application object so loadMore and the next opening of this
					// screen can reuse it.
					WiseApplication.getInstance().setSearchKeyword(keyword);
				}
				return false;
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ActivityTransitions.exit(EventSearchActivity.this);
			}
		});
	}

	/** 设置该动态的动态类型*/
	private void showReportType(String freshType, Button freshTypeTV, TextView contentTV, final String content) {
		// Codes 0 to 3 only set the type label. Codes 4 to 6 are reports, so the content view also
		// gets the summary and plan text from reportText.
		switch (Integer.parseInt(freshType)) {
		case 0:
			// 分享
			freshTypeTV.setText(R.string.share); 
			break;
		case 1:
			freshTypeTV.setText(R.string.questions_and_answers); 
			break;
		case 2:
			freshTypeTV.setText(R.string.vote); 
			break;
		case 3:
			freshTypeTV.setText(R.string.notice); 
			break;
		case 4:
			freshTypeTV.setText(R.string.week_report); 
			contentTV.setText(reportText(this, freshType, content));
			break;
		case 5:
			freshTypeTV.setText(R.string.month_report); 
			contentTV.setText(reportText(this, freshType, content));
			break;
		case 6:
			freshTypeTV.setText(R.string.day_report); 
			contentTV.setText(reportText(this, freshType, content));
			break;
		default:
			break;
		}
	}
	
	/** 日周月报的内容显示为总结和计划，其他动态的内容原样 */
	public static String reportText(Context context, String freshType, String content) {
		// The switch works on text, so only "4", "5" and "6" are rewritten. Every other value
		// returns content unchanged.
		switch (String.valueOf(freshType)) {
		case "4":
			return buildReportSummary(context, R.string.last_week_summary, R.string.this_week_plan, content);
		case "5":
			return buildReportSummary(context, R.string.last_month_summary, R.string.this_month_plan, content);
		case "6":
			return buildReportSummary(context, R.string.today_summary, R.string.tomorrow_plan, content);
		default:
			return content;
		}
	}

	private static String buildReportSummary(Context context, int sumup, int pland, String content) {
		// The content must be JSON shaped like FreshReportContent. The result is "<summary label>:
		// <sumUp><plan label>: <plan>", with nothing between the two parts.
		FreshReportContent report = JsonUtils.fromJson(content, new TypeToken<FreshReportContent>() {
		});
		return context.getResources().getString(sumup) + ": " + report.getSumUp()
				+ context.getResources().getString(pland) + ": " + report.getPlan();
	}


	/**
	 * Expects "date time" separated by one space, with the date in the same form as
	 * DateUtils.getToday().
	 */
	private void setTimeText(TextView textView, String reminderTimeStr) {
		if (reminderTimeStr != null && !"".equals(reminderTimeStr)) {
			textView.setVisibility(View.VISIBLE);
			String today = DateUtils.getToday();
			String reminderTimeDate = reminderTimeStr.split(" ")[0];
			String reminderTimeTime = reminderTimeStr.split(" ")[1];

			// A date equal to today shows the today label plus the time. If the first four
			// characters match, characters 5 to 9 (month-day in a yyyy-MM-dd date) are shown. Any
			// other date is shown in full.
			if (reminderTimeDate.equals(today)) {
				textView.setText(getString(R.string.today) + " "+ reminderTimeTime);
			} else if (reminderTimeStr.substring(0, 4).equals(today.substring(0, 4))) {
				textView.setText(reminderTimeStr.substring(5, 10) + " "+ reminderTimeTime);
			} else {
				textView.setText(reminderTimeDate + " "+ reminderTimeTime);
			}

		} else {
			// Cleared and hidden so a reused row view does not keep an earlier time.
			textView.setText("");
			textView.setVisibility(View.GONE);
		}
	}

	private void searchWithCriteria(String criteria) {
		RequestParams params = new RequestParams();
		// Every new search starts again from the first page.
		firstResult = 0;
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", entityName);
		params.put("fieldNames", fieldNames);
		//分动态还是fieldNames分开处理，动态需要拿freshType字段
		if("Fresh".equals(entityName)){
			params.put("fieldNames", fieldNames + "@@@freshType");
			params.put("criteria", criteria);
		}else{
			params.put("fieldNames", fieldNames);
			params.put("criteria", defaultCriteria + " and "+ criteria);
		}
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				LogUtils.log("AsyncHttpClient", result);
				if (JsonUtils.isError(result)) {
					Toast.makeText(EventSearchActivity.this,getString(R.string.request_data_wrong),	Toast.LENGTH_SHORT).show();
				} else {
					// A footer removed after an earlier short page is added back for the new
					// result set.
					if (listView.getFooterViewsCount() < 1) {
						listView.addFooterView(footerView);
					}
					footerTextView.setText(R.string.event_search_activity_more_data);
					historyLayout.setVisibility(View.GONE);
					hasMoreData = true;  //载入点击‘加载更多’的数据

					// transfer entity
					jsonEntity = JsonUtils.toDynamicListViewEntity(result);
					dataList = jsonEntity.getData();

					// Fewer rows than pageSize means this is the last page, so the "more" footer
					// is removed.
					if (adapterCreated) {
						if (dataList.size() < pageSize) {
							listView.removeFooterView(footerView);
						}
						adapter.setNewData(dataList);
					} else {
						// Runs for each row. systemTypeButton and reminderTimeView are fields, so
						// after binding they point at the last bound row's views.
						ItemBinder binder = new ItemBinder() {
							@Override
							public void bindView(int position, View view,
									ViewGroup parent,
									Map<String, String> dataMapObj) {
								// 跟进 任务 备注 日程(会议) 销售机会的标题上 跟进类型标识图标
								systemTypeButton = (Button) view
										.findViewById(R.id.event_search_system_type_btn);
								reminderTimeView = (TextView) view
										.findViewById(R.id.event_search_ReminderTime);
								final ImageView myAvatarImageView = (ImageView) view.findViewById(R.id.event_search_tvHead_img);
								TextView tvContent = (TextView) view.findViewById(R.id.event_search_tvContent);
								String reminderTimeStr = dataMapObj
										.get("reminderTime");
								String myAvatar = dataMapObj.get("myAvatar");
								
								//分动态还是其他区别对待 , 动态的显示内容不一样
								if ("Fresh".equals(entityName)) {
									tvContent.setText("");
									showReportType(dataMapObj.get("freshType"), systemTypeButton, tvContent, dataMapObj.get("content"));
									// 日周月报只显示总结和计划，不再显示原样的内容
									view.findViewById(R.id.event_search_content).setVisibility(tvContent.length() > 0 ? View.GONE : View.VISIBLE);
								} else {
									systemTypeButton.setText(dataMapObj.get("systemTypeCode" + "-label"));
								}
								setTimeText(reminderTimeView, reminderTimeStr);
								loadAvatar(myAvatar, myAvatarImageView);
							}
						};
						adapter = new DynamicListViewAdapter(EventSearchActivity.this, jsonEntity,
								"event_search_", R.layout.eventsearch_adapter_lay,
								null, null, binder);

						adapter.setOnItemClickListener(new ItemClickListener() {
							@SuppressWarnings("unused")
							@Override
							public void onItemClick(final View view,final Map<String, String> dataMap) {
								// Records the clicked row in history before opening it. A matching
								// activityId is removed first so the row appears only once.
								String contactId = dataMap.get("contactId");
								String content = dataMap.get("content");
								String activityId = dataMap.get("activityId");
								int systemTypeCode = Integer.parseInt(dataMap.get("systemTypeCode"));
								/*
								 * 1.判断历史记录表中是否存在此数据（跟进 任务 备注 日程）
								 * 2. 存在 =》 找出该条跟进的id，删除该条数据
								 * 3. 插入该条数据
								 */
								// 查询被插入的跟进 任务 日程 备注信息
								String activityIdStr = SearchHistoryDao.getInstance(EventSearchActivity.this).findLogId(activityId);
								// if语句 为了防止重复保存数据
								if(!TextUtils.isEmpty(activityIdStr) && !"null".equals(activityIdStr)){
									// 删除重复的跟进 任务 日程 备注信息
									SearchHistoryDao.getInstance(EventSearchActivity.this).deleteLog(activityIdStr);
								}
								// 判断表中的数据是否是10条？=》 删除一条数据 + 插入记录 : 直接插入
								if (SearchHistoryDao.getInstance(EventSearchActivity.this).countHistory(
										historyType) >= 10) {
									SearchHistoryDao
											.getInstance(EventSearchActivity.this)
											.execSQL("delete from event_his_tb where _id = (select min(_id) from event_his_tb) and type='"
													+ historyType + "'");
								}
								// 插入数据
								SearchHistoryDao.getInstance(EventSearchActivity.this).insertHistory(activityId,
										JsonUtils.toJson(dataMap), historyType);
								System.out.println("JsonHelper.objectToJson(dataMapObj):"+ JsonUtils.toJson(dataMap));
								
								Intent intent = new Intent();
								// Fresh items open FreshDetailActivity, and all others open
								// EventViewGraphActivity, both with the same extras.
								if ("Fresh".equals(entityName)) {
									intent.setClass(EventSearchActivity.this, FreshDetailActivity.class);
								} else {
									intent.setClass(EventSearchActivity.this,
											EventViewGraphActivity.class);
								}
								intent.putExtra("activityId", activityId);
								intent.putExtra("systemType", systemTypeCode);
								intent.putExtra("eventMsgParam", "eventCheckParam");
								startActivity(intent);
							}
						});

						// Must run after the adapter is assigned because it calls
						// adapter.setNewData. On the first "(1=0)" response it puts history in
						// place of the empty result.
						loadHistory();
						adapterCreated = true;
						listView.setAdapter(adapter);

						// For results, the footer stays only for a full page. For history, it
						// stays as the clear button unless history is empty.
						if (hasMoreData) {
							if (dataList.size() < pageSize) {
								listView.removeFooterView(footerView);
							}
						} else {
							if (historyList.size() < 1) {
								listView.removeFooterView(footerView);
							}
						}
						emptyView.setVisibility(View.VISIBLE);
						listView.setEmptyView(emptyView);
					}
				}
			}

		});

	}
	
	private void loadMore() {
		// Re-reads the last keyword from the application object and doubles its quotes like a
		// fresh search does.
		String keyword = String.valueOf(WiseApplication.getInstance().getSearchKeyword()).replace("'", "''"); //上次搜索记录，加载更多点击时使用
		String searchCriteria = String.format(searchCriteriaFormat, keyword, keyword, keyword, keyword, keyword);
		// The offset moves before the request, so the second page asks for rows starting at 20
		// with at most 20 rows.
		firstResult = firstResult + pageSize;
		
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", entityName);
		if("Fresh".equals(entityName)){
			params.put("fieldNames", fieldNames + "@@@freshType");
			params.put("criteria", searchCriteria); 
		}else{
			params.put("fieldNames", fieldNames);
			// defaultCriteria and the format are joined first and then formatted together, so the
			// keyword fills the same five slots.
			params.put("criteria", String.format(defaultCriteria + " and " + searchCriteriaFormat, keyword, keyword, keyword, keyword, keyword));
		}
		
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

			// The result is handled in the status-code overload below.
			@Override
			public void onSuccess(String result) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Decodes the body with the platform default charset.
				String result = new String(responseBody);
				if (JsonUtils.isError(result)) {
					ToastUtils.show(EventSearchActivity.this,
							R.string.backend_data_request_fail);
				} else {
					DynamicListViewJsonEntity jsonEntityMore = JsonUtils.toDynamicListViewEntity(result);

					// An empty page resets the offset and removes the footer. A short page also
					// removes it because no further page is expected.
					if (jsonEntityMore.getData().size() < 1) {
						firstResult = 0;
						ToastUtils.show(EventSearchActivity.this,
								R.string.event_list_inform_more_data);
						listView.removeFooterView(footerView);
					}
					if (jsonEntityMore.getData().size() < pageSize) {
						listView.removeFooterView(footerView);
					}
					// New rows are appended to the list the adapter already shows, then set again
					// to refresh the view.
					dataList.addAll(jsonEntityMore.getData());
					adapter.setNewData(dataList);
				}
			}
		});
	}
	
	private void loadAvatar(String myAvatar,ImageView myAvatarImageView){
		if (myAvatar != null && !"".equals(myAvatar)) {
			// The view's tag holds the cache key of the avatar file. Empty or null avatars load
			// nothing.
			myAvatarImageView.setTag(FileDownloader.getCacheKey(myAvatar));
			ImageLoader.loadImage(this, myAvatarImageView, myAvatar,
					Integer.valueOf(R.drawable.default_avatar),
					Integer.valueOf(R.drawable.default_avatar));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every keystroke starts a new request. Clearing the text sends "(1=0)", which empties the
		// list.
		if(TextUtils.isEmpty(s)){
			searchWithCriteria("(1=0)");
		}else{
			String text = s.toString().replace("'", "''");
			searchWithCriteria(String.format(searchCriteriaFormat, text, text, text, text, text));
			// The unquoted text is stored, and loadMore quotes it again when it builds its
			// criteria.
			WiseApplication.getInstance().setSearchKeyword(s.toString());
		}
	}


	@Override
	public void afterTextChanged(Editable s) {}
	
	
}
