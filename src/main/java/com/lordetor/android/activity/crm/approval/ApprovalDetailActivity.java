/*
 * Shows one approval record and lets the user act on it. The screen loads in a fixed chain:
 * loadIntentData reads the extras, then loadPrivileges asks the server for permission flags, and
 * only its success callback calls loadApprovalDetail and wires the operation and comment buttons.
 * The detail response fills the header, the type-specific sections, the expense rows and the
 * counts, then applyPageMode picks which list to show: comments, history or sharing. State changes
 * come back through onActivityResult and updateApprovalState, and they update finishedState, the
 * status label and the refreshNeeded and resultChanged flags that pick the result code returned on
 * back. Comment and history rows are flattened into parallel lists that feed
 * HistoryAndCommentAdapter.
 */
package com.lordetor.android.activity.crm.approval;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactActivity;
import com.lordetor.android.activity.common.mycenter.MyHomePageActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.activity.crm.event.EventBigImgsActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.activity.crm.map.ShowAddressOnMapActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.adapter.DynamicLayoutBinder;
import com.lordetor.android.adapter.EventListPhotoGridViewAdapter;
import com.lordetor.android.adapter.EventShareAdapter;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MaterialIcon;
import com.lordetor.android.model.RelateRecordInfo;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.model.workteam.SharingHistory;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.AttachmentOpener;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.NoScrollListView;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.widget.AtAndFaceTextView;
import com.lordetor.android.widget.FlowLayout;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.VoiceView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

@SuppressLint("ShowToast")
public class ApprovalDetailActivity extends BaseActivity {

    /**
     * Permission flags are all false until the response in loadPrivileges arrives. The menu and
     * comment handlers check them before acting, and show a toast instead when a flag is false.
     */
    private boolean canCreate;
    private boolean canRead;
    private boolean canWrite;
    private boolean canDelete;
    private boolean canShare;
    private boolean canAssign;
    private boolean canComment;

    private ImageView backImg;
    private ImageView operationImg;
    private ImageView headImgView;
    private TextView topTitleText;
    private TextView owningUserView;
    private TextView createdOnView;
    private TextView approvalTypeView;
    private AtAndFaceTextView describeText;

    private RelativeLayout approvalTimeLayout;
    private TextView startDateText;
    private TextView endDateText;

    private TextView workingHoursText;

    private TextView travelPlaceText;
    private TextView travelCostText;
    private LinearLayout expenseLayout;
    private LinearLayout expenseDetailLayout;
    private FlowLayout expenseDetailContainer;
    private TextView expenseText;
    private LinearLayout attachLayout;
    private LinearLayout voiceGridLayout;
    private LinearLayout attachGridLayout;
    private GridView photoGridView;

    private TextView quoteAmountText;

    private LinearLayout customerLayout;
    private TextView customerAccountText;
    private TextView customerContactText;
    private TextView customerSplitText;
    private GoogleIconTextView customerImg;

    private GoogleIconTextView locationImg;
    private LinearLayout locationLayout;
    private TextView locationText;

    private LinearLayout tagLayout;
    private TextView tagsText;

    private LinearLayout relateRecordLayout;
    private TextView relateRecordText;

    private TextView approverText;
    private TextView approvalStateText;

    private LinearLayout recordLayout;
    private LinearLayout historyLayout;
    private TextView recordCountText;
    private TextView historyCountText;
    private ImageView recordImg;
    private ImageView historyImg;
    private TextView emptyText;

    private LinearLayout approveLayout;

    private LinearLayout commentLayout;
    private LinearLayout approvalInfoLayout;
    private FrameLayout commentFrameLayout;
    private EditText commentEdit;
    private Button commentSendButton;
    private ImageView commentShareImg;
    private NoScrollListView listView;
    private TextView emptyView;
    private ImageView commentPointImg;
    private ImageView historyPointImg;

    /**
     * Parallel lists rebuilt on every call to showHistoryList. Index i in each list describes the
     * same row. getView reads approvalTypeList straight from this field rather than through the
     * adapter, so it must match the adapter currently set on listView.
     */
    private ArrayList<String> createdByList;
    private ArrayList<String> createdByValueList;
    private ArrayList<String> createdOnList;
    private ArrayList<String> historyIdList;
    private ArrayList<String> avatarList;
    private ArrayList<String> nextApproverList;
    private ArrayList<String> contentList;
    private ArrayList<String> approvalTypeList;
    private ArrayList<String> sharingAtList;
    private ArrayList<String> attachUrlList;
    private ArrayList<String> photoUrlList;
    private ArrayList<String> voiceUrlList;
    private String approvalId;
    /**
     * Chooses the initial list in applyPageMode. That method calls equals on it, so the opening
     * intent has to supply this extra.
     */
    private String approvalParam;
    /**
     * The approval's systemTypeCode. It is also the request code when the edit screen is opened.
     */
    private int approvalType;
    private String createRelatedUrl = "mobileApp/createRelatedActivity";
    private String createShareUrl = "mobileApp/createActivityAndShare";
    private String commentEntityName = "Comment";
    /**
     * Both flags only affect the back button. refreshNeeded makes back return result 1106,
     * resultChanged makes it return 2009, and when neither is set the screen finishes without
     * setting a result.
     */
    private boolean refreshNeeded = false;
    private boolean resultChanged = false;
    /**
     * Approval state as the server stores it. loadApprovalDetail maps "-1" to refused, "1" to
     * agreed, "0" to pending and "2" to cancelled, and the menus use the same values to allow or
     * block actions.
     */
    private String finishedState = "0";
    /**
     * Filled by loadExpenseItems and read by deleteExpenseItems, so that removing the approval
     * also removes its items. reloadFromIntent clears it.
     */
    private ArrayList<String> expenseItemIds = new ArrayList<String>();
    /**
     * Progress dialog for attachment downloads. It is created on the first progress callback, so a
     * download that reports no progress never shows it.
     */
    private Dialog loadingDialog;
    private String shareParam;
    private ArrayList<String> shareUserIds;
    private ArrayList<String> shareBizUnitIds;
    private ArrayList<String> shareUserNames;
    private ArrayList<String> shareBizUnitNames;
    private RequestParams listParams;
    /**
     * Overwritten by whichever of refreshCounts and loadHistoryAndComments responds last. Each
     * reads it only inside its own callback.
     */
    private DynamicListViewJsonEntity queryResult;
    private String ownerName;
    private String accountName;
    private String accountId;
    private String contactName;
    private String contactId;
    private String relateId;
    private String isPrivate;
    private String locationData;
    private ArrayList<String> relativeNameList;

	private ArrayList<String> voiceDurationList;
	private ArrayList<String> attachSizeList;
	private String approverId;
	/**
	 * Fields requested for the single approval row, joined by @@@. loadApprovalDetail also reads
	 * keys such as owningUser-value and approverId-value from the same row.
	 */
	private String approvalFieldNames = "approvalId@@@accountId@@@contactId@@@approverId@@@content@@@location" +
			"@@@locationData@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl"
			+ "@@@beginTime@@@endTime@@@travelCity@@@approvalHours@@@approvalAmount@@@commentCount" +
			"@@@finished@@@sharingCount@@@historyCount@@@tags@@@createdOn@@@createdBy@@@owningUser@@@isPrivate" +
			"@@@systemTypeCode@@@relateId@@@relateRecordContent";
	
