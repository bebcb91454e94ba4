/*
 * Lets the user write a comment or a reply on an approval object, attach voice recordings, files
 * and photos, mention users, business units and roles, and post all of it in one request. Each
 * attachment is uploaded as soon as it is added. Its local path goes into a list whose order
 * matches the views in its container, and the path the server returns is appended to a
 * separator-joined buffer that submitComment sends. uploadedPaths and compressedPaths link a local
 * path to its server path so a delete can find the right buffer entry, and pendingUploads holds
 * the send back until every started upload has answered. After a successful post the noComment
 * extra decides whether the approval detail opens or the text goes back to the caller.
 */
package com.lordetor.android.activity.crm.approval;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.ImageUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.TouchUtils;
import com.lordetor.android.widget.VoiceToolLayout;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.PhotoView;
import com.lordetor.android.widget.multimedia.VoiceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

public class SendCommentActivity extends BaseActivity {
	
	private InputMethodManager		inputMethodManager;
	private ProgressBar progressBar;
	private ImageView backButton;
	private Button saveButton;
	private EditText contentEdit;
	private TextView approvalTypeText;
	
	private LinearLayout photoLayout;
	private LinearLayout photoContainer;
	private LinearLayout attachLayout;
	private LinearLayout attachContainer;
	private LinearLayout voiceLayout;
	private LinearLayout voiceContainer;
	private LinearLayout shareLayout;
	private LinearLayout atButton;
	private LinearLayout photoButton;
	private LinearLayout attachButton;
	private LinearLayout voiceButton;
	private ImageView faceButton;
	private RelativeLayout operationLayout;
	

	/**
	 * Not used by any method here; submitComment always posts to createAndShareUrl.
	 */
	private String createRelatedUrl = "mobileApp/createRelatedActivity";
	private String createAndShareUrl = "mobileApp/createActivityAndShare";
	
	private TextView shareContentText;
	/**
	 * Id of the commented object, read from the intent; sent as objectId and passed to the detail
	 * page as approvalId.
	 */
	private String objectId;
	/**
	 * A non-empty value makes this a reply: the title changes and the value is sent as
	 * parentCommentId.
	 */
	private String replyId;
	/**
	 * Read as "yes" or "no" in sendRequest to choose between opening the approval detail and
	 * returning a result; with any other value the activity only finishes.
	 */
	private String noComment;
	/**
	 * Content URI that the camera writes into; kept so that onActivityResult can query it when
	 * request 0 returns.
	 */
	private Uri photoUri;
	/**
	 * Replaced with a new player on each tap of a voice view.
	 */
	private VoicePlayer voicePlayer;
	private ImageCallback voiceAnimator;
	/**
	 * Copied from the "shareFlag" extra; when false, the @ button shows a permission toast instead
	 * of opening the share picker.
	 */
	protected boolean shareFlag;
	
	private EmojiWidget emojiWidget;
	private VoiceToolLayout voiceToolLayout;
	/**
	 * True between the voice tool's start and stop callbacks; while it is set, dispatchTouchEvent
	 * lets only ACTION_UP through.
	 */
	private boolean recording;
	/**
	 * Selected ids and names from the share picker; all are null until its first result. The ids
	 * are sent as JSON, and the names are the previous selection that the next picker result is
	 * compared with.
	 */
	private ArrayList<String> userIds;
	private ArrayList<String> bizUnitIds;
	private ArrayList<String> roleIds;
	private ArrayList<String> selectedDisplayNames;
	private ArrayList<String> selectedBizUnitNames;
	private ArrayList<String> selectedRoleNames;
	/**
	 * "@"-less label for sharing with everyone, taken from the "shareAllUser" extra; set to ""
	 * when absent so the request always gets a string.
	 */
	private String shareAll;
	
	
	
	/**
	 * Server paths of uploaded items, each followed by FileDownloader.SEPARATOR, sent as-is in
	 * entityData. DeleteClickListener and removeBufferItem take entries out again.
	 */
	private StringBuffer photoBuffer;
	private StringBuffer attachBuffer;
	private StringBuffer voiceBuffer;
	
	/**
	 * Local paths in the same order as the child views of the matching container;
	 * DeleteClickListener uses a view's index to remove the entry at the same index.
	 */
	private ArrayList<String> photoList;
	private ArrayList<String> attachList;
	private ArrayList<String> voiceList;
	
