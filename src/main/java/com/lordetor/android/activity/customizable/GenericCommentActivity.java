/*
 * Shows the comment thread for one object and lets the user post a new comment with photos,
 * attachments, voice clips and @-mentions. onCreate reads the object id and options from the
 * intent, starts a privilege check and a comment query, and the query's response builds a list
 * adapter whose rows render text, media and avatars. Each picked file is uploaded at once, and
 * each successful upload appends its remote URL plus FileDownloader.SEPARATOR to one of three
 * buffers. Delete buttons remove by position from both a path list and its buffer, so the two must
 * stay in the same order. sendComment refuses to post while uploads are pending, then sends the
 * text, buffers and share targets in one request, and on success reloads the list and clears the
 * form.
 */
package com.lordetor.android.activity.customizable;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;
import com.chat.emoji.EmojiWidget;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.approval.SendCommentActivity;
import com.lordetor.android.activity.crm.event.EventBigImgsActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.EventListPhotoGridViewAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.AttachmentOpener;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.ImageUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.TouchUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.widget.AtAndFaceTextView;
import com.lordetor.android.widget.VoiceToolLayout;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.PhotoView;
import com.lordetor.android.widget.multimedia.VoiceView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 自定义评论
 */
public class GenericCommentActivity extends BaseActivity {

	private TextView titleView;
	private TextView emptyView;
	private EditText commentEdit;
	private RelativeLayout contentLayout;

	private ImageView backImg;
	private ImageView atImg, faceImg, voiceImg, photoImg, attachmentImg;
	private Button saveBtn;

	private LinearLayout attachLayout, attachContainer;
	private LinearLayout photoLayout, photoContainer;
	private LinearLayout voiceLayout, voiceContainer;
	private LinearLayout bottomLayout;
	private ListView listView;
	private InputMethodManager inputMethodManager;
	private ProgressBar progressBar;
	private VoiceToolLayout voiceTool;

	/**
	 * Columns requested from queryListView, joined by @@@. The row binder reads these keys from
	 * each row map, and also others such as myAvatar, voiceDurations, attachmentFileSizes and
	 * sharingAt.
	 */
	private String fieldNames = "content@@@createdOn@@@createdBy@@@parentCommentId.createdBy@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl";

	private String entityName = "";
	private String objectId = "";
	/**
	 * When non-empty, sendComment sends this as parentCommentId, so the posted comment becomes a
	 * reply.
	 */
	private String replyId = "";
	/**
	 * submitRequest compares this with "no". Only in that case does a successful post show the
	 * toast, reload the list and reset the form.
	 */
	private String noComment = "";

	private ArrayList<String> bizUnitIds, bizUnitNames;
	private ArrayList<String> roleIds, roleNames;
	private ArrayList<String> userIds, displayNames;
	private String shareAllUser;

	private EmojiWidget emojiWidget;

	/**
	 * Output target for the camera intent. onActivityResult reads it back for request 0 to find
	 * the captured file.
	 */
	private Uri photoUri;
	protected ArrayList<String> photoPaths;
	/**
	 * Remote URLs of uploaded photos, each followed by FileDownloader.SEPARATOR, in the same order
	 * as photoPaths.
	 */
	protected StringBuffer photoUrls;

	protected ArrayList<String> pendingPaths;

	/**
	 * Local path of the last camera shot. It is set when request 0 returns and read again when the
	 * preview returns with result 1114.
	 */
	private String photoPath;
	protected ArrayList<String> attachPaths;
	protected StringBuffer attachmentUrls;

	private ArrayList<String> voicePaths;
	private StringBuffer voiceUrls;

	private ArrayList<String> popupItems;

	private DynamicListViewJsonEntity commentList;

	/**
	 * Created lazily on the first download progress callback and dismissed when the download
	 * succeeds or fails.
	 */
	private Dialog progressDialog;

	/**
	 * Shared player reused by loadVoice. VoiceClickListener replaces it on every tap of a local
	 * clip.
	 */
	private VoicePlayer voiceLoader;
	private ImageCallback voiceHolder;

	/**
	 * Position of the current photo within an upload batch. A photo success advances it until it
	 * reaches photoPaths.size(), and then the batch is treated as finished. Example: three photos
	 * and the index at 1 give successes at 1→2, 2→3, then 3 equals the size, so the done toast
	 * shows.
	 */
	private int uploadIndex = 1;

	/**
	 * True while a photo batch or any upload is in flight. The failure handler only toasts while
	 * it is true, then clears it, so several failures in one batch produce a single message.
	 */
	private boolean uploading = false;

	/**
	 * Cleared when a photo upload starts. It is set again when the photo batch finishes, when an
	 * upload fails, or when the form resets.
	 */
	protected boolean uploadDone = true;
	/**
	 * Incremented in uploadFile before the request is sent and decremented in both the success and
	 * the failure callback. sendComment blocks while it is above zero.
	 */
	private int pendingUploads = 0; // 正在上传的照片、附件和语音数
	/**
	 * Stays false until the asynchronous checkPrivileges response arrives, so reply and delete are
	 * refused before then.
	 */
	protected boolean hasCommentPrivilege = false;

	/**
	 * Not used here beyond being forwarded to the reply editor.
	 */
	protected boolean shareFlag = false;

	/**
	 * Toggled by the voice tool's start and stop callbacks. While it is true, dispatchTouchEvent
	 * swallows every event except ACTION_UP.
	 */
	private boolean recording;

