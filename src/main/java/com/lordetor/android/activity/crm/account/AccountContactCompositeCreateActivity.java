/*
 * Runs a single form that creates an Account together with its Contact, either blank, from a saved
 * draft, or prefilled from intent data. bindEditButton reads intent extras that choose the layout
 * loader and set the flags that later decide where a saved record leads. Once the layout is ready,
 * lookup ids drive cascade requests that clear, filter or backfill dependent fields. Saving posts
 * the form; a duplicate answer goes to a duplicate screen, whose result either re-posts as new or
 * overwrites through coverRecord. Leaving with changed values offers to keep a draft, and a
 * successful save removes the draft it began from.
 */
package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.popup.dialog.listener.ConfirmCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.crm.lookup.LookupEntityListActivity;
import com.lordetor.android.activity.customizable.RepeatCustomEntitiesActivity;
import com.lordetor.android.activity.pushchat.ui.dialog.AlertDialogHelper;
import com.lordetor.android.adapter.crm.account.AutoCompleteTextAdapter;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.LookupMultipleComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.layout.components.customizable.TextAreaComponent;
import com.lordetor.android.layout.components.customizable.TextComponent;
import com.lordetor.android.model.ResultFieldBean;
import com.lordetor.android.model.ResultRecordBean;
import com.lordetor.android.model.SerializableMap;
import com.lordetor.android.model.crm.lookup.CascadeItem;
import com.lordetor.android.model.crm.lookup.CascadeResultItem;
import com.lordetor.android.model.crm.lookup.LookupCascade;
import com.lordetor.android.model.generic.DraftRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.SearchEditText;
import com.lordetor.android.widget.quickaction.QuickActionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on inherited state and helpers such as components, lookupComponentList,
 * lookupMultipleList, uploadStatus, findComponent, buildFormData, validateRequired and
 * isValueChanged; this class adds the composite save, cover, draft and cascade flows on top.
 */
public class AccountContactCompositeCreateActivity extends CustomizableLayoutActivity {

	/**
	 * Draft handed in as "draftRecordData". It is non-null only when reopening a draft, and its id
	 * is copied to draftId for saveDraft and removeDraft.
	 */
	private DraftRecordEntity draftRecord2;
	private String draftId;
	private String workFlowRelativeId;
	private String flowStepId;
	/**
	 * Passed to both layout loaders and sent with each draft save.
	 */
	private String relativeId;
	/**
	 * When true, a successful save or cover returns result 2033 carrying the raw server response
	 * instead of opening a home page.
	 */
	private boolean isLookupCreate;
	/**
	 * Adds the businessCard entry from initData to the create request. It is also passed as the
	 * second argument of coverRecord, which decides whether covering opens the account home page.
	 */
	private boolean isScanCard;
	/**
	 * Checked before every other routing flag after a successful create, so returnBackfillResult
	 * wins even if isLookupCreate or the init flags are also set.
	 */
	private boolean fromLookupEntity = false;
	private boolean initLinkedAccount = false;
	private boolean initAccountList = false;
	/**
	 * Set only on the init-with-data path and left null otherwise, so every reader checks for null
	 * first.
	 */
	private Map<String, String> initData;
	/**
	 * Entity name sent to the layout loaders and to the create, cover, draft and field-mapping
	 * requests. It stays "Account" even though the form also holds Contact fields.
	 */
	private String entityName2 = "Account";
	/**
	 * Filled asynchronously by loadPrivileges from codes 108 and 109. They stay false until that
	 * response arrives, and also stay false if it reports an error.
	 */
	private boolean accountPrivilege;
	private boolean contactPrivilege;
	/**
	 * Both dialogs are held in fields so that onDestroy can drop the references.
	 */
	private QuickActionDialog saveDraftDialog = null;
	private QuickActionDialog exitDialog = null;
	/**
	 * Holds the form map most recently posted by openPhotoGallery.
	 */
	private HashMap<String, String> lastEntityData = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout load starts here, before privileges are requested or the ready callback is
		// registered.
		bindEditButton();
		
		loadPrivileges();
		
