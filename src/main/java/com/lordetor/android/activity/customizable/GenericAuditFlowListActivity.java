package com.lordetor.android.activity.customizable;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.event.EventBigImgsActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.adapter.crm.AuditFlowHistoryAdapter;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.NoScrollListView;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.PhotoView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericAuditFlowListActivity extends BaseActivity{
	
	protected ArrayList<String> photoPaths;
	protected ArrayList<String> nextAuditerIds;
	protected StringBuffer attachBuffer;
	protected StringBuffer photoBuffer;
	private String recordId;
	private String entityName;
	private String auditFlowResponse;
	private LinearLayout fileAndImgLayout;
	private LinearLayout photoLayout;
	private LinearLayout photoContainerLayout;
	private LinearLayout attachContainerLayout;
	private LinearLayout attachLayout;
	private TextView emptyText;
	private ProgressBar progressBar;
	private ArrayList<String> attachPaths;
	private ArrayList<String> localPicOptions;
	private int photoUploadIndex = 1; // 当前上传照片序号计数
	protected boolean uploadIdle = true; // 是否空闲中
	private boolean uploading;
	private int pendingUploads = 0; // 正在上传的照片和附件数
	private Uri photoUri;
	private String capturePath;
	private boolean closeFlow = false; // 是否结束流程
	private boolean canSelectNext = false;
	
	private ImageView backBtn;
	private Button saveBtn;
	private EditText describeEt;
	private NoScrollListView auditFlowLv;
	private TextView agreeTv,refusedTv,reconsiderTv,approverContentTv,repealTv;
	private LinearLayout approvalLayout,approvalStateLayout;
	private RelativeLayout approvalContentLayout,approverLayout,canCloseFlowLayout;
	private ImageView photoImg,attachmentImg;
	private ImageView atImg;//at审核流程监听好友
	private GoogleIconTextView approverNoValueIcon,approverCloseIcon;
	private ImageView canCloseFlowImg;
	private HashMap<String, String> flowIdToName;
	private ArrayList<String> flowNames;
	
	private int auditState = -99;
	private String nextStepId = "";
	private String nextAuditers = "";
	private AuditFlowHistoryAdapter historyAdapter;
	
	
	/**
	 * @注释：@分享功能用到的参数<p>
	 */
	private ArrayList<String> userIds;
	protected ArrayList<String> roleIds;
	private ArrayList<String> bizUnitIds;
	private ArrayList<String> displayNames;
	protected ArrayList<String> roleNames;
	private ArrayList<String> bizUnitNames;
	private String shareAllUser;
	/**
	 * @注释：回退功能
	 */
	private String backwardId = "";
	private boolean canFreeBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_audit_flow_list_activity);
		recordId = getIntent().getStringExtra("recordId");
		entityName = getIntent().getStringExtra("entityName");
		auditFlowResponse = getIntent().getStringExtra("auditFlowResponse");
		
		photoPaths = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer(); 
		nextAuditerIds = new ArrayList<String>();
		
		bindViews();
		bindListeners();
		loadAuditFlow();
	}

	private void bindViews(){
		backBtn = (ImageView)findViewById(R.id.generic_audit_flow_list_activity_back_btn);
		saveBtn = (Button)findViewById(R.id.generic_audit_flow_list_activity_save_btn);
		describeEt = (EditText)findViewById(R.id.generic_audit_flow_list_activity_approval_describe);
		auditFlowLv = (NoScrollListView)findViewById(R.id.generic_audit_flow_list_activity_audit_flow_lv);
		emptyText = (TextView)findViewById(R.id.generic_audit_flow_list_activity_list_emptyText);
		
		progressBar = (ProgressBar)findViewById(R.id.generic_audit_flow_list_activity_progressbar);
		approvalLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_approval_layout);
		approvalStateLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_approval_state_layout);
		fileAndImgLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_file_and_img_lay);
		photoLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_photo_Layout);
		photoContainerLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_photo_container_layout);
		attachLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_attach_layout);
		attachContainerLayout = (LinearLayout)findViewById(R.id.generic_audit_flow_list_activity_attach_container_layout);
		approvalContentLayout = (RelativeLayout)findViewById(R.id.generic_audit_flow_list_activity_approval_content_layout);
		approverLayout = (RelativeLayout)findViewById(R.id.generic_audit_flow_list_activity_approver_layout);
		canCloseFlowLayout = (RelativeLayout)findViewById(R.id.generic_audit_flow_list_activity_canClose_flow_lay);
		
		agreeTv = (TextView)findViewById(R.id.generic_audit_flow_list_activity_approval_state_agree);
		refusedTv = (TextView)findViewById(R.id.generic_audit_flow_list_activity_approval_state_refused);
		reconsiderTv = (TextView)findViewById(R.id.generic_audit_flow_list_activity_approval_state_reconsideration);
		approverContentTv = (TextView)findViewById(R.id.generic_audit_flow_list_activity_approver_content_tv);
		repealTv = (TextView)findViewById(R.id.generic_audit_flow_list_activity_repeal_approval);
		
		photoImg = (ImageView)findViewById(R.id.generic_audit_flow_list_activity_photo_img);
		attachmentImg = (ImageView)findViewById(R.id.generic_audit_flow_list_activity_attachment_img);
		atImg = (ImageView)findViewById(R.id.generic_audit_flow_list_activity_at_img);
		canCloseFlowImg = (ImageView)findViewById(R.id.generic_audit_flow_list_activity_canClose_flow_img);
		
		approverNoValueIcon = (GoogleIconTextView)findViewById(R.id.generic_audit_flow_list_activity_approver_content_no_value);
		approverCloseIcon = (GoogleIconTextView)findViewById(R.id.generic_audit_flow_list_activity_approver_content_close);
	}
	
	//弹出输入法
	private void showInputKeyboard(){
		describeEt.setFocusableInTouchMode(true);
		describeEt.requestFocus();
		InputMethodManager imm = (InputMethodManager)describeEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(describeEt, 0);
	}
	
	private void bindListeners(){
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		agreeTv.setOnClickListener(this);
		refusedTv.setOnClickListener(this);
		reconsiderTv.setOnClickListener(this);
		photoImg.setOnClickListener(this);
		attachmentImg.setOnClickListener(this);
		atImg.setOnClickListener(this);
		canCloseFlowImg.setOnClickListener(this);
		approvalContentLayout.setOnClickListener(this);
		approverLayout.setOnClickListener(this);
		repealTv.setOnClickListener(this);
		
		describeEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (v.getId()) {
				case R.id.generic_audit_flow_list_activity_approval_describe:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction()&MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;

					default:
						break;
					}
					break;
				}
				return false;
			}
		});
	}
	
	

	private void loadAuditFlow() {
		try {
			final JSONObject json = new JSONObject(auditFlowResponse);
			JSONArray histories = json.getJSONArray("histories");
			if(!json.isNull("currentAuditFlowStepCanFreeBack") && json.getBoolean("currentAuditFlowStepCanFreeBack")) {
				this.canFreeBack = json.getBoolean("currentAuditFlowStepCanFreeBack");
			}else {
				this.canFreeBack = false;
			}
			if(!json.isNull("recordCurrState")) {
				int recordCurrState = json.getInt("recordCurrState");
				json.getString("caller");
				int lastAuditState = -99;
				JSONObject lastHistory;
				String lastAuditerId = "";
				List<JSONObject> historiesList = JsonUtils.toJsonObjectList(histories);
				
				if(historiesList != null && historiesList.size() >= 1 ){
					 lastHistory = historiesList.get(historiesList.size() - 1);
					 if (!lastHistory.isNull("auditState")) {
						lastAuditState = lastHistory.getInt("auditState");
					 }
					 if(!lastHistory.isNull("auditer")) {
						 lastAuditerId = lastHistory.getJSONObject("auditer").getString("userId");
					 }
				}
				
				if(recordCurrState == 0 && lastAuditState == 0 && WiseApplication.getCompanyId().equals(lastAuditerId)){
					repealTv.setVisibility(View.VISIBLE);
				}else{
					repealTv.setVisibility(View.GONE);
				}
				
			}else{
				repealTv.setVisibility(View.GONE);
			}

			if (!json.isNull("recordCurrStep")) {

				if(!json.isNull("recordNextStep_id")){
					nextStepId = json.getString("recordNextStep_id");
				}
				if(!json.isNull("recordNextStep_canSelect") && json.getBoolean("recordNextStep_canSelect")){
					canSelectNext = true;
				}else{
					canSelectNext = false;
				}
				
				
				if(!json.isNull("recordNextStep")){
					approverLayout.setVisibility(View.VISIBLE);
					if(!json.isNull("nextAuditers")){
						List<JSONObject> nextAuditers = JsonUtils.toJsonObjectList(json.getJSONArray("nextAuditers"));
						if(nextAuditers.size() > 0){
							
							String auditersName = "";
							for (JSONObject auditer : nextAuditers) {
								nextAuditerIds.add(auditer.getString("userId"));
								auditersName += auditer.getString("userName") + ",";
								GenericAuditFlowListActivity.this.nextAuditers += auditer.getString("userId")+ ",";
							}
							auditersName = auditersName.substring(0, auditersName.length() - 1);
							GenericAuditFlowListActivity.this.nextAuditers = GenericAuditFlowListActivity.this.nextAuditers.substring(0, GenericAuditFlowListActivity.this.nextAuditers.length() - 1);
							approverContentTv.setText(auditersName);
						}
					}
					
					if(!json.isNull("currentAuditFlowStep_canClose") && json.getBoolean("currentAuditFlowStep_canClose")){
						canCloseFlowLayout.setVisibility(View.VISIBLE);
					}else{
						canCloseFlowLayout.setVisibility(View.GONE);
					}
				}else{
					approverLayout.setVisibility(View.GONE);
				}
			}else{
				saveBtn.setVisibility(View.GONE);
				approvalLayout.setVisibility(View.GONE);
				agreeTv.setVisibility(View.GONE);
				refusedTv.setVisibility(View.GONE);
				reconsiderTv.setVisibility(View.GONE);
				
				boolean isRepeal = false;
				if(!json.isNull("isRepeal")){
					if("1".equals(json.getString("isRepeal"))){
						isRepeal = true;
					}
				}
				if(!json.isNull("recordCurrState")){
					int recordCurrState = json.getInt("recordCurrState");
					if(recordCurrState == 1 && isRepeal){
						agreeTv.setVisibility(View.VISIBLE);
						agreeTv.setText("撤销流程");
					}else if(recordCurrState == -1){
						agreeTv.setVisibility(View.VISIBLE);
						agreeTv.setText("撤销流程");
						refusedTv.setVisibility(View.VISIBLE);
						refusedTv.setText("重新提交");
					}else if(recordCurrState == 2 || recordCurrState == 5){
						agreeTv.setVisibility(View.VISIBLE);
						agreeTv.setText("重新提交");
					}else if (recordCurrState == 4){//待提交
						agreeTv.setVisibility(View.VISIBLE);
						agreeTv.setText("提交");
					}
				}else{
					agreeTv.setVisibility(View.VISIBLE);
					agreeTv.setText("提交");
				}
			}
			
			List<JSONObject> histories2 = JsonUtils.toJsonObjectList(histories);
			if(histories2!=null && histories2.size()>0){
				historyAdapter =  new AuditFlowHistoryAdapter(GenericAuditFlowListActivity.this, json,histories2);
				auditFlowLv.setAdapter(historyAdapter);
				historyAdapter.setOnGetViewListener(new AuditFlowHistoryAdapter.OnGetViewListener() {
					@Override
					public void onGetView(final int position,View view, ViewGroup parent, final JSONObject item) {
						final TextView recorvery = (TextView)view.findViewById(R.id.audit_flow_history_item_view_recorvery);
						Button backward = (Button) view.findViewById(R.id.audit_flow_history_item_view_backward);
						
						recorvery.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try{
									if (!item.isNull("historyId")) {
										String historyId = item.getString("historyId");
										recoverFlow(historyId);
									}
								}catch(JSONException e){
									e.printStackTrace();
								}
							}
						});
						
						backward.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(AuditFlowHistoryAdapter.isSelectedBackwardIndex != position) {
									AuditFlowHistoryAdapter.isSelectedBackwardIndex = position;
									try{
										if (!item.isNull("historyId")) {
											String historyId = item.getString("historyId");
											backwardId = historyId;
										}
									}catch(JSONException e){
										e.printStackTrace();
									}
								}else {
									AuditFlowHistoryAdapter.isSelectedBackwardIndex = -1;
									backwardId = "";
								}
								historyAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				
				emptyText.setText(R.string.event_view_graph_activity_empty_share_info);
				auditFlowLv.setEmptyView(emptyText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void recoverFlow(String historyId){
		RequestParams params = new RequestParams();
		params.put("historyId", historyId);
		HttpUtils.post("mobileAudit/recorvery", params,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String responseText) {
						if (JsonUtils.isError(responseText)) {
							ToastUtils.show(GenericAuditFlowListActivity.this,
									JsonUtils.getErrorMessage(responseText));
						} else {
							ToastUtils.show(GenericAuditFlowListActivity.this,
								"收回审批流程成功");
							agreeTv.setVisibility(View.VISIBLE);
							refusedTv.setVisibility(View.VISIBLE);
							reconsiderTv.setVisibility(View.VISIBLE);
							agreeTv.setText("同意");
							refusedTv.setText("拒绝");
							reconsiderTv.setText("复议");
							resetFormAndReloadHistories();
						}
					}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.generic_audit_flow_list_activity_back_btn:
				setResult(Activity.RESULT_OK, new Intent());
				finish();
				break;
			case R.id.generic_audit_flow_list_activity_save_btn:
				submitAudit();
				break;
			case R.id.generic_audit_flow_list_activity_approval_state_agree:
				String agree2 = agreeTv.getText().toString();
				if("撤销流程".equals(agree2)){
					revokeAudit();
				}else if("重新提交".equals(agree2) || "提交".equals(agree2)){
					requestAuditFlows(v);
				}else{
					setAuditState(1);
				}
				
				if (historyAdapter != null) {
					historyAdapter.setIsRefusedState(false);
					historyAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.generic_audit_flow_list_activity_approval_state_refused:
				String refused = refusedTv.getText().toString();
				if("重新提交".equals(refused)){
					requestAuditFlows(v);
				}else {
					if(this.canFreeBack) {
						ToastUtils.show(GenericAuditFlowListActivity.this,"当前审批步骤已设置自由退回，您可以在下方审核历史中选择退回");
						setAuditState(-1);
						
						historyAdapter.setIsRefusedState(true);
						historyAdapter.notifyDataSetChanged();
					}else {
						setAuditState(-1);
						historyAdapter.setIsRefusedState(false);
						historyAdapter.notifyDataSetChanged();
					}
				}
				break;
			case R.id.generic_audit_flow_list_activity_approval_state_reconsideration:
				setAuditState(3);
				
				historyAdapter.setIsRefusedState(false);
				historyAdapter.notifyDataSetChanged();
				break;
			case R.id.generic_audit_flow_list_activity_repeal_approval:
				revokeAudit();
				break;
			case R.id.generic_audit_flow_list_activity_approval_content_layout:
				showInputKeyboard();
				break;
			case R.id.generic_audit_flow_list_activity_photo_img:
				showPhotoPicker(v);
				break;
			case R.id.generic_audit_flow_list_activity_attachment_img:
				openLocalFileList();
				break;
			case R.id.generic_audit_flow_list_activity_at_img:
				Intent intent = new Intent(this,
						EventShareActivity.class);
				
				intent.putExtra("shareType", "AuditFlowAt");
				intent.putExtra("userIdsList", userIds);
				intent.putExtra("bizUnitIdsList", bizUnitIds);
				intent.putExtra("roleIdsList", roleIds);
				intent.putExtra("displayNameList", displayNames);
				intent.putExtra("bizUnitNameList", bizUnitNames);
				intent.putExtra("roleNameList", roleNames);

				startActivityForResult(intent, 1019);
				ActivityTransitions.enter(GenericAuditFlowListActivity.this);
				break;
			case R.id.generic_audit_flow_list_activity_approver_layout:
				if(canSelectNext){
					Intent intent2 = new Intent(this,AuditFlowNextAuditersActivity.class);
					intent2.putStringArrayListExtra("AuditersIdList", nextAuditerIds);
					startActivityForResult(intent2, 1111);
				}
				break;
			case R.id.generic_audit_flow_list_activity_canClose_flow_img:
				if(closeFlow){
					closeFlow = false;
					canCloseFlowImg.setBackgroundResource(R.drawable.unselected_item);
				}else{
					closeFlow = true;
					canCloseFlowImg.setBackgroundResource(R.drawable.selected_item);
				}
				break;
		}
	}
	
	
	private void submitAudit(){
		String describle = describeEt.getText().toString();
		if(auditState == -99){
			ToastUtils.show(GenericAuditFlowListActivity.this,"请先选择审批状态");
		}else if("".equals(describle)){
			ToastUtils.show(GenericAuditFlowListActivity.this,"请先填写审批意见");
		}else if(pendingUploads > 0){
			ToastUtils.show(GenericAuditFlowListActivity.this,"文件正在上传，请稍候");
		}else{
			RequestParams params = new RequestParams();
			params.put("id", recordId);
			params.put("state", auditState);
			params.put("remark", describle);
			params.put("nextStepId", nextStepId);
			params.put("nextAuditers", nextAuditers);
			params.put("attachments", attachBuffer.toString());
			params.put("photos", photoBuffer.toString());
			params.put("closeFlow", closeFlow);
			params.put("backId", this.backwardId);
			
			HttpUtils.post("mobileAudit/audit", params, new TextResponseHandler() {
				@Override
				public void onSuccess(String responseText) {
					if (JsonUtils.isError(responseText)) {
						ToastUtils.show(GenericAuditFlowListActivity.this,JsonUtils.getErrorMessage(responseText));
					} else {
						ToastUtils.show(GenericAuditFlowListActivity.this,"审批流程审核成功");
						resetFormAndReloadHistories();
					}
					
				};
			});
		}
	}
	
	protected void resetFormAndReloadHistories(){
		
		resetForm();
		
		RequestParams params2 = new RequestParams();
		params2.put("id", recordId);
		
		HttpUtils.post("mobileAudit/getAuditHistories", params2, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String responseText) {
				if (JsonUtils.isError(responseText)) {
					ToastUtils.show(GenericAuditFlowListActivity.this,
							JsonUtils.getErrorMessage(responseText));
				} else {
					auditFlowResponse = responseText;
					loadAuditFlow();
				}
			}
		});
	}
	
	
	private void resetForm(){
		photoPaths = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer(); 
		nextAuditerIds = new ArrayList<String>();
		photoContainerLayout.removeViews(0, photoContainerLayout.getChildCount());
		attachContainerLayout.removeViews(0, attachContainerLayout.getChildCount());
		
		uploading = false;
		uploadIdle = true;
		closeFlow = false;
		canCloseFlowImg.setBackgroundResource(R.drawable.unselected_item);
		canSelectNext = false;
		nextAuditers = "";
		
		auditState = -99;
		saveBtn.setVisibility(View.GONE);
		describeEt.setText("");
		agreeTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		refusedTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		reconsiderTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		approvalLayout.setVisibility(View.GONE);
	}
	
	private void revokeAudit(){
		
		RequestParams params = new RequestParams();
		params.put("id", recordId);

		HttpUtils.post("mobileAudit/revokeAudit", params,new TextResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						if (JsonUtils.isError(responseText)) {
							ToastUtils.show(GenericAuditFlowListActivity.this,JsonUtils.getErrorMessage(responseText));
						} else {
							ToastUtils.show(GenericAuditFlowListActivity.this, "撤销审核成功");
							resetFormAndReloadHistories();
						}
					}
				});
	}
	
	
	private void requestAuditFlows(final View v){
			
		RequestParams params = new RequestParams();
		params.put("entity", entityName);
		params.put("recordId", recordId);

		HttpUtils.post("mobileAudit/getAutitFlows", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String responseText) {
				if(JsonUtils.isValid(responseText)){
					if (JsonUtils.isError(responseText)) {
						ToastUtils.show(GenericAuditFlowListActivity.this,JsonUtils.getErrorMessage(responseText));
					} else {
						flowIdToName = JsonUtils.fromJson(responseText,new TypeToken<HashMap<String, String>>() {
						});

						if (null != flowIdToName&& flowIdToName.size() >= 0) {
							flowNames = new ArrayList<String>();
							Iterator<String> iterator = flowIdToName.keySet().iterator();
							while(iterator.hasNext()){
								String key = iterator.next();
								flowNames.add(flowIdToName.get(key));
							}

							// 显示选择审核流程的菜单
							QuickActionPopup.show(v.getContext(), v,flowNames,
								"请选择审核流程",new ItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parentView,
											View itemView, int index, long itemId) {// 选择审核流程
										String selectedFlowName = flowNames.get(index);
										RequestParams param = new RequestParams();
										param.put("recordId", recordId);
										Iterator<String> iterator2 = flowIdToName.keySet().iterator();
										while(iterator2.hasNext()){
											String key = iterator2.next();
											if (selectedFlowName.equals(flowIdToName.get(key))) {
												param.put("flowId", key);
											}
										}

										submitAuditFlow(param);// 提交审核
									}
								});
						} else {
							ToastUtils.show(GenericAuditFlowListActivity.this,"未获取到可使用的审核流程");
						}
					}
				}else{
					ToastUtils.show(GenericAuditFlowListActivity.this,getString(R.string.request_data_wrong));
				}
			}
		});
	}
	
	
	private void submitAuditFlow(RequestParams params){
		HttpUtils.post("mobileAudit/submit", params,new TextResponseHandler() {

					@Override
					public void onSuccess(String responseText) {
						if (JsonUtils.isError(responseText)) {
							ToastUtils.show(GenericAuditFlowListActivity.this,JsonUtils.getErrorMessage(responseText));
						} else {
							ToastUtils.show(GenericAuditFlowListActivity.this, "提交审核成功");
							agreeTv.setVisibility(View.VISIBLE);
							refusedTv.setVisibility(View.VISIBLE);
							reconsiderTv.setVisibility(View.VISIBLE);
							agreeTv.setText("同意");
							refusedTv.setText("拒绝");
							reconsiderTv.setText("复议");
							resetFormAndReloadHistories();
						}
					}
				});
	}
	
	
	private void setAuditState(int isAgree){
		
		approvalLayout.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.VISIBLE);
		
		auditState = isAgree;
		agreeTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		refusedTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		reconsiderTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		if(isAgree == 1){
			agreeTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			describeEt.setText("同意");
		}else if(isAgree == -1){
			refusedTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			describeEt.setText("拒绝");
		}else if(isAgree == 3){//复议
			reconsiderTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			describeEt.setText("复议");
		}
	}
	
	private void openLocalFileList() {
		Intent localfile = new Intent(this, LocalFilesActivity.class);
		localfile.putExtra("attachParam", "eventAttach");
		startActivityForResult(localfile, 1);
		ActivityTransitions.enter(GenericAuditFlowListActivity.this);
	}
	
	
	private void showPhotoPicker(final View view) {
		localPicOptions = new ArrayList<String>();
		localPicOptions.add(getString(R.string.event_activity_upload_localpic));
		localPicOptions.add(getString(R.string.event_activity_upload_take_pic));

		QuickActionPopup.show(view.getContext(), view,
			localPicOptions, null, new ItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView,
						int index, long itemId) {
					String option = localPicOptions.get(index);
					if (option.equals(getString(R.string.event_activity_upload_localpic))) {
						Intent intent = new Intent();
						intent.setClass(GenericAuditFlowListActivity.this, EventImgFileListActivity.class);
						intent.putStringArrayListExtra("photolists", photoPaths);
						intent.putExtra("photobuffer", photoBuffer.toString());
						startActivityForResult(intent, 1111);
					}else if (option.equals(getString(R.string.event_activity_upload_take_pic))) {
						photoUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new ContentValues());
						File pdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/WisPhoto");
						if(!pdir.isDirectory()){
							pdir.mkdirs();
						}
						File file = new File(pdir, "wis_" + System.currentTimeMillis() + ".jpg");
						photoUri = Uri.fromFile(file);
						Intent intent2 = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent2.putExtra("orientation", 0);
						intent2.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						
						startActivityForResult(intent2, 0);
					}
				}

			});

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1111 && resultCode==RESULT_OK){
			String auditers = data.getStringExtra("SelectedNextAuditers");
			List<ContactBean> nextAuditerList = JsonUtils.fromJson(auditers,
					new TypeToken<List<ContactBean>>() {});
			
			String auditersName = "";
			nextAuditers = "";
			nextAuditerIds = new ArrayList<String>();
			for (ContactBean auditer : nextAuditerList) {
				nextAuditerIds.add(auditer.getUserId());
				auditersName += auditer.getDisplayName() + ",";
				nextAuditers += auditer.getUserId() + ",";
			}
			auditersName = auditersName.substring(0, auditersName.length() - 1);
			nextAuditers = nextAuditers.substring(0, nextAuditers.length() - 1);
			approverContentTv.setText(auditersName);
			
		}else if (requestCode == 0
				&& resultCode == Activity.RESULT_OK) {
			// 拍照返回
			if ("file".equals(photoUri.getScheme())) {
				capturePath = photoUri.getPath();
				
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
			} else {
				ContentResolver cr = this.getContentResolver();
				Cursor c = cr.query(photoUri, null, null, null, null);
				c.moveToFirst();
				capturePath = c.getString(1);
			}
			
			Intent intent = new Intent(GenericAuditFlowListActivity.this, EventBigImgsActivity.class);
			intent.putExtra("photoUrls", new String[]{capturePath});
			intent.putExtra("state", "newTake");
			
			startActivityForResult(intent, 1113); 
		}else if(requestCode == 1113
				&& resultCode == 1114){
			boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			
			if(photoPaths.size() > 0){
				photoUploadIndex = photoPaths.size() + 1;
			}
			
			if(null != capturePath && !"".equals(capturePath)){
				long size = new File(capturePath).length();
				final int length = Long.valueOf(size).intValue();
				
				photoPaths.add(capturePath);
				if(isOriginal){
					uploadIdle = false;
					uploadFile(capturePath, "photo", true,length,-1);
				}else{
				
				
				ImageUtils.compress(capturePath, new File(capturePath).getName(), new ImageUtils.BitmapCallback() {
					
					@Override
					public void onCompressed(String compressPath) {
						uploadIdle = false;
						uploadFile(compressPath, "photo", true,length,-1);
					}
				});
				}
			}
		}else if (resultCode == 1112) {
			boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			
			if(photoPaths.size() > 0){
				photoUploadIndex = photoPaths.size() + 1;
			}
			
			photoPaths.clear();
			photoBuffer.delete(0, photoBuffer.length());
			photoContainerLayout.removeViews(0, photoContainerLayout.getChildCount());
			ArrayList<String> photoUrls = data
					.getStringArrayListExtra("files");

			if (photoUrls.size() > 0) {
				DialogUtils.createLoadingDialog(GenericAuditFlowListActivity.this).show();
				boolean hasLocalUpload = false;
				LinearLayout view = (LinearLayout) photoContainerLayout
						.getParent();
				LinearLayout realView = (LinearLayout) view.getParent();
				realView.setVisibility(View.VISIBLE);// 显示照片view
				for (int i = 0; i < photoUrls.size(); i++) {
					String photoUri = photoUrls.get(i);
					if (null == photoUri || "".equals(photoUri)) {
						continue;
					}

					File file = new File(photoUri);
					photoPaths.add(photoUri);

					if (file.exists()) {// 本地
						uploadIdle = false;
						hasLocalUpload = true;
						final int  length= Long.valueOf(new File(photoUri).length()).intValue();
						if(isOriginal){
							uploadFile(photoUri, "photo", true,length,-1);
						
						}else{
						ImageUtils.compress(photoUri, new File(photoUri).getName(), new ImageUtils.BitmapCallback() {
							
							@Override
							public void onCompressed(String compressPath) {
								uploadFile(compressPath, "photo", true,length,-1);
							}
						});
					   }
					} else {// 远程图片
						photoBuffer.append(photoUri + FileDownloader.SEPARATOR);
						addPhotoView(photoContainerLayout, photoUri,
								"fileUri");
					}

				}
				if (!hasLocalUpload) {
					DialogUtils.dismissLoadingDialog();
				}
			} else {
				LinearLayout view = (LinearLayout) photoContainerLayout
						.getParent();
				LinearLayout realView = (LinearLayout) view.getParent();
				realView.setVisibility(View.GONE);// 隐藏照片view
			}
		}

		if (resultCode == 1004) {

			String filePath = data.getStringExtra("filepath");
			if (null == filePath || "".equals(filePath)) {
				return;
			}

			if (attachPaths.contains(filePath)) {// 如果这次的路径和之前相同，就提醒用户
				ToastUtils.show(GenericAuditFlowListActivity.this,R.string.attach_is_repeat_upload);
				return;
			}

			File uploadFile = new File(filePath);
			if (uploadFile.length() < 52428800L) {// 不大于50MB
				if (uploadFile.length() >= 1) {// 文件不能为空
					String fileLength = String.valueOf(Long.valueOf(
							uploadFile.length()).intValue());
					addAttachView(attachContainerLayout, filePath, fileLength,
							"localAttachPath");
				} else {
					ToastUtils.show(GenericAuditFlowListActivity.this,
							R.string.not_upload_an_empty_file);
				}
			} else {
				ToastUtils
						.show(GenericAuditFlowListActivity.this,
								R.string.file_size_is_not_greater_than_50MB);
			}
		}
		
		if (requestCode == 1019
				&& resultCode == 1100) {
			// 原来的数据
			ArrayList<String> oldDisplayNames = new ArrayList<String>();
			ArrayList<String> oldBizUnitNames = new ArrayList<String>();
			ArrayList<String> oldRoleNames = new ArrayList<String>();
			// 新 选中的数据
			ArrayList<String> newDisplayNames = new ArrayList<String>();
			ArrayList<String> newBizUnitNames = new ArrayList<String>();
			ArrayList<String> newRoleNames = new ArrayList<String>();

			if (null != this.displayNames) {
				oldDisplayNames.addAll(this.displayNames);
			}
			if (null != this.bizUnitNames) {
				oldBizUnitNames.addAll(this.bizUnitNames);
			}
			if (null != this.roleNames) {
				oldRoleNames.addAll(this.roleNames);
			}

			StringBuffer shareBf = new StringBuffer();
			shareBf.delete(0, shareBf.length());

			this.userIds = data.getStringArrayListExtra("userIdsList");
			this.displayNames = data.getStringArrayListExtra("displayNameList");

			// 首先判断全员
			this.shareAllUser = data.getStringExtra("shareAllUser");
			if (shareAllUser != null && !"".equals(shareAllUser)) {
				shareBf.append("@" + shareAllUser + " ");
			} else {
				this.shareAllUser = "";
			}
			// 人员
			if (null != displayNames) {
				newDisplayNames.addAll(displayNames);
			}
			if (null != oldDisplayNames) {
				newDisplayNames.removeAll(oldDisplayNames);// 新的数据中移除掉和原有的相同的用户
			}
			if (newDisplayNames.size() > 0) {// 有新选择的用户，在@选择框中显示
				for (String displayName : newDisplayNames) {
					shareBf.append("@" + displayName + " ");
				}
			}

			// 业务单位部分
			this.bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
			this.bizUnitNames = data.getStringArrayListExtra("bizUnitNameList");

			if (null != bizUnitNames) {
				newBizUnitNames.addAll(bizUnitNames);
			}
			if (null != oldBizUnitNames) {
				newBizUnitNames.removeAll(oldBizUnitNames);
			}
			if (newBizUnitNames.size() > 0) {// 有新选择的业务单位，在@选择框中显示
				for (String bizUnitName : newBizUnitNames) {
					shareBf.append("@" + bizUnitName + " ");
				}
			}

			// 角色部分
			this.roleIds = data.getStringArrayListExtra("roleIdsList");
			this.roleNames = data.getStringArrayListExtra("roleNameList");

			if (null != this.roleNames) {
				newRoleNames.addAll(roleNames);
			}
			if (null != oldRoleNames) {
				newRoleNames.removeAll(oldRoleNames);
			}
			if (newRoleNames.size() > 0) {
				for (String roleName : newRoleNames) {
					shareBf.append("@" + roleName + " ");
				}
			}

			String remark = describeEt.getText().toString() + shareBf.toString();
			// 首先需要判断是否进行了删除操作
			oldDisplayNames.removeAll(displayNames);
			for (int i = 0; i < oldDisplayNames.size(); i++) {
				remark = remark.replace("@" + oldDisplayNames.get(i) + " ", "");
			}
			oldBizUnitNames.removeAll(bizUnitNames);
			for (int i = 0; i < oldBizUnitNames.size(); i++) {
			
				remark = remark.replace("@" + oldBizUnitNames.get(i) + " ", "");
			}
			oldRoleNames.removeAll(roleNames);
			for (int i = 0; i < oldRoleNames.size(); i++) {
			
				remark = remark.replace("@" + oldRoleNames.get(i) + " ", "");
			}
			this.describeEt.setText(EmojiManager.getInstance().toEmojiText(this, remark));
			this.describeEt.setSelection(describeEt.getText().length());

		}
		
	}
	
	
	private void uploadFile(final String filePath, final String type,
			boolean isPhoto,int  fileLength, int width) {
		
		uploading = true;
		pendingUploads++;
		FileDownloader.upload(GenericAuditFlowListActivity.this, filePath,
			new UploadSuccessListener() {
				@Override
				public void onSuccess(String statusCode, final String ossurl) {
					pendingUploads--;
					if (type.equals("photo")) {// 上传照片
						appendUploadedUrl((LinearLayout) photoContainerLayout.getParent().getParent(),ossurl,photoBuffer);
						addPhotoView(photoContainerLayout, ossurl,"fileUri");
						Log.i("TAG", photoUploadIndex + "=======" + photoPaths.size());
						if(photoUploadIndex < photoPaths.size()){
							photoUploadIndex = photoUploadIndex + 1;
						}else{
							uploadIdle = true;
							ToastUtils.show(GenericAuditFlowListActivity.this,
								GenericAuditFlowListActivity.this.getString(R.string.upload_success));
							DialogUtils.dismissLoadingDialog();
							uploading = false;
						}
						
					} else if (type.equals("file")) {
						appendUploadedUrl((LinearLayout) attachContainerLayout.getParent().getParent(),ossurl,attachBuffer);
					}
					
				}
			}, new DownloadFailureCallback() {
				@Override
				public void onFailure(int statusCode,
						Header[] headers, byte[] errorResponse,
						Throwable e) {
					pendingUploads--;
					progressBar.setVisibility(View.GONE);
					if (uploading) {
						ToastUtils.show(GenericAuditFlowListActivity.this,
							GenericAuditFlowListActivity.this.getString(R.string.upload_fail));
						DialogUtils.dismissLoadingDialog();
						uploading = false;
						uploadIdle = true;
					}
				}
			}, new UploadProgressListener() {
				@Override
				public void onProgress(int remaining, int completed) {
					int progress = remaining * 100 / completed;
					updateUploadProgress(progress, completed);
					DialogUtils.dismissLoadingDialog();
				}
			}, isPhoto,fileLength,width);
	}
	

	/**
	 * 根据上传进度更新整体的UI显示
	 * 
	 * @param progress  进度百分比
	 * @param total  总共量
	 */
	public void updateUploadProgress(int progress, int total) {
		if (progress < total) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}

	
	
	private void appendUploadedUrl(LinearLayout parent, String url,StringBuffer buffer) {
		if (null == url || url.equals("")) {
			return;
		}

		parent.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		buffer.append(url + FileDownloader.SEPARATOR);
	}
	
	
	protected void addPhotoView(LinearLayout photoContainerLayout,
			String discPath, String state) {
		PhotoView photov = new PhotoView(GenericAuditFlowListActivity.this);
		if (state.equals("localFilePath")) {
			photov.setImageBitmap(ImageUtils.decodeBitmap(discPath, 480, 800));// 缩小本地照片
		} else if (state.equals("fileUri")) {
			photov.setImageUrl(discPath);
		}

		photov.setOnDeleteClickListener(new DeleteClickListener(photoContainerLayout, photoPaths,
				photoBuffer, (LinearLayout) photoContainerLayout.getParent().getParent(),null));
		photoContainerLayout.addView(photov);
	}

	
	protected void addAttachView(LinearLayout attachContainerLayout,String attachUrl, String fileSize, String state) {
		attachPaths.add(attachUrl);
		AttachView attachView = new AttachView(this);
		attachView.setDeleteVisible(true);
		int filesize = Integer.parseInt(fileSize);
		attachView.setAttachUrl(attachUrl);
		attachView.setFileSize(filesize);
		if (state.equals("localAttachPath")){
			uploadFile(attachUrl, "file", false,filesize,-1);
		}
		attachView.setDeleteOnClickListener(new DeleteClickListener(attachContainerLayout,attachPaths, 
				attachBuffer, (LinearLayout) attachContainerLayout.getParent().getParent(),null));
		attachContainerLayout.addView(attachView);
	}


	class DeleteClickListener implements View.OnClickListener {

		private LinearLayout container;
		private ArrayList<String> items;
		private StringBuffer buffer;
		private LinearLayout parentLayout;

		DeleteClickListener(LinearLayout container, ArrayList<String> items,StringBuffer buffer,LinearLayout parentLayout,ImageView deleteBtn) {
			this.container = container;
			this.items = items;
			this.buffer = buffer;
			this.parentLayout = parentLayout;
		}

		@Override
		public void onClick(View v) {
			View targetView = (View) v.getParent().getParent();

			int childIndex = container.indexOfChild(targetView);
			container.removeViewAt(childIndex);
			items.remove(childIndex);
			if (items.size() == 0) {
				parentLayout.setVisibility(View.GONE);
			}
			removeUploadedAt(childIndex, buffer);
		}
	}


	private void removeUploadedAt(int index, StringBuffer buffer) {
		String[] photoBufferArray = buffer.toString().split(FileDownloader.SEPARATOR_REGEX);
		buffer.delete(0, buffer.length());
		for (int i = 0; i < photoBufferArray.length; i++) {
			if (i == index) {// 要删除的索引就是当前的
				continue;
			}
			buffer.append(photoBufferArray[i]).append(FileDownloader.SEPARATOR);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean renturnValue = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:// 返回键
				setResult(Activity.RESULT_OK, new Intent());
				finish();
				renturnValue = true;
				break;

			default:
				renturnValue = super.onKeyDown(keyCode, event);
				break;
		}
		return renturnValue;
	}
	
}