	/**
	 * bindViews must run before bindListeners, because the listeners attach to the fields it
	 * fills. The comment query is started last, and its callback writes to listView and emptyView.
	 * The path lists and URL buffers are created here, before any picker result can append to
	 * them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_comment_list_item_activity);
		inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		objectId = intent.getStringExtra("objectId");
		entityName = intent.getStringExtra("entityName");
		replyId = intent.getStringExtra("replyId");
		noComment = intent.getStringExtra("noComment");
		shareFlag = intent.getBooleanExtra("shareFlag", false);

		photoPaths = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		voicePaths = new ArrayList<String>();

		photoUrls = new StringBuffer();
		attachmentUrls = new StringBuffer();
		voiceUrls = new StringBuffer();

		checkPrivileges();

		bindViews();
		bindListeners();

		// The object id is embedded in single quotes and rows are ordered oldest first. The same
		// criteria string is rebuilt after posting, deleting and replying.
		String Criteria = String.format(" (objectId='%s') order by createdOn asc ", objectId);
		loadComments("Comment", Criteria, fieldNames);

	}

	/**
	 * Most buttons route to onClick(View) through this activity, which serves as their
	 * View.OnClickListener.
	 */
	private void bindListeners() {
		backImg.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		photoImg.setOnClickListener(this);
		attachmentImg.setOnClickListener(this);
		voiceImg.setOnClickListener(this);
		atImg.setOnClickListener(this);
		faceImg.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		// While a touch on the view with this id is in progress, the parent is asked not to
		// intercept, so scrolling inside a multi-line edit box is not taken over by an enclosing
		// scroll container. The request is released on ACTION_UP. Returning false lets the
		// EditText still handle the event itself.
		commentEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (v.getId()) {
				case R.id.generic_audit_flow_list_activity_approval_describe:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		// Start and stop only track the recording flag. onSend closes the tool and hands the
		// recorded name and duration to addVoice, which starts the upload.
		voiceTool.setOnRecordingListener(new VoiceToolLayout.VoiceRecordingListener() {
			@Override
			public void onRecordingStart() {
				recording = true;
			}

			@Override
			public void onRecordingStop() {
				recording = false;
			}

			@Override
			public void onSend(String filePath, String duration) {
				voiceTool.setVisibility(View.GONE);
				addVoice(filePath, duration);
			}
		});

		// Tapping the text box hides the emoji panel, so the panel and the soft keyboard are not
		// shown together.
		commentEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				emojiWidget.setVisibility(View.GONE);
			}
		});
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.generic_comment_list_item_activity_back_img:
			// Back returns RESULT_OK with an empty intent, so the caller can refresh its own view
			// of the comments.
			setResult(RESULT_OK, new Intent());
			finish();
			break;

		case R.id.generic_comment_list_item_activity_save_btn:
			sendComment();
			break;

		case R.id.generic_comment_list_item_activity_comment_content_layout:
			focusCommentInput();
			break;

		case R.id.generic_comment_list_item_activity_face_img:
			// Toggles the emoji panel. Before showing it, the panel is attached to commentEdit so
			// picks insert there, and the voice tool and keyboard are closed so only one input
			// area is visible.
			if (emojiWidget.getVisibility() == View.VISIBLE) {
				emojiWidget.setVisibility(View.GONE);
			} else {
				emojiWidget.attachEditText(commentEdit);
				emojiWidget.setVisibility(View.VISIBLE);
				voiceTool.setVisibility(View.GONE);
				hideKeyboard();
			}
			break;

		case R.id.generic_comment_list_item_activity_at_img:
			// Passes the current selection so the picker can start from it. The result arrives as
			// request 1019 with result code 1100 and is merged into the text in onActivityResult.
			Intent intent = new Intent(this, EventShareActivity.class);
			intent.putExtra("shareType", "AuditFlowAt");
			intent.putExtra("userIdsList", userIds);
			intent.putExtra("roleIdsList", roleIds);
			intent.putExtra("bizUnitIdsList", bizUnitIds);
			intent.putExtra("displayNameList", displayNames);
			intent.putExtra("displayNameList", displayNames);
			intent.putExtra("roleNameList", roleNames);
			startActivityForResult(intent, 1019);
			ActivityTransitions.enter(GenericCommentActivity.this);
			break;

		case R.id.generic_comment_list_item_activity_voice_img:
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through the window token of the focused view before the voice
			// tool is shown, and the emoji panel is closed.
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			voiceTool.setVisibility(View.VISIBLE);
			emojiWidget.setVisibility(View.GONE);
			break;

		case R.id.generic_comment_list_item_activity_photo_img:
			showPhotoMenu(v);
			break;

		case R.id.generic_comment_list_item_activity_attachment_img:
			openLocalFiles();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in this order: empty text, unsupported emoji, then pending uploads; any failure
	 * shows a toast and sends nothing. The file fields carry the separator-joined URL buffers,
	 * which are empty strings when nothing is attached. Null share lists are sent as empty strings
	 * rather than JSON.
	 */
	private void sendComment() {
		String comment = commentEdit.getText().toString();
		if ("".equals(comment) || comment == null) {
			ToastUtils.show(GenericCommentActivity.this, R.string.event_activity_content_not_null);
			return;
		}
		if (StringUtils.containsEmoji(comment)) {
			ToastUtils.show(this, "暂不支持第三方emoji表情，请使用系统自带表情");
			return;
		}
		// Posting now would send buffers that lack the URLs of files still uploading, so the user
		// must wait until every callback has run.
		if (pendingUploads > 0) {
			ToastUtils.show(this, "文件正在上传，请稍候");
			return;
		}

		// The loading dialog stays up until submitRequest's success handler dismisses it.
		DialogUtils.createLoadingDialog(this).show();

		RequestParams params = new RequestParams();
		params.add("entityName", "Comment");

		Map<String, String> map = new HashMap<String, String>();
		map.put("content", comment);
		map.put("objectId", objectId);
		if (replyId != null && !replyId.equals("")) {
			map.put("parentCommentId", replyId);
		}
		map.put("voiceFileUrl", voiceUrls.toString());
		map.put("photoFileUrl", photoUrls.toString());
		map.put("attachmentFileUrl", attachmentUrls.toString());
		params.add("entityData", JsonUtils.toJson(map));

		params.add("sharedUserIds", userIds == null ? "" : JsonUtils.toJson(userIds));
		params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtils.toJson(bizUnitIds));
		params.add("sharedRoleIds", roleIds == null ? "" : JsonUtils.toJson(roleIds));
		params.add("shareAll", shareAllUser == null ? "" : shareAllUser);

		submitRequest("mobileApp/createActivityAndShare", params);
	}

	/**
	 * An error response shows the server's message and dismisses the dialog. A normal response
	 * reloads the list and resets the form only when noComment is "no"; otherwise it just
	 * dismisses the dialog. Failures are passed to TextResponseHandler's own handling.
	 */
	private void submitRequest(String url, RequestParams params) {
		HttpUtils.post(url, params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					String msg = JsonUtils.getErrorMessage(response);
					ToastUtils.show(GenericCommentActivity.this, msg);
					DialogUtils.dismissLoadingDialog();
					return;
				} else {
					if (noComment.equals("no")) {
						ToastUtils.show(GenericCommentActivity.this, "评论成功");
						String Criteria = String.format(" (objectId='%s') order by createdOn asc ", objectId);
						loadComments("Comment", Criteria, fieldNames);

						resetCommentForm();
					}
				}
				DialogUtils.dismissLoadingDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	/**
	 * Lists and buffers are replaced with new instances rather than cleared. The views whose
	 * delete listeners captured the old instances are removed in the same call, so no listener can
	 * touch them afterwards. Upload flags return to idle and all three media sections are hidden.
	 */
	protected void resetCommentForm() {
		photoPaths = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		voicePaths = new ArrayList<String>();
		pendingPaths = new ArrayList<String>();
		bizUnitIds = new ArrayList<String>();
		bizUnitNames = new ArrayList<String>();
		roleIds = new ArrayList<String>();
		roleNames = new ArrayList<String>();
		displayNames = new ArrayList<String>();
		userIds = new ArrayList<String>();
		shareAllUser = null;

		voiceUrls = new StringBuffer();
		attachmentUrls = new StringBuffer();
		photoUrls = new StringBuffer();
		uploading = false;
		uploadDone = true;

		commentEdit.setText("");
		photoContainer.removeAllViews();
		attachContainer.removeAllViews();
		voiceContainer.removeAllViews();
		photoLayout.setVisibility(View.GONE);
		attachLayout.setVisibility(View.GONE);
		voiceLayout.setVisibility(View.GONE);
	}

	/**
	 * Makes the box focusable in touch mode before requesting focus, so the request can succeed,
	 * then asks the input method to show the keyboard for it.
	 */
	private void focusCommentInput() {
		commentEdit.setFocusableInTouchMode(true);
		commentEdit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(commentEdit, 0);
	}

	/**
	 * Asks the server about a single privilege code for this object. The response is parsed as a
	 * map from code to boolean, and the flag is read from the entry for key 307. An error response
	 * or a null map leaves the flag false.
	 */
	private void checkPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.ALLOW_COMMENT.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		params.put("objectId", objectId);
		HttpUtils.post("mobileApp/checkPrivilegesOn", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericCommentActivity.this, getString(R.string.request_data_wrong));
				} else {
					Map<Integer, Boolean> result = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {});
					hasCommentPrivilege = result != null ? result.get(Integer.valueOf(307)) : false;
				}
			}
		});
	}

	/**
	 * Caches every view used later. Callbacks and listeners read these fields, so this must run
	 * before bindListeners and before any response arrives.
	 */
	private void bindViews() {
		backImg = (ImageView) findViewById(R.id.generic_comment_list_item_activity_back_img);
		saveBtn = (Button) findViewById(R.id.generic_comment_list_item_activity_save_btn);
		titleView = (TextView) findViewById(R.id.generic_comment_list_item_activity_title_tv);
		commentEdit = (EditText) findViewById(R.id.generic_comment_list_item_activity_comment_describe);
		progressBar = (ProgressBar) findViewById(R.id.generic_comment_list_item_activity_progressbar);

		contentLayout = (RelativeLayout) findViewById(R.id.generic_comment_list_item_activity_comment_content_layout);

		faceImg = (ImageView) findViewById(R.id.generic_comment_list_item_activity_face_img);
		atImg = (ImageView) findViewById(R.id.generic_comment_list_item_activity_at_img);
		voiceImg = (ImageView) findViewById(R.id.generic_comment_list_item_activity_voice_img);
		photoImg = (ImageView) findViewById(R.id.generic_comment_list_item_activity_photo_img);
		attachmentImg = (ImageView) findViewById(R.id.generic_comment_list_item_activity_attachment_img);

		photoLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_photo_Layout);
		photoContainer = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_photo_container_layout);
		attachLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_attach_layout);
		attachContainer = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_attach_container_layout);
		voiceLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_voice_Layout);
		voiceContainer = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_voice_container_layout);
		bottomLayout = (LinearLayout) findViewById(R.id.generic_comment_list_item_activity_bottom_layout);
		voiceTool = (VoiceToolLayout) findViewById(R.id.generic_comment_list_item_activity_more_voice_lay);
		emojiWidget = (EmojiWidget) findViewById(R.id.generic_comment_list_item_activity_more_face_package_lay);

		listView = (ListView) findViewById(R.id.generic_comment_list_item_activity_lv);
		emptyView = (TextView) findViewById(R.id.generic_comment_list_item_activity_emptyText);
	}

	/**
	 * Fetches up to 9999 rows from offset 0, so the whole thread comes back in one page. Each
	 * successful response builds a new adapter and replaces the old one, which is how every reload
	 * refreshes the list. The entity value is passed on to the row menu for deletion.
	 */
	private void loadComments(final String entity, String Criteria, String filedNames) {
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "9999");
		params.put("entityName", entity);
		params.put("fieldNames", filedNames);
		params.put("criteria", Criteria);
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericCommentActivity.this, getString(R.string.request_data_wrong));
				} else {
					commentList = JsonUtils.toDynamicListViewEntity(response);
					ItemBinder binder = new ItemBinder() {
						@Override
						public void bindView(int position, final View contentView, ViewGroup parent, Map<String, String> map) {
							String createdOn = map.get("createdOn");
							String content = map.get("content");
							String myAvatar = map.get("myAvatar");
							ImageView createdByImg = (ImageView) contentView.findViewById(R.id.event_phone_content_adapter_head);
							TextView createdOnTv = (TextView) contentView.findViewById(R.id.event_phone_content_adapter_CreatedOn);
							AtAndFaceTextView contentTv = (AtAndFaceTextView) contentView.findViewById(R.id.event_phone_content_adapter_Content);
							TextView parentCommentId_CreatedBy = (TextView) contentView.findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);
							LinearLayout attachLayout = (LinearLayout) contentView.findViewById(R.id.event_detail_activity_comment_attach_gridview);
							GridView photoGridview = (GridView) contentView.findViewById(R.id.event_detail_activity_comment_photo_gridview);
							LinearLayout voiceLayout = (LinearLayout) contentView.findViewById(R.id.event_detail_activity_comment_voice_gridview);

							// A row replying to another comment shows "回复给" plus the parent's
							// author. Otherwise the header is blank and createdBy_value is not
							// displayed.
							String createdBy_value = map.get("parentCommentId.createdBy") != null && !map.get("parentCommentId.createdBy").equals("") ? map
									.get("parentCommentId.createdBy") : map.get("createdBy");
							if (map.get("parentCommentId.createdBy") != null && !map.get("parentCommentId.createdBy").equals("")) {
								parentCommentId_CreatedBy.setText("回复给" + createdBy_value);
							} else {
								parentCommentId_CreatedBy.setText("");
							}
							contentTv.setTextColor(getResources().getColor(R.color.deep_dark_gray));
							contentTv.setContentText(content, map.get("sharingAt"));
							// Each media field is a separator-joined list. One leading and one
							// trailing separator are stripped, the value goes through
							// StringUtils.replaceSeparator with "|||", and it is then split on
							// FileDownloader.SEPARATOR_REGEX.
							String voiceUrl = StringUtils.replaceSeparator(trimSeparator(map.get("voiceFileUrl")), "|||");
							String voiceDurations = StringUtils.replaceSeparator(trimSeparator(map.get("voiceDurations")), "|||");
							String photoUrl = StringUtils.replaceSeparator(trimSeparator(map.get("photoFileUrl")), "|||");
							String attachmentFileUrl = StringUtils.replaceSeparator(trimSeparator(map.get("attachmentFileUrl")), "|||");
							String attachmentFileSizes = StringUtils.replaceSeparator(trimSeparator(map.get("attachmentFileSizes")), "|||");
							if (attachmentFileUrl != null && !"".equals(attachmentFileUrl)) {
								attachLayout.setVisibility(View.VISIBLE);
								// URLs and sizes are split in parallel, and showAttachments reads
								// sizes by URL position, so both must hold the same number of
								// entries.
								String[] attachUrls = attachmentFileUrl.split(FileDownloader.SEPARATOR_REGEX);
								String[] attachSizes = attachmentFileSizes.split(FileDownloader.SEPARATOR_REGEX);
								showAttachments(attachUrls, attachSizes, attachLayout);
							} else {
								attachLayout.setVisibility(View.GONE);
							}
							if (photoUrl != null && !"".equals(photoUrl)) {
								photoGridview.setVisibility(View.VISIBLE);
								String[] photoUrls = photoUrl.split(FileDownloader.SEPARATOR_REGEX);
								bindPhotoGrid(photoUrls, photoGridview);
							} else {
								photoGridview.setVisibility(View.GONE);
							}
							if (voiceUrl != null && !"".equals(voiceUrl)) {
								voiceLayout.setVisibility(View.VISIBLE);
								String[] voiceUrls = voiceUrl.split(FileDownloader.SEPARATOR_REGEX);
								// Durations are read by the same index as the URLs, one per voice
								// clip.
								String[] durations = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
								showVoices(voiceUrls, durations, voiceLayout);
							} else {
								voiceLayout.setVisibility(View.GONE);
							}
							// The character at index 10 of createdOn is passed to
							// DateUtils.setDateText, so any non-empty value must be at least 11
							// characters long.
							if (!createdOn.equals("")) {
								DateUtils.setDateText(createdOnTv, createdOn, createdOn.substring(10, 11));
							}
							if (myAvatar != null && !myAvatar.equals("")) {
								loadAvatar(myAvatar, createdByImg);
							} else {
								createdByImg.setImageResource(R.drawable.default_avatar);
							}
						}
					};
					DynamicListViewAdapter adapter = new DynamicListViewAdapter(GenericCommentActivity.this, commentList, "event_phone_content_adapter_",
							R.layout.event_phone_content_adapter, null, null, binder);
					// A tap passes the row's commentId and createdBy-value to the menu, which
					// decides from them whether reply or delete is allowed.
					adapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onItemClick(View parent, Map<String, String> map) {
							String createdBy = map.get("createdBy-value");
							String commentId = map.get("commentId");
							showCommentMenu(commentId, entity, createdBy);
						}
					});
					listView.setAdapter(adapter);
					emptyView.setText(R.string.event_view_graph_activity_empty_comment_info);
					listView.setEmptyView(emptyView);
				}
			}
		});
	}

	/**
	 * Removes at most one separator from each end. With separator S, "SaSbS" becomes "aSb" and
	 * "aSb" stays the same. The end check runs on the original string, but the cut is applied to
	 * the copy that may already have lost its leading separator.
	 */
	private String trimSeparator(String str) {
		String separator = FileDownloader.SEPARATOR;
		String newStr = str;
		if (newStr.startsWith(separator)) {
			newStr = newStr.substring(separator.length());
		}
		if (str.endsWith(separator)) {
			newStr = newStr.substring(0, newStr.length() - separator.length());
		}
		return newStr;
	}

	/**
	 * LinkedHashMap keeps reply ahead of delete in the menu. Delete is listed only when
	 * WiseApplication.getCompanyId() equals the row's createdBy. Clicks are told apart by
	 * comparing the view tag with the same label strings.
	 */
	private void showCommentMenu(final String commentId, final String entityName, final String createdBy) {
		LinkedHashMap<String, String> items = new LinkedHashMap<String, String>();
		items.put(getString(R.string.event_view_graph_activity_edit_reply), getString(R.string.event_view_graph_activity_edit_reply));
		if (WiseApplication.getCompanyId().equals(createdBy)) {
			items.put(getString(R.string.event_view_graph_activity_edit_delete), getString(R.string.event_view_graph_activity_edit_delete));
		}

		MaskFloatMenuBuilder.showCenterMaskFloatMenu(this, 42, items, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_reply))) {
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					// Reply is offered only when the row's createdBy differs from getCompanyId().
					// Otherwise a toast refuses it.
					if (!WiseApplication.getCompanyId().equals(createdBy)) {
						openReplyEditor(commentId);
					} else {
						ToastUtils.show(GenericCommentActivity.this, R.string.not_allow_replay);
					}
				} else if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_delete))) {
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					// Delete needs both the privilege flag from checkPrivileges and a createdBy
					// that matches getCompanyId(). Each check has its own refusal message.
					if (hasCommentPrivilege) {
						if (WiseApplication.getCompanyId().equals(createdBy)) {
							confirmDeleteComment(commentId, entityName);
						} else {
							ToastUtils.show(GenericCommentActivity.this, R.string.not_allow_delete);
						}
					} else {
						ToastUtils.show(GenericCommentActivity.this, R.string.no_privileges);
					}
				}
			}
		});

	}

	/**
	 * On confirmation, posts the delete and reloads the list on any success callback, without
	 * inspecting the response body.
	 */
	private void confirmDeleteComment(final String commentId, final String entityName) {
		Dialog dialog = DialogUtils.createConfirmDialog(this, "确定删除？", null, new View.OnClickListener() {
			public void onClick(View arg0) {
				RequestParams params = new RequestParams();
				params.add("entityName", entityName);
				params.add("entityId", commentId);
				HttpUtils.post("mobileApp/deleteRelatedActivity", params, new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						String Criteria = String.format(" (objectId='%s') order by createdOn asc ", objectId);
						loadComments("Comment", Criteria, fieldNames);
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Opens SendCommentActivity with noComment "no" and the given reply id, or an empty string
	 * when it is null. A result code of 2010 makes onActivityResult reload the list.
	 */
	private void openReplyEditor(String replyId) {
		if (hasCommentPrivilege) {
			Intent intent = new Intent(this, SendCommentActivity.class);
			intent.putExtra("objectId", objectId);
			intent.putExtra("replyId", replyId == null ? "" : replyId);
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", shareFlag);
			startActivityForResult(intent, 2010);
			ActivityTransitions.enter(GenericCommentActivity.this);
		} else {
			ToastUtils.show(this, R.string.no_privileges_show_comment);
		}
	}

	/**
	 * A tapped cell opens the full-size viewer at that position with every URL of the row, so the
	 * user can swipe through them.
	 */
	private void bindPhotoGrid(final String[] photoUrls, GridView gridview) {
		gridview.setAdapter(new EventListPhotoGridViewAdapter(GenericCommentActivity.this, photoUrls));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GenericCommentActivity.this, EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);
				startActivity(intent);
			}
		});

	}

	/**
	 * Clears the layout first, so binding the same row view again does not append duplicates. Each
	 * size is parsed with Long.parseLong, so a missing or non-numeric entry throws.
	 */
	private void showAttachments(String[] urls, String[] sizes, LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
		}
		for (int i = 0; i < urls.length; i++) {
			AttachView aView = new AttachView(this);
			aView.setAttachUrl(urls[i]);
			aView.setFileSize(Long.parseLong(sizes[i]));
			aView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachView view = (AttachView) v;
					downloadAttachment(view.getAttachUrl());
				}
			});
			layout.addView(aView);
		}
	}

	/**
	 * Downloads into the tempAttachment cache. The progress dialog appears on the first progress
	 * callback; on success it is dismissed and cleared before the file is opened. On failure it is
	 * dismissed and a toast is shown.
	 */
	protected void downloadAttachment(String remoteUrl) {
		FileDownloader.download(this, remoteUrl, "tempAttachment", null, new DownloadSuccessCallback() {
			@Override
			public void onSuccess(byte[] fileData, String filePath) {

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				openFile(filePath, true);
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				ToastUtils.show(GenericCommentActivity.this, getString(R.string.download_fail));
			}
		}, new UploadProgressListener() {
			@Override
			public void onProgress(int progress, int totalSize) {
				if (progressDialog == null) {
					progressDialog = DialogUtils.showProgressDialog(GenericCommentActivity.this, false);
				}
			}
		}, false, null);

	}

	protected void openFile(String filePath, boolean open) {
		AttachmentOpener attachmentOpener = new AttachmentOpener(this);
		attachmentOpener.open(this, filePath, open);
	}

	/**
	 * Clears the layout before adding one VoiceView per URL, for the same reason as
	 * showAttachments. Each view plays through loadVoice.
	 */
	private void showVoices(String[] urls, String[] durations, LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
		}
		for (int i = 0; i < urls.length; i++) {
			final VoiceView view = new VoiceView(this);
			view.setVoiceDuration(durations[i]);
			view.setVoiceUrl(urls[i]);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadVoice(view.getVoiceUrl(), view.getIconImg());
				}
			});
			layout.addView(view);
		}
	}

	/**
	 * A cached copy under tempVoice is played directly. Otherwise the clip is downloaded there
	 * first and played from the returned path. The player is created once with the first icon it
	 * sees, while a new ImageCallback is made for each tapped clip's icon.
	 */
	protected void loadVoice(String voiceUrl, ImageView imageView) {
		String localPath = StorageUtils.getCachedFilePath("tempVoice", voiceUrl);
		if (voiceLoader == null) {
			voiceLoader = new VoicePlayer(imageView);
		}
		voiceHolder = new ImageCallback(imageView);

		if (localPath != null) {
			voiceLoader.play(localPath, voiceHolder);
		} else {
			FileDownloader.download(this, voiceUrl, "tempVoice", null, new DownloadSuccessCallback() {
				@Override
				public void onSuccess(byte[] fileData, String filePath) {
					voiceLoader.play(filePath, voiceHolder);
				}
			}, null, null, false, null);
		}
	}

	/**
	 * Uses request code 1. The chosen file comes back with result code 1004 and a "filepath"
	 * extra.
	 */
	private void openLocalFiles() {
		Intent i = new Intent(this, LocalFilesActivity.class);
		i.putExtra("attachParam", "eventAttach");
		startActivityForResult(i, 1);
		ActivityTransitions.enter(GenericCommentActivity.this);
	}

	/**
	 * Offers two entries, local pictures or camera, matched by their label text. The local picker
	 * receives the current paths and URL buffer and returns result 1112. The camera writes to a
	 * timestamped file under DCIM/WisPhoto and returns to request 0.
	 */
	private void showPhotoMenu(View view) {
		popupItems = new ArrayList<String>();
		popupItems.add(getString(R.string.event_activity_upload_localpic));
		popupItems.add(getString(R.string.event_activity_upload_take_pic));
		QuickActionPopup.show(view.getContext(), view, popupItems, null, new com.popup.menu.listener.ItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String tag = popupItems.get(position);
				if (tag.equals(getString(R.string.event_activity_upload_localpic))) {
					Intent intent = new Intent();
					intent.setClass(GenericCommentActivity.this, EventImgFileListActivity.class);
					intent.putStringArrayListExtra("photolists", photoPaths);
					intent.putExtra("photobuffer", photoUrls.toString());
					startActivityForResult(intent, 1111);

				} else if (tag.equals(getString(R.string.event_activity_upload_take_pic))) {
					photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
					String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WisPhoto";
					File pathFile = new File(filePath);
					if (!pathFile.isDirectory()) {
						pathFile.mkdirs();
					}

					// The millisecond timestamp in the name keeps successive shots from
					// overwriting each other.
					File file = new File(pathFile, "wis_" + System.currentTimeMillis() + ".jpg");
					photoUri = Uri.fromFile(file);
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE"); // 调用android自带的照相机
					intent.putExtra("orientation", 0);
					intent.putExtra("output", photoUri);
					startActivityForResult(intent, 0);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// For a file URI the path is read directly and a media-scanner broadcast makes the new
			// photo visible to other apps. Otherwise the second column of the first cursor row is
			// taken as the path.
			if ("file".equals(photoUri.getScheme())) {
				photoPath = photoUri.getPath();
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
			} else {
				Cursor cursor = this.getContentResolver().query(photoUri, null, null, null, null);
				cursor.moveToFirst();
				photoPath = cursor.getString(1);
			}

			// Shows the shot in the viewer with state "newTake". Request 1113 returns 1114 when
			// the user confirms, along with an isOriginal flag.
			Intent intent = new Intent(this, EventBigImgsActivity.class);
			intent.putExtra("photoUrls", new String[] { photoPath });
			intent.putExtra("state", "newTake");
			startActivityForResult(intent, 1113);
		} else if (requestCode == 1113 && resultCode == 1114) {

			boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			// Positions the batch index after the photos already kept. Example: two photos present
			// gives 3; after this add the size is 3, so the first success completes the batch.
			if (photoPaths.size() > 0) {
				uploadIndex = photoPaths.size() + 1;
			}
			if (photoPath != null && !"".equals(photoPath)) {
				File file = new File(photoPath);
				// The size always comes from the original file, even when the compressed copy is
				// uploaded.
				final int fileSize = Long.valueOf(file.length()).intValue();
				// The original path is stored even when a compressed copy is uploaded. Removal
				// uses only list positions, so the paths never need to match the uploaded file.
				photoPaths.add(photoPath);
				if (isOriginal) {
					uploadDone = false;
					uploadFile(photoPath, "photo", true, fileSize, -1);
				} else {
					ImageUtils.compress(photoPath, new File(photoPath).getName(), new ImageUtils.BitmapCallback() {
						@Override
						public void onCompressed(final String newPath) {
							uploadDone = false;
							uploadFile(newPath, "photo", true, fileSize, -1);
						}
					});

				}

			}

		} else if (resultCode == 1112) {

			// The gallery picker returns the full selection, so the existing paths and photo views
			// are cleared and rebuilt from the "files" list. The batch index is computed from the
			// count before clearing.
			boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			if (photoPaths.size() > 0) {
				uploadIndex = photoPaths.size() + 1;
			}
			photoPaths.clear();
			photoContainer.removeViews(0, photoContainer.getChildCount());

			ArrayList<String> files = data.getStringArrayListExtra("files");
			if (files.size() > 0) {

				// This dialog is dismissed when the batch finishes, when an upload fails, or on
				// the first upload progress callback.
				DialogUtils.createLoadingDialog(this).show();
				photoLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < files.size(); i++) {
					final String newPath = files.get(i);
					if (newPath != null && !"".equals(newPath)) {
						File file = new File(newPath);
						photoPaths.add(newPath);
						// Existing local files are uploaded, compressed unless isOriginal is set.
						// A path with no local file is shown as an image URL without uploading.
						if (file.exists()) {
							uploadDone = false;
							final int fileSize = Long.valueOf(new File(newPath).length()).intValue();
							if (isOriginal) {
								uploadFile(newPath, "photo", true, fileSize, -1);
							} else {
								ImageUtils.compress(newPath, new File(newPath).getName(), new ImageUtils.BitmapCallback() {
									@Override
									public void onCompressed(final String newPath) {
										uploadFile(newPath, "photo", true, fileSize, -1);
									}
								});
							}
						} else {
							addPhotoView(photoContainer, newPath, "fileUri");
						}
					}

				}

			} else {
				photoLayout.setVisibility(View.GONE);
			}

		}

		// Rejects duplicates, empty files, and files of 1024*1024*50 = 52,428,800 bytes or more.
		// Example: a 10 MB file of 10,485,760 bytes is accepted and starts uploading at once
		// through addAttachView.
		if (resultCode == 1004) {
			String filePath = data.getStringExtra("filepath");
			if (filePath != null && !"".equals(filePath)) {
				if (!attachPaths.contains(filePath)) {
					File file = new File(filePath);
					long liu = file.length();
					if (liu < 1024 * 1024 * 50) {
						if (file.length() < 1) {
							ToastUtils.show(GenericCommentActivity.this, R.string.not_upload_an_empty_file);
							return;
						}
						String filesize = String.valueOf(Long.valueOf(file.length()).intValue());
						addAttachView(attachContainer, filePath, filesize, "localAttachPath");
					} else {
						ToastUtils.show(GenericCommentActivity.this, R.string.file_size_is_not_greater_than_50MB);

					}
				} else {
					ToastUtils.show(GenericCommentActivity.this, R.string.attach_is_repeat_upload);
				}

			}

		} else if (requestCode == 1019 && resultCode == 1100) {
			// Snapshots of the previous names let the new selection be compared with the old one.
			ArrayList<String> displayNames_ = new ArrayList<String>();
			ArrayList<String> bizUnitNames_ = new ArrayList<String>();
			ArrayList<String> roleNames_ = new ArrayList<String>();
			ArrayList<String> temp_Names_display = new ArrayList<String>();
			ArrayList<String> temp_Names_bizUnit = new ArrayList<String>();
			ArrayList<String> temp_Names_role = new ArrayList<String>();

			if (displayNames != null) {
				displayNames_.addAll(displayNames);
			}
			if (bizUnitNames != null) {
				bizUnitNames_.addAll(bizUnitNames);
			}
			if (roleNames != null) {
				roleNames_.addAll(roleNames);
			}

			StringBuffer sb = new StringBuffer();
			sb.delete(0, sb.length());
			userIds = data.getStringArrayListExtra("userIdsList");
			displayNames = data.getStringArrayListExtra("displayNameList");
			shareAllUser = data.getStringExtra("shareAllUser");
			// A non-empty shareAllUser is written as "@value " at the front of the appended text.
			// Otherwise it is stored as an empty string.
			if (shareAllUser != null && !"".equals(shareAllUser)) {
				sb.append("@" + shareAllUser + " ");
			} else {
				shareAllUser = "";
			}

			// Only names that are new in this selection are appended. Example: old [A, B] and new
			// [B, C] leave [C], so "@C " is added.
			if (displayNames != null) {
				temp_Names_display.addAll(displayNames);
			}
			if (displayNames_ != null) {
				temp_Names_display.removeAll(displayNames_);
			}
			if (temp_Names_display.size() > 0) {
				for (String temp_name : temp_Names_display) {
					sb.append("@" + temp_name + " ");
				}
			}

			bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
			bizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
			if (bizUnitNames != null) {
				temp_Names_bizUnit.addAll(bizUnitNames);
			}
			if (bizUnitNames_ != null) {
				temp_Names_bizUnit.removeAll(bizUnitNames_);
			}
			if (temp_Names_bizUnit.size() > 0) {
				for (String temp_name : temp_Names_bizUnit) {
					sb.append("@" + temp_name + " ");
				}
			}

			roleIds = data.getStringArrayListExtra("roleIdsList");
			roleNames = data.getStringArrayListExtra("roleNameList");
			if (roleNames != null) {
				temp_Names_role.addAll(roleNames);
			}
			if (roleNames_ != null) {
				temp_Names_role.removeAll(roleNames_);
			}
			if (temp_Names_role.size() > 0) {
				for (String temp_name : temp_Names_role) {
					sb.append("@" + temp_name + " ");
				}
			}

			// After appending, tokens for names that were dropped are removed. Continuing the
			// example, [A, B] minus [B, C] leaves [A], so every "@A " is stripped from the text.
			// The same is done for business units and roles.
			String newContent = commentEdit.getText().toString() + sb.toString();

			displayNames_.removeAll(displayNames);
			for (int i = 0; i < displayNames_.size(); i++) {
				newContent = newContent.replace("@" + displayNames_.get(i) + " ", "");
			}

			bizUnitNames_.removeAll(bizUnitNames);
			for (int i = 0; i < bizUnitNames_.size(); i++) {
				newContent = newContent.replace("@" + bizUnitNames_.get(i) + " ", "");
			}

			roleNames_.removeAll(roleNames);
			for (int i = 0; i < roleNames_.size(); i++) {
				newContent = newContent.replace("@" + roleNames_.get(i) + " ", "");
			}

			// The text goes through EmojiManager so emoji codes render in the box, and the cursor
			// is moved to the end.
			commentEdit.setText(EmojiManager.getInstance().toEmojiText(this, newContent));
			commentEdit.setSelection(commentEdit.getText().length());

		} else if (resultCode == 2010) {
			String Criteria = String.format(" (objectId='%s') order by createdOn asc ", objectId);
			loadComments("Comment", Criteria, fieldNames);
		}

	}

	/**
	 * Counters are raised before the request, so sendComment blocks at once. A photo success
	 * appends its URL, adds a thumbnail and advances the batch index; a file or voice success only
	 * appends its URL. A failure decrements the count, hides the bar and reports once per batch.
	 */
	private void uploadFile(final String newPath, final String fileType, final boolean isOriginal, final int fileSize, final int audioDuration) {
		uploading = true;
		pendingUploads++;
		FileDownloader.upload(this, newPath, new UploadSuccessListener() {

			@Override
			public void onSuccess(String localPath, String remoteUrl) {
				pendingUploads--;
				if (fileType.equals("photo")) {
					addUploadedFile(photoLayout, remoteUrl, photoUrls);
					addPhotoView(photoContainer, remoteUrl, "fileUri");
					Log.i("TAG", uploadIndex + "=======" + photoPaths.size());
					if (uploadIndex < photoPaths.size()) {
						uploadIndex++;
					} else {
						uploadDone = true;
						ToastUtils.show(GenericCommentActivity.this, getString(R.string.upload_success));
						DialogUtils.dismissLoadingDialog();
						uploading = false;
					}

				} else if (fileType.equals("file")) {
					addUploadedFile(attachLayout, remoteUrl, attachmentUrls);
				} else if (fileType.equals("voice")) {
					addUploadedFile(voiceLayout, remoteUrl, voiceUrls);
				}
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				pendingUploads--;
				progressBar.setVisibility(View.GONE);
				if (uploading) {
					ToastUtils.show(GenericCommentActivity.this, getString(R.string.upload_fail));
					DialogUtils.dismissLoadingDialog();
					uploading = false;
					uploadDone = true;
				}
			}
		}, new UploadProgressListener() {
			@Override
			public void onProgress(int progress, int totalSize) {
				// Converts bytes to a percentage. Example: 512 of 2048 gives 25. Every progress
				// callback also dismisses the loading dialog.
				int result = progress * 100 / totalSize;
				updateProgress(result, totalSize);
				DialogUtils.dismissLoadingDialog();
			}
		}, isOriginal, fileSize, audioDuration);

	}

	/**
	 * Shows the bar only while the first argument is below the second. uploadFile passes a 0–100
	 * percentage and the byte total, so with 25 and 2048 the bar shows at 25.
	 */
	public void updateProgress(int progress, int totalSize) {
		if (progress < totalSize) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}

	/**
	 * An empty URL is ignored. Otherwise the URL is appended with a trailing separator, so "u1S"
	 * becomes "u1Su2S", and the section is shown while the bar is hidden.
	 */
	private void addUploadedFile(LinearLayout layout, String fileUrl, StringBuffer buffer) {

		if (fileUrl != null && !fileUrl.equals("")) {
			layout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			buffer.append(fileUrl + FileDownloader.SEPARATOR);
		}

	}

	/**
	 * "localFilePath" decodes a bitmap bounded by 480×800. "fileUri" loads the image from its URL.
	 * Any other type leaves the view without an image. The delete listener captures the current
	 * photoPaths and photoUrls instances.
	 */
	protected void addPhotoView(LinearLayout container, String photoPath, String type) {
		PhotoView photoView = new PhotoView(this);
		if (type.equals("localFilePath")) {
			photoView.setImageBitmap(ImageUtils.decodeBitmap(photoPath, 480, 800));
		} else if (type.equals("fileUri")) {
			photoView.setImageUrl(photoPath);
		}
		photoView.setOnDeleteClickListener(new RemoveItemListener(container, photoPaths, photoUrls, photoLayout, null));
		container.addView(photoView);

	}

	/**
	 * The path is recorded before the upload starts, so its list position matches the view added
	 * below. Only "localAttachPath" triggers an upload, and the size string must parse as an int.
	 */
	protected void addAttachView(LinearLayout container, String attachPath, String filesize, String type) {
		attachPaths.add(attachPath);
		AttachView attachView = new AttachView(this);
		attachView.setDeleteVisible(true);
		int fileSize = Integer.parseInt(filesize);
		attachView.setAttachUrl(attachPath);
		attachView.setFileSize(fileSize);
		if (type.equals("localAttachPath")) {
			uploadFile(attachPath, "file", false, fileSize, -1);
		}
		attachView.setDeleteOnClickListener(new RemoveItemListener(container, attachPaths, attachmentUrls, attachLayout, null));
		container.addView(attachView);
	}

	/**
	 * Keeps a container's views, path list and URL buffer in step by position. Example: with three
	 * items, deleting the middle one removes index 1 from the view, the list and the buffer. When
	 * the list empties, the surrounding section is hidden.
	 */
	class RemoveItemListener implements View.OnClickListener {

		private LinearLayout layout;
		private ArrayList<String> items;
		private StringBuffer buffer;
		private LinearLayout parentLayout;

		RemoveItemListener(LinearLayout layout, ArrayList<String> items, StringBuffer buffer, LinearLayout parentLayout, ImageView view) {
			this.layout = layout;
			this.items = items;
			this.buffer = buffer;
			this.parentLayout = parentLayout;
		}

		public void onClick(View v) {
			// The delete button is expected to sit two levels below the item view, whose index in
			// the container is the shared position.
			View parent = (View) v.getParent().getParent();
			int index = layout.indexOfChild(parent);
			layout.removeViewAt(index);
			items.remove(index);
			if (items.size() == 0) {
				parentLayout.setVisibility(View.GONE);
			}
			removeItem(index, buffer);

		}
	}

	/**
	 * Rebuilds the buffer without one entry. Example: "aSbScS" splits into [a, b, c] because
	 * Java's split drops the trailing empty piece; removing index 1 gives "aScS".
	 */
	private void removeItem(int index, StringBuffer sb) {
		String[] temp = sb.toString().split(FileDownloader.SEPARATOR_REGEX);
		sb.delete(0, sb.length());
		for (int i = 0; i < temp.length; i++) {
			if (i != index) {
				sb.append(temp[i]).append(FileDownloader.SEPARATOR);
			}
		}
	}

	/**
	 * The view is tagged with FileDownloader's cache key for the URL before ImageLoader loads into
	 * it. The default avatar serves as both placeholder and error image.
	 */
	private void loadAvatar(String remoteUrl, ImageView imageView) {
		if (remoteUrl != null && !"".equals(remoteUrl)) {
			imageView.setTag(FileDownloader.getCacheKey(remoteUrl));
			ImageLoader.loadImage(this, imageView, remoteUrl, R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			imageView.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * While recording, everything except ACTION_UP is consumed, so other views cannot react while
	 * the voice tool holds the gesture. On ACTION_DOWN outside bottomLayout, an open voice tool is
	 * closed first, then an open emoji panel, and the touch is consumed so it does not also reach
	 * the view beneath.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (recording && MotionEvent.ACTION_UP != ev.getAction()) {
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			boolean inRangeOfView = TouchUtils.isInRangeOfView(bottomLayout, ev);
			if (!inRangeOfView && voiceTool.getVisibility() == View.VISIBLE) {
				voiceTool.setVisibility(View.GONE);
				return true;
			}

			if (!inRangeOfView && emojiWidget.getVisibility() == View.VISIBLE) {
				emojiWidget.setVisibility(View.GONE);
				return true;
			}
			Log.i("TAG", "inRangeOfView---" + inRangeOfView);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The recorded name is resolved under the storage root's temp folder. At most three clips are
	 * kept, so a fourth gets a toast and is not added or uploaded.
	 */
	private void addVoice(String voiceUrl, String audioDuration) {
		String filePath = StorageUtils.getRootPath() + File.separator + "temp" + File.separator + voiceUrl;
		if (filePath != null && !"".equals(filePath)) {
			if (voicePaths.size() < 3) {
				voicePaths.add(filePath);
				addVoiceView(voiceContainer, filePath, audioDuration);
			} else {
				ToastUtils.show(GenericCommentActivity.this, R.string.attach_is_full);
			}

		}

	}

	/**
	 * The upload starts immediately with the file size and a duration parsed as an int, so
	 * audioDuration must be a numeric string. The view is appended at the end, keeping its
	 * position aligned with voicePaths.
	 */
	private void addVoiceView(LinearLayout container, String voicePath, String audioDuration) {
		VoiceView voiceView = new VoiceView(this);
		voiceView.setVoiceDuration(audioDuration);
		int filesize = Long.valueOf(new File(voicePath).length()).intValue();
		int duration = Integer.parseInt(audioDuration);
		uploadFile(voicePath, "voice", false, filesize, duration);
		voiceView.setOnClickListener(new VoiceClickListener(voicePath, voiceView.getIconImg()));
		voiceView.setDeleteOnClickListener(new RemoveItemListener(voiceContainer, voicePaths, voiceUrls, voiceLayout, null));
		container.addView(voiceView, container.getChildCount());
	}

	/**
	 * Plays a clip from its local file. Each tap builds a new player and callback bound to that
	 * clip's icon, replacing the shared ones used by loadVoice.
	 */
	class VoiceClickListener implements View.OnClickListener {

		private String path = null;
		private ImageView icon;

		public VoiceClickListener(String path, ImageView icon) {
			this.path = path;
			this.icon = icon;
		}

		public void onClick(View v) {
			voiceLoader = new VoicePlayer(icon);
			voiceHolder = new ImageCallback(icon);
			voiceLoader.play(path, voiceHolder);
		}
	}

	/**
	 * Does nothing when the window's soft-input mode is exactly STATE_HIDDEN, or when no view has
	 * focus to supply a window token.
	 */
	private void hideKeyboard() {
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Closes both input panels, so the activity is not left with one open when the user returns.
	 */
	protected void onPause() {
		super.onPause();
		voiceTool.setVisibility(View.GONE);
		emojiWidget.setVisibility(View.GONE);
	}
}
