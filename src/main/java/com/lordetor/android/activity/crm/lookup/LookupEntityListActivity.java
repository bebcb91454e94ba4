/*
 * Shows a paged, searchable list of records of the entity passed in by the caller, lets the user
 * pick one or create a new one, and hands the pick back to the caller. onCreate reads the intent
 * extras and sets up the search box and list. It then either loads the first page or puts the
 * passed search word in the box, and that edit runs doSearch through the text watcher. Every load
 * path updates the one shared RequestParams and then calls loadList, which posts to the lookup
 * search endpoint and appends the results to the items list behind the DynamicAdapter. Tapping a
 * row, or coming back from a create screen with request 2032 and result 2033, writes the id,
 * display value, extraData and backfillData onto the launching intent and finishes with result
 * 2001.
 */
package com.lordetor.android.activity.crm.lookup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.account.ContactDetailActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.adapter.crm.account.DynamicAdapter;
import com.lordetor.android.model.crm.lookup.LookupListItem;
import com.lordetor.android.model.crm.lookup.LookupListItemField;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupEntityListActivity extends BaseActivity implements XListView.XListViewListener{

	
	private ClearEditText searchBox;
	private XListView listView;
	private Handler handler;

	private List<LookupListItem> items = new ArrayList<LookupListItem>();

	/**
	 * Sent as firstResult. Refresh, search and the return from a create screen reset it to 0, and
	 * onLoadMore advances it by maxResults.
	 */
	private int pageOffset = 0;
	/**
	 * Rows asked for by the initial load, raised to 50 for system code queries. A response shorter
	 * than this also shows the no-more-data footer.
	 */
	private int pageSize = 20;
	/**
	 * Row count of the last request. loadInitialData sets it to pageSize and doSearch sets it to
	 * 100, so after a search, load-more advances the offset by 100.
	 */
	private int maxResults;
	/**
	 * Incremented whenever items is cleared. Each loadList captures the current value, and a list
	 * response whose captured value no longer matches is dropped, so a slow reply to an earlier
	 * search cannot append rows to the new list.
	 */
	private int listGeneration = 0;
	/**
	 * Shared by every request. Keys stay set between calls, so each path only overwrites the keys
	 * it changes, and the rest carry over from the previous load.
	 */
	private RequestParams requestParams = new RequestParams();
	/**
	 * Holds the result of a create screen. The coverIds path adds entityId to the existing map,
	 * while the other paths replace the whole map with the parsed response.
	 */
	private Map<String, String> responseMap = new HashMap<String, String>();

	private DynamicAdapter adapter;
	
	/**
	 * Id of a record just created. It is sent only by a finishing load, loadList(true).
	 */
	private String lookupEntityId = ""; 

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private boolean canCreateAccount;
	private boolean canCreateContact;

	// 传递来的参数
	private String fieldName;
	private String lookupEntity;
	private String lookupShowFields;
	private String relationField;
	private String relationFieldShowValue;
	private String editLayoutId;
	private String entityName;
	private HashMap<String, String> fieldMapping;
	/**
	 * When true, the page size becomes 50 and load-more does nothing.
	 */
	private boolean systemCodeQuery = false;

	/** 新建按钮显示名称Map key:字段名，value:实体名称 */
	private HashMap<String, String> createNameMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_entity_list_activity);
		ImageView backBtn = (ImageView) findViewById(R.id.lookup_entity_act_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				ActivityTransitions.exit(LookupEntityListActivity.this);
			}
		});

		Intent intent = getIntent();
		fieldName = intent.getStringExtra("field");
		createNameMap = (HashMap<String, String>)intent.getSerializableExtra("createNameMap");
		lookupEntity = intent.getStringExtra("lookupEntity");
		lookupShowFields = intent.getStringExtra("lookupShowFields");
		relationField = intent.getStringExtra("relationField");
		relationFieldShowValue = intent.getStringExtra("relationFieldShowValue");
		fieldMapping = (HashMap<String, String>)intent.getSerializableExtra("fieldMapping");
		editLayoutId = intent.getStringExtra("editLayoutId");
		entityName = intent.getStringExtra("EntityName");
		// For three entity/field pairs, the field itself becomes the show field of a system code
		// query.
		systemCodeQuery = intent.getBooleanExtra("isSystemCodeQuery", false);
		searchBox = (ClearEditText) this.findViewById(R.id.searchbox);
		if(systemCodeQuery == true){
			
			if(("Activity".equals(lookupEntity) && "systemTypeCode".equals(fieldName)) 
					|| ("Fresh".equals(lookupEntity) && "freshType".equals(fieldName))
					|| ("Approval".equals(lookupEntity) && "systemTypeCode".equals(fieldName))){
				lookupShowFields = fieldName;
			}
			/**
			 * 系统编码查询时一次加载50条
			 */
			pageSize = 50;
		}
		initSearchBox();
		

		listView = (XListView) findViewById(R.id.lookup_xlistview);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		LookupItemClickListener listener = new LookupItemClickListener();
		listView.setOnItemClickListener(listener);
		handler = new Handler();

		// Setting the text fires afterTextChanged and so doSearch, which sets every request key
		// itself. loadInitialData is therefore skipped here so that only one request is sent.
		String searchWord = intent.getStringExtra("searchWord");
		if (!StringUtils.isEmpty(searchWord)) {
			searchBox.setText(searchWord);
		} else {
			loadInitialData();
		}
		
		// The create button is offered only when the caller passed createNameMap.
		if(createNameMap != null){
			showCreateButton();
		}
	}

	private void showCreateButton(){
		if (!("Approval".equals(lookupEntity) || "Fresh".equals(lookupEntity) 
				|| "Activity".equals(lookupEntity) || "Task".equals(lookupEntity))) {
			// The privilege check is asynchronous, so both flags stay false until the reply
			// arrives. A Contact or Account create tapped before then shows the no-privileges
			// toast.
			checkPrivileges();// 权限管理
			RelativeLayout newAccountRelaLayout = (RelativeLayout) findViewById(R.id.newAccount_rl);
			newAccountRelaLayout.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) findViewById(R.id.tv_new);
			textView.setText("新建" + createNameMap.get(fieldName));
			newAccountRelaLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ("Contact".equals(lookupEntity)) {
						startContactCreate();
					} else if("Account".equals(lookupEntity)){
						startAccountCreate();
					} else {
						// Any other entity opens the generic new-record page. Its result comes
						// back through onActivityResult under request code 2032.
						Intent intent = new Intent(LookupEntityListActivity.this, GenericActivity.class);
						intent.putExtra("entityName", lookupEntity);
						intent.putExtra("pageStatus", "NEWPAGE");
						intent.putExtra("isLookupCreate", true);
						
						startActivityForResult(intent, 2032);
					}
				}
			});
		}
	}
	
	private void startContactCreate() {
		if (canCreateContact) {

			Intent intent = new Intent(LookupEntityListActivity.this, ContactDetailActivity.class);
			intent.putExtra("pageStatus", "NEWPAGE");
			intent.putExtra("isLookupCreate", true);
			// Both extras are read as name=value pairs. For example, relationField
			// "accountId='A1'" splits into ["accountId", "'A1'"], and the quotes are stripped to
			// give the account id "A1" for the new contact.
			if (relationField != null && relationFieldShowValue != null && !"".equals(relationField) && !"".equals(relationFieldShowValue)) {
				String[] relationFields = relationField.split("=");
				String[] relationFieldValueShows = relationFieldShowValue.split("=");
				if ("accountId".equals(relationFields[0]) && "accountId".equals(relationFieldValueShows[0])) {
					intent.putExtra("accountId", relationFields[1].replace("'", ""));
					intent.putExtra("accountName", relationFieldValueShows[1].replace("'", ""));
				}
			}
			startActivityForResult(intent, 2032);
		} else {
			ToastUtils.show(this, R.string.no_privileges);
		}

	}

	private void startAccountCreate() {
		// The composite account screen needs both the account and the contact create privilege.
		if (canCreateAccount && canCreateContact) {

			Intent intent = new Intent(LookupEntityListActivity.this, AccountContactCompositeCreateActivity.class);
			intent.putExtra("pageStatus", "NEWPAGE");
			intent.putExtra("initFormAccountListFlag", "true");
			intent.putExtra("isLookupCreate", true);

			startActivityForResult(intent, 2032);
		} else {
			ToastUtils.show(this, R.string.no_privileges);
		}

	}
	
	private void initSearchBox() {

		// Makes the box focusable on first touch. It returns false so that normal touch handling,
		// such as cursor placement, still runs.
		this.searchBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchBox.setFocusable(true);
				searchBox.setFocusableInTouchMode(true);
				searchBox.requestFocus();
				return false;
			}
		});

		this.searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, including each keystroke and clearing the box, starts a new search
				// request at once.
				doSearch(s.toString());
			}
		});

	}

	/**
	 * 从服务器加载数据
	 */
	private void loadInitialData() {
		// Seeds every key that loadList and later paging rely on, starting at offset 0 with
		// pageSize rows and empty search text.
		requestParams.put("entityName", this.entityName);
		requestParams.put("lookupEntity", this.lookupEntity);
		requestParams.put("lookupShowFields", this.lookupShowFields);
		requestParams.put("firstResult", String.valueOf(pageOffset));
		maxResults = pageSize;
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("cascadeQuery", relationField);
		requestParams.put("fieldName", fieldName);
		requestParams.put("searchText", "");
		loadList(false);

	}

	@Override
	public void onRefresh() {
		// After a two-second delay, clears the list and reloads from offset 0. onLoadFinished runs
		// right after the request is sent, so the indicator stops before the new rows arrive.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
					// Clearing items and bumping the generation together make any reply still in
					// flight be discarded.
					items.clear();
					listGeneration++;
					pageOffset = 0;
					requestParams.remove("firstResult");
					requestParams.put("firstResult",String.valueOf(pageOffset));
					loadList(false);
					onLoadFinished();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// System code queries never page further. Ordinary lookups keep the search text
				// and row count already in requestParams.
				if(systemCodeQuery == false){
					// firstResult advances by the rows last requested per load: 0, 20, 40 for ordinary lookups.
					pageOffset = pageOffset + maxResults;
					requestParams.remove("firstResult");
					requestParams.put("firstResult",String.valueOf(pageOffset));
					loadList(false);
					onLoadFinished();
				}
			}
		}, 2000);
	}

	/**
	 * Stops both indicators whichever one started, and stamps the refresh time using dateFormat.
	 */
	private void onLoadFinished() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(dateFormat.format(new Date()));
	}

	/**
	 * 从服务器获取数据列表
	 * @param isFinish 是否直接选取新建的记录并返回
	 */
	private void loadList(final boolean isFinish) {
		// lookupEntityId goes only with a finishing load. It is removed otherwise because
		// requestParams is shared and would carry the key into later list requests.
		if(isFinish){
			requestParams.put("lookupEntityId", lookupEntityId);
		} else {
			requestParams.remove("lookupEntityId");
		}
		// Captured now so the response can tell whether the list was cleared while the request was
		// in flight.
		final int generation = listGeneration;
		
		HttpUtils.post("mobileApp/lookupShowListSearch", requestParams, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Log.d("LookupRespones", response);
				// An empty response only shows a toast and leaves the list and adapter unchanged.
				if (JsonUtils.isEmpty(response)) {
					ToastUtils.show(LookupEntityListActivity.this, "数据获取失败");
				} else {
					Gson gson = new Gson();
					// The body is parsed as a JSON array of LookupListItem.
					List<LookupListItem> results = gson.fromJson(response, new TypeToken<List<LookupListItem>>() {}.getType());
					if(!isFinish){
						// The stale check applies only to list loads; a finishing load always
						// proceeds.
						if(generation != listGeneration){
							return;
						}
						items.addAll(results);

						//不足一页时不再加载更多
						if(results.size() < pageSize){
							// With pageSize 20, a reply of 13 rows shows the footer. A search asks
							// for 100 rows but is still compared with pageSize, so a 40-row search
							// result does not show it.
							listView.showNoMoreData();
						}

						// Created on the first successful response and bound to the same items
						// list, so later clear and addAll calls show up on notifyDataSetChanged.
						if(adapter == null){
							adapter = new DynamicAdapter(LookupEntityListActivity.this, items);
							listView.setAdapter(adapter);	
						}
						adapter.notifyDataSetChanged();
					} else {
						// Picks the created record out of the results and returns it to the
						// caller.
						finishWithSelection(results);
					}
					
				}
			}
		});
	}

	/**
	 * Resets the offset to 0 and the row count to 100, removes any criteria key, and clears the
	 * list before the new request.
	 */
	private void doSearch(String searchText) {
		requestParams.put("entityName", this.entityName);
		requestParams.put("fieldName", fieldName);
		requestParams.put("lookupEntity", this.lookupEntity);
		requestParams.put("lookupShowFields", this.lookupShowFields);
		requestParams.put("cascadeQuery", relationField);
		pageOffset = 0;
		requestParams.remove("firstResult");
		requestParams.put("firstResult",String.valueOf(pageOffset));
		requestParams.remove("maxResults");
		maxResults = 100;
		requestParams.put("maxResults", String.valueOf(maxResults));
		requestParams.remove("criteria");
		requestParams.remove("searchText");
		requestParams.put("searchText", searchText);
		items.clear();
		listGeneration++;
		loadList(false);

	}

	/**
	 * Leaves the same way as the back button: it finishes and plays the exit transition.
	 */
	public void back(View source) {
		this.finish();
		ActivityTransitions.exit(LookupEntityListActivity.this);
	}
	
	/**
	 * 查询能否新建联系人和客户
	 */
	private void checkPrivileges(){
		// Both create privileges are asked for in one request, sent as a JSON list of codes.
		List<Integer> codeList = new ArrayList<Integer>();
		codeList.add(Privileges.CREATE_CONTACT.getCode());
		codeList.add(Privileges.CREATE_ACCOUNT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(codeList));
		
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String result) {
				LogUtils.log("AsyncHttpClient", result);
				if(JsonUtils.isEmpty(result)){
					Toast.makeText(LookupEntityListActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				}else {
					// Read as a map from privilege code to flag. Boolean.TRUE.equals turns a
					// missing key or a null value into false.
					Map<Integer, Boolean> canEditMap = JsonUtils.fromJson(result, new TypeToken<Map<Integer, Boolean>>(){});
					/** 以下权限判断 */
					canCreateContact = Boolean.TRUE.equals(canEditMap.get(601));
					canCreateAccount = Boolean.TRUE.equals(canEditMap.get(101));
				}
			}
		});
	}
	
	/**
	 * 当有目标Activity则通过startActivityForResult等回调方法获取新增请求，
	 * 将响应的值传递给查询Activity
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only create screens started here with 2032 that return 2033 are handled; any other
		// result is ignored.
		if(requestCode == 2032 
				&& resultCode == 2033){
			//处理返回事件，返回以后，对于当前activity，目标activity是其子activity。
			String coverIdsJson = data.getStringExtra("coverIds");
			// coverIds is comma-separated and only the first id is used; for example, "7,9" gives
			// entityId "7". Without it, the create response matching the entity type is parsed
			// instead.
			if(coverIdsJson != null && !"".equals(coverIdsJson)) {
				String[] coverIdsArray = coverIdsJson.split(",");
				responseMap.put("entityId", coverIdsArray[0]);
			} else {			
				if("Contact".equals(lookupEntity)){
					String response = data.getStringExtra("createContactResponse");
					responseMap = JsonUtils.toMap(response);
				} else if("Account".equals(lookupEntity)){
					String response = data.getStringExtra("createAccountResponse");
					responseMap = JsonUtils.toMap(response);
				} else {
					String response = data.getStringExtra("createGenericResponse");
					responseMap = JsonUtils.toMap(response);
				}	
			}
			
			//回显编号，用于查询后自动选择记录
			if(responseMap != null && responseMap.containsKey("entityId")){
				// Reloads from offset 0 in finishing mode so the new record is picked and
				// returned. The reload reuses the search text and row count already in
				// requestParams.
				lookupEntityId = responseMap.get("entityId");
				
				pageOffset = 0;
				requestParams.remove("firstResult");
				requestParams.put("firstResult", String.valueOf(pageOffset));
				loadList(true);
			}
		}
	}
	
	/*
	 * 返回唯一记录，或主键与新建编号相同的记录
	 */
	private void finishWithSelection(List<LookupListItem> list) {
		// A single result is taken as is. With several, the first item whose primary-key field
		// equals lookupEntityId is used. If there is no match or no result, fields stays empty and
		// the caller still gets empty idValue and fieldValue.
		List<LookupListItemField> fields = new ArrayList<LookupListItemField>();
		if(list != null && list.size() == 1){
			fields = list.get(0).getFields();
		} else if(list != null && list.size() > 1){
			search:
			for(LookupListItem item : list){
				if(item != null && item.getFields() != null){
					for(LookupListItemField field : item.getFields()){
						if(field.getIsEntityPrimaryKey()){
							String primaryKeyValue = field.getFieldValue();
							if(primaryKeyValue != null && !"".equals(primaryKeyValue) && 
									primaryKeyValue.equals(lookupEntityId)){
								fields = item.getFields();
								break search;
							}
						}
					}
				}
			}
		}
		String idValue = "";
		String fieldValue = "";
		HashMap<String, String> extraData = new HashMap<String, String>();
		// If several fields are primary keys or show fields, the last one wins. A reference field
		// also stores its id under the name plus "-value"; for example, owner gives owner-value.
		for (LookupListItemField field : fields) {
			if (field.getIsEntityPrimaryKey()) {
				idValue = field.getFieldValue();
			}
			if (field.getIsShowField()) {
				fieldValue = field.getFieldValue();
			}
			extraData.put(field.getFieldName(), field.getFieldValue());
			//引用字段另存其id值
			if(field.getIsRefField()){
				extraData.put(field.getFieldName() + "-value", field.getIdValue());
			}
		}

		HashMap<String, String> backFillData = new HashMap<String, String>();
		
		// With a mapping, only mapped fields are copied, under their target names; for example,
		// {"phone":"contactPhone"} stores the value under contactPhone. Without a mapping, all
		// fields are copied and then the lookup field's own key is removed.
		if(fieldMapping != null){
			for(LookupListItemField field : fields) {
				if(fieldMapping.containsKey(field.getFieldName())) {
					backFillData.put(fieldMapping.get(field.getFieldName()), field.getFieldValue());
					if(field.getIsRefField()){
						backFillData.put(fieldMapping.get(field.getFieldName()) + "-value", field.getIdValue());
					}
				}
			}

		} else{
			for (LookupListItemField field : fields) {
				backFillData.put(field.getFieldName(), field.getFieldValue());
				if(field.getIsRefField()){
					backFillData.put(field.getFieldName() + "-value", field.getIdValue());
				}
			}
			backFillData.remove(fieldName);
		}

		// The result extras are written onto the intent that started this activity, which is
		// returned with code 2001.
		Intent intent = getIntent();
		intent.putExtra("idValue", idValue);
		intent.putExtra("fieldValue", fieldValue);
		intent.putExtra("field", fieldName);
		intent.putExtra("extraData", extraData);
		intent.putExtra("backfillData", backFillData);
		// editLayoutId is passed back only when it is not blank.
		if (editLayoutId != null && !"".equals(editLayoutId.trim())) {
			intent.putExtra("editLayoutId", editLayoutId);
		}
		intent.putExtra("entityName", entityName);
		setResult(2001, intent);

		finish();
		ActivityTransitions.exit(LookupEntityListActivity.this);
	}

	/**
	 * Builds the same result as finishWithSelection, but from the tapped row, and substitutes
	 * system code ids.
	 */
	class LookupItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LookupListItem l = (LookupListItem) ((ListView) parent).getItemAtPosition(position);
			List<LookupListItemField> fields = new ArrayList<LookupListItemField>();
			// A null row or a row with null fields leaves the list empty, so empty id and display
			// values are returned.
			if(l != null && l.getFields() != null){
				fields = l.getFields();
			}
			String idValue = "";
			String fieldValue = "";
			HashMap<String, String> extraData = new HashMap<String, String>();
			for (LookupListItemField field : fields) {
				// For the three system-code entity/field pairs, each non-key field overwrites
				// idValue with its own id value. The last non-key field therefore wins, even over
				// a primary key that comes earlier.
				if (field.getIsEntityPrimaryKey()) {
					idValue = field.getFieldValue();
				} else
						/** 需要系统编号的值时进行这样的替换*/
				{	if (("Activity".equals(lookupEntity) && "systemTypeCode".equals(fieldName))
							|| ("Fresh".equals(lookupEntity) && "freshType".equals(fieldName))
							|| ("Approval".equals(lookupEntity) && "systemTypeCode".equals(fieldName))) {
						idValue = field.getIdValue();
					}
				}
				if (field.getIsShowField()) {
					fieldValue = field.getFieldValue();
				}
				extraData.put(field.getFieldName(), field.getFieldValue());
				//引用字段另存其id值
				if(field.getIsRefField()){
					extraData.put(field.getFieldName() + "-value", field.getIdValue());
				}
			}

			HashMap<String, String> backFillData = new HashMap<String, String>();
			
			if(fieldMapping != null){
				for(LookupListItemField field : fields) {
					if(fieldMapping.containsKey(field.getFieldName())) {
						backFillData.put(fieldMapping.get(field.getFieldName()), field.getFieldValue());
						if(field.getIsRefField()){
							backFillData.put(fieldMapping.get(field.getFieldName()) + "-value", field.getIdValue());
						}
					}
				}
				
			} else{
				for (LookupListItemField field : fields) {
					backFillData.put(field.getFieldName(), field.getFieldValue());
					if(field.getIsRefField()){
						backFillData.put(field.getFieldName() + "-value", field.getIdValue());
					}
				}
				backFillData.remove(fieldName);
			}
			
			Intent intent = getIntent();
			intent.putExtra("idValue", idValue);
			intent.putExtra("fieldValue", fieldValue);
			intent.putExtra("field", fieldName);
			intent.putExtra("extraData", extraData);
			intent.putExtra("backfillData", backFillData);
			if (editLayoutId != null && !"".equals(editLayoutId.trim())) {
				intent.putExtra("editLayoutId", editLayoutId);
			}
			intent.putExtra("entityName", entityName);
			setResult(2001, intent);

			finish();
			ActivityTransitions.exit(LookupEntityListActivity.this);
		}
	}

}