	/**
	 * Set from the first row each time refreshCounts succeeds.
	 */
	private int sharingCount;
	/**
	 * Kept as fields so that the popup's click callback can map the clicked position back to the
	 * entry's title.
	 */
	private ArrayList<String> commentMenuItems;
	private ArrayList<String> approvalMenuItems;
	/**
	 * Created on the first playVoice call and reused after that. Each later call only swaps
	 * voiceHolder.
	 */
	private VoicePlayer voicePlayer;
	private ImageCallback voiceHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_detail_activity);

		backImg = (ImageView)findViewById(R.id.approval_detail_activity_back_img);
		operationImg = (ImageView)findViewById(R.id.approval_detail_activity_operation_img);
		topTitleText = (TextView)findViewById(R.id.approval_detail_activity_top_title);
		headImgView = (ImageView)findViewById(R.id.approval_detail_activity_head_img);
		owningUserView = (TextView)findViewById(R.id.approval_detail_activity_approval_OwningUser);
		createdOnView = (TextView)findViewById(R.id.approval_detail_activity_createdon_tv);
		approvalTypeView = (TextView)findViewById(R.id.approval_detail_activity_approval_type);
		describeText = (AtAndFaceTextView)findViewById(R.id.approval_detail_activity_approval_describe);

		approvalTimeLayout = (RelativeLayout)findViewById(R.id.approval_detail_activity_approval_time_detail);
		startDateText = (TextView)findViewById(R.id.approval_detail_activity_approval_startdate);
		endDateText = (TextView)findViewById(R.id.approval_detail_activity_approval_enddate);

		workingHoursText = (TextView)findViewById(R.id.approval_detail_activity_approval_working_hours);
		
		travelPlaceText = (TextView)findViewById(R.id.approval_detail_activity_approval_travel_place);
		travelCostText = (TextView)findViewById(R.id.approval_detail_activity_approval_travel_cost);
		expenseLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_approval_expense_layout);
		expenseDetailLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_approval_expense_detail);
		expenseDetailContainer = (FlowLayout)findViewById(R.id.approval_detail_activity_approval_expense_detail_container);
		expenseText = (TextView)findViewById(R.id.approval_detail_activity_approval_expense);
		attachLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_approval_attach_layout);
		attachGridLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_attach_gridview);
		voiceGridLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_voice_gridview);
		photoGridView = (GridView)findViewById(R.id.approval_detail_activity_photo_gridview);

		quoteAmountText = (TextView)findViewById(R.id.approval_detail_activity_quote_amount);

		customerLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_customer_layout);
		customerAccountText = (TextView)findViewById(R.id.approval_detail_activity_customer_account);
		customerContactText = (TextView)findViewById(R.id.approval_detail_activity_customer_contact);
		customerSplitText = (TextView)findViewById(R.id.approval_detail_activity_customer_spilt);
		customerImg = (GoogleIconTextView)findViewById(R.id.approval_detail_activity_customer_img);

		locationImg = (GoogleIconTextView)findViewById(R.id.approval_detail_activity_location_img);
		locationLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_location_layout);
		locationText = (TextView)findViewById(R.id.approval_detail_activity_location_tv);

		tagLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_tag_layout);
		tagsText = (TextView)findViewById(R.id.approval_detail_activity_tags_tv);

		relateRecordLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_relate_record_layout);
		relateRecordText = (TextView)findViewById(R.id.approval_detail_activity_relate_record_tv);

		approverText = (TextView)findViewById(R.id.approval_detail_activity_approver_tv);
		approvalStateText = (TextView)findViewById(R.id.approval_detail_activity_approval_state);
		recordImg = (ImageView)findViewById(R.id.approval_detail_activity_record_img);

		recordLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_record_layout);
		recordCountText = (TextView)findViewById(R.id.approval_detail_activity_record_count);

		historyLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_history_layout);
		historyCountText = (TextView)findViewById(R.id.approval_detail_activity_history_count);
		
		historyImg = (ImageView)findViewById(R.id.approval_detail_activity_history_img);
		
		emptyText = (TextView)findViewById(R.id.approval_detail_activity_emptyText);

		approveLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_approve_layout);

		commentLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_comment_layout);
		approvalInfoLayout = (LinearLayout)findViewById(R.id.approval_detail_activity_approval_infor_layout);
		commentFrameLayout = (FrameLayout) findViewById(R.id.approval_detail_activity_comment_fram_layout);
		commentEdit = (EditText)findViewById(R.id.approval_detail_activity_comment_content_edt);
		commentSendButton = (Button)findViewById(R.id.approval_detail_activity_comment_send);
		commentShareImg = (ImageView)findViewById(R.id.approval_detail_activity_comment_share_img);
		listView = (NoScrollListView)findViewById(R.id.approval_detail_activity_phone_lv);
		
		// Same view id as emptyText, so both fields point at one TextView.
		emptyView = (TextView)findViewById(R.id.approval_detail_activity_emptyText);
		commentPointImg = (ImageView)findViewById(R.id.approval_detail_activity_comment_point);
		historyPointImg = (ImageView)findViewById(R.id.approval_detail_activity_history_point);
		
		operationImg.setImageDrawable(MaterialIcon.getDrawable(this,"ic_more_horiz",Color.parseColor("#ffffff"),64));
		// Starts the loading chain: extras, then privileges, then detail. Nothing below waits for
		// it, so the listeners are wired before any data arrives.
		loadIntentData();

		backImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// refreshNeeded is checked before resultChanged, so a reload after an edit reports
				// 1106 even when the state was also changed.
				if(refreshNeeded){
					Intent returnIntent = new Intent();
					setResult(1106,returnIntent);
					onBackPressed();
					ActivityTransitions.exit(ApprovalDetailActivity.this);
				}else if(resultChanged){
					Intent returnIntent = new Intent();
					setResult(2009,returnIntent);
					onBackPressed();
					ActivityTransitions.exit(ApprovalDetailActivity.this);
				}else{
					finish();
				}
			}
		});

		headImgView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ownerName comes from owningUser-value in the detail response. It is null if the
				// header is tapped before that response arrives.
				openUserHomePage(ownerName);
			}
		});

		owningUserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openUserHomePage(ownerName);
			}
		});

		approverText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// approverId holds approverId-value from the detail row, not the displayed
				// approver name.
				openUserHomePage(approverId);
			}
		});

		customerAccountText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApprovalDetailActivity.this,AccountHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				startActivity(intent);
				ActivityTransitions.enter(ApprovalDetailActivity.this);
			}
		});

		customerContactText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ApprovalDetailActivity.this,ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);
				startActivity(intent);
				ActivityTransitions.enter(ApprovalDetailActivity.this);
			}
		});

		relateRecordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// relateId is only set once the detail loads. The layout stays hidden until then
				// unless the row has a relateId.
				openRelateRecord(relateId);
			}
		});

		// The status label and the approve layout share one handler. setApprovalStateChange
		// decides from approverId and finishedState whether the menu opens.
		approvalStateText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setApprovalStateChange(v);
			}
		});

		approveLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setApprovalStateChange(v);
			}
		});

		recordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    showComments();
			}
		});

		historyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the history indicator directly instead of calling hideIndicators, because
				// only these two markers exist.
				historyPointImg.setVisibility(View.VISIBLE);
				commentPointImg.setVisibility(View.GONE);
				loadHistoryAndComments();
			}
		});

		locationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// locationData is read as "first,second". The first part is sent as longitude and
				// the second as latitude, both as floats. For example "a,b" sends a as longitude
				// and b as latitude.
				if (locationData != null && !locationData.equals("")) {
					String longitude = locationData.split(",")[0];
					String latitude = locationData.split(",")[1];
					Intent intent = new Intent(ApprovalDetailActivity.this,ShowAddressOnMapActivity.class);
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
					intent.putExtra("accountName", "公司名");
					intent.putExtra("searchType", "CoordinateSearch");
					startActivity(intent);
					ActivityTransitions.enter(ApprovalDetailActivity.this);

				}
			}
		});
	}

	/**
	 * Asks the server what kind of record relateId points to, then opens the matching screen. The
	 * routing uses the prefix of the returned entityId. An error response or hasRecord false only
	 * shows a toast.
	 */
	protected void openRelateRecord(final String relateId) {
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);
		HttpUtils.post("mobileApp/getRelateRecordInfo", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {

				LogUtils.log("AsyncHttpClient", result);
				if (JsonUtils.isError(result)) {//onFailure
					Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
					return;
				} else {
					RelateRecordInfo relateRecordInfo = JsonUtils.fromJson(result, new TypeToken<RelateRecordInfo>() {
					});
					boolean hasRecord = relateRecordInfo.getHasRecord();
					if (!hasRecord) {
						Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_non_existent),Toast.LENGTH_SHORT).show();
					} else {
						// The prefixes are checked in order and the first match wins. Any prefix
						// not listed falls through to GenericHomePageActivity with the returned
						// entity name.
						if (relateRecordInfo.getEntityId().startsWith("002-")) {
							Intent intent = new Intent(ApprovalDetailActivity.this,AccountHomePageActivity.class);
							intent.putExtra("accountId", relateId);
							intent.putExtra("accountName", relateRecordInfo.getAccountName());
							startActivity(intent);
							ActivityTransitions.enter(ApprovalDetailActivity.this);
						} else if (relateRecordInfo.getEntityId().startsWith("003-")) {
							Intent intent = new Intent(ApprovalDetailActivity.this,ContactHomePageActivity.class);
							intent.putExtra("accountId", relateRecordInfo.getAccountId());
							intent.putExtra("accountName", relateRecordInfo.getAccountName());
							intent.putExtra("contactId", relateId);
							intent.putExtra("contactName", relateRecordInfo.getContactName());
							startActivity(intent);
							ActivityTransitions.enter(ApprovalDetailActivity.this);
						} else if (relateRecordInfo.getEntityId().startsWith("004-")) {
							Intent intent = new Intent();
							intent.setClass(ApprovalDetailActivity.this,EventViewGraphActivity.class);
							intent.putExtra("activityId", relateId);
							intent.putExtra("systemType", relateRecordInfo.getSystemType());
							intent.putExtra("eventMsgParam", "eventMsgParam");
							startActivity(intent);
						} else if (relateRecordInfo.getEntityId().startsWith("011-")) {
							// Opens a new instance of this screen. The ApprovalDetailMsgParam
							// value makes applyPageMode start on the comment list.
							Intent intent = new Intent(ApprovalDetailActivity.this,ApprovalDetailActivity.class);
							intent.putExtra("approvalId", relateId);
							intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
							startActivity(intent);
						} else if (relateRecordInfo.getEntityId().startsWith("027-")) {
							openUserHomePage(relateId);
						} else {
							Intent intent = new Intent(ApprovalDetailActivity.this,GenericHomePageActivity.class);
							intent.putExtra("entityName", relateRecordInfo.getEntity());
							intent.putExtra("entityId", relateId);
							startActivity(intent);
						}
					}
				}
			}
		});


	}

	/**
	 * Sends the seven approval privilege codes as a JSON list, together with the record id. The
	 * server answers with a map from code to Boolean.
	 */
	public void loadPrivileges(String approvalId) {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.READ_APPROVAL.getCode());
		pCodeList.add(Privileges.WRITE_APPROVAL.getCode());
		pCodeList.add(Privileges.DELETE_APPROVAL.getCode());
		pCodeList.add(Privileges.SHARE_APPROVAL.getCode());
		pCodeList.add(Privileges.ASSIGN_APPROVAL.getCode());
		pCodeList.add(Privileges.ALLOW_COMMENT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		params.put("objectId", approvalId);
		HttpUtils.post("mobileApp/checkPrivilegesOn", params, new TextResponseHandler() {
					@Override
					public void onSuccess(String result) {
						// If the map is null, every flag becomes false. Boolean.TRUE.equals also
						// treats a missing or null entry as false, so only an explicit true grants
						// a flag.
						Map<Integer, Boolean> map = JsonUtils.fromJson(result, new TypeToken<Map<Integer, Boolean>>() { });
						canCreate = map != null ? Boolean.TRUE.equals(map.get(4401)) : false;
						canRead = map != null ? Boolean.TRUE.equals(map.get(4402)) : false;
						canWrite = map != null ? Boolean.TRUE.equals(map.get(4403)) : false;
						canDelete = map != null ? Boolean.TRUE.equals(map.get(4404)) : false;
						canShare = map != null ? Boolean.TRUE.equals(map.get(4405)) : false;
						canAssign = map != null ? Boolean.TRUE.equals(map.get(4406)) : false;
						canComment = map != null ? Boolean.TRUE.equals(map.get(307)) : false;
						// This success callback is the only caller that starts the detail load. If
						// the privilege request fails, the screen keeps the loading dialog and
						// shows no record.
						loadApprovalDetail();
						// Installed only after the flags are set, so the operation menu cannot
						// open while every permission still reads false.
						operationImg.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									showOperationMenu(v);
								}
							});
						
						// Opens the comment editor with an empty replyId, which makes a top-level
						// comment. Request code 2010 is used, and a 2010 result in
						// onActivityResult reloads comments and counts.
						commentLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								LogUtils.info("commentLayout","点击了该按钮");
								if(canComment){
									Intent intent = new Intent(ApprovalDetailActivity.this,SendCommentActivity.class);
									intent.putExtra("objectId", ApprovalDetailActivity.this.approvalId);
									intent.putExtra("replyId", "");
									intent.putExtra("noComment","no");
									intent.putExtra("shareFlag",canShare);
									startActivityForResult(intent, 2010);
									ActivityTransitions.enter(ApprovalDetailActivity.this);
								}else{
									Toast.makeText(ApprovalDetailActivity.this,"你没有该项权限",Toast.LENGTH_SHORT).show();
								}
							}
						});

					}
				});
	}
	
	private void showOperationMenu(View v){
		commentMenuItems = new ArrayList<String>();
		// Ownership is decided by comparing the displayed owningUser text with
		// WiseApplication.getCurrentUserId(). Only the owner sees the extra entry: resubmit when the
		// approval is cancelled ("2"), withdraw otherwise.
		if(owningUserView.getText() != null && owningUserView.getText().toString().equals(WiseApplication.getCurrentUserId().toString())){
			if(finishedState.equals("2")){
				commentMenuItems.add(getString(R.string.event_view_graph_activity_edit_apply));
			}else{
				commentMenuItems.add(getString(R.string.event_view_graph_activity_edit_withdraw));
			}
		}
		// Edit, delete and share are always listed. Each is checked against its permission flag
		// only when tapped.
		commentMenuItems.add(getString(R.string.event_view_graph_activity_edit_event));
		commentMenuItems.add(getString(R.string.event_view_graph_activity_edit_delete));
		commentMenuItems.add(getString(R.string.share));
		
		QuickActionPopup.show(v.getContext(),v, commentMenuItems, null, new ItemClickListener() {
            
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu is built from localised strings, so the tap is matched by comparing the
				// entry's title with the same string resources.
				String title =  commentMenuItems.get(position);
				if (title.equals(getString(R.string.event_view_graph_activity_edit_event))) {
					if(canWrite){
						// Editing is blocked once the approval is agreed ("1"), refused ("-1") or
						// cancelled ("2"). Even for a pending record, only the owner gets past the
						// next check.
						if(finishedState.equals("1") || finishedState.equals("-1") || finishedState.equals("2")){
							Toast.makeText(ApprovalDetailActivity.this, "已经审批完成，无法更改", Toast.LENGTH_SHORT).show();
						}else{
							if(!owningUserView.getText().toString().equals(WiseApplication.getCurrentUserId().toString())){
								Toast.makeText(ApprovalDetailActivity.this, "你无法修改别人的申请", Toast.LENGTH_SHORT).show();
							}else{
								Intent intent = new Intent(ApprovalDetailActivity.this,ApprovalEditActivity.class);
								intent.putExtra("systemTypeCode",approvalType);
								intent.putExtra("approvalId",approvalId);
								intent.putExtra("accountName", accountName);
								intent.putExtra("contactName", contactName);
								intent.putExtra("finished", finishedState);
								intent.putExtra("isPrivate", isPrivate);
								// The request code is the approval type. The edit screen's 1011
								// result is handled by resultCode alone, which sets refreshNeeded
								// and reloads the record.
								startActivityForResult(intent, approvalType);
								ActivityTransitions.enter(ApprovalDetailActivity.this);
							}
						}
					}else{
						Toast.makeText(ApprovalDetailActivity.this,"你没有该项权限",Toast.LENGTH_SHORT).show();
					}
				} else if (title.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
					if(canDelete){
						if(!owningUserView.getText().toString().equals(WiseApplication.getCurrentUserId().toString())){
							Toast.makeText(ApprovalDetailActivity.this, "你无法删除别人的申请", Toast.LENGTH_SHORT).show();
						}else{
							confirmDelete("approvalViewItem",null,null);
						}
					}else{
						Toast.makeText(ApprovalDetailActivity.this,"你没有该项权限",Toast.LENGTH_SHORT).show();
					}
				} else if (title.equals(getString(R.string.share))) {
					if(canShare){
						Intent intent = new Intent(ApprovalDetailActivity.this,EventShareActivity.class);
						intent.putExtra("shareType", "ApprovalShare");
						intent.putExtra("activityId", approvalId);
						// Request 1019 returns the share picker's choice. onActivityResult stores
						// it when the result code is 1100.
						startActivityForResult(intent, 1019);
						ActivityTransitions.enter(ApprovalDetailActivity.this);
					}else{
						Toast.makeText(ApprovalDetailActivity.this,"你没有该项权限",Toast.LENGTH_SHORT).show();
					}
				}else if(title.equals(getString(R.string.event_view_graph_activity_edit_apply))){
					confirmOperation("applyOperation");
				}else if(title.equals(getString(R.string.event_view_graph_activity_edit_withdraw))){
					confirmOperation("cancelOperation");
				}
            }
        });
	}
	
	/**
	 * Shows a one-button confirmation whose tag is the "sure" label. The action runs only when the
	 * tapped view's tag equals that label, and the menu is hidden after any tap.
	 */
	private void confirmOperation(final String action) {
		MaskFloatMenuBuilder.showCenterMaskFloatMenu(this, 42, new LinkedHashMap<String, String>() {
					{
						put(getString(R.string.all_sure),getString(R.string.all_sure));
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag().equals(getString(R.string.all_sure))) {
							if(action.equals("applyOperation")){
								// Resubmitting first asks the user to pick an approver through
								// request 1018. The picked contact is then sent to
								// updateApprovalState("0", ...) from onActivityResult.
								Intent intent = new Intent(ApprovalDetailActivity.this,SelectAddressBookContactActivity.class);
								intent.putExtra("selectfromActivity", "EventActivity");
								intent.putExtra("selectParam", "MultiSelect");
								startActivityForResult(intent, 1018);
							}else if(action.equals("cancelOperation")){
								// Withdrawing sets the state to "2" right away. The current user's
								// ids fill the approver id and name arguments.
								updateApprovalState("2",WiseApplication.getCompanyId(),WiseApplication.getCurrentUserId());
							}
						}
						MaskFloatMenuBuilder.hideMaskFloatMenu();
					}
				});
	}
	
	/**
	 * Posts the new state and approver through updateAndShare, then updates the label and logs a
	 * history entry. The loading dialog opened here is dismissed on an error response, or later by
	 * createApprovalHistory's callback on success.
	 */
	private void updateApprovalState(final String finished,final String approverId,final String approverName) {

		DialogUtils.createLoadingDialog(this).show();

		RequestParams params = new RequestParams();
		params.add("entityName", "Approval");
		Map<String, String> map = new HashMap<String, String>();
		map.put("approvalId", approvalId);
		map.put("approverId", approverId);
		map.put("finished", finished);
		params.add("entityData", JsonUtils.toJson(map));
		HttpUtils.post("mobileApp/updateAndShare", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (!JsonUtils.isError(result)) {
					// Resubmitting ("0") logs history type "0" with the new approver. Cancelling
					// ("2") logs type "4" with no next approver. getView later maps these type
					// values to the submitted and cancelled labels.
					if(finished.equals("0")){
						finishedState = "0";
						approvalStateText.setText("待审核");
						approverText.setText(approverName);
						approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
						Toast.makeText(ApprovalDetailActivity.this, "申请已提交", Toast.LENGTH_SHORT).show();
						createApprovalHistory("提交",approverId,"0");
					}else if(finished.equals("2")){
						finishedState = "2";
						approvalStateText.setText("已取消");
						approverText.setText(approverName);
						approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
						Toast.makeText(ApprovalDetailActivity.this, "申请已取消", Toast.LENGTH_SHORT).show();
						createApprovalHistory("取消",null,"4");
					}
					// Set for both values, so back then returns 2009 unless a reload has already
					// set refreshNeeded.
					resultChanged = true;
				}else{
					DialogUtils.dismissLoadingDialog();
				}
			}
		});

	}
	
	/**
	 * Creates an ApprovalHistory row for this approval. createdBy is
	 * WiseApplication.getCompanyId(), the same id that setApprovalStateChange compares with
	 * approverId. Whatever the server answers, the callback closes the loading dialog and switches
	 * to the history list.
	 */
	private void createApprovalHistory(final String content,final String nextApproverId,final String approvalType){
		
		RequestParams params = new RequestParams();
		params.add("entityName", "ApprovalHistory");
		Map<String, String> map = new HashMap<String, String>();
		map.put("approvalId", approvalId);
		map.put("content",content);
		map.put("nextApproverId",nextApproverId);
		map.put("approvalType",approvalType);
		map.put("createdBy",WiseApplication.getCompanyId());
		params.add("entityData", JsonUtils.toJson(map));
		HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				DialogUtils.dismissLoadingDialog();
				LogUtils.info("approvalHistory",result);
				hideIndicators();
				historyPointImg.setVisibility(View.VISIBLE);
				loadHistoryAndComments();
			}
		});
		
	}
	
	/**
	 * Requests up to 20 ApprovalHistory rows for this approval, oldest first. Only history rows
	 * come back here, unlike loadCommentsAndHistory, which merges comments in too.
	 */
	private void loadHistoryAndComments() {
		
	    RequestParams params = new RequestParams();
	    params.put("firstResult", "0");
	    params.put("maxResults", "20");
	    params.put("entityName", "ApprovalHistory");
	    params.put("fieldNames", "content@@@nextApproverId@@@approvalType@@@createdBy@@@createdOn@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl");
	    // escapeLiteral keeps the id inside the quoted literal of the criteria string.
	    params.put("criteria", String.format("(approvalId='%s') order by createdOn asc ",escapeLiteral(approvalId)));
	    HttpUtils.post("mobileApp/queryListView",params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				// Called before the error check, so the counts refresh and the loading dialog
				// closes even when the list request fails.
				refreshCounts();
				if (JsonUtils.isError(result)) {// onFailure
					Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
				} else {
					queryResult = JsonUtils.toDynamicListViewEntity(result);
					showHistoryList(queryResult.getData());
					emptyText.setText("暂时还没有历史记录-_-");
					listView.setEmptyView(emptyText);
				}

			}
		});
	}
	
	/**
	 * The action string picks the target. "approvalViewItem" deletes the whole approval.
	 * "approvalRelativeItem" deletes one comment and marks resultChanged before the request is
	 * sent.
	 */
	private void confirmDelete(final String action,final String objectId,final String objectType) {
		DialogUtils.createConfirmDialog(ApprovalDetailActivity.this,"确定删除？", null, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(action.equals("approvalViewItem")){
							ApprovalDetailActivity.this.deleteApproval();
						}else if(action.equals("approvalRelativeItem")){
							resultChanged = true;
							ApprovalDetailActivity.this.deleteRelatedActivity(objectId,objectType);
						}
					}
				}).show();
	}

	/**
	 * Reads commentCount, sharingCount and historyCount from the approval row. The record badge
	 * shows comments plus history: 3 comments and 2 history entries show 5 there and 2 on the
	 * history badge.
	 */
	private void refreshCounts() {

	    RequestParams params = new RequestParams();
	    params.put("firstResult", "0");
	    params.put("maxResults", "20");
	    params.put("entityName", "Approval");
	    params.put("fieldNames", "commentCount@@@sharingCount@@@historyCount");
	    params.put("criteria", String.format(" (approvalId='%s') order by modifiedOn desc ", escapeLiteral(approvalId)));
	    HttpUtils.post("mobileApp/queryListView",params, new TextResponseHandler() {
					@Override
					public void onSuccess(String result) {
						// Dismisses the dialog before anything else. This is how the loading
						// dialog opened by loadIntentData or updateApprovalState is closed in the
						// normal flow.
						DialogUtils.dismissLoadingDialog();
						if (JsonUtils.isError(result)) {
							Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
						} else {
							queryResult = JsonUtils.toDynamicListViewEntity(result);
							// With no row, the badges keep their previous values.
							if (queryResult.getData() == null || queryResult.getData().size() == 0) {
								return;
							}
							int commentCount = Integer.parseInt(queryResult.getData().get(0).get("commentCount"));
							int historyCount = Integer.parseInt(queryResult.getData().get(0).get("historyCount"));
							sharingCount = Integer.parseInt(queryResult.getData().get(0).get("sharingCount"));
							int sharingTotal = sharingCount;
							setCountText(commentCount+historyCount,recordCountText);
							setCountText(historyCount,historyCountText);
						}
					}
				});
	}

	private void setCountText(int count,TextView textView) {
		textView.setText("" + count);
	}

	/**
	 * Doubles each single quote so the value stays inside a quoted literal: "a'b" becomes "a''b".
	 * Null is returned unchanged, and String.format then writes it as "null".
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Clears both indicators, marks the comment tab and loads the merged list.
	 */
	private void showComments() {
	    hideIndicators();
	    commentPointImg.setVisibility(View.VISIBLE);
	    loadCommentsAndHistory();
	}

	/**
	 * The response is a map with a "Comment" entry and an "ApprovalHistory" entry. History rows
	 * are appended before comments, and since Collections.sort is stable, rows with equal
	 * createdOn keep history ahead of comments after sorting.
	 */
	private void loadCommentsAndHistory() {
		
		RequestParams params = new RequestParams();
	    params.put("approvalId", approvalId);
	    HttpUtils.post("mobileApp/queryApprovalHistoryAndComment",params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {

				if (JsonUtils.isError(result)) {// onFailure
					Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
				} else {
					Map<String,DynamicListViewJsonEntity> jsonMap = JsonUtils.fromJson(result, new TypeToken<Map<String,DynamicListViewJsonEntity>>() {
					});
					
					List<Map<String,String>> commentList = jsonMap.get("Comment").getData();
			    	List<Map<String,String>> historyList = jsonMap.get("ApprovalHistory").getData();
			    	List<Map<String,String>> resultListOrigin = new ArrayList<Map<String,String>>();
			    	for (int i = 0; i < historyList.size(); i++) {
			    		resultListOrigin.add(historyList.get(i));
					}
			    	for (int i = 0; i < commentList.size(); i++) {
			    		resultListOrigin.add(commentList.get(i));
					}
			    	List<Map<String,String>> queryResultData = new ArrayList<Map<String,String>>();
			    	queryResultData  = sortByCreatedOn(resultListOrigin);
				    showHistoryList(queryResultData);
				    emptyText.setText(R.string.event_view_graph_activity_empty_comment_info);
					listView.setEmptyView(emptyText);
				}

			}
		});
	}
    
  /**
   * Sorts in place and returns the same list. createdOn is compared as a string, so the order is
   * chronological only when all timestamps share one fixed-width format.
   */
  private List<Map<String,String>> sortByCreatedOn(List<Map<String, String>> queryResultData){
    	
    	Collections.sort(queryResultData, new Comparator() {
			@Override
			public int compare(Object first, Object second) {
				String time1 = ((Map<String,String>)first).get("createdOn");
				String time2 = ((Map<String,String>)second).get("createdOn");

				if(time1.compareTo(time2) < 0){
					return -1;
				}else if(time1.compareTo(time2) == 0){
					return 0;
				}else if(time1.compareTo(time2) > 0){
					return 1;
				}
				return 0;
			}
		});
	    
    	return queryResultData;
    	
    }
	
	/**
	 * Flattens rows into the parallel lists and binds a new adapter. Every row adds exactly one
	 * entry to each list, so all lists keep the same length.
	 */
	private void showHistoryList(List<Map<String,String>> list) {
	    historyIdList = new ArrayList<String>();
		contentList = new ArrayList<String>();
		avatarList = new ArrayList<String>();
		createdByList = new ArrayList<String>();
		createdOnList = new ArrayList<String>();
		nextApproverList = new ArrayList<String>();
		approvalTypeList = new ArrayList<String>();
		createdByValueList = new ArrayList<String>();
		sharingAtList = new ArrayList<String>();
		attachUrlList = new ArrayList<String>();
		photoUrlList = new ArrayList<String>();
		voiceUrlList = new ArrayList<String>();
		attachSizeList = new ArrayList<String>();
		voiceDurationList = new ArrayList<String>();
		relativeNameList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			//审批历史记录
			if(list.get(i).containsKey("historyId")){
				historyIdList.add(list.get(i).get("historyId"));
				nextApproverList.add(list.get(i).get("nextApproverId"));
				approvalTypeList.add(list.get(i).get("approvalType"));
				sharingAtList.add(list.get(i).get("sharingAt"));
				attachUrlList.add(list.get(i).get("attachmentFileUrl"));
				photoUrlList.add(list.get(i).get("photoFileUrl"));
				voiceUrlList.add(list.get(i).get("voiceFileUrl"));
				attachSizeList.add(list.get(i).get("attachmentFileSizes"));
				voiceDurationList.add(list.get(i).get("voiceDurations"));
				relativeNameList.add(list.get(i).get("parentCommentId.createdBy"));
		    }
			//评论数据
			else if(list.get(i).containsKey("objectId")){
				historyIdList.add(list.get(i).get("commentId"));
				nextApproverList.add(list.get(i).get("parentCommentId"));
				approvalTypeList.add("-1");
				sharingAtList.add(list.get(i).get("sharingAt"));
				attachUrlList.add(list.get(i).get("attachmentFileUrl"));
				photoUrlList.add(list.get(i).get("photoFileUrl"));
				voiceUrlList.add(list.get(i).get("voiceFileUrl"));
				attachSizeList.add(list.get(i).get("attachmentFileSizes"));
				voiceDurationList.add(list.get(i).get("voiceDurations"));
				relativeNameList.add(list.get(i).get("parentCommentId.createdBy"));
			}
			// These fields are appended for every row, whatever its kind.
			contentList.add(list.get(i).get("content"));
			avatarList.add(list.get(i).get("myAvatar"));
			createdByList.add(list.get(i).get("createdBy"));
			createdOnList.add(list.get(i).get("createdOn"));
			createdByValueList.add(list.get(i).get("createdBy-value"));
		}
		
		// nextApproverList goes into the adapter's relativeIdList parameter. For history rows it
		// holds the next approver, and for comments it holds the parent comment.
		HistoryAndCommentAdapter adapter = new HistoryAndCommentAdapter(this,historyIdList,contentList,avatarList,createdByList,createdOnList,nextApproverList,createdByValueList,sharingAtList, attachUrlList,photoUrlList,voiceUrlList,attachSizeList,voiceDurationList,relativeNameList);
		listView.setAdapter(adapter);
		// The list sits inside a scrolling page, so its height is recomputed each time its content
		// changes.
		adjustListViewHeight(listView);
	}

	/**
	 * Adapter over the parallel lists built by showHistoryList. The row count comes from the id
	 * list, and each row draws as either a history entry or a comment.
	 */
	public class HistoryAndCommentAdapter extends BaseAdapter{

		private Context context;
		private ArrayList<String> HACContent;
		private ArrayList<String> HACAvatarUrl;
		private ArrayList<String> HACCreatedBy;
		private ArrayList<String> HACCreatedOn;
		private ArrayList<String> HACObjectId;
		private ArrayList<String> HACRelativeId;
		private ArrayList<String> HACCreatedByValue;
		private ArrayList<String> HACSharingAt;
		private ArrayList<String> HACAttachUrl;
		private ArrayList<String> HACPhotoUrl;
		private ArrayList<String> HACVoiceUrl;
		private ArrayList<String> HACAttachSize;
		private ArrayList<String> HACVoiceDur;
		private ArrayList<String> HACRelativeName;

		public HistoryAndCommentAdapter(Context context,ArrayList<String> objectIdList,ArrayList<String> contentList,
				ArrayList<String> avatarList,ArrayList<String> createdByList,
				ArrayList<String> createdOnList,ArrayList<String> relativeIdList,ArrayList<String> createdByValueList,ArrayList<String> sharingAtList,
				ArrayList<String> attachUrlList,ArrayList<String> photoUrlList,ArrayList<String> voiceUrlList,ArrayList<String> attachSizeList,
				ArrayList<String> voiceDurList,ArrayList<String> relativeName){
			super();
			this.context = context;
			this.HACObjectId = objectIdList;
			this.HACContent = contentList;
			this.HACAvatarUrl = avatarList;
			this.HACCreatedBy = createdByList;
			this.HACCreatedOn = createdOnList;
			this.HACRelativeId = relativeIdList;
			this.HACCreatedByValue = createdByValueList;
			this.HACSharingAt = sharingAtList;
			this.HACAttachUrl = attachUrlList;
			this.HACPhotoUrl = photoUrlList;
			this.HACVoiceUrl = voiceUrlList;
			this.HACAttachSize = attachSizeList;
			this.HACVoiceDur = voiceDurList;
			this.HACRelativeName = relativeName;
		}

		@Override
		public int getCount() {
			return HACObjectId.size();
		}

		@Override
		public Object getItem(int position) {
			return HACObjectId.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CommentViewHolder holder;
			 // Standard holder reuse. Recycled rows keep old text and visibility, so every branch
			 // below has to set what it shows.
			 if (convertView == null) {
				 convertView = LayoutInflater.from(context).inflate(R.layout.approval_history_item_view,null);
				 holder = new CommentViewHolder();
				 holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.approval_history_item_layout);
				 holder.contentView = (AtAndFaceTextView)convertView.findViewById(R.id.approval_history_item_Content);
				 holder.createdByText = (TextView)convertView.findViewById(R.id.approval_history_item_tvCreatedBy);
				 holder.createdOnText = (TextView)convertView.findViewById(R.id.approval_history_item_CreatedOn);
				 holder.approvalTypeText = (TextView)convertView.findViewById(R.id.approval_history_item_approval_type);
				 holder.nextApproverLayout = (LinearLayout)convertView.findViewById(R.id.approval_history_item_next_approver_layout);
				 holder.headImg = (ImageView)convertView.findViewById(R.id.approval_history_item_head);
				 holder.nextApproverLinkText = (TextView)convertView.findViewById(R.id.approval_history_item_next_approver_link);
				 holder.nextApproverText = (TextView)convertView.findViewById(R.id.approval_history_item_next_approver);
				 holder.nextApproverStateText = (TextView)convertView.findViewById(R.id.approval_history_item_next_approver_state);
				 holder.attachGridLayout = (LinearLayout)convertView.findViewById(R.id.approval_detail_activity_comment_attach_gridview);
				 holder.photoGridView = (GridView)convertView.findViewById(R.id.approval_detail_activity_comment_photo_gridview);
				 holder.voiceGridLayout = (LinearLayout)convertView.findViewById(R.id.approval_detail_activity_comment_voice_gridview);
	             convertView.setTag(holder);
			 }else{
				 holder = (CommentViewHolder) convertView.getTag();
			 }
			 
			 holder.createdByText.setText(HACCreatedBy.get(position));

			 // The character at index 10 of createdOn is the separator between its date and time
			 // parts, and it is passed to DateUtils for parsing.
			 if (!HACCreatedOn.get(position).equals("")) {
		    	 String seperatorStr = HACCreatedOn.get(position).substring(10, 11);
		    	 DateUtils.setDateText(holder.createdOnText, HACCreatedOn.get(position),seperatorStr);
		     }
			 
			 if(HACAvatarUrl.get(position) != null && !HACAvatarUrl.get(position).equals("")){
					loadAvatar(HACAvatarUrl.get(position), holder.headImg);
				}else{
					holder.headImg.setImageResource(R.drawable.default_avatar);
				}
			 
			 // Ids starting with "013" are drawn as history entries with a status badge. The media
			 // checks below set attachment, photo and voice visibility again from the row's URLs,
			 // so hiding them here is only the default.
			 if(HACObjectId.get(position).substring(0,3).equals("013")){
				 
				 holder.attachGridLayout.setVisibility(View.GONE);
				 holder.photoGridView.setVisibility(View.GONE);
				 holder.voiceGridLayout.setVisibility(View.GONE);
				 holder.contentView.setContentText(HACContent.get(position), HACSharingAt.get(position));
				 holder.approvalTypeText.setVisibility(View.VISIBLE);
				 
				 // Maps history types to badges: "1" agreed, "2" refused, "3" reconsider, "0"
				 // submitted, "4" cancelled. The submitted and reconsider badges share one
				 // background.
				 if(approvalTypeList.get(position).equals("1")){
					 holder.approvalTypeText.setText("已同意");
					 holder.approvalTypeText.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
				 }else if(approvalTypeList.get(position).equals("2")){
					 holder.approvalTypeText.setText("已拒绝");
					 holder.approvalTypeText.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
				 }else if(approvalTypeList.get(position).equals("3")){
					 holder.approvalTypeText.setText("复议");
					 holder.approvalTypeText.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
				 }else if(approvalTypeList.get(position).equals("0")){
					 holder.approvalTypeText.setText("已提交");
					 holder.approvalTypeText.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
				 }else if(approvalTypeList.get(position).equals("4")){
					 holder.approvalTypeText.setText("已取消");
					 holder.approvalTypeText.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
				 }
				 // A cancelled entry ("4") never shows a next approver, even if one is stored.
				 if(HACRelativeId.get(position) != null && !HACRelativeId.get(position).equals("") && !approvalTypeList.get(position).equals("4")){
					 holder.nextApproverLayout.setVisibility(View.VISIBLE);
					 holder.nextApproverStateText.setVisibility(View.VISIBLE);
					 holder.nextApproverText.setText(HACRelativeId.get(position));
				 }else{
					 holder.nextApproverLayout.setVisibility(View.GONE);
				 }
			 }else{
				 holder.contentView.setContentText(HACContent.get(position), HACSharingAt.get(position));
				 holder.approvalTypeText.setVisibility(View.GONE);
				 // For comments the relative id is the parent comment. When it is set, the row
				 // reads as a reply to that comment's author name.
				 if(HACRelativeId.get(position) != null && !HACRelativeId.get(position).equals("")){
					 holder.nextApproverLayout.setVisibility(View.VISIBLE);
					 holder.nextApproverLinkText.setText(" 回复");
					 holder.nextApproverText.setText(HACRelativeName.get(position));
				 }else{
					 holder.nextApproverLayout.setVisibility(View.GONE);
				 }
			 }
			 
			if(HACAttachUrl.get(position) != null && !"".equals(HACAttachUrl.get(position))){
			    	
		    	holder.attachGridLayout.setVisibility(View.VISIBLE);
		    	String[] attachUrlArr = HACAttachUrl.get(position).split(FileDownloader.SEPARATOR_REGEX);
		    	// The size list is split on the same separator, and the nth size belongs to the
		    	// nth URL.
		    	String[] attachSizes = HACAttachSize.get(position).split(FileDownloader.SEPARATOR_REGEX);
		    	showAttachments(attachUrlArr,attachSizes,holder.attachGridLayout);
		    	
		    }else{
		    	
		    	holder.attachGridLayout.setVisibility(View.GONE);
		    	
		    }
		    
		    if(HACPhotoUrl.get(position) != null && !"".equals(HACPhotoUrl.get(position))){
		    	
		    	holder.photoGridView.setVisibility(View.VISIBLE);
		    	String[] photoUrlArr = HACPhotoUrl.get(position).split(FileDownloader.SEPARATOR_REGEX);
		    	showPhotos(photoUrlArr,holder.photoGridView);
		    	
		    }else{
		    	
		    	holder.photoGridView.setVisibility(View.GONE);
		    	
		    }
		    
		    if(HACVoiceUrl.get(position) != null && !"".equals(HACVoiceUrl.get(position))){
		    	
		    	holder.voiceGridLayout.setVisibility(View.VISIBLE);
		    	String[] urlArr = HACVoiceUrl.get(position).split(FileDownloader.SEPARATOR_REGEX);
		    	String[] durArr = HACVoiceDur.get(position).split(FileDownloader.SEPARATOR_REGEX);
		    	showVoices(urlArr,durArr,holder.voiceGridLayout);
		    	
		    }else{
		    	
		    	holder.voiceGridLayout.setVisibility(View.GONE);
		    	
		    }

			holder.itemLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the author id (createdBy-value) and the row id. showReplyMenu
					// compares the author id with the current user to allow reply or delete.
					String createdBy = HACCreatedByValue.get(position);
					String replyTo = HACObjectId.get(position);
					showReplyMenu(replyTo,"Comment",createdBy,v);
				}
			});
			 
			 // Balances the two names when together they exceed 10 characters. Equal lengths, or
			 // both over 5, cap both at 4 ems. Otherwise the longer name gets 8 minus the other
			 // name's length: 7 and 5 characters cap the first at 3 ems, and 6 and 6 cap both at
			 // 4.
			 int createdBy = holder.createdByText.getText().toString().length();
			 int nextApprover = holder.nextApproverText.getText().toString().length();
			 if(!(createdBy + nextApprover <= 10)){

				 if(createdBy == nextApprover || (createdBy > 5 && nextApprover > 5)){
					 holder.createdByText.setMaxEms(4);
					 holder.nextApproverText.setMaxEms(4);
					 // The text is set again so that the new maxEms takes effect on the existing
					 // content.
					 holder.createdByText.setText(holder.createdByText.getText());
					 holder.nextApproverText.setText(holder.nextApproverText.getText());
				 }else if(createdBy > nextApprover){
					 holder.createdByText.setMaxEms(8 - nextApprover);
					 holder.createdByText.setText(holder.createdByText.getText());
				 }else{
					 holder.nextApproverText.setMaxEms(8 - createdBy);
					 holder.nextApproverText.setText(holder.nextApproverText.getText());
				 }
			 }
		    return convertView;
		}
		
		public class CommentViewHolder{
			
			public AtAndFaceTextView contentView;
			public TextView createdByText;
			public TextView createdOnText;
			public TextView approvalTypeText;
			public LinearLayout nextApproverLayout;
			public ImageView headImg;
			public TextView nextApproverLinkText;
			public TextView nextApproverText;
			public TextView nextApproverStateText;
			public LinearLayout itemLayout;
			public LinearLayout attachGridLayout;
			public GridView photoGridView;
			public LinearLayout voiceGridLayout;
		}
	}
	
	private void hideIndicators() {
	    commentPointImg.setVisibility(View.GONE);
	    historyPointImg.setVisibility(View.GONE);
	}
	
	/**
	 * Only the user whose id matches approverId can act. Finished or cancelled approvals only get
	 * a toast. Otherwise a menu picks agree, refuse or reconsider, sent to
	 * SendToNextApproverActivity as "agree", "refuse" or "wait".
	 */
	public void setApprovalStateChange(View v){
		
		if(approverId.equals(WiseApplication.getCompanyId())){
			if(finishedState.equals("1") || finishedState.equals("-1")){
				Toast.makeText(ApprovalDetailActivity.this,"审批已经完成",Toast.LENGTH_SHORT).show();
			}else if(finishedState.equals("2")){
				Toast.makeText(ApprovalDetailActivity.this,"审批已被取消",Toast.LENGTH_SHORT).show();
			}else{
				approvalMenuItems = new ArrayList<String>();
				approvalMenuItems.add(getString(R.string.agree_approval));
				approvalMenuItems.add(getString(R.string.refuse_approval));
				approvalMenuItems.add(getString(R.string.reconsider_approval));
				QuickActionPopup.show(v.getContext(),v, approvalMenuItems, null, new ItemClickListener() {
		            
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						String title =  approvalMenuItems.get(position);
						Intent intent = new Intent();
						intent.setClass(ApprovalDetailActivity.this,SendToNextApproverActivity.class);
						intent.putExtra("approvalId", approvalId);
						intent.putExtra("shareFlag",canShare);
						if(title.equals(getString(R.string.agree_approval))){
							 intent.putExtra("suggest", "agree");
						}else if(title.equals(getString(R.string.refuse_approval))){
							 intent.putExtra("suggest", "refuse");
						}else if(title.equals(getString(R.string.reconsider_approval))){
							 intent.putExtra("suggest", "wait");
						}
						// Request 2008. onActivityResult reacts to result code 2008 and reads the
						// same "suggest" extra back.
						startActivityForResult(intent, 2008);
		            }
		        });
			}
		}else{
			Toast.makeText(ApprovalDetailActivity.this,"您没有该项权限",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reply is always offered. Delete is added only for ids starting with "006". Users cannot
	 * reply to their own entries and can only delete their own, and both checks compare createdBy
	 * with WiseApplication.getCompanyId().
	 */
	private void showReplyMenu(final String objectId,final String objectType,final String createdBy,View v) {
		MaskFloatMenuBuilder.showCenterMaskFloatMenu(this, 42, new LinkedHashMap<String, String>() {
					{
						put(getString(R.string.event_view_graph_activity_edit_reply), getString(R.string.event_view_graph_activity_edit_reply));
						if (objectId.substring(0, 3).equals("006")) {
							put(getString(R.string.event_view_graph_activity_edit_delete), getString(R.string.event_view_graph_activity_edit_delete));
						}
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_reply))) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							if(!WiseApplication.getCompanyId().equals(createdBy)){
								ApprovalDetailActivity.this.replyComment(objectId);
							}else{
								ToastUtils.show(ApprovalDetailActivity.this, R.string.not_allow_replay);
							}
						}else if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_delete))) {
							MaskFloatMenuBuilder.hideMaskFloatMenu();
							if(WiseApplication.getCompanyId().equals(createdBy)){
								ApprovalDetailActivity.this.confirmDelete("approvalRelativeItem",objectId,objectType);
							}else{
								ToastUtils.show(ApprovalDetailActivity.this, R.string.not_allow_delete);
							}
						}
					}
				});
	}
	
	/**
	 * Same editor as a top-level comment, but with the tapped row's id as replyId. The 2010 result
	 * path refreshes the list.
	 */
	private void replyComment(String objectId) {
		if(canComment){
			Intent intent = new Intent(ApprovalDetailActivity.this,SendCommentActivity.class);
			intent.putExtra("objectId", approvalId);
			intent.putExtra("replyId", objectId);
			intent.putExtra("noComment","no");
			intent.putExtra("shareFlag",canShare);
			startActivityForResult(intent, 2010);
			ActivityTransitions.enter(ApprovalDetailActivity.this);
		}else{
			Toast.makeText(ApprovalDetailActivity.this,"你没有该项权限",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * NoScrollListView does not size itself to its content, so each item is built and measured
	 * unconstrained and the heights are summed. Three 100px items with 2px dividers give 300 + 2*2
	 * = 304.
	 */
	public void adjustListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();   //得到Listview的适配器
		if(adapter != null) {
			int totalHeight = 0;     //总高度=所有Listview的高度相加
			for(int i = 0 ; i < adapter.getCount() ; i++) {
				View listViewItem = adapter.getView(i, null, listView);
				listViewItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				listViewItem.measure(0, 0);      //计算子项view的宽，高
				totalHeight += listViewItem.getMeasuredHeight();
			}
			LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));     //listView.getDividerHeight()获取子项间分隔符占用的高度
																							//params.height最后得到整个ListView完整显示需要的高度
			((MarginLayoutParams) params).setMargins(10, 10, 10, 10);
			listView.setLayoutParams(params);
		}
	}
	
	/**
	 * Deletes the approval and, on success, its expense items, then returns result 1102 with the
	 * deleted id so the caller can drop it.
	 */
	private void deleteApproval(){
		
		RequestParams params = new RequestParams();
		params.put("entityId", approvalId);
		HttpUtils.post("mobileApp/delete", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (JsonUtils.isError(result)) {// onFailure
					Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
				} else {
					// These item deletions are sent without waiting, so the screen closes before
					// their responses arrive. A failed one only shows a toast.
					deleteExpenseItems();
					Intent returnIntent = new Intent();
					returnIntent.putExtra("approvalId", approvalId);
					setResult(1102,returnIntent);
					onBackPressed();
					ActivityTransitions.exit(ApprovalDetailActivity.this);
				}
			}
		});
		
	}
	
	private void deleteExpenseItems(){
		
		// One delete request per stored item id, in list order. An empty list sends nothing.
		if(expenseItemIds.size() > 0){
			
			for(int i = 0;i < expenseItemIds.size(); i++){
				
				RequestParams params = new RequestParams();
				params.put("entityId", expenseItemIds.get(i));
				HttpUtils.post("mobileApp/delete", params, new TextResponseHandler() {
					@Override
					public void onSuccess(String result) {
						if (JsonUtils.isError(result)) {// onFailure
							Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * The list and counts are refreshed whatever the server answers, so a failed delete just
	 * redraws the same rows.
	 */
	private void deleteRelatedActivity(final String objectId,String objectType){
		RequestParams params = new RequestParams();
		params.add("entityName", objectType);
		params.add("entityId", objectId);
		HttpUtils.post("mobileApp/deleteRelatedActivity", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				showComments();
				refreshCounts();
			}
		});
		
	}
	
	/**
	 * Fetches at most one Approval row and fills the page from it. An empty result shows a toast,
	 * closes the screen and dismisses the loading dialog.
	 */
	private void loadApprovalDetail(){
		
		listParams = new RequestParams();
	    listParams.put("firstResult", String.valueOf(0));
	    listParams.put("maxResults", String.valueOf(1));
	    listParams.put("entityName", "Approval");
	    listParams.put("fieldNames", approvalFieldNames);
	    listParams.put("criteria", String.format("(approvalId='%s') order by modifiedOn desc ",escapeLiteral(approvalId)));
	    HttpUtils.post("mobileApp/queryListView",listParams, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {

				if (JsonUtils.isError(result)) {// onFailure
					Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
				} else {
					DynamicListViewJsonEntity approvalJsonEntity = JsonUtils.toDynamicListViewEntity(result);
					if (approvalJsonEntity != null && approvalJsonEntity.getData().size() > 0) {
						
						
						// Expense items, counts and the initial list are requested before the
						// views below are filled. Their callbacks run later, so the order of these
						// calls does not depend on the bound data.
						loadExpenseItems();
						
						refreshCounts();
						applyPageMode();
						// Binds the row to views in approvalInfoLayout whose ids start with the
						// given prefix. The explicit setters below then handle the type-specific
						// sections.
						DynamicLayoutBinder.bind(approvalJsonEntity, "approval_detail_activity_", approvalInfoLayout);
						String headImg = approvalJsonEntity.getData().get(0).get("myAvatar");
						String createdOn = approvalJsonEntity.getData().get(0).get("createdOn");
						String beginTime = approvalJsonEntity.getData().get(0).get("beginTime");
						String endTime = approvalJsonEntity.getData().get(0).get("endTime");
						int systemType = Integer.parseInt(approvalJsonEntity.getData().get(0).get("systemTypeCode"));
						String approvalHours = approvalJsonEntity.getData().get(0).get("approvalHours");
						String travelCity = approvalJsonEntity.getData().get(0).get("travelCity");
						// approvalAmount feeds three views: the travel cost, the expense total and
						// the formatted quote amount. systemType decides which one is shown. The
						// value may be absent, and each view checks for that.
						String approvalAmount = approvalJsonEntity.getData().get(0).get("approvalAmount");
						String quoteAmount = approvalJsonEntity.getData().get(0).get("approvalAmount");
						String applyTotalAmount = approvalJsonEntity.getData().get(0).get("approvalAmount");
						// The server's "|||" separators are replaced before the value is split
						// with FileDownloader.SEPARATOR_REGEX.
						String photoUrl = StringUtils.replaceSeparator(approvalJsonEntity.getData().get(0).get("photoFileUrl"),"|||");
						// In this response the plain key holds the display text and the "-value"
						// key holds the id. For example accountName is read from "accountId" and
						// accountId from "accountId-value".
						ownerName = approvalJsonEntity.getData().get(0).get("owningUser-value");
						approverId = approvalJsonEntity.getData().get(0).get("approverId-value");
						accountName = approvalJsonEntity.getData().get(0).get("accountId");
						accountId = approvalJsonEntity.getData().get(0).get("accountId-value");
						contactName = approvalJsonEntity.getData().get(0).get("contactId");
						contactId = approvalJsonEntity.getData().get(0).get("contactId-value");
						finishedState = approvalJsonEntity.getData().get(0).get("finished");
						String location = approvalJsonEntity.getData().get(0).get("location");
						locationData = approvalJsonEntity.getData().get(0).get("locationData");
						String tags = approvalJsonEntity.getData().get(0).get("tags");
						relateId = approvalJsonEntity.getData().get(0).get("relateId-value");
						String relateContent = approvalJsonEntity.getData().get(0).get("relateRecordContent");
						String sharingAt = approvalJsonEntity.getData().get(0).get("sharingAt");
						String attachUrl = StringUtils.replaceSeparator(approvalJsonEntity.getData().get(0).get("attachmentFileUrl"),"|||");
						String attachSize = StringUtils.replaceSeparator(approvalJsonEntity.getData().get(0).get("attachmentFileSizes"),"|||");
						String voiceUrl = StringUtils.replaceSeparator(approvalJsonEntity.getData().get(0).get("voiceFileUrl"),"|||");
						String voiceDuration = StringUtils.replaceSeparator(approvalJsonEntity.getData().get(0).get("voiceDurations"),"|||");
						isPrivate = approvalJsonEntity.getData().get(0).get("isPrivate");
						approvalType = systemType;
						// showOperationMenu compares this text with the current user id to decide
						// ownership, so the owner check depends on what the server puts in
						// owningUser.
						owningUserView.setText(approvalJsonEntity.getData().get(0).get("owningUser"));
						
						if (createdOnView != null) {
				    	         String seperatorStr = createdOn.substring(10, 11);
				    	         DateUtils.setDateText(createdOnView, createdOn,seperatorStr);
				        }

						describeText.setContentText(approvalJsonEntity.getData().get(0).get("content"), sharingAt);
						// Any other finished value leaves the label as the layout defines it.
						if(finishedState.equals("-1")){
							approvalStateText.setText("已拒绝");
							approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
						}else if(finishedState.equals("1")){
							approvalStateText.setText("已同意");
							approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
						}else if(finishedState.equals("0")){
							approvalStateText.setText("待审核");
							approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
						}else if(finishedState.equals("2")){
							approvalStateText.setText("已取消");
							approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
						}
						setApprovalTypeTitle(systemType);
						// Types 2, 3 and 4 show a time range when both ends are present. Type 2
						// shows hours as "-N", type 3 as "+N": approvalHours "4" becomes "-4小时"
						// for type 2 and "+4小时" for type 3.
						if(systemType == 2 || systemType == 3 || systemType == 4){
							if(!(beginTime == null || "".equals(beginTime)) && !(endTime == null || "".equals(endTime))){
		                         approvalTimeLayout.setVisibility(View.VISIBLE);
		                         String seperatorStr_1 = beginTime.substring(10, 11);
		                         String seperatorStr_2 = endTime.substring(10, 11);
		                         DateUtils.setDateText(startDateText, beginTime,seperatorStr_1);
		                         DateUtils.setDateText(endDateText, endTime,seperatorStr_2);
							}
							if(systemType == 2 && approvalHours != null && !"".equals(approvalHours)){
								travelPlaceText.setVisibility(View.GONE);
								travelCostText.setVisibility(View.GONE);
								workingHoursText.setVisibility(View.VISIBLE);
								workingHoursText.setText("-" + approvalHours + "小时");
							}else if(systemType == 3 && approvalHours != null && !"".equals(approvalHours)){
								travelPlaceText.setVisibility(View.GONE);
								travelCostText.setVisibility(View.GONE);
								workingHoursText.setVisibility(View.VISIBLE);
								workingHoursText.setText("+" + approvalHours + "小时");
							}else if(systemType == 4){
								workingHoursText.setVisibility(View.GONE);	
								if(!(travelCity == null || "".equals(travelCity)) && (approvalAmount == null || "".equals(approvalAmount))){
									travelPlaceText.setVisibility(View.VISIBLE);
									travelPlaceText.setText(travelCity);	
								}else if(!(approvalAmount == null || "".equals(approvalAmount)) && (travelCity == null || "".equals(travelCity))){
									travelCostText.setVisibility(View.VISIBLE);
									travelCostText.setText("出差费用：￥ " + approvalAmount + " 元");
								}else if(!(travelCity == null || "".equals(travelCity)) && !(approvalAmount == null || "".equals(approvalAmount))){
									travelPlaceText.setVisibility(View.VISIBLE);
									travelCostText.setVisibility(View.VISIBLE);
									travelPlaceText.setText(travelCity);
									travelCostText.setText("出差费用：￥"+approvalAmount + " 元");
								}
							}
						}else{
							approvalTimeLayout.setVisibility(View.GONE);
						}
						
						// Only type 5 shows the expense total, and only when approvalAmount is
						// present.
						if(systemType == 5 && applyTotalAmount != null && !"".equals(applyTotalAmount)){
							expenseLayout.setVisibility(View.VISIBLE);
							expenseText.setText(applyTotalAmount);
						}else{
							expenseLayout.setVisibility(View.GONE);
						}
						
						// Attachments are shown only when both the URLs and the sizes are present,
						// because showAttachments pairs them by index.
						if(attachUrl != null && !"".equals(attachUrl) && attachSize != null && !"".equals(attachSize)){
							attachGridLayout.setVisibility(View.VISIBLE);
							String[] attachUrlArr = attachUrl.split(FileDownloader.SEPARATOR_REGEX);
			                String[] attachSizes = attachSize.split(FileDownloader.SEPARATOR_REGEX);
							showAttachments(attachUrlArr,attachSizes,attachGridLayout);
						}else{
							attachGridLayout.setVisibility(View.GONE);
						}
						
						// The customer row shows the account, the contact, or both with the
						// separator between them.
						if((accountName != null && !"".equals(accountName)) || (contactName != null && !"".equals(contactName))){
							customerLayout.setVisibility(View.VISIBLE);
							if((accountName != null && !"".equals(accountName)) && (contactName == null || "".equals(contactName))){
								customerAccountText.setVisibility(View.VISIBLE);
								customerContactText.setVisibility(View.GONE);
								customerSplitText.setVisibility(View.GONE);
								customerAccountText.setText(accountName);
							}else if((contactName != null && !"".equals(contactName)) && (accountName == null || "".equals(accountName))){
								customerAccountText.setVisibility(View.GONE);
								customerContactText.setVisibility(View.VISIBLE);
								customerSplitText.setVisibility(View.GONE);
								customerContactText.setText(contactName);
							}else if((contactName != null && !"".equals(contactName)) && (accountName != null && !"".equals(accountName))){
								customerAccountText.setVisibility(View.VISIBLE);
								customerContactText.setVisibility(View.VISIBLE);
								customerSplitText.setVisibility(View.VISIBLE);
								customerAccountText.setText(accountName);
								customerContactText.setText(contactName);
							}
						}else{
							customerLayout.setVisibility(View.GONE);
						}
						
						if(location != null && !"".equals(location)){
							locationLayout.setVisibility(View.VISIBLE);
							locationText.setText(location);
						}else{
							locationLayout.setVisibility(View.GONE);
						}
						
						if(tags != null && !"".equals(tags)){
							tagLayout.setVisibility(View.VISIBLE);
							tagsText.setText(tags);
						}else{
							tagLayout.setVisibility(View.GONE);
						}
						
						if(relateId != null && !"".equals(relateId)){
							relateRecordLayout.setVisibility(View.VISIBLE);
							// ":::" separators become " - ": "A:::B" shows as "A - B".
							relateRecordText.setText(relateContent.replace(":::"," - "));
						}else{
							relateRecordLayout.setVisibility(View.GONE);
						}
						
						approverText.setText(approvalJsonEntity.getData().get(0).get("approverId"));
						
						if(photoUrl != null && !"".equals(photoUrl)){
							photoGridView.setVisibility(View.VISIBLE);
							String[] photoUrlArr = photoUrl.split(FileDownloader.SEPARATOR_REGEX);
						    showPhotos(photoUrlArr,photoGridView);
						}else{
							photoGridView.setVisibility(View.GONE);
						}
						
						// Types 6 and 7 show the grouped amount: "1234567" becomes "￥: 1,234,567
						// 元".
						if(systemType == 6 || systemType == 7){
							if(quoteAmount != null && !"".equals(quoteAmount)){
								quoteAmountText.setVisibility(View.VISIBLE);
								quoteAmountText.setText("￥: " + formatAmount(quoteAmount) + " 元");
							}else{
								quoteAmountText.setVisibility(View.GONE);
							}
						}else{
							quoteAmountText.setVisibility(View.GONE);
						}
						
						
						// Voices need both URLs and durations, because showVoices pairs them by
						// index.
						if(voiceUrl != null && !"".equals(voiceUrl) && voiceDuration != null && !"".equals(voiceDuration)){
							voiceGridLayout.setVisibility(View.VISIBLE);
							String[] voiceUrlArr = voiceUrl.split(FileDownloader.SEPARATOR_REGEX);
							String[] voiceDurationArr = voiceDuration.split(FileDownloader.SEPARATOR_REGEX);
							showVoices(voiceUrlArr,voiceDurationArr,voiceGridLayout);
						}else{
							voiceGridLayout.setVisibility(View.GONE);
						}
						loadAvatar(headImg,headImgView);
						
					}else{
						Toast.makeText(ApprovalDetailActivity.this,getString(R.string.no_access_or_record_has_been_deleted),Toast.LENGTH_SHORT).show();
		    			finish();
		    			ActivityTransitions.exit(ApprovalDetailActivity.this);
		    			DialogUtils.dismissLoadingDialog();
					}

				}
			}
		});
		
	}
	
	/**
	 * Groups digits in threes from the right by reversing, chunking and reversing back. "1234567"
	 * reverses to "7654321", chunks to "765,432,1", and reverses again to "1,234,567". The input
	 * is handled as plain characters; a fraction from the first '.' on is kept as it is.
	 */
	private String formatAmount(String str){
		int dot = str.indexOf('.');
		if(dot >= 0){
			// A fraction is split off and appended after grouping the integer part: "12345.60"
			// becomes "12,345" + ".60".
			return formatAmount(str.substring(0, dot)) + str.substring(dot);
		}
		String reverseStr = reverseString(str);
		String temp = "";
		for(int i = 0;i< reverseStr.length(); i++){
			// The loop stops at the first chunk that would run past the end. For "123456" it
			// builds "654,321," and then stops on an empty third chunk, and the trailing comma is
			// removed below.
			if((i*3 + 3) > reverseStr.length()){
				temp = temp + reverseStr.substring(i*3, reverseStr.length());
				break;
			}
			temp = temp + reverseStr.substring(i*3, i*3 + 3) + ",";
		}
		if(temp.endsWith(",")){
			int index = temp.length() - 1 ;
			temp = temp.substring(0, index);
		}	
		return reverseString(temp);
	}
	
	/**
	 * Reverses the string one char at a time. formatAmount calls it before and after grouping.
	 */
	private String reverseString(String str) {
		char[] arr = str.toCharArray();
		StringBuffer tempStr = new StringBuffer();
		for (int i = arr.length-1; i >= 0; i--) {
			tempStr = tempStr.append(arr[i]);
		}
		return tempStr.toString();
	}
	
	/**
	 * Loads up to 20 expense items for this approval and appends one inflated row per item to the
	 * flow container in response order. The detail layout becomes visible only when at least one
	 * item comes back.
	 */
	public void loadExpenseItems(){
		
		RequestParams itemParams = new RequestParams();
		itemParams.put("firstResult", String.valueOf(0));
		itemParams.put("maxResults", String.valueOf(20));
		itemParams.put("entityName", "ExpenseItem");
		itemParams.put("fieldNames", "expenseItemId@@@itemName@@@itemAmount@@@description");
		itemParams.put("criteria", String.format("(approvalId='%s')",escapeLiteral(approvalId)));
		HttpUtils.post("mobileApp/queryListView",itemParams, new TextResponseHandler() {
			@Override
			public void onSuccess(String result) {
				
				if (JsonUtils.isError(result)) {// onFailure
					Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
				} else {
					DynamicListViewJsonEntity expenseJsonEntity = JsonUtils.toDynamicListViewEntity(result);
					if(expenseJsonEntity.getData().size() != 0){
						expenseDetailLayout.setVisibility(View.VISIBLE);
					}
			    	for(int i = 0; i< expenseJsonEntity.getData().size();i++){
				    	String expenseItemId = expenseJsonEntity.getData().get(i).get("expenseItemId");
							String itemName = expenseJsonEntity.getData().get(i).get("itemName");
							String itemAmount = expenseJsonEntity.getData().get(i).get("itemAmount");
							String description = expenseJsonEntity.getData().get(i).get("description");
							View convertView = ApprovalDetailActivity.this.getLayoutInflater().inflate(R.layout.approval_detail_activity_amount_detail_item, null);
							TextView amountProjectText = (TextView)convertView.findViewById(R.id.approval_detail_activity_amount_detail_item_amount_project);
							TextView amountCountText = (TextView)convertView.findViewById(R.id.approval_detail_activity_amount_detail_item_amount_count);
							TextView amountDescribeText = (TextView)convertView.findViewById(R.id.approval_detail_activity_amount_detail_item_amount_describe);
							TextView expenseItmeIdText = (TextView)convertView.findViewById(R.id.approval_detail_activity_amount_detail_item_id);
							amountProjectText.setText(itemName);
							amountCountText.setText(itemAmount);
							amountDescribeText.setText(description);
							expenseItmeIdText.setText(expenseItemId);
							expenseDetailContainer.addView(convertView, expenseDetailContainer.getChildCount());
							// Stored so that deleteApproval can remove the items too.
							expenseItemIds.add(expenseItemId);
			    	}

				}
			}
		});
		
	}

	/**
	 * The loading dialog shown here stays up until refreshCounts succeeds or the detail turns out
	 * to be missing.
	 */
	private void loadIntentData() {

		DialogUtils.createLoadingDialog(this).show();
		approvalId = getIntent().getStringExtra("approvalId");
		approvalParam = getIntent().getStringExtra("approvalParam");
		loadPrivileges(approvalId);

	}

	/**
	 * Picks the first list from approvalParam. Both comment variants load the merged comment and
	 * history list. Any value not listed leaves the list empty.
	 */
	private void applyPageMode() {
		if(approvalParam.equals("approvalCommentParam") || approvalParam.equals("ApprovalDetailMsgParam")) {
			commentPointImg.setVisibility(View.VISIBLE);
			historyPointImg.setVisibility(View.GONE);
			showComments();
		}else if(approvalParam.equals("approvalNOCommentParam")) {
			commentPointImg.setVisibility(View.VISIBLE);
			historyPointImg.setVisibility(View.GONE);
			showComments();
		}else if(approvalParam.equals("approvalShareParam")){
			historyPointImg.setVisibility(View.GONE);
			commentPointImg.setVisibility(View.GONE);
			loadSharingHistory();
		}else if(approvalParam.equals("approvalHistoryParam")){
			historyPointImg.setVisibility(View.VISIBLE);
			commentPointImg.setVisibility(View.GONE);
			loadHistoryAndComments();
		}
	}

	private void openUserHomePage(String userId) {
		Intent userHomeIntent = new Intent(ApprovalDetailActivity.this,MyHomePageActivity.class);
		userHomeIntent.putExtra("userId", userId);
		startActivity(userHomeIntent);
		ActivityTransitions.enter(ApprovalDetailActivity.this);
	}
	
	/**
     * 显示附件
     * 
     * @param attachUrlArr
     * @param ll_attach_parent
     */
    private void showAttachments(final String[] attachUrlArr,final String[] attachSizes, LinearLayout ll_attach_parent) {
    	// Clears the container first, because recycled list rows and reloads would otherwise stack
    	// old attachments. Each size is parsed as a long and read at the same index as its URL.
    	if (ll_attach_parent != null) {
    		ll_attach_parent.removeAllViews();
    	}
        for (int i = 0; i < attachUrlArr.length; i++) {
        	final AttachView attachView = new AttachView(this);
            attachView.setAttachUrl(attachUrlArr[i]);
            attachView.setFileSize(Long.parseLong(attachSizes[i]));
            attachView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	downloadAttachment(((AttachView) v).getAttachUrl());
                }
            });
            ll_attach_parent.addView(attachView);
        }
    }

    /**
     * 下载附件
     * 
     * @param url
     */
    private void downloadAttachment(String url) {
    	// Downloads into the "tempAttachment" cache, opens the file on success, and shows a
    	// progress dialog from the first progress callback until completion.
    	FileDownloader.download(this, url, "tempAttachment", null,
                new DownloadSuccessCallback() {
                    @Override
                    public void onSuccess(byte[] response, String path) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        openFile(path, true);
                    }
                }, new DownloadFailureCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                            Throwable error) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.show(ApprovalDetailActivity.this, getString(R.string.download_fail));
                    }
                }, new UploadProgressListener() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        if (loadingDialog == null) {
                            loadingDialog = DialogUtils.showProgressDialog(ApprovalDetailActivity.this, false);
                        }
                    }
                }, false, null);
    }

	/**
     * 打开指定路径的附件
     * 
     * @param filePath
     */
    private void openFile(String filePath, boolean hasWaitingDialog) {
        AttachmentOpener attachmentOpener = new AttachmentOpener(this);
        attachmentOpener.open(this, filePath, hasWaitingDialog);
    }
    
    /**
     * Tapping a photo opens the viewer at that index with the full URL array, so the user can
     * swipe through the rest.
     */
    private void showPhotos(final String[] photoUrlArr, GridView gridView) {
    	EventListPhotoGridViewAdapter photoAdapter = new EventListPhotoGridViewAdapter(
    			ApprovalDetailActivity.this, photoUrlArr);
    	gridView.setAdapter(photoAdapter);
    	gridView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
		    	intent.putExtra("position", position);
		    	intent.putExtra("photoUrls", photoUrlArr);
		    	intent.setClass(ApprovalDetailActivity.this,EventBigImgsActivity.class);
		    	startActivity(intent);
				
			}
		});
    	
    }
    
    /**
     * Clears the layout, then adds one VoiceView per URL, each with the duration at the same
     * index.
     */
    private void showVoices(final String[] voiceUrl, final String[] voiceDuration, LinearLayout voiceLayout) {
    	if (voiceLayout != null) {
    		voiceLayout.removeAllViews();
    	}
    	for (int i = 0; i < voiceUrl.length; i++) {
    		final VoiceView voiceView = new VoiceView(this);
    		voiceView.setVoiceDuration(voiceDuration[i]);
    		voiceView.setVoiceUrl(voiceUrl[i]);
    		voiceView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ApprovalDetailActivity.this.playVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
					
				}
			});
    		voiceLayout.addView(voiceView);
    	}
    	
    }
    
    private void playVoice(String voiceUrl, ImageView voiceIcon) {
    	
    	// Plays from the "tempVoice" cache when the file is already there, and downloads it first
    	// otherwise. voiceHolder is replaced on each call, so the latest tapped icon receives the
    	// playback callback.
    	String tempVoiceFilePath = StorageUtils.getCachedFilePath("tempVoice", voiceUrl);
    	
    	if (voicePlayer == null) {
    		voicePlayer = new VoicePlayer(voiceIcon);
    	}
    	voiceHolder = new ImageCallback(voiceIcon);
    	if (tempVoiceFilePath != null) {
    		voicePlayer.play(tempVoiceFilePath, voiceHolder);
    	} else {
    		FileDownloader.download(this,voiceUrl,"tempVoice",null,
    				new DownloadSuccessCallback() {
			    		@Override
			            public void onSuccess(byte[] response, String path) {
			    			voicePlayer.play(path, voiceHolder);
			            }
			        }, null, null, false,null );
    	}
    	
    }
    
    private void loadAvatar(String avatarUrl,ImageView headImg){
    	if((avatarUrl != null && !"".equals(avatarUrl))){
			// The view is tagged with the cache key before loading starts. default_avatar serves
			// as both the loading and the failure image.
			headImg.setTag(FileDownloader.getCacheKey(avatarUrl));
			ImageLoader.loadImage(this,headImg, avatarUrl,Integer.valueOf(R.drawable.default_avatar),Integer.valueOf(R.drawable.default_avatar));
		}else{
			headImg.setImageResource(R.drawable.default_avatar);
		}
    }
	
	/**
	 * Codes 1 to 7 set both the top title and the type label to the same string. Any other code
	 * leaves both unchanged.
	 */
	private void setApprovalTypeTitle(int systemTypeCode) {
		
		switch (systemTypeCode) {
		
		    case 1:
		    	topTitleText.setText(getString(R.string.normal_approval));
		    	approvalTypeView.setText(getString(R.string.normal_approval));
				break;
			case 2:
				topTitleText.setText(getString(R.string.leave_approval));
				approvalTypeView.setText(getString(R.string.leave_approval));
				break;
			case 3:
				topTitleText.setText(getString(R.string.overtime_approval));
				approvalTypeView.setText(getString(R.string.overtime_approval));
				break;
			case 4:
				topTitleText.setText(getString(R.string.travel_approval));
				approvalTypeView.setText(getString(R.string.travel_approval));
				break;
			case 5:
				topTitleText.setText(getString(R.string.expense_approval));
				approvalTypeView.setText(getString(R.string.expense_approval));
				break;
			case 6:
				topTitleText.setText(getString(R.string.quote_approval));
				approvalTypeView.setText(getString(R.string.quote_approval));
				break;
			case 7:
				topTitleText.setText(getString(R.string.offer_approval));
				approvalTypeView.setText(getString(R.string.offer_approval));
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Stores the chosen user or business-unit ids and names, depending on which shareParam the
		// picker returned.
		if (requestCode == 1019 && resultCode == 1100) {
			shareParam = data.getStringExtra("shareParam");
	    	StringBuffer buffer = new StringBuffer();
	    	if(shareParam != null && !"".equals(shareParam)){
	    		if(shareParam.equals("user")){
	    			buffer.delete(0, buffer.length());
	    			shareUserIds = data.getStringArrayListExtra("userIdsList");
	    			shareUserNames = data.getStringArrayListExtra("displayNameList");
	    		}else if(shareParam.equals("bizUnit")){
	    			buffer.delete(0, buffer.length());
	    			shareBizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
	    			shareBizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
	    		}
	    		commentEdit.setText(commentEdit.getText().toString() + buffer.toString());
	    	}
		}
		// Result 1017 from request 1016 reloads the sharing list.
		if (resultCode == 1017 && requestCode == 1016) {
			loadSharingHistory();
		}
		
		// These branches test resultCode first, so 1011 and 2008 are handled whatever request
		// produced them.
		if(resultCode == 1011){
			refreshNeeded = true;
			reloadFromIntent();
		}else if(resultCode == 2008){
			hideIndicators();
			String suggest = data.getStringExtra("suggest");
			if(suggest.equals("agree")){
				finishedState = "1";
				approvalStateText.setText("已同意");
				approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			}else if(suggest.equals("refuse")){
				finishedState = "-1";
				approvalStateText.setText("已拒绝");
				approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			}else if(suggest.equals("wait")){
				approvalStateText.setText("待审核");
				approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			}
			historyPointImg.setVisibility(View.VISIBLE);
			loadHistoryAndComments();
			resultChanged = true;
		}else if(requestCode == 1018 && resultCode == RESULT_OK){
			String responseString = data.getStringExtra("list");
			List<ContactBean> contactBeanList = new Gson().fromJson(responseString, new TypeToken<List<ContactBean>>() {}.getType());
			String userName = new String();
			String userId = new String();
			// Only the last contact in the list is kept. If three contacts are picked, the third
			// becomes the approver.
			for (ContactBean contactBean : contactBeanList) {
				userId = contactBean.getUserId();
				userName = contactBean.getDisplayName();
			}
			updateApprovalState("0",userId,userName);
		}
		// A posted comment or reply reloads the merged list and the badges.
		if(resultCode == 2010){
			showComments();
			refreshCounts();
		}
	}

	/**
	 * Reloads the record after an edit. loadApprovalDetail only sends its request here, so the old
	 * expense rows and ids are cleared before its callback adds the new ones.
	 */
	private void reloadFromIntent() {
		approvalId = getIntent().getStringExtra("approvalId");
		approvalType = getIntent().getIntExtra("approvalType", 0);
		getIntent().getStringExtra("eventMsgParam");
		loadApprovalDetail();
		expenseItemIds.clear();
		expenseDetailContainer.removeAllViews();
	}

	/**
	 * Replaces the list's adapter with the sharing history. The tab indicators were already
	 * cleared by applyPageMode.
	 */
	private void loadSharingHistory() {


	    RequestParams params = new RequestParams();
	    params.put("objectId", approvalId);
	    HttpUtils.post("mobileApp/getSharingHistory",params, new TextResponseHandler() {
					@Override
					public void onSuccess(String result) {

						if (JsonUtils.isError(result)) {// onFailure
							Toast.makeText(ApprovalDetailActivity.this,getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
						} else {
							List<SharingHistory> list = JsonUtils.fromJson(result, new TypeToken<List<SharingHistory>>() {});
					    	EventShareAdapter approvalShareAdapter = new EventShareAdapter(ApprovalDetailActivity.this,list);
							listView.setAdapter(approvalShareAdapter);
							emptyText.setText(R.string.event_view_graph_activity_empty_share_info);
							adjustListViewHeight(listView);
							listView.setEmptyView(emptyText);
						}

					}
				});
	}

	@Override
	protected void onDestroy() {
		// Releases this activity from EmojiManager before the framework tears the activity down.
		EmojiManager.getInstance().release(this);
		super.onDestroy();
	}

}