		setReadyCallback(new LookupChangeListener(){
			@Override
			public void onReady() {
				// Runs once the layout's components exist, so every lookup that already carries an
				// id gets its cascades and field backfill applied.
				backFillAllLookups();
			}
			
			@Override
			public void onLookupBackfill(LookupComponent lookup, LookupMultipleComponent lookupMultiple) {
				// Acts only when exactly one of the two components is non-null; if both or neither
				// are given, nothing happens. Passing true makes the changed lookup apply its own
				// associations after its dependents are cleared.
				if(lookup != null && lookupMultiple == null){
					loadMainCascade(lookup.getIdValue(), lookup.getValue(), lookup.getFieldName(), true);
				}else if(lookupMultiple != null && lookup == null){
					loadMainCascade(lookupMultiple.getIdValue(), lookupMultiple.getValue(), lookupMultiple.getFieldName(), true);
				}
			}
		});
	}


	/**
	 * 读取传入参数并加载页面
	 */
	protected void bindEditButton() {
		// getSerializableExtra returns null when the extra is absent, which leaves draftId null
		// and turns off every draft-specific request.
		draftRecord2 = (DraftRecordEntity) getIntent().getSerializableExtra("draftRecordData");	
		if(draftRecord2 != null){
			draftId = draftRecord2.getDraftId();
		}
		isScanCard = getIntent().getBooleanExtra("isScanCard", false);
		isLookupCreate = getIntent().getBooleanExtra("isLookupCreate", false);
		relativeId = getIntent().getStringExtra("relativeId");
		flowStepId = getIntent().getStringExtra("flowStepId");
		workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");
		String initFormWithDataFlag = getIntent().getStringExtra("initFormWithDataFlag");
		// Flags arrive as strings and are compared to "true" ignoring case. A missing extra yields
		// false because equalsIgnoreCase(null) returns false.
		initLinkedAccount = "true".equalsIgnoreCase(getIntent().getStringExtra("initFormLinkedAccountFlag"));
		initAccountList = "true".equalsIgnoreCase(getIntent().getStringExtra("initFormAccountListFlag"));
		String pageStatus = getIntent().getStringExtra("pageStatus");
		final String accountName = getIntent().getStringExtra("accountName");
		setPageStatus(pageStatus);
		fromLookupEntity = "true".equalsIgnoreCase(getIntent().getStringExtra("fromLookupEntityACTFlag"));
		// The init-data path is checked before pageStatus. If neither "true" nor "NEWPAGE"
		// matches, no layout is loaded at all.
		if("true".equalsIgnoreCase(initFormWithDataFlag)) {
			SerializableMap tmpMap = (SerializableMap) getIntent().getExtras().get("initData");
			if(tmpMap != null){
				initData = tmpMap.getMap();
			}
			// initData may still be null here if the extra was missing. onViewReady then prefills
			// the account lookup with accountName, hides the edit button and installs the back
			// handler.
			loadNewRelatedPage(this, entityName2, relativeId, initData, bindDeleteButton(), new ViewCallback(){
				@Override
				public void onViewReady(View view) {
					openLocalFiles(accountName);
					hideEditButton();
					setBackListener(createBackListener());
					setHeaderTitle("新建客户");
				}
			});
		}else if ("NEWPAGE".equals(pageStatus)){
			// Blank-page path. The draft record, which may be null, is handed to the loader, and
			// no account name is prefilled.
			loadNewPageWithRelative(this, entityName2, relativeId, draftRecord2, bindDeleteButton(), new ViewCallback(){
				@Override
				public void onViewReady(View view) {
					openLocalFiles(null);
					hideEditButton();
					setBackListener(createBackListener());
					setHeaderTitle("新建客户");
				}
			});
		}
	}
	
	/**
	 * 设置联系人的客户查找框及其自动完成
	 */
	private void openLocalFiles(String accountName){
		// Targets the Contact entity's accountId lookup. If the layout has no such component, the
		// method does nothing.
		LookupComponent lookupComponent = (LookupComponent) findComponent("Contact", "accountId");
		if(lookupComponent != null){
			if(!StringUtils.isEmpty(accountName)){
				lookupComponent.setValue(accountName);
			}
			bindLookupSearch(lookupComponent);
			final SearchEditText searchBox = lookupComponent.getLookupBox();
			final TextView idTextView = lookupComponent.getLookupIdTextView();
			// Custom widget settings replace the default touch handling. setThreshold(4) means
			// suggestions appear only after four characters are typed, and the dropdown height is
			// 350 pixels.
			searchBox.setOnTouchListener(null);
			searchBox.setAllDrawableTouchedResponse(false);
			searchBox.setAlwaysClick(true);
			searchBox.setThreshold(4);
			searchBox.setDropDownHeight(350);
			AutoCompleteTextAdapter adapter = new AutoCompleteTextAdapter(this);
			searchBox.setAdapter(adapter);
			
			searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each suggestion row keeps its whole record as JSON in a hidden text view,
					// and that JSON is parsed back into a ResultRecordBean here.
					TextView label_textview = (TextView) view.findViewById(R.id.auto_complete_textview_label);
					TextView allFieldsData_textview = (TextView) view.findViewById(R.id.auto_complete_textview_all_fields_data);
					String allFieldsData_str = allFieldsData_textview.getText().toString();
					ResultRecordBean record = JsonUtils.fromJson(allFieldsData_str, new TypeToken<ResultRecordBean>() {});
					String fieldName_str;
					String value_str;
					String accountId_str = "";
					// accountName is skipped because the box text comes from the row label below.
					// accountId is kept for the hidden id view. Any other field, for example phone
					// "123", is offered to both Account.phone and Contact.phone, and whichever
					// exists as a text component receives it.
					for(ResultFieldBean field:record.getFields()){
						fieldName_str = field.getFieldName();
						value_str = (String) field.getValue();
						if(fieldName_str.equals("accountName")){
							continue;
						}else if(fieldName_str.equals("accountId")){
							accountId_str = value_str;
						}else{
							fillFieldValue("Account", fieldName_str, value_str);
							fillFieldValue("Contact", fieldName_str, value_str);
						}
					}
					searchBox.setText(label_textview.getText());
					// If the record had no accountId, this writes an empty string, which clears
					// any id left from an earlier pick.
					idTextView.setText(accountId_str);
					// 光标移到文本末尾
					searchBox.setSelection(searchBox.getText().length());
				}
			});
		}
	}
	
	/**
	 * 填充字段值，有值才填充
	 */
	private void fillFieldValue(String entityName, String fieldName, String fieldValue){
		// Null or whitespace-only values are skipped, so a suggestion never erases text already
		// typed. Only Text and TextArea components are written; any other component type is
		// ignored.
		if(fieldValue != null && !"".equals(fieldValue.trim())){
			MobileBaseLayoutComponent component = findComponent(entityName, fieldName);
			if (component != null) {
				if (component instanceof TextComponent) {
					((TextComponent) component).getEditText().setText(fieldValue);
				} else if (component instanceof TextAreaComponent){
					((TextAreaComponent) component).getEditText().setText(fieldValue);
				}
			}	
		}
	}
	
	/**
	 * 绑定查找字段查找事件
	 */
	protected void bindLookupSearch(final LookupComponent component) {
		final String fieldName = component.getFieldName();
		final String lookupEntity = component.getLookupEntity();
		final String lookupShowFields = component.getLookupShowFields();
		component.getEntityName();
		// The search icon opens the lookup list, passing the text currently in the box as the
		// search word, with request code 2000.
		component.getSearchIcon().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//去实体列表选择
				Intent intent = new Intent(AccountContactCompositeCreateActivity.this, LookupEntityListActivity.class);
				intent.putExtra("field", fieldName);
				intent.putExtra("lookupEntity", lookupEntity);
				intent.putExtra("lookupShowFields", lookupShowFields);
				intent.putExtra("searchWord", component.getLookupBox().getText().toString());
				intent.putExtra("EntityName", AccountContactCompositeCreateActivity.this.entityName);
				startActivityForResult(intent, 2000);
			}
		});
	}
	
	/**
	 * Returns the save-button listener. With a non-empty flowStepId it posts with repeat type
	 * "new"; otherwise it uses "check".
	 */
	protected View.OnClickListener bindDeleteButton() {
		return new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				//有流程步骤时直接新建
				if(flowStepId != null && !"".equals(flowStepId)){
					openPhotoGallery("new");
				}else{
					openPhotoGallery("check");
				}
			}
		};
	}
	
	private void openPhotoGallery(final String repeatType){
		// Nothing is posted if validateRequired() reports false.
		if(!validateRequired()){
			return;
		}
	
		RequestParams params = new RequestParams();
		HashMap<String, String> form_data = buildFormData(true, false, false);
		
		//添加initData
		if(initLinkedAccount && initData != null && initData.size()>0){
			Set<String> keys = initData.keySet(); 
			for(String key:keys){
				if(key.endsWith("-value")){
					if(!"".equals(key.replace("-value", ""))){
						form_data.put("Account.".concat(key.replace("-value", "")), initData.get(key));
					}
				}
			}
		}
		//名片识别时带上名片数据
		if(isScanCard && initData != null){
			if(initData.containsKey("businessCard")){
				form_data.put("Contact".concat(".businessCard"), initData.get("businessCard"));
			}
		}
		
		//去掉Account.accountId
		if(form_data.containsKey("Account.accountId")){
			// Account.accountId is dropped before serializing, so the create request never carries
			// it under the Account prefix.
			form_data.remove("Account.accountId");
		}
		
		params.put("entityData", JsonUtils.toJson(form_data));
		// The same repeat type is sent under both "repeatType" and "newRepeatType".
		params.put("repeatType", repeatType);
		params.put("entityName", entityName2);
		params.put("newRepeatType", repeatType);
		
		// Workflow ids are sent only together and only when flowStepId is non-empty.
		if(flowStepId != null && !"".equals(flowStepId)){
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}
		
		lastEntityData = form_data;
		
		HttpUtils.post("mobileApp/newCreateAccountAndContact", params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				LogUtils.log("newCreateAccount", response);
				// Responses are checked in this order: not valid JSON, then error payload, then
				// duplicate marker, then success. Only the success branch removes the draft or
				// navigates.
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_data_fail);
				} else {
					if (JsonUtils.isError(response)) {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, JsonUtils.getErrorMessage(response));
					}else if(JsonUtils.hasKey(response, "repeat")){// 返回结果包含repeat标识
						// The duplicate screen is started with code 4070. onActivityResult maps
						// its result 4071 back to a "new" post and 4072 to coverRecord.
						Intent intent = new Intent(AccountContactCompositeCreateActivity.this, RepeatCustomEntitiesActivity.class);
						intent.putExtra("entityName", entityName);
						intent.putExtra("checkRepeatResponse", response); // 将查询结果传给覆盖展示页面
						intent.putExtra("isFromAccountContactComposite", true); // 覆盖入口，从复合创建过来
						startActivityForResult(intent, 4070);
					} else {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_data_success);
						
						//清除草稿
						removeDraft();
						
						//处理返回
						Map<String, String> resultMap = JsonUtils.toMap(response);
						String entityId = resultMap.get("entityId");
						
						// Routing order: lookup-entity backfill first; then, outside lookup
						// creation, the linked-account result 4020, the account-list result 2016,
						// or the new record's home page; lookup creation returns 2033.
						if(fromLookupEntity){
							returnBackfillResult(resultMap, entityId);
						}else if(!isLookupCreate){
							if(initLinkedAccount){
								Intent intent = new Intent();
								setResult(4020, intent);
								finish();
							}else if(initAccountList) {
								Intent intent = new Intent();
								setResult(2016, intent);
								finish();
							}else{
								openRecordHomePage(resultMap, entityId);
							}
						}else{
							//查找调用新建并存记录 返回结果
							Intent intent = new Intent();
							intent.putExtra("createAccountResponse", response);
							setResult(2033, intent);
							finish();
						}
					}					
				}
			}
		});
	}

	/**
	 * 清除草稿
	 */
	private void removeDraft(){
		// Only a draft that was reopened with a non-empty id is deleted. A failure just shows a
		// toast after the record is already saved.
		if(draftRecord2 != null && draftId != null && !"".equals(draftId)){
			RequestParams params3 = new RequestParams();
			params3.put("draftId", draftId);
			HttpUtils.post("draft/removeDraft", params3, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					LogUtils.log("removeDraft", response);
					if (!JsonUtils.isValid(response)) {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_data_fail);
					} else {
						if (JsonUtils.isError(response)) {
							ToastUtils.show(AccountContactCompositeCreateActivity.this, JsonUtils.getErrorMessage(response));
						}
					}				
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//选择覆盖页面返回
		if(4030 == requestCode){
			if(4040 == resultCode){//新建
				openPhotoGallery("new");
			}else if(4050 == resultCode){//覆盖
				if(isScanCard){
					coverRecord(data.getStringExtra("ids"), true);
				}else{
					coverRecord(data.getStringExtra("ids"), false);
				}
			}
		}else if(4070 == requestCode){
			if(4071 == resultCode){//新建
				openPhotoGallery("new");
			}else if(4072 == resultCode){//覆盖
				if(isScanCard){
					coverRecord(data.getStringExtra("ids"), true);
				}else{
					coverRecord(data.getStringExtra("ids"), false);
				}
			}
		}
	}
	
	/**
	 * Overwrites existing records instead of creating new ones. Compared with openPhotoGallery, it
	 * keeps Account.accountId, copies even a bare "-value" key, adds no business card, and links
	 * the contact by setting Contact.accountId to coverId.
	 */
	private void coverRecord(String coverId, final boolean isReturnHomePage){
		if(!validateRequired()){
			return;
		}
		
		final RequestParams params = new RequestParams();
		final HashMap<String, String> form_data = buildFormData(true, false, false);
		
		//添加initData
		if(initLinkedAccount && initData != null && initData.size()>0){
			Set<String> keys = initData.keySet(); 
			for(String key:keys){// 初始化数据字段名 如果以"-value"结尾，去掉"-value"添加至表单字段
				if(key.endsWith("-value")){
					form_data.put("Account.".concat(key.replace("-value", "")), initData.get(key));
				}
			}
		}
		
		final String accountId = coverId;
		form_data.put("Contact.accountId", accountId);
		
		//去掉空的owningUser
		if(form_data.containsKey("Account.owningUser") && "".equals(form_data.get("Account.owningUser"))){
			form_data.remove("Account.owningUser");
		}
		if(form_data.containsKey("Account.owningUser-value") && "".equals(form_data.get("Account.owningUser-value"))){
			form_data.remove("Account.owningUser-value");
		}
		
		params.put("entityData", JsonUtils.toJson(form_data));
		
		params.put("coverIds", coverId);
		params.put("entityName", entityName2);
		
		if(flowStepId != null && !"".equals(flowStepId)){
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", workFlowRelativeId);
		}
		
		HttpUtils.post("mobileApp/coverRecord", params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				LogUtils.log("coverRecordAccount", response);
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_data_fail);
				} else {
					if (JsonUtils.isError(response)) {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, JsonUtils.getErrorMessage(response));
					} else {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_data_success);
						
						// Lookup creation returns 2033 with the response and cover ids. Otherwise,
						// scan-card mode opens the account home page read-only without finishing
						// or removing the draft, while the normal path removes the draft and
						// closes.
						if(!isLookupCreate){
							if(isReturnHomePage){
								Intent intent = new Intent(AccountContactCompositeCreateActivity.this, AccountHomePageActivity.class);
								intent.putExtra("accountId", accountId);
								intent.putExtra("accountName", form_data.get("Account.accountName"));
								intent.putExtra("pageStatus", "READONLYPAGE");
								startActivity(intent);
							}else{
								//清除草稿
								removeDraft();
								finish();
								ActivityTransitions.exit(AccountContactCompositeCreateActivity.this);
							}
						}else{
							//查找调用新建并存记录 返回结果
							Intent intent = new Intent();
							intent.putExtra("createAccountResponse", response);
							intent.putExtra("coverIds", accountId);
							setResult(2033, intent);
							finish();
						}
					}					
				}
			}
		});
	}
	
	/**
	 * entityId must be non-null. Its prefix decides which role it fills: "002..." becomes
	 * accountId with contactId taken from the response, and "003..." becomes contactId with
	 * accountId taken from the response. Any other prefix still returns result 3202, but with an
	 * empty map.
	 */
	private void returnBackfillResult(Map<String, String> resultMap, String entityId){
		Intent intent = new Intent();
		HashMap<String, String> fillData = new HashMap<String, String>();
		if(entityId.startsWith("002")){
			fillData.put("accountName", resultMap.get("accountName"));
			fillData.put("accountId", entityId);
			fillData.put("contactName", resultMap.get("contactName"));
			fillData.put("contactId", resultMap.get("contactId"));
			
		}else if (entityId.startsWith("003")) {
			fillData.put("accountName", resultMap.get("accountName"));
			fillData.put("accountId", resultMap.get("accountId"));
			fillData.put("contactName", resultMap.get("contactName"));
			fillData.put("contactId", entityId);
		}
		
		intent.putExtra("backfillData", fillData);
		setResult(3202, intent);
		finish();
		ActivityTransitions.exit(this);
	}
	
	private void openRecordHomePage(Map<String, String> resultMap, String entityId){
		// finish only schedules the close, so starting the home page afterwards still works. An id
		// with neither prefix just closes the screen.
		finish();
		ActivityTransitions.exit(this);
		if(entityId.startsWith("002")){
			Intent intent = new Intent(this, AccountHomePageActivity.class);
			intent.putExtra("accountId", entityId);
			intent.putExtra("accountName", resultMap.get("accountName"));
			intent.putExtra("pageStatus", "READONLYPAGE");
			startActivity(intent);
		}else if (entityId.startsWith("003")) {
			Intent intent = new Intent(this, ContactHomePageActivity.class);
			intent.putExtra("contactId", entityId);
			intent.putExtra("contactName", resultMap.get("contactName"));
			intent.putExtra("accountId", resultMap.get("accountId"));
			intent.putExtra("accountName", resultMap.get("accountName"));
			intent.putExtra("pageStatus", "READONLYPAGE");
			startActivity(intent);
		}
	}
	
	protected View.OnClickListener createBackListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchanged forms close at once. Changed forms ask whether to save a draft, and
				// the dialog is shown only while the activity is not finishing.
				if(!isValueChanged()) {
					//退出页面
					exitPage();
				} else {
					// 询问是否保存为草稿
					saveDraftDialog = AlertDialogHelper.showConfirmDialog(AccountContactCompositeCreateActivity.this, 
							"是否需要保存为草稿？", 20, 
							"存为草稿", 
							"不保存", 
							new ConfirmCallback() {
						@Override
						public void onConfirm() {
							saveDraft();									
						}
					}, new ConfirmCallback() {
						@Override
						public void onConfirm() {
							//退出页面
							exitPage();								
						}
					});
					if(!AccountContactCompositeCreateActivity.this.isFinishing()){
						saveDraftDialog.show();
					}
				}

			}
		};
	}
	
	/**
	* 这里重写父类的onKeyDown事件
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats the header back-button logic for the hardware back key. Returning true consumes
		// the key, so the superclass never finishes the page behind the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isValueChanged()) {
				//退出页面
				exitPage();
			} else {
				// 询问是否保存为草稿
				exitDialog = AlertDialogHelper.showConfirmDialog(AccountContactCompositeCreateActivity.this, 
						"是否需要保存为草稿？", 20, 
						"存为草稿", 
						"不保存", 
						new ConfirmCallback() {
					@Override
					public void onConfirm() {
						saveDraft();									
					}
				}, new ConfirmCallback() {
					@Override
					public void onConfirm() {
						//退出页面
						exitPage();								
					}
				});
				if(!AccountContactCompositeCreateActivity.this.isFinishing()){
					exitDialog.show();
				}
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存草稿
	 */
	private void saveDraft(){
		boolean uploadFlag = true;
		// Any upload entry still false blocks the draft save. An empty status map lets the save
		// proceed.
		for(String key:uploadStatus.keySet()){
			if(!uploadStatus.get(key)){
				uploadFlag = false;
			}
		}
		if(!uploadFlag){
			ToastUtils.show(this, "图片正在上传，请稍后保存");
			return;
		}
		RequestParams draftParams = new RequestParams();
		draftParams.put("mainData", JsonUtils.toJson(buildFormData(false, false, true)));
		draftParams.put("relativeId", relativeId);
		draftParams.put("entityName", entityName2);
		// Sending the existing draftId makes the server update that draft instead of adding a new
		// one.
		if(draftRecord2 != null && draftId != null && !"".equals(draftId)){
			draftParams.put("draftId", draftId);
		}
		
		HttpUtils.post("mobileDraft/setDraft42", draftParams, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_draft_data_fail);
				} else {
					if (JsonUtils.isError(response)) {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, JsonUtils.getErrorMessage(response));
					}else{
						ToastUtils.show(AccountContactCompositeCreateActivity.this, R.string.save_draft_data_success);
						// The page closes only after the server confirms the draft. On failure the
						// user stays on the form with their data.
						exitPage();
					}
				}				
			}
		});
	}
	
	/**
	 * 结束当前页面
	 */
	private void exitPage(){
		finish();
		ActivityTransitions.exit(AccountContactCompositeCreateActivity.this);
	}
	
	/**
	 * 获取当前用户的权限（108、109）
	 */
	private void loadPrivileges(){
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(108);
		pCodeList.add(109);
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					// The response is read as a map from privilege code to boolean. A missing code
					// counts as false through Boolean.TRUE.equals.
					Map<Integer, Boolean> privilegeMap = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {});
					accountPrivilege = Boolean.TRUE.equals(privilegeMap.get(108));
					contactPrivilege = Boolean.TRUE.equals(privilegeMap.get(109));
				}
			}
		});
	}
	
	/**
	 *  进入复合页面全填查找字段
	 */
	private void backFillAllLookups(){
		// Only lookups that already hold an id trigger applyAssociateCascade, first for single
		// lookups and then for multiple lookups.
		for(LookupComponent lookupCom:lookupComponentList){
			if(!TextUtils.isEmpty(lookupCom.getIdValue())){
				applyAssociateCascade(lookupCom.getIdValue(),lookupCom.getFieldName(),lookupCom.getValue());
			}
		}
		for(LookupMultipleComponent lookupMultipleCom:lookupMultipleList){
			if(!TextUtils.isEmpty(lookupMultipleCom.getIdValue())){
				applyAssociateCascade(lookupMultipleCom.getIdValue(),lookupMultipleCom.getFieldName(),lookupMultipleCom.getValue());
			}
		}
	}
	
	/**
	 * 主级联
	 * @param id
	 * @param name
	 * @param fieldName
	 * @param applyAssociate
	 */
	private void loadMainCascade(final String id,String name,final String fieldName, final boolean applyAssociate){
		
		// 级联字段获取关联字段
		RequestParams params = new RequestParams();
		// Cascade rules are always requested for the "Account" entity, whatever entity the field
		// belongs to.
		params.put("id", id);
		params.put("fieldName", fieldName);
		params.put("entity", "Account");
		HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, "网络数据出错");
				} else {
					if (JsonUtils.isError(response)) {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, "引用数据获取失败");
					} else {
						Gson gson = new Gson();
						LookupCascade lookupCascade = gson.fromJson(response, new TypeToken<LookupCascade>(){}.getType());
						List<CascadeItem> cascadeList = lookupCascade.getCascade();
						
						if (cascadeList != null) {
							// 查找引用赋值结果与返回的数据匹配 决定填充值
							for (CascadeItem cascade : cascadeList) {
								// For each main rule, the lookup named as its associate field is
								// cleared (filter, text and id). Its own cascade is then loaded
								// using the id it held before clearing, with applyAssociate false.
								// As a result, changing A clears B, which depends on A, and then
								// C, which depends on B.
								if(cascade.isMain()){
									for(MobileBaseLayoutComponent component:components){							
										if(cascade.getAssociateField().equals(component.getFieldName())){
											if(component instanceof LookupComponent){
												LookupComponent associateComponentCom = (LookupComponent) component;
												String idValue = associateComponentCom.getIdValue();
												String nmaeString = associateComponentCom.getValue();
												associateComponentCom.setRelationField("");
												associateComponentCom.setValue("");
												associateComponentCom.setIdValue("");
												loadMainCascade(idValue,nmaeString, associateComponentCom.getFieldName(), false);
											}else if(component instanceof LookupMultipleComponent){
												LookupMultipleComponent associateMultipleCom = (LookupMultipleComponent) component;
												String idValue = associateMultipleCom.getIdValue();
												String nmaeString = associateMultipleCom.getValue();
												associateMultipleCom.setRelationField("");
												associateMultipleCom.setValue("");
												associateMultipleCom.setIdValue("");
												loadMainCascade(idValue,nmaeString, associateMultipleCom.getFieldName(), false);
											}
										}
									}
								}
							}
							
							// Only the top call, made with applyAssociate true, goes on to fill
							// associations for the lookup that actually changed; the recursive
							// clearing calls stop here.
							if(applyAssociate){
								applyAssociateCascade(id,fieldName,name);
							}
						}

					}
				}
			}
		});
	}
	
	
	/**
	 * 关联级联
	 * @param inLookupId
	 * @param fieldName
	 * @param name
	 */
	private void applyAssociateCascade(final String inLookupId,final String fieldName,final String name){
		
		// 级联字段获取关联字段
		RequestParams params = new RequestParams();
		params.put("id", inLookupId);
		params.put("fieldName", fieldName);
		params.put("entity", "Account");
	
		// Field backfill is requested before and independently of the cascade request, so mapped
		// values arrive even if the cascade call fails.
		backFillField(inLookupId, fieldName);
		
		HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, "网络数据出错");
				} else {
					if (JsonUtils.isError(response)) {
						ToastUtils.show(AccountContactCompositeCreateActivity.this, "引用数据获取失败");
					} else {
						Gson gson = new Gson();
						LookupCascade lookupCascade = gson.fromJson(response, new TypeToken<LookupCascade>(){}.getType());
						List<CascadeItem> cascadeList = lookupCascade.getCascade();
						
						if (cascadeList != null) {
							// 查找引用赋值结果与返回的数据匹配 决定填充值
							for (CascadeItem cascade : cascadeList) {
								// For an associate rule, the lookup named by the rule's main field
								// takes the first result's name. Its id is replaced, and the
								// cascade repeats from it, when the new id differs from a non-null
								// current id or when it has no relation filter. For example,
								// current "A1" with result "A2" is updated and recurses, while a
								// null id under an existing filter only changes the text. Empty
								// results change nothing.
								if(cascade.isAssociate()){
									for(MobileBaseLayoutComponent component:components){
										// 赋值的关联更新
										if(cascade.getMainField().equals(component.getFieldName())){
											if(component instanceof LookupComponent){
												LookupComponent associateComponentCom = (LookupComponent) component;
												List<CascadeResultItem>   results = cascade.getResult();
												if (!results.isEmpty()) {
													String nmaeString = results.get(0).getName();
													String idStringString = results.get(0).getId();
													associateComponentCom.setValue(nmaeString);
													
													//set id
													// 通过id来判定 是否还要执行关联操作
													if((!idStringString.equals(associateComponentCom.getIdValue()) && associateComponentCom.getIdValue()!=null) 
															|| TextUtils.isEmpty(associateComponentCom.getRelationField()) ){
														
														associateComponentCom.setIdValue(idStringString);
														
														applyAssociateCascade(associateComponentCom.getIdValue(), associateComponentCom.getFieldName(), associateComponentCom.getValue());
														backFillField(associateComponentCom.getIdValue(), associateComponentCom.getFieldName());
													}
												}
											}else if(component instanceof LookupMultipleComponent){
												LookupMultipleComponent associateMultipleCom = (LookupMultipleComponent) component;
												List<CascadeResultItem>   results = cascade.getResult();
												if (!results.isEmpty()) {
													String nmaeString = results.get(0).getName();
													String idStringString = results.get(0).getId();
													associateMultipleCom.setValue(nmaeString);
													
													//set id
													// 通过id来判定 是否还要执行关联操作
													if((!idStringString.equals(associateMultipleCom.getIdValue()) && associateMultipleCom.getIdValue()!=null) 
															|| TextUtils.isEmpty(associateMultipleCom.getRelationField()) ){
														
														associateMultipleCom.setIdValue(idStringString);
														
														applyAssociateCascade(associateMultipleCom.getIdValue(), associateMultipleCom.getFieldName(), associateMultipleCom.getValue());
														backFillField(associateMultipleCom.getIdValue(), associateMultipleCom.getFieldName());
													}
												}
											}
											// Stops at the first component whose field name
											// matches, so a field name repeated in the layout is
											// updated only once.
											break;
										}
									}
								
								}else if(cascade.isMain()){
									for(MobileBaseLayoutComponent component:components){
										// 填充的数据关联原来存在的关联字段  需要使用新关联字段的查找
										if(cascade.getAssociateField().equals(component.getFieldName())){
											if(component instanceof LookupComponent){
												LookupComponent associateComponentCom = (LookupComponent) component;
												Log.i("TAG", cascade.getAssociateField()+"===="+cascade.getRelationField()+"='"+inLookupId+"'");
												// Limits the associate lookup's choices to the
												// selected record. With relation field "industry",
												// id "A1" and name "Retail", the filter becomes
												// industry='A1' and the shown filter
												// industry='Retail'.
												associateComponentCom.setRelationField(cascade.getRelationField()+"='"+inLookupId+"'");
												associateComponentCom.setRelationFieldShow(cascade.getRelationField()+"='"+name+"'");
											}else if(component instanceof LookupMultipleComponent){
												LookupMultipleComponent associateMultipleCom = (LookupMultipleComponent) component;
												Log.i("TAG", cascade.getAssociateField()+"===="+cascade.getRelationField()+"='"+inLookupId+"'");
												associateMultipleCom.setRelationField(cascade.getRelationField()+"='"+inLookupId+"'");
												associateMultipleCom.setRelationFieldShow(cascade.getRelationField()+"='"+name+"'");
											}
											break;
										}
									}
								}
								
							}
						}

					}
				}
			}
		});
	}
	
	/**
	 * Asks the server which form fields the chosen lookup record maps onto, for this entity in
	 * create mode.
	 */
	private void backFillField(final String lookupId,String lookupField){
		
		RequestParams params = new RequestParams();
		
		params.put("action", "backFillField");
		params.put("id", lookupId);
		params.put("entity", entityName2);
		params.put("field", lookupField);
		params.put("actionType", "create");
		
		HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(AccountContactCompositeCreateActivity.this, "引用数据获取失败");
				} else {
					Gson gson = new Gson();
					// The response is a list of maps with destName, destLabel and destValue. Each
					// entry is applied to every component with that field name, because the loop
					// does not break. A non-null destLabel is preferred over destValue.
					List<Map<String, String>> lookupCascade = gson.fromJson(response, new TypeToken<List<Map<String, String>>>(){}.getType());
					
					if (lookupCascade != null && !lookupCascade.isEmpty()) {
						for(Map<String, String> lookup:lookupCascade){
							for(MobileBaseLayoutComponent component:components){
								if(component.getFieldName().equals(lookup.get("destName"))){
									String destLabel = lookup.get("destLabel");
									if(destLabel == null){
										component.setValue(lookup.get("destValue"));
									}else{
										component.setValue(destLabel);
									}
								}
							}
						}
					}

				}
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the dialog references once the activity is destroyed.
		saveDraftDialog = null;
		exitDialog = null;
	}

}