	/** Server path returned for each local path, so a removed item's path can be found in its buffer. */
	private HashMap<String, String> uploadedPaths = new HashMap<String, String>();
	/** Local path of each compressed photo that is uploaded in its place. */
	private HashMap<String, String> compressedPaths = new HashMap<String, String>();
	/** Upload paths that have already been started again after a failure. */
	private HashSet<String> retriedUploads = new HashSet<String>();
	/** Uploads started and not yet answered; the comment waits for them. */
	private int pendingUploads = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_comment_activity);
		
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		progressBar = (ProgressBar) findViewById(R.id.send_comment_activity_progressbar);
		backButton = (ImageView) findViewById(R.id.send_comment_activity_back_btn);
		saveButton = (Button) findViewById(R.id.send_comment_activity_save_btn);
		contentEdit = (EditText) findViewById(R.id.send_comment_activity_comment_content);
		approvalTypeText = (TextView) findViewById(R.id.send_comment_activity_approval_type_tv);
		photoLayout = (LinearLayout) findViewById(R.id.send_comment_activity_photo_Layout);
		photoContainer = (LinearLayout) findViewById(R.id.send_comment_activity_photo_container_layout);
		attachLayout = (LinearLayout) findViewById(R.id.send_comment_activity_attach_layout);
		attachContainer = (LinearLayout) findViewById(R.id.send_comment_activity_attach_container_layout);
		voiceLayout = (LinearLayout) findViewById(R.id.send_comment_activity_voice_Layout);
		voiceContainer = (LinearLayout) findViewById(R.id.send_comment_activity_voice_container_layout);
		shareLayout = (LinearLayout) findViewById(R.id.send_comment_activity_share_layout);
		shareContentText = (TextView) findViewById(R.id.send_comment_activity_share_content);

		atButton = (LinearLayout) findViewById(R.id.send_comment_activity_at_btn);
		photoButton = (LinearLayout) findViewById(R.id.send_comment_activity_photo_btn);
		attachButton = (LinearLayout) findViewById(R.id.send_comment_activity_attach_btn);
		voiceButton = (LinearLayout) findViewById(R.id.send_comment_activity_voice_btn);
		faceButton = (ImageView) findViewById(R.id.send_comment_activity_face_package_btn);
		operationLayout = (RelativeLayout) findViewById(R.id.send_comment_activity_operation_layout);
		emojiWidget = (EmojiWidget) findViewById(R.id.send_comment_activity_more_face_package_lay);
		voiceToolLayout = (VoiceToolLayout) findViewById(R.id.send_comment_activity_more_voice_lay);
		// Toggles the emoji panel. Opening it binds the panel to the comment field and closes the
		// voice panel and the keyboard, so only one input panel shows at a time.
		faceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiWidget.getVisibility() == View.VISIBLE) {
					emojiWidget.setVisibility(View.GONE);
				} else {
					emojiWidget.attachEditText(contentEdit);
					emojiWidget.setVisibility(View.VISIBLE);
					voiceToolLayout.setVisibility(View.GONE);
					hideKeyboard();
				}
			}
		});
		
		// The recording flag set here gates touch handling in dispatchTouchEvent. onSend closes
		// the panel and passes the listener's two strings on as addRecording's fileName and
		// duration.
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
			public void onSend(String filepath,String fileName) {
				voiceToolLayout.setVisibility(View.GONE);
				addRecording(filepath,fileName);
			}
		});
		
		Intent intent = this.getIntent();
		objectId = intent.getStringExtra("objectId");
		replyId = intent.getStringExtra("replyId");
		noComment = intent.getStringExtra("noComment");
		shareFlag = intent.getBooleanExtra("shareFlag", false);
		// 判断是回复评论（回复）还是发表评论（发表）
		if (null == replyId || "".equals(replyId)) {
			approvalTypeText.setText("发表评论");
		} else {
			approvalTypeText.setText("回复评论");
		}
		// The lists and buffers must exist before any listener, result or upload callback touches
		// them.
		photoList = new ArrayList<String>();
		attachList = new ArrayList<String>();
		voiceList = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer();
		voiceBuffer = new StringBuffer();
		
		atButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share picker gets the current selections so it can show them as already
				// chosen; its result comes back to onActivityResult as request 1019, result 1100.
				if(!shareFlag){
					Toast.makeText(SendCommentActivity.this, "您暂无此权限", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(SendCommentActivity.this, EventShareActivity.class);
					intent.putExtra("shareType", "NewApprovalShare");
					intent.putExtra("userIdsList", userIds);
					intent.putExtra("bizUnitIdsList", bizUnitIds);
					intent.putExtra("roleIdsList", roleIds);
					intent.putExtra("displayNameList", selectedDisplayNames);
					intent.putExtra("bizUnitNameList", selectedBizUnitNames);
					intent.putExtra("roleNameList", selectedRoleNames);
					startActivityForResult(intent, 1019);
					ActivityTransitions.enter(SendCommentActivity.this);	
					
				}

			}
		});
		
		attachButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// LocalFilesActivity returns the chosen file with result code 1004 and a
				// "filepath" extra. onActivityResult handles that code whatever the request code.
				Intent intent = new Intent(SendCommentActivity.this, LocalFilesActivity.class);
				intent.putExtra("attachParam", "eventAttach");
				startActivityForResult(intent, 1);
				ActivityTransitions.enter(SendCommentActivity.this);
			}
		});
		
		photoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//从相册选择图片或拍照上传上传图片
				showPhotoMenu();
			}
		});
		
		voiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Hides the soft keyboard using the window token of the focused view before
			    // showing the voice panel, and closes the emoji panel.
			    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(SendCommentActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				voiceToolLayout.setVisibility(View.VISIBLE);
				emojiWidget.setVisibility(View.GONE);
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		saveButton.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View safeView) {
			    // Reads objectId and replyId from the fields set in onCreate.
			    submitComment(objectId, replyId);
			}
		});
		
		contentEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emojiWidget.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Builds the full path as <storage root>/temp/<fileName>; the second argument is later parsed
	 * as an integer duration. It allows at most three recordings: a fourth only shows the
	 * "attachments full" toast. The path is added to voiceList before addVoiceView starts the
	 * upload, so the success callback finds it in the list.
	 */
	private void addRecording(String fileName,String duration) {
		String filepath = StorageUtils.getRootPath()+File.separator+"temp"+ File.separator +fileName;
		// The path is built by concatenation, so it is never null or empty and the else branch
		// always runs.
		if(null == filepath || "".equals(filepath)){
			
		}else{
			if(voiceList.size() < 3){
				voiceList.add(filepath);
				addVoiceView(voiceContainer, filepath,duration);
			}else{
				ToastUtils.show(SendCommentActivity.this, R.string.attach_is_full);
			}
		}

		
	}

	/**
	 * Returning true without calling super consumes the event, so no child view sees it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = true;
		// During a recording every event except ACTION_UP is swallowed, so the recording can only
		// be ended by lifting the finger.
		if(recording){
			if(ev.getAction() != MotionEvent.ACTION_UP){
				return ret; 
			}
		}
		// A press outside operationLayout closes the open panel and is consumed, so that press
		// does nothing else. The voice panel is checked first; with both panels hidden, or inside
		// the layout, the event is dispatched normally.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			boolean inRangeOfView = TouchUtils.isInRangeOfView(operationLayout, ev);
			if(!inRangeOfView && voiceToolLayout.getVisibility() == View.VISIBLE){
				voiceToolLayout.setVisibility(View.GONE);
				return ret;
			}else if(!inRangeOfView && emojiWidget.getVisibility() == View.VISIBLE){
				emojiWidget.setVisibility(View.GONE);
				return ret;
			}
			Log.i("TAG", "inRangeOfView---" + inRangeOfView);
		}
		ret = super.dispatchTouchEvent(ev);
		return ret;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both panels are closed so the screen does not come back with a stale panel open.
		voiceToolLayout.setVisibility(View.GONE);
		emojiWidget.setVisibility(View.GONE);
	}
	
	/**提交保存评论*/
	private void submitComment(String objectId,String replyId) {
		// The checks run in order: empty text, then emoji, then unfinished uploads. Only when all
		// pass is the loading dialog shown and the request built.
		String commentContent = contentEdit.getText().toString();
		if(null == commentContent || "".equals(commentContent)){
			ToastUtils.show(SendCommentActivity.this, R.string.event_activity_content_not_null);
		}else{
			
			if(StringUtils.containsEmoji(commentContent)){
				ToastUtils.show(SendCommentActivity.this, "暂不支持第三方emoji表情，请使用系统自带表情");
			}else if(pendingUploads > 0){
				ToastUtils.show(SendCommentActivity.this, "文件正在上传，请稍候");
			}else{
				DialogUtils.createLoadingDialog(SendCommentActivity.this).show();
				RequestParams requestParams = new RequestParams();
				requestParams.add("entityName", "Comment");
				// entityData is one JSON object: content, objectId, an optional parentCommentId
				// and the three separator-joined buffers, which are empty strings when nothing was
				// uploaded.
				Map<String, String> parameterValues = new HashMap<String, String>();
				parameterValues.put("content", commentContent);
				parameterValues.put("objectId", objectId);
				if(null != replyId && !replyId.equals("")){
					parameterValues.put("parentCommentId", replyId);
				}
				parameterValues.put("voiceFileUrl", voiceBuffer.toString());
				parameterValues.put("photoFileUrl", photoBuffer.toString());
				parameterValues.put("attachmentFileUrl", attachBuffer.toString());
				requestParams.add("entityData", JsonUtils.toJson(parameterValues));
				
				// Share lists that were never chosen are sent as empty strings rather than JSON
				// arrays.
				requestParams.add("sharedUserIds", userIds == null ? "" : JsonUtils.toJson(userIds));
				requestParams.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtils.toJson(bizUnitIds));
				requestParams.add("sharedRoleIds", roleIds == null ? "" : JsonUtils.toJson(roleIds));
				requestParams.add("shareAll", shareAll == null ? "" : shareAll);
				
				sendRequest(createAndShareUrl, requestParams);
			}
			
			
		}
	}

	/**
	 * The loading dialog opened in submitComment is dismissed in both success branches.
	 */
	private void sendRequest(String url, RequestParams params) {
		HttpUtils.post(url, params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				// A response flagged as an error keeps the activity open with the text intact, so
				// the user can send again.
				if(JsonUtils.isError(response)){
					ToastUtils.show(SendCommentActivity.this, JsonUtils.getErrorMessage(response));
					DialogUtils.dismissLoadingDialog();
				}else{
					//发完评论后跳转到审批详情页面
					if (noComment.equals("yes")) {
						Intent intent = new Intent();
						intent.setClass(SendCommentActivity.this, ApprovalDetailActivity.class);
						intent.putExtra("approvalId", objectId);
						intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
						startActivity(intent);
						//发完评论后返回评论列表 
					} else if(noComment.equals("no")){
						String commentContent = contentEdit.getText().toString();
						Intent intent = new Intent();
						intent.putExtra("commentContent", commentContent);
						setResult(2010, intent);
					}		
					DialogUtils.dismissLoadingDialog();
					finish();
					ActivityTransitions.exit(SendCommentActivity.this);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				super.onFailure(statusCode, headers, errorResponse, error);
			}
		});
	}
	
	protected void showPhotoMenu() {
		// LinkedHashMap keeps insertion order, so the local-picture item is listed before the
		// camera item. Key and value are the same label, and the click handler compares each
		// view's tag with these labels.
		LinkedHashMap<String, String> items = new LinkedHashMap<String, String>() {
			{
				put(getString(R.string.upload_local_picture), getString(R.string.upload_local_picture));
				put(getString(R.string.take_photo_and_upload), getString(R.string.take_photo_and_upload));
			}
		};
		View operationView = (ViewGroup) findViewById(R.id.send_comment_activity_layout);
		
		// The menu is attached to the activity's root layout; 42 is passed straight to
		// MaskFloatMenuBuilder.
		MaskFloatMenuBuilder.showBottomMaskFloatMenu((ViewGroup)operationView,
				42, items,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag().equals(getString(R.string.upload_local_picture))) {//从相册选择
							Intent intent = new Intent();
							// The picker receives the current photo paths and buffer and returns
							// the full new selection with result code 1112. onActivityResult then
							// rebuilds the photo section from that.
							intent.setClass(SendCommentActivity.this, EventImgFileListActivity.class);
							intent.putStringArrayListExtra("photolists", photoList);
				    		intent.putExtra("photobuffer", photoBuffer.toString());
				    		/*准备跳转到上传已存在的图片的页面，可能涉及删除操作，所以用startActivityForResult*/
							startActivityForResult(intent, 1111);
						} else if (v.getTag().equals(getString(R.string.take_photo_and_upload))) { // 拍照上传
							// Inserting an empty row into the MediaStore gives a content URI for
							// the camera to write the full-size image into; onActivityResult reads
							// the file path back from that row.
							ContentValues values = new ContentValues();
							photoUri = SendCommentActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);  
							startActivityForResult(intent, 0);  
						}
						MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup)findViewById(R.id.event_activity_mask_lay));
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilds the @-mentions in the text from the difference between the old and new
		// selections. Example: old names [A, B], new [B, C]: "@C " is appended, and every "@A " is
		// removed from the text; B stays as it is.
		if(requestCode == 1019 
				&& resultCode == 1100) {	
		    // Snapshots of the previous selection are taken before the fields are overwritten;
		    // empty lists stand in when nothing was chosen before.
		    @SuppressWarnings("unchecked")
			ArrayList<String> selectedDisplayNames1 = (ArrayList<String>) (selectedDisplayNames != null ? selectedDisplayNames.clone() : new ArrayList<String>());
		    @SuppressWarnings("unchecked")
			ArrayList<String> selectedBizUnitNames1 = (ArrayList<String>)(selectedBizUnitNames != null ? selectedBizUnitNames.clone() : new ArrayList<String>());
		    @SuppressWarnings("unchecked")
			ArrayList<String> selectedRoleNames1 = (ArrayList<String>)(selectedRoleNames != null ? selectedRoleNames.clone() : new ArrayList<String>());
		    
			ArrayList<String> addedNames = new ArrayList<String>();//本次新增的用户列表
			ArrayList<String> addedAreas = new ArrayList<String>(); //本次新增的组织列表
			ArrayList<String> addedRoles = new ArrayList<String>(); //本次新增的角色列表
			
		    StringBuffer sb = new StringBuffer();
		    sb.delete(0, sb.length());
		    
		    //用户
		    userIds = data.getStringArrayListExtra("userIdsList");
		    selectedDisplayNames = data.getStringArrayListExtra("displayNameList");

		    //所有人
		    shareAll = data.getStringExtra("shareAllUser");
		    // A non-empty shareAll is added as "@<value> " ahead of the newly added names.
		    if (null==shareAll || "".equals(shareAll) ) {
		    	shareAll ="";
			} else {				
				sb.append("@"+shareAll+" ");
			}
		    if (null != selectedDisplayNames) {
		    	addedNames.addAll(selectedDisplayNames);
			}
		    
		    //添加的人
		    if (null != selectedDisplayNames1) {
		    	addedNames.removeAll(selectedDisplayNames1);
		    }
		    if (addedNames.size() >0) {
		    	shareLayout.setVisibility(View.VISIBLE);
		    	for(String string : addedNames){
		    		sb.append("@"+string+" " );
		    	}	
		    }
		    
		    //组织
		    bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
		    selectedBizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
		    if (null != selectedBizUnitNames) {
		    	addedAreas.addAll(selectedBizUnitNames);
			}	
			//添加选中的组织
		    if (null != selectedBizUnitNames1) {
		    	addedAreas.removeAll(selectedBizUnitNames1);
			}
		    if(addedAreas.size() >0){
		    	shareLayout.setVisibility(View.VISIBLE);
		    	for(String string : addedAreas){
		    		sb.append("@"+string+" " );
		    	}
		    }
			
		    //角色 
		    roleIds = data.getStringArrayListExtra("roleIdsList");
		    selectedRoleNames = data.getStringArrayListExtra("roleNameList");
			if (null != selectedRoleNames) {
				addedRoles.addAll(selectedRoleNames);
			}
		    //添加选中的角色
		    if (null != selectedRoleNames1) {
		    	addedRoles.removeAll(selectedRoleNames1);
			}
		    if(addedRoles.size() >0){
		    	shareLayout.setVisibility(View.VISIBLE);
		    	for(String string : addedRoles){
		    		sb.append("@"+string+" " );
		    	}
		    }
			// This runs after the loops above, so the share layout always ends up hidden at the
			// end of this branch.
			shareLayout.setVisibility(View.GONE);
			//更新contentEdittext的值
			String originContent = contentEdit.getText().toString() + sb.toString() ;	//原始内容+添加项
			//去掉取消选择的项
			selectedDisplayNames1.removeAll(selectedDisplayNames);
			for(int i=0 ; i < selectedDisplayNames1.size() ; ++i){
				originContent = originContent.replace("@"+selectedDisplayNames1.get(i)+" ", "");
			}
			selectedBizUnitNames1.removeAll(selectedBizUnitNames);
			for(int i=0 ; i < selectedBizUnitNames1.size() ; ++i){
				originContent = originContent.replace("@"+selectedBizUnitNames1.get(i)+" ", "");
			}
			selectedRoleNames1.removeAll(selectedRoleNames);
			for(int i=0 ; i < selectedRoleNames1.size() ; ++i){
				originContent = originContent.replace("@"+selectedRoleNames1.get(i)+" ", "");
			}
			// The text is passed through EmojiManager so emoji codes show as images again, and the
			// cursor is moved to the end.
			contentEdit.setText(EmojiManager.getInstance().toEmojiText(this,originContent));
			contentEdit.setSelection(contentEdit.getText().length());
		}
		// -1 is Activity.RESULT_OK. The path is read from column 1 of the row behind photoUri,
		// which onCreate's camera branch created.
		if(requestCode == 0 && resultCode == -1){
			ContentResolver cr = this.getContentResolver();  
            Cursor cursor = cr.query(photoUri, null, null, null, null);  
            cursor.moveToFirst();  
            String path = cursor.getString(1);
            if(null == path || "".equals(path)){
            	
            }else{
            	photoLayout.setVisibility(View.VISIBLE);
				// The size of the original file is passed to the upload, while the file sent is
				// the compressed copy. compressedPaths maps that copy back to the original, so the
				// success callback can look up the original in photoList.
				int size = Long.valueOf(new File(path).length()).intValue();
        		//先上传图片
        		String compressedPath = ImageUtils.compressImage(path, new File(path).getName());
        		compressedPaths.put(compressedPath, path);
        		uploadFile(compressedPath, "photo", true, size, -1);
				photoList.add(path);
				addPhotoView(photoContainer, path, "localFilePath");
            }
		} else if (resultCode == 1112) {
			photoList.clear();
			photoBuffer.delete(0, photoBuffer.length());
    		photoContainer.removeViews(0, photoContainer.getChildCount());
    		
    		ArrayList<String> arrayList = data.getStringArrayListExtra("files");//图片
    		if(arrayList.size() >0 ) {
    			photoLayout.setVisibility(View.VISIBLE);
    			for (String p : arrayList) {
    				if(p == null || "".equals(p)){
    					
    				}else{
    					File tempFile = new File(p);
    					photoList.add(p);
    					// A path that exists on the device is compressed and uploaded. Any other
    					// entry is taken to be a server path that is already uploaded, so it goes
    					// straight into the buffer and is shown from its URL.
    					if(tempFile.exists()){
    						int size = Long.valueOf(new File(p).length()).intValue();
    						String compressedPath = ImageUtils.compressImage(p, new File(p).getName());
    						compressedPaths.put(compressedPath, p);
    						uploadFile(compressedPath, "photo", true,size,-1);
	        				addPhotoView(photoContainer, p,"localFilePath");
    					}else{
	    					photoBuffer.append(p+FileDownloader.SEPARATOR);
	        				addPhotoView(photoContainer, p,"fileUri");
    					}
    				}

				}
    		}else {
    			photoLayout.setVisibility(View.GONE);
			}
		}

		// Checks the chosen file in order: not already attached, under 52428800 bytes (50 × 1024 ×
		// 1024), at least one byte, and fewer than three attachments. Each failed check has its
		// own toast.
		if(resultCode == 1004){
			String filepath = data.getStringExtra("filepath");
			if(null == filepath || "".equals(filepath)){
				
			}else{
				if(!attachList.contains(filepath)){			
					File tempFile = new File(filepath);
					long fileS = tempFile.length();
					if(tempFile.length()<52428800){
						if(fileS >= 1){
							if(attachList.size() < 3){
								attachList.add(filepath);
								addAttachView(attachContainer, filepath);
							}else{
								ToastUtils.show(SendCommentActivity.this, R.string.attach_is_full);
							}
						}else{
							ToastUtils.show(SendCommentActivity.this, R.string.not_upload_an_empty_file);
						}					
					}else{
						ToastUtils.show(SendCommentActivity.this, R.string.file_size_is_not_greater_than_50MB);
					}
				}else{
					ToastUtils.show(SendCommentActivity.this, R.string.attach_is_repeat_upload);
				}
			}
		}
	}
	
	
	/**
	 * On success the returned path goes into the buffer that matches fileType ("photo", "voice" or
	 * "file"), unless the item has been removed meanwhile. Any other type is uploaded but recorded
	 * nowhere. A failed upload is started once more with the same arguments.
	 */
	private void uploadFile(final String filePath, final String fileType,final boolean isImage,final int fileSize,final int messageTime) {
		// Incremented on every call, including the retry below, and decremented in exactly one of
		// the two callbacks. Each attempt is therefore counted once.
		pendingUploads++;
		FileDownloader.upload(SendCommentActivity.this, filePath, new UploadSuccessListener() {
			@Override
			public void onSuccess(String targetObjectId, String response) {
				pendingUploads--;
				retriedUploads.remove(filePath);
				// Photos are uploaded under their compressed path; this turns it back into the
				// original path kept in photoList. Other types use their path unchanged.
				String localPath = compressedPaths.containsKey(filePath) ? compressedPaths.get(filePath) : filePath;
				ArrayList<String> list = fileType.equals("photo") ? photoList : fileType.equals("voice") ? voiceList : fileType.equals("file") ? attachList : null;
				// If the item was deleted before its upload finished, its path is no longer in the
				// list. The result is dropped, so a deleted item never reaches the buffer.
				if (list != null && !list.contains(localPath)) {
					progressBar.setVisibility(View.GONE);
					return;
				}
				// Recording local path to server path lets DeleteClickListener find this entry in
				// the buffer later.
				uploadedPaths.put(localPath, response);
				if(fileType.equals("photo")){
					addUploadedFile(photoLayout, response, photoBuffer);
				}else if(fileType.equals("voice")){
					addUploadedFile(voiceLayout, response, voiceBuffer);
				}else if(fileType.equals("file")){
					addUploadedFile(attachLayout, response, attachBuffer);
				}
				ToastUtils.show(SendCommentActivity.this, getString(R.string.upload_success));
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				pendingUploads--;
				// 上传失败后重新上传一次
				if (retriedUploads.add(filePath)) {
					uploadFile(filePath, fileType, isImage, fileSize, messageTime);
				} else {
					retriedUploads.remove(filePath);
				}
				progressBar.setVisibility(View.GONE);
				ToastUtils.show(SendCommentActivity.this, getString(R.string.upload_fail));
			}
		}, new UploadProgressListener() {
			@Override
			public void onProgress(int progress, int max) {
				// Converts to a percentage. Example: 50 of 200 gives 25, which updateProgress
				// compares with 200 and shows as 25 on a 0–100 bar.
				int value = progress * 100 / max;
				updateProgress(value, max);
			}
		}, isImage,fileSize,messageTime);
	}
	
	/**
	 * An empty or null server path leaves the layout, the progress bar and the buffer unchanged.
	 */
	private void addUploadedFile(LinearLayout fileLayout, String filepath, StringBuffer fileBuffer) {
		if (filepath != null && !filepath.equals("")) {
			fileLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			fileBuffer.append(filepath + FileDownloader.SEPARATOR);
		}
	}
	
	public void updateProgress(int value, int max) {
		// The percentage is compared with the raw max, not with 100; the bar is only shown or
		// updated, never hidden here.
		if (value < max) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(value);
		}
	}
	
	/**
	 * Local files are decoded with 480 and 800 as the bounds given to ImageUtils; server paths are
	 * loaded by URL. The delete listener is always bound to the photo container, list, buffer and
	 * layout, whatever layout is passed in.
	 */
	private void addPhotoView(LinearLayout layout, String path, String state) {
		PhotoView pv = new PhotoView(this);
		if (state.equals("localFilePath")) {
			Bitmap bm = ImageUtils.decodeBitmap(path, 480, 800);
			pv.setImageBitmap(bm);
		} else if (state.equals("fileUri")) {
			pv.setImageUrl(path);
		}
		pv.setOnDeleteClickListener(new DeleteClickListener(photoContainer, photoList, photoBuffer, photoLayout));
		layout.addView(pv);
	}
	
	/**
	 * Splits the buffer, rebuilds it without the entry at index, and keeps the rule that every
	 * entry ends with the separator. Example: p1, p2 and p3 each followed by the separator, index
	 * 1, gives p1 and p3 each followed by the separator.
	 */
	private void removeBufferItem(int index, StringBuffer buffer) {
		String[] items = buffer.toString().split(FileDownloader.SEPARATOR_REGEX);
		buffer.delete(0, buffer.length());
		for (int i = 0; i < items.length; i++) {
			if (i != index) {
				buffer.append(items[i]).append(FileDownloader.SEPARATOR);
			}
		}
	}
	
	private void addVoiceView(LinearLayout layout,String url,String duration) {
		VoiceView voiceView = new VoiceView(SendCommentActivity.this);
		voiceView.setVoiceDuration(duration);
		// The duration string must be a whole number, since Integer.parseInt throws
		// NumberFormatException otherwise. It is sent as messageTime along with the file size.
		int fileSize = Long.valueOf(new File(url).length()).intValue();
		int messageTime = Integer.parseInt(duration);
		uploadFile(url, "voice", false, fileSize,messageTime);
		voiceView.setOnClickListener(new VoicePlayClickListener(url, voiceView.getIconImg()));
		voiceView.setDeleteOnClickListener(new DeleteClickListener(voiceContainer, voiceList, voiceBuffer, voiceLayout));
		// Adding at getChildCount() appends, which keeps the views in the same order as voiceList.
		layout.addView(voiceView, layout.getChildCount());
	}
	
	private void addAttachView(LinearLayout layout,String url) {
		AttachView attachView = new AttachView(SendCommentActivity.this);
		
		File tempFile =  new File(url);
		String fileName = tempFile.getName();
		// The size is cast to int from the long file length; onActivityResult has already limited
		// it to under 52428800 bytes.
		int fileSize = Long.valueOf(new File(url).length()).intValue();
		attachView.setFileName(fileName);
		attachView.setFileSize(fileSize);
		attachView.setFileIcon(AttachView.getFileIcon(fileName));
		//先上传文件到服务器
		uploadFile(url, "file", false, fileSize,-1);
		
		attachView.setDeleteOnClickListener(new DeleteClickListener(layout, attachList, attachBuffer, attachLayout));
		layout.addView(attachView);
	}
	
	private void hideKeyboard() {
		// The keyboard is hidden only if the window does not already ask for a hidden soft input,
		// and only when some view has focus.
		if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
		    if(getCurrentFocus() != null)
		    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	class VoicePlayClickListener implements OnClickListener {
		
		private String voiceFile = null;
		private ImageView icon;

		public VoicePlayClickListener(String voiceFile, ImageView icon) {
			this.voiceFile = voiceFile;
			this.icon = icon;
		}

		@Override
		public void onClick(View v) {
			// Each tap builds a new player and animator for this recording's icon and assigns them
			// to the activity's fields.
			voicePlayer = new VoicePlayer(icon);
			voiceAnimator = new ImageCallback(icon);
			voicePlayer.play(voiceFile, voiceAnimator);
		}
	}
	
	/**
	 * One instance per attachment type, sharing that type's container, list, buffer and the
	 * section layout to hide when the list becomes empty.
	 */
	class DeleteClickListener implements OnClickListener {
		private LinearLayout container;
		private ArrayList<String> items;
		private StringBuffer buffer;
		private LinearLayout emptyTargetLayout;

		DeleteClickListener(LinearLayout container, ArrayList<String> items, StringBuffer buffer, LinearLayout emptyTargetLayout) {
			this.container = container;
			this.items = items;
			this.buffer = buffer;
			this.emptyTargetLayout = emptyTargetLayout;
		}
		@Override
		public void onClick(View v) {
			// The delete control sits two levels inside the item view, so its grandparent is the
			// child of the container. Its index is also the index in the list, because views and
			// list entries are added in the same order.
			View targetView = (View) v.getParent().getParent();
			int targetIndex = container.indexOfChild(targetView);
			container.removeViewAt(targetIndex);
			String removedPath = items.remove(targetIndex);
			if (items.size() == 0) {
				emptyTargetLayout.setVisibility(View.GONE);
			}
			// A finished upload is matched by its server path. Entries that went into the buffer
			// without an upload, such as photos that are already on the server, are stored under
			// their own path, which is used as-is. A path not found in the buffer, such as an
			// upload still in progress, leaves the buffer unchanged.
			String serverPath = uploadedPaths.containsKey(removedPath) ? uploadedPaths.get(removedPath) : removedPath;
			int bufferIndex = Arrays.asList(buffer.toString().split(FileDownloader.SEPARATOR_REGEX)).indexOf(serverPath);
			if (bufferIndex >= 0) {
				removeBufferItem(bufferIndex, buffer);
			}
		}
	}
	
	
}
