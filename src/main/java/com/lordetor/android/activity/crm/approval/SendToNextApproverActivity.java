/*
 * Collects a decision on an approval and posts it to the server. The decision is made of a written
 * opinion with emoji, an optional next approver, shared users and business units, photos, file
 * attachments and voice recordings. Each media item starts uploading as soon as it is added. Its
 * local path goes into a per-type path list, and the returned URL is appended to a matching
 * separator-joined buffer, while pendingUploads counts the uploads still in flight. Delete buttons
 * remove an item from its view, its path list and its URL buffer together, so those three must
 * stay aligned. Saving is refused while uploads are pending; otherwise it sends one or two posts,
 * and the approval-history reply closes the screen with result 2008.
 */
package com.lordetor.android.activity.crm.approval;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.chat.emoji.EmojiWidget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactActivity;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.ImageUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.TouchUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.VoiceToolLayout;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.PhotoView;
import com.lordetor.android.widget.multimedia.VoiceView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SendToNextApproverActivity extends BaseActivity {
	private ImageView backButton;
	private GoogleIconTextView approverCloseButton;
	private GoogleIconTextView approverNoValueIcon;
	private TextView approverContent;
	private RelativeLayout approverLayout;
	private Button saveButton;
	
	private EditText describeEdit;
	
	private RelativeLayout operationLayout;
	
	//表情
	private EmojiWidget emojiPanel;
	private ImageView facePackageButton;
	
	//录音区域
	private VoiceToolLayout voiceToolLayout;
	/**
	 * Set and cleared by the voice panel's recording callbacks; while true, dispatchTouchEvent
	 * swallows every touch except ACTION_UP.
	 */
	private boolean recording;
	
	private ProgressBar progressBar;
	
	/**
	 * Decision passed in by the caller: "agree", "refuse" or "wait". It is dereferenced directly
	 * in onCreate and on save, so the caller must supply it.
	 */
	private String suggest;
	private String approvalId;
	/**
	 * Null means no next approver is chosen. Save branches on this to pick between a plain state
	 * update and an approver change.
	 */
	private String approverId = null;
	private String approverName;
	/**
	 * "1" for agree and "-1" for refuse; it is sent as the Approval's finished field.
	 */
	private String approvalState;
	
	private String shareAllUser;
	
	/**
	 * The share lists hold the users and business units last returned by the share screen. They
	 * are handed back to that screen so it can show the current choice, and the ids are posted
	 * with the history record.
	 */
	private ArrayList<String> sharedUserIds;
	private ArrayList<String> displayNames;
	private ArrayList<String> bizUnitIds;
	private ArrayList<String> bizUnitNames;
	
	//照片视图区
	private LinearLayout photoLayout;
	private LinearLayout photoContainerLayout;
	private ArrayList<String> photoOptions;
	private ArrayList<String> photoPaths;
	/**
	 * Uploaded photo URLs, each followed by FileDownloader.SEPARATOR, kept in upload-completion
	 * order rather than display order.
	 */
	private StringBuffer photoUrls;
	private Uri cameraImageUri;
	
	//其它附件视图区
	private LinearLayout attachLayout;
	private LinearLayout attachContainerLayout;
	private ArrayList<String> attachPaths;
	private StringBuffer attachUrls;
	
	//语音视图区
	private LinearLayout voiceLayout;
	private LinearLayout voiceContainerLayout;
	private ArrayList<String> voicePaths;
	private StringBuffer voiceUrls;
	// 本地路径对应的上传后地址
	private HashMap<String, String> uploadedUrls = new HashMap<String, String>();
	/**
	 * Raised before each upload starts and lowered in both the success and failure callbacks. A
	 * value above zero blocks the save button.
	 */
	private int pendingUploads = 0; // 正在上传的文件数
	
	//分享视图区
	private LinearLayout shareLayout;
	private TextView shareContent;
	private boolean shareFlag;
	
	//相关操作按钮
	private LinearLayout atButton;
	private LinearLayout photoButton;
	private LinearLayout attachButton;
	private LinearLayout voiceButton;
	
	private VoicePlayer voicePlayer;
	private ImageCallback voiceCallback;
	
	private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_to_next_approver_activity);
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		progressBar = (ProgressBar) findViewById(R.id.send_to_next_approver_activity_progressbar);
		
		describeEdit = (EditText) findViewById(R.id.send_to_next_approver_activity_approval_describe);
				
		backButton = (ImageView) findViewById(R.id.send_to_next_approver_activity_back_btn);
		saveButton = (Button) findViewById(R.id.send_to_next_approver_activity_save_btn);
		
		approverLayout = (RelativeLayout) findViewById(R.id.send_to_next_approver_activity_approver_layout);
		approverContent = (TextView) findViewById(R.id.send_to_next_approver_activity_approver_content_tv);
		approverCloseButton = (GoogleIconTextView) findViewById(R.id.send_to_next_approver_activity_approver_content_close);
		approverNoValueIcon = (GoogleIconTextView) findViewById(R.id.send_to_next_approver_activity_approver_content_no_value);
		
		operationLayout = (RelativeLayout) findViewById(R.id.send_to_next_approver_activity_operation_layout);
		emojiPanel = (EmojiWidget)findViewById(R.id.send_to_next_approver_activity_more_face_package_lay);
		facePackageButton = (ImageView) findViewById(R.id.send_to_next_approver_activity_face_package_btn);
		facePackageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the emoji panel. Before showing it, the panel is bound to the opinion
				// field so chosen emoji go there, and the voice panel and keyboard are hidden so
				// only one input surface is open.
				if (emojiPanel.getVisibility() == View.VISIBLE) {
					
					emojiPanel.setVisibility(View.GONE);
					
				} else {
					
					emojiPanel.attachEditText(describeEdit);
					emojiPanel.setVisibility(View.VISIBLE);
					voiceToolLayout.setVisibility(View.GONE);
					
					hideKeyboard();
				}
			}
		});
		describeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiPanel.setVisibility(View.GONE);
			}
		});
		
		//语音
		voiceToolLayout = (VoiceToolLayout) findViewById(R.id.send_comment_activity_more_voice_lay);
				
		voiceToolLayout.setOnRecordingListener(new VoiceToolLayout.VoiceRecordingListener() {
			@Override
			public void onRecordingStart() {
				recording = true;
			}
					
			@Override
			public void onRecordingStop() {
				recording = false;
			}
					
			@Override
			public void onSend(String voiceFileName, String extra) {
				voiceToolLayout.setVisibility(View.GONE);
						
				// Recordings land in the voice list, which has a cap of three.
				addVoiceRecording(voiceFileName, extra);
			}
		});
		
		describeEdit.setFocusable(true);
		describeEdit.setFocusableInTouchMode(true);
		// Focuses the opinion field and asks for the soft keyboard, so typing can start at once.
		describeEdit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) describeEdit.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(describeEdit, 0);
		
		Intent intent = getIntent();
		approvalId = intent.getStringExtra("approvalId");
		suggest = intent.getStringExtra("suggest");
		// Sharing is allowed by default when the caller does not pass the flag.
		shareFlag = intent.getBooleanExtra("shareFlag", true);
		
		
		// The next-approver row is only made visible and clickable for agree and wait. The contact
		// picker result returns under request code 1018.
		if(suggest.equals("agree") || "wait".equals(suggest)){
			
			approverLayout.setVisibility(View.VISIBLE);
				
			approverLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					Intent intent = new Intent(SendToNextApproverActivity.this, SelectAddressBookContactActivity.class);
	            	intent.putExtra("selectfromActivity", "SendToNextApproverActivity");
	            	intent.putExtra("selectParam", "MultiSelect");
			        startActivityForResult(intent, 1018);
			        
				}
			});
		}
		
		// 返回
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		approverCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Clearing the approver sends later saves down the no-approver branch.
				approverId = null;
				approverContent.setText("");
				approverCloseButton.setVisibility(View.GONE);
				approverNoValueIcon.setVisibility(View.VISIBLE);
			}
		});
		saveButton.setOnClickListener(new SafeClickListener() {

			@Override
			protected void onSafeClick(View v) {
				// Saving while an upload is running would post URL buffers that do not yet hold
				// that file, so the user is asked to wait.
				if (pendingUploads > 0) {
					ToastUtils.show(SendToNextApproverActivity.this, "文件正在上传，请稍候");
					return;
				}
				// The loading dialog is dismissed only by the approval-history reply. The state
				// and approver posts run alongside it and only log their responses.
				DialogUtils.createLoadingDialog(SendToNextApproverActivity.this).show();
				//同意
				if(suggest.equals("agree")){
					//同意 无下一节点审批人
					if(approverId == null){
					
						// Agree with no next approver: the approval is marked finished with "1",
						// and a history record of type "1" is written with a null next approver.
						approvalState = "1";
						submitApprovalState(approvalState);
						//审批历史 下一节点审批人
						submitApprovalHistory(describeEdit.getText().toString(), null, "1");
					}else{
						//同意 有下一节点审批人 修改下一节点审批人
						submitApproverChange();
						//审批历史 下一节点审批人
						submitApprovalHistory(describeEdit.getText().toString(), approverId, "1");
					}
				}else if(suggest.equals("refuse")){
					//拒绝
					approvalState = "-1";
					// Refuse marks the approval finished with "-1" and writes history type "2". It
					// ignores any approver chosen earlier.
					submitApprovalState(approvalState);
					submitApprovalHistory(describeEdit.getText().toString(), null, "2");
				}else if(suggest.equals("wait")){
					//待阅
					if(approverId != null){
						//待阅有下一节点审批人时，修改下一节点审批人
						submitApproverChange();
						//待阅审批历史
						submitApprovalHistory(describeEdit.getText().toString(), approverId, "3");
					}else{
						// Wait without an approver only writes history type "3" and leaves the
						// Approval record untouched.
						submitApprovalHistory(describeEdit.getText().toString(), null, "3");
					}
				}
			}
		});
		
		// Must run before any result arrives, because it creates the path lists and URL buffers
		// that onActivityResult and the upload callbacks use.
		addTopicAttach();
	}
	
	//初始化附件、语音与分享操作区
	private void addTopicAttach(){
		photoLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_photo_Layout);
		photoContainerLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_photo_container_layout);
		
		attachLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_attach_layout);
		attachContainerLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_attach_container_layout);
		
		voiceLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_voice_Layout);
		voiceContainerLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_voice_container_layout);
		
		shareLayout = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_share_layout);
		shareContent = (TextView) findViewById(R.id.send_to_next_approver_activity_share_content);
		
		atButton = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_at_btn);
		photoButton = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_photo_btn);
		attachButton = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_attach_btn);
		voiceButton = (LinearLayout) findViewById(R.id.send_to_next_approver_activity_voice_btn);
		
		// Each path list is read as being in the same order as the child views of its container.
		// DeleteClickListener depends on this when it removes an item by index.
		photoPaths = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		voicePaths = new ArrayList<String>();
		
		photoUrls = new StringBuffer();
		attachUrls = new StringBuffer();
		voiceUrls = new StringBuffer();
		
		attachButton.setOnClickListener(new OnClickListener() {
		@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendToNextApproverActivity.this, LocalFilesActivity.class);
				intent.putExtra("attachParam", "eventAttach");
				// The local file picker's result is handled by result code 1004 in
				// onActivityResult, not by this request code.
				startActivityForResult(intent, 1);
				ActivityTransitions.enter(SendToNextApproverActivity.this);
			}
		});
		
		atButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without share permission, a toast is shown instead of opening the share screen.
				// The current selections are sent along so that screen starts from them; its reply
				// comes back with result code 1100.
				if(shareFlag){
					
					Intent intent = new Intent(SendToNextApproverActivity.this, EventShareActivity.class);
	      			intent.putExtra("shareType", "NewApprovalShare");
	      			intent.putExtra("userIdsList", sharedUserIds);
	      			intent.putExtra("bizUnitIdsList", bizUnitIds);
	      			intent.putExtra("displayNameList", displayNames);
	      			intent.putExtra("bizUnitNameList", bizUnitNames);
	      			startActivityForResult(intent, 1019);  
	      			ActivityTransitions.enter(SendToNextApproverActivity.this); 
				
				}else{
					Toast.makeText(SendToNextApproverActivity.this, "您没有该项权限", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		photoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUploadOptions(v);
			}
		});
		
		voiceButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hides the keyboard using the focused view's token, then shows the voice panel
				// and hides emoji.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);	 
				voiceToolLayout.setVisibility(View.VISIBLE);
				emojiPanel.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Reads a JSON array of ContactBean from the "list" extra. The loop overwrites approverId and
	 * approverName on every element, so the last contact in the list becomes the approver. The row
	 * then switches from its empty icon to a close button.
	 */
	private void parseSelectedContacts(Intent intent) {
		String jsonList =  intent.getStringExtra("list");
		Gson gson = new Gson();
		List<ContactBean> beanList = gson.fromJson(jsonList, new TypeToken<List<ContactBean>>() {}.getType());
		
		approverName = new String();
		for (ContactBean bean : beanList) {
			approverId = bean.getUserId();
			approverName = bean.getDisplayName();
		}
		approverContent.setText(approverName);
		approverCloseButton.setVisibility(View.VISIBLE);
		approverNoValueIcon.setVisibility(View.GONE);
	}
	
	//下一节点审批人改变
	private void submitApproverChange(){
		
		// Updates the Approval's next approver through updateAndShare. Only a non-error response
		// is logged; no other action is taken on the reply.
		RequestParams params = new RequestParams();
		params.add("entityName", "Approval");
		
		Map<String, String> entityDataMap = new HashMap<String, String>();
		entityDataMap.put("approvalId", approvalId);
		entityDataMap.put("approverId", approverId);
		params.add("entityData", JsonUtils.toJson(entityDataMap));
		
		HttpUtils.post("mobileApp/updateAndShare", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (!JsonUtils.isError(content)) {
					LogUtils.log("changeApprover", content);
				}
			}
		});
	}
	//审批历史
	private void submitApprovalHistory(String describe, String approverId, String state){
		// Creates the ApprovalHistory record. It carries the opinion text, the next approver (or
		// null), the type code, the three URL buffers and the share lists. Its success handler is
		// the step that closes the screen.
		RequestParams params = new RequestParams();
		params.add("entityName", "ApprovalHistory");
		
		Map<String, String> entityDataMap = new HashMap<String, String>();
		entityDataMap.put("approvalId", approvalId);
		// An empty opinion is sent as a single space rather than an empty string.
		if(describe == null || "".equals(describe)){
			entityDataMap.put("content", " ");
		}else{
			entityDataMap.put("content", describe);
		}
		entityDataMap.put("nextApproverId", approverId);
		entityDataMap.put("approvalType", state);
		entityDataMap.put("createdBy", WiseApplication.getCompanyId());
		
		entityDataMap.put("voiceFileUrl", voiceUrls.toString());
		entityDataMap.put("photoFileUrl", photoUrls.toString());
		entityDataMap.put("attachmentFileUrl", attachUrls.toString());
		
		params.add("entityData", JsonUtils.toJson(entityDataMap));
		
		// Share lists that were never set go as empty strings rather than JSON arrays.
		params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
		params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtils.toJson(bizUnitIds));

		HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// Returns the decision to the caller with result code 2008, then leaves through
				// the normal back path and plays the exit transition.
				DialogUtils.dismissLoadingDialog();
				LogUtils.log("approvalHistory", content);
				
				Intent intent=new Intent();
				intent.putExtra("suggest", suggest);
				setResult(2008, intent);
				
				onBackPressed();
				ActivityTransitions.exit(SendToNextApproverActivity.this); 
			}
		});
	}
	
	//审批状态
	private void submitApprovalState(String state){
		// Sets the Approval's finished field to the given state through updateAndShare. The reply
		// is only logged.
		RequestParams params = new RequestParams();
		params.add("entityName", "Approval");
		
		Map<String, String> entityDataMap = new HashMap<String, String>();
		entityDataMap.put("approvalId", approvalId);
		entityDataMap.put("finished", state);
		params.add("entityData", JsonUtils.toJson(entityDataMap));

		HttpUtils.post("mobileApp/updateAndShare", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (!JsonUtils.isError(content)) {
					LogUtils.log("changeState", content);
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1018 && resultCode == RESULT_OK) {
			parseSelectedContacts(data);
		}else if (requestCode == 1019 && resultCode == 1100){
			ArrayList<String> oldDisplayNames = new ArrayList<String>();
			ArrayList<String> oldBizUnitNames = new ArrayList<String>();
			ArrayList<String> shareDisplayNames = new ArrayList<String>();
			ArrayList<String> shareBizUnitNames = new ArrayList<String>();
			// Copies are taken before the fields are overwritten by the new extras below.
			if (displayNames != null) {
				oldDisplayNames.addAll(displayNames);
			}
			if (bizUnitNames != null) {
				oldBizUnitNames.addAll(bizUnitNames);
			}
			
			StringBuffer atNames = new StringBuffer();
			atNames.delete(0, atNames.length());// 重置StringBuffer
			//个人
			sharedUserIds = data.getStringArrayListExtra("userIdsList");
	 		displayNames = data.getStringArrayListExtra("displayNameList");
	 		shareAllUser = data.getStringExtra("shareAllUser");
	 		// Choosing everyone arrives as one name in shareAllUser, which becomes a single
	 		// mention.
	 		if(shareAllUser != null && !"".equals(shareAllUser)){
	 			atNames.append("@"+shareAllUser + " ");
	 		}else{
	 			shareAllUser = "";
	 		}
	 		
	 		if(displayNames != null){
				shareDisplayNames.addAll(displayNames);
			}
			// New names minus old names leaves only the additions, so names already mentioned are
			// not appended again.
			if(oldDisplayNames != null){
				shareDisplayNames.removeAll(oldDisplayNames);
			}
			if(shareDisplayNames.size() > 0){
				shareLayout.setVisibility(View.VISIBLE);
				
				for(String userName : shareDisplayNames){
					atNames.append("@"+userName + " ");
				}
			}
			//部门
			bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
	 		bizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
	 		if(bizUnitNames != null){
	 			shareBizUnitNames.addAll(bizUnitNames);
			}
			if(oldBizUnitNames != null){
				shareBizUnitNames.removeAll(oldBizUnitNames);
			}
			if(shareBizUnitNames.size() > 0){
				shareLayout.setVisibility(View.VISIBLE);
				
				for(String bizUnitName : shareBizUnitNames){
					atNames.append("@"+bizUnitName + " ");
				}
			}
			shareLayout.setVisibility(View.GONE);
			
			// The opinion text plus the new tokens; then each removed name's "@name " token is
			// deleted wherever it appears.
			String message = describeEdit.getText().toString() + atNames.toString();
			// Old names minus the new list leaves the names that were deselected.
			oldDisplayNames.removeAll(displayNames);
			for(int i = 0; i < oldDisplayNames.size(); i++){
				message = message.replace("@"+oldDisplayNames.get(i) + " ", "");
			}
			oldBizUnitNames.removeAll(bizUnitNames);
			for(int j = 0; j < oldBizUnitNames.size(); j++){
				message = message.replace("@"+oldBizUnitNames.get(j) + " ", "");
			}
			
			// The text is converted to emoji spans and the cursor is moved to the end.
			describeEdit.setText(EmojiManager.getInstance().toEmojiText(SendToNextApproverActivity.this, message) );
			describeEdit.setSelection(describeEdit.getText().length());
		}
		
		// Camera result: cameraImageUri is the MediaStore row created before launching the camera.
		// The string in column 1 of that row is used as the file path. The photo is compressed and
		// uploaded, and shown from its local file.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Cursor cursor = getContentResolver().query(cameraImageUri, null, null, null, null);
			cursor.moveToFirst();
			String filePath = cursor.getString(1);
			if (filePath != null && !"".equals(filePath)) {
				photoLayout.setVisibility(View.VISIBLE);
				
				// The size passed to the uploader is the original file's length, truncated to int,
				// not the compressed file's.
				int fileSize = Long.valueOf(new File(filePath).length()).intValue();
				uploadFile(ImageUtils.compressImage(filePath, new File(filePath).getName()), "photo", true, fileSize, -1, filePath);
				
				photoPaths.add(filePath);
				addPhotoView(photoContainerLayout, filePath, "localFilePath");
			}
		} else if (resultCode == 1112) {
			
			photoPaths.clear();
			photoUrls.delete(0, photoUrls.length());
			photoContainerLayout.removeViews(0, photoContainerLayout.getChildCount());
			
			ArrayList<String> filePaths = data.getStringArrayListExtra("files");
			
			if (filePaths.size() > 0) {
				photoLayout.setVisibility(View.VISIBLE);
				
				for (String filePath : filePaths) {
					if (filePath != null && !"".equals(filePath)) {
						File file = new File(filePath);
						photoPaths.add(filePath);
						// Paths that exist on disk are new local picks and are uploaded again.
						// Entries that do not exist are taken to be URLs uploaded earlier; they go
						// straight into photoUrls and are shown by URL. This is why
						// DeleteClickListener falls back to the path itself when no upload URL is
						// mapped.
						if (file.exists()) {
							int fileSize = Long.valueOf(new File(filePath).length()).intValue();
							uploadFile(ImageUtils.compressImage(filePath, new File(filePath).getName()), "photo", true, fileSize, -1, filePath);
							
							// 展示图片
							addPhotoView(photoContainerLayout, filePath, "localFilePath");
						} else {
							photoUrls.append(filePath+FileDownloader.SEPARATOR);
							addPhotoView(photoContainerLayout, filePath, "fileUri");
						}
					}
				}
			} else {
				photoLayout.setVisibility(View.GONE);
			}
		}
		// Local file picker result. A file is only accepted if it is new to the list, under 50 ×
		// 1024 × 1024 = 52,428,800 bytes, at least one byte long, and the list holds fewer than
		// three files; otherwise a toast explains the rejection.
		if (resultCode == 1004) {
			String path = data.getStringExtra("filepath");
			if (path != null && !"".equals(path)) {
				
				if (attachPaths.contains(path)) {
					ToastUtils.show(SendToNextApproverActivity.this, R.string.attach_is_repeat_upload);
				} else {
		 			File file = new File(path);
					if (file.length() < 50 * 1024 * 1024) {
						if (file.length() >= 1) {
				 			if (attachPaths.size() < 3) {
				 				attachPaths.add(path);
								
								// 其它文件
								addAttachView(attachContainerLayout, path);
				 			} else {
								ToastUtils.show(SendToNextApproverActivity.this, R.string.attach_is_full);
				 			}
						} else {
							ToastUtils.show(SendToNextApproverActivity.this, R.string.not_upload_an_empty_file);
						}
						
					} else {
						ToastUtils.show(SendToNextApproverActivity.this, R.string.file_size_is_not_greater_than_50MB);
					}
				}

			}
		}
	}
	
	// 上传文件；itemPath为列表中的本地路径，上传完成前已删除的不再记录
	private void uploadFile(final String filePath, final String fileType, boolean isCompress, int fileSize, int voiceLength, final String itemPath) {
		// The counter is raised before the upload starts, so save is blocked from that moment on.
		pendingUploads++;
		FileDownloader.upload(SendToNextApproverActivity.this, filePath, new UploadSuccessListener() {
			@Override
			public void onSuccess(String httpFilePath, String thumbUrl) {
				pendingUploads--;
				// If the item was deleted before its upload finished, its path is gone from the
				// list. The URL is then dropped, so it never enters the buffer or the map. Type
				// "file" falls into the attachPaths branch.
				if (!(fileType.equals("photo") ? photoPaths : fileType.equals("voice") ? voicePaths : attachPaths).contains(itemPath)) {
					progressBar.setVisibility(View.GONE);
					return;
				}
				// The second callback value, thumbUrl, is the one recorded for the item and
				// appended to its buffer.
				uploadedUrls.put(itemPath, thumbUrl);
				if (fileType.equals("photo")) {
					showUploadedItem(photoLayout, thumbUrl, photoUrls);
				} else if (fileType.equals("voice")) {
					showUploadedItem(voiceLayout, thumbUrl, voiceUrls);
				} else if (fileType.equals("file")) {
					showUploadedItem(attachLayout, thumbUrl, attachUrls);
				}
				ToastUtils.show(SendToNextApproverActivity.this, getString(R.string.upload_success));
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				pendingUploads--;
				progressBar.setVisibility(View.GONE);
				ToastUtils.show(SendToNextApproverActivity.this, getString(R.string.upload_fail));
			}
		}, new UploadProgressListener() {
			@Override
			public void onProgress(int currentSize, int totalSize) {
				// Whole-number percentage; for example, 512 of 2048 bytes gives 25.
				int progress = currentSize * 100 / totalSize;
				updateUploadProgress(progress, totalSize);
			}
		}, isCompress, fileSize, voiceLength);
	}
	
	private void showUploadedItem(LinearLayout currentLayout, String httpFilePath, StringBuffer sFile) {
		// An empty URL leaves the buffer unchanged, which keeps the buffer's entries matched
		// one-to-one with real uploads.
		if (httpFilePath == null || httpFilePath.equals("")) return;
		
		currentLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		
		// Every entry is followed by SEPARATOR, so the buffer always ends with one when it is not
		// empty.
		sFile.append(httpFilePath+FileDownloader.SEPARATOR);
	}
	
	public void updateUploadProgress(int progress, int maxLength) {
		if (progress < maxLength) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}
	
	//展示图片
	private void addPhotoView(LinearLayout photoContainerLayout, String filePath, String fileType) {
		PhotoView photoView = new PhotoView(SendToNextApproverActivity.this);
		if (fileType.equals("localFilePath")) {
			photoView.setImageBitmap(ImageUtils.decodeBitmap(filePath, 480, 800));
		} else if (fileType.equals("fileUri")) {
			photoView.setImageUrl(filePath);
		}
		// The listener gets the photoContainerLayout field, not the parameter; every call passes
		// that same layout.
		photoView.setOnDeleteClickListener(new DeleteClickListener(this.photoContainerLayout, photoPaths, photoUrls, photoLayout));
		photoContainerLayout.addView(photoView);
	}
	
	//移除删除元素索引值的Url
	private void removeUrlAt(int position, StringBuffer sFile) {
		// Splits the buffer, clears it, and rewrites every entry except the one at position, each
		// followed by SEPARATOR. For entries [a, b, c] and position 1, the buffer becomes a, then
		// c, each with its separator. String.split drops the trailing empty piece, so no blank
		// entry is written back.
		String[] postionPath = sFile.toString().split(FileDownloader.SEPARATOR_REGEX);
		sFile.delete( 0, sFile.length() );
		for (int i = 0; i < postionPath.length; i++) {
			if (i != position) {
				sFile.append(postionPath[i]).append(FileDownloader.SEPARATOR);
			}
		}
	}
	
	//录音展示
	private void addVoiceView(LinearLayout voiceContainerLayout, String filePath, String voiceLength) {
		VoiceView voiceView = new VoiceView(SendToNextApproverActivity.this);
		voiceView.setVoiceDuration(voiceLength);
		
		// Starts the upload as the view is built. The recorded length is parsed as an int, so the
		// extra from the voice panel must be numeric.
		uploadFile(filePath, "voice", false, Long.valueOf(new File(filePath).length()).intValue(), Integer.parseInt(voiceLength), filePath);
		voiceView.setOnClickListener(new VoicePlayClickListener(filePath, voiceView.getIconImg()));
		
		voiceView.setDeleteOnClickListener(new DeleteClickListener(this.voiceContainerLayout, voicePaths, voiceUrls, voiceLayout));
		voiceContainerLayout.addView(voiceView);
	}
	
	class VoicePlayClickListener implements OnClickListener {
			
		private String filePath = null;
		private ImageView iconView;
			
		public VoicePlayClickListener(String filePath, ImageView iconView) {
			this.filePath = filePath;
			this.iconView = iconView;
		}
		
		@Override
			public void onClick(View v) {
					
				// Each tap builds a new player and callback for this item's icon, stored in the
				// activity fields.
				voicePlayer = new VoicePlayer(iconView);
					
				voiceCallback = new ImageCallback(iconView);
					
				voicePlayer.play(filePath, voiceCallback);
		}
	}
		
	//展示文件附件
	private void addAttachView(LinearLayout attachContainerLayout, String filePath) {
		AttachView attachView = new AttachView(SendToNextApproverActivity.this);
		String fileName = new File(filePath).getName();
		int fileSize = Long.valueOf(new File(filePath).length()).intValue();
				
		attachView.setFileName(fileName);
		attachView.setFileSize(fileSize);
		attachView.setFileIcon(AttachView.getFileIcon(fileName));
		// Uploads without compression; the AttachView shows the local name, size and an icon
		// chosen from the file name.
		uploadFile(filePath, "file", false, fileSize, -1, filePath);
		attachView.setDeleteOnClickListener(new DeleteClickListener(attachContainerLayout, attachPaths, attachUrls, attachLayout));
		attachContainerLayout.addView(attachView);
	}
	
	/**
	 * Removes one item of a media type. It needs that type's container, its path list, its URL
	 * buffer, and the section layout to hide once the list is empty.
	 */
	class DeleteClickListener implements OnClickListener {
			
		private LinearLayout container = null;
		private LinearLayout emptyView = null;
		private ArrayList<String> paths = null;
		private StringBuffer urls = null;
	
		DeleteClickListener(LinearLayout container, ArrayList<String> paths, StringBuffer urls, LinearLayout emptyView) {
			this.container = container;
			this.paths = paths;
			this.urls = urls;
			this.emptyView = emptyView;
		}
	
		/**
		 * The container child index is also the index into paths, which hold the same items in the
		 * same order. The URL list is in upload order, so the item's URL is looked up in it.
		 */
		@Override
			public void onClick(View v) {
			
				// The delete control sits two levels below the item view that is a direct child of
				// the container.
				View tempView = (View) v.getParent().getParent();
				int index = container.indexOfChild(tempView);
					container.removeViewAt(index);
					String removedPath = paths.remove(index);
					if (paths.size() == 0) {
						emptyView.setVisibility(View.GONE);
					}
					// Finds the item's URL in the buffer: the uploaded URL if one was recorded for
					// the path, else the path itself. If the upload has not finished, nothing
					// matches and the buffer stays as it is.
					int urlIndex = Arrays.asList(urls.toString().split(FileDownloader.SEPARATOR_REGEX))
							.indexOf(uploadedUrls.containsKey(removedPath) ? uploadedUrls.get(removedPath) : removedPath);
					if (urlIndex >= 0) {
						removeUrlAt(urlIndex, urls);
					}
		}
	}
	
	//选择图片上传方式：本地图库或拍照
	protected void showUploadOptions(View v) {
		// Offers gallery or camera, matching the tapped label against the string resources. The
		// gallery screen gets the current paths and URL buffer, and its reply is handled by result
		// code 1112.
		photoOptions = new ArrayList<String>();
		photoOptions.add(getString(R.string.upload_local_picture));
		photoOptions.add(getString(R.string.take_photo_and_upload));
		QuickActionPopup.show(v.getContext(), v, photoOptions, null,
				new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position,
							long id) {

						String clickedOption = photoOptions.get(position);

						// 从图库选择
						if (clickedOption.equals(getString(R.string.upload_local_picture))) {
							Intent intent = new Intent();
							intent.setClass(SendToNextApproverActivity.this, EventImgFileListActivity.class);
							intent.putStringArrayListExtra("photolists", photoPaths);
							intent.putExtra("photobuffer", photoUrls.toString());
							startActivityForResult(intent,
									1111);
		
						} else if (clickedOption.equals(getString(R.string.take_photo_and_upload))) {
							
									// An empty MediaStore row is inserted first, so its URI can be
									// given to the camera as the output target and queried again
									// in onActivityResult.
									cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
									startActivityForResult(intent, 0);
									
						}
							
					}
		});
	}
	
	// 录音
	private void addVoiceRecording(String voiceFileName, String voiceTimeLength) {
		
		// Recordings are read from the temp folder under the storage root, using the file name the
		// voice panel reports.
		String voiceFilePath = StorageUtils.getRootPath()
				+ File.separator +"temp"+ File.separator + voiceFileName;
		if (voiceFilePath != null && !"".equals(voiceFilePath)) {
			// At most three recordings; a fourth only shows a toast.
			if (voicePaths.size() < 3) {
				voicePaths.add(voiceFilePath);
				addVoiceView(voiceContainerLayout, voiceFilePath, voiceTimeLength);
			} else {
				ToastUtils.show(SendToNextApproverActivity.this, R.string.attach_is_full);
			}
		}

	}
	
	// 如果正在录音，则不分发,不模拟事件
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {

		    // While recording, every touch except ACTION_UP is consumed without dispatch.
		    // Otherwise a touch down outside operationLayout closes the voice panel, or else the
		    // emoji panel, and that touch is consumed.
		    if (!recording || MotionEvent.ACTION_UP == ev.getAction()) {

		        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
		            boolean isInView = TouchUtils.isInRangeOfView(operationLayout, ev);
		            if (!isInView && voiceToolLayout.getVisibility() == View.VISIBLE) {
		                voiceToolLayout.setVisibility(View.GONE);
		                return true;
		            }
		            if (!isInView && emojiPanel.getVisibility() == View.VISIBLE) {
		                emojiPanel.setVisibility(View.GONE);
		                return true;
		            }
		            Log.i("TAG", "inRangeOfView---"+isInView);
		        }
		        return super.dispatchTouchEvent(ev);
		    }
			return true;
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			
			// Both panels are closed when the screen leaves the foreground.
			voiceToolLayout.setVisibility(View.GONE);
			emojiPanel.setVisibility(View.GONE);
		}
		
		private void hideKeyboard() {
			// Skipped when the window's soft input state is set to hidden, and when no view has
			// focus to supply a window token.
			if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
				if (getCurrentFocus() != null){
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
}
