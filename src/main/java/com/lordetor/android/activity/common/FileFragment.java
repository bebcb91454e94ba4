/*
 * Shows a two-tab file browser: a knowledge base of folders and documents, and a flat list of
 * attachments, loaded page by page from mobileApp/queryListView. Startup runs in a fixed order:
 * onAttach stores the host activity, onCreateView binds views and shows a loading dialog, and
 * onActivityCreated asks the server for privileges. Only that response calls initListeners, which
 * seeds the folder stack with the root id and loads the first listing. Every listing is written
 * into eight parallel item lists that the inner adapter reads by position, so each load, refresh,
 * page and delete must keep them equal in length. The adapter's row listeners drive selection, the
 * toolbar actions and navigation through onItemClick, which pushes and pops folderStack, while
 * currentMode and the tab underline decide which query a refresh, page load or returned upload
 * repeats.
 */
package com.lordetor.android.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.JsonUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 知识库模块主界面
 */
public class FileFragment extends Fragment implements XListView.XListViewListener {
	/**
	 * Set in onAttach, which the framework calls before onCreateView, so the dialogs and toasts
	 * built later in this class can use it as their context.
	 */
	private FileActivity fileActivity;
	private ImageView backButton;
	private TextView titleText;
	private ImageView searchButton;
	private ImageView createButton;
	private TextView knowledgeBaseTab;
	private TextView accessoryTab;
	private RelativeLayout knowledgeLayout;
	private RelativeLayout accessoryLayout;
	private TextView knowledgeBaseUnderline;
	private TextView accessoryUnderline;
	private XListView fileListView;
	private LinearLayout uploadFileLayout;
	private LinearLayout createFolderLayout;
	/**
	 * Parallel lists: index i of each describes the same row, and the adapter reads them by
	 * position, so every add or remove must touch all eight together. itemUrls holds a folder's
	 * parent value or a document's file url, itemIds a folder's id or a document's folder value,
	 * and itemSizes uses -1 for rows that show no size.
	 */
	private ArrayList<String> itemNames = new ArrayList<String>();
	private ArrayList<String> itemIds = new ArrayList<String>();
	private ArrayList<String> itemUrls = new ArrayList<String>();
	private ArrayList<String> itemCreators = new ArrayList<String>();
	private ArrayList<String> itemTypes = new ArrayList<String>();
	private ArrayList<String> itemDates = new ArrayList<String>();
	private ArrayList<Integer> itemSizes = new ArrayList<Integer>();
	private LinearLayout renameLayout;
	private LinearLayout downloadLayout;
	private LinearLayout deleteLayout;
	private LinearLayout moveLayout;
	/**
	 * Folder whose listing the knowledge tab shows; onItemClick and createFolder move it, and the
	 * create-folder dialog uses it as the new folder's parent.
	 */
	private String currentFolderId;
	/**
	 * folderStack[0] is the root id added by initListeners and folderStackIndex points at the last
	 * entry. Entering a folder inserts at index+1 and increments; going back removes at index and
	 * decrements. After root, then A, then B the stack is [root, A, B] with index 2.
	 */
	private int folderStackIndex = 0;
	private ArrayList<String> folderStack = new ArrayList<String>();
	private FileFragmentFolderListAdapter folderAdapter;
	private View operationToolbar;
	private View accessoryToolbar;
	private LinearLayout moveButtonsLayout;
	private TextView moveOkButton;
	private TextView moveCancelButton;
	private EditText renameEdit;
	/**
	 * Single-row selection keyed by list position. Each new adapter writes false for its rows and
	 * getView unboxes the entry for its position, so every shown row needs an entry here.
	 */
	private Map<Integer, Boolean> selectedStates = new HashMap<Integer, Boolean>();
	/**
	 * Holds knowledgeBaseLabel or attachmentLabel; getView, onLoadMore and onRefresh compare it
	 * with equals to choose the query and the row layout.
	 */
	private String currentMode;
	private int selectedPosition = -1;
	/**
	 * Folder rows from the last loadFolder response; onRefresh rebuilds the folder part of the
	 * list from these without asking the server again.
	 */
	private List<Map<String, String>> folderEntries = new ArrayList<Map<String, String>>();
	private String selectedFileName;
	private ArrayList<String> itemObjectIds = new ArrayList<String>();
	private LinearLayout accessoryDownloadLayout;
	private LinearLayout accessoryRecordLayout;
	/**
	 * Kept after loadFolder and loadAttachments so onLoadMore and onRefresh can resend the same
	 * query with only firstResult changed; each stays null until its first load has run.
	 */
	private RequestParams documentParams;
	private RequestParams attachmentParams;
	private int pendingCount = 0;
	/**
	 * Offset of the last page asked for. Loads and refreshes reset it to 0 and onLoadMore adds
	 * pageSize, giving 0, 20, 40 with the size of 20.
	 */
	private int pageOffset = 0;
	private int pageSize = 20;
	/**
	 * onLoadMore and onRefresh post their work through this handler with a 2000 ms delay.
	 */
	private Handler handler = new Handler();
	/**
	 * Each flag stays false, the Java default, until the checkPrivileges response sets it; the
	 * upload and create options and the rename, move and delete actions check them before acting.
	 */
	private boolean canCreateFolder;
	private boolean canReadFolder;
	private boolean canWriteFolder;
	private boolean canDeleteFolder;
	private boolean canUploadDocument;
	private boolean canReadDocument;
	private boolean canWriteDocument;
	private boolean canDeleteDocument;

	/**
	 * Binds the screen's widgets, turns on pull-to-refresh and load-more with this fragment as
	 * their listener, hides both toolbars until a row is selected, and shows a loading dialog
	 * before returning the layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstartState) {
		View layout = inflater.inflate(R.layout.file_fragment, null);
		backButton = (ImageView) layout
				.findViewById(R.id.file_fragment_back_btn);
		titleText = (TextView) layout
				.findViewById(R.id.file_fragment_entity_name);
		searchButton = (ImageView) layout
				.findViewById(R.id.file_fragment_search_btn);
		createButton = (ImageView) layout
				.findViewById(R.id.file_fragment_create_btn);
		knowledgeBaseTab = (TextView) layout
				.findViewById(R.id.file_fragment_knowledge_base);
		accessoryTab = (TextView) layout
				.findViewById(R.id.file_fragment_accessory);
		knowledgeBaseUnderline = (TextView) layout
				.findViewById(R.id.file_fragment_knowledge_base_underline);
		accessoryUnderline = (TextView) layout
				.findViewById(R.id.file_fragment_accessory_underline);
		fileListView = (XListView) layout
				.findViewById(R.id.file_fragment_file_list);
		// The list calls this fragment's onRefresh and onLoadMore for these two gestures.
		fileListView.setPullRefreshEnable(true);
		fileListView.setPullLoadEnable(true);
		fileListView.setXListViewListener(this);
		renameLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_operation_layout_view_rename);
		downloadLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_operation_layout_view_download);
		deleteLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_operation_layout_view_delete);
		moveLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_operation_layout_view_remove);
		operationToolbar = layout
				.findViewById(R.id.file_fragment_operation_layout_view_toolbar);
		accessoryToolbar = layout
				.findViewById(R.id.file_fragment_accessory_operation_layout_view_toolbar);
		moveButtonsLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_movebtns);
		moveOkButton = (TextView) layout
				.findViewById(R.id.file_fragment_moveok);
		moveCancelButton = (TextView) layout
				.findViewById(R.id.file_fragment_movecancle);
		accessoryDownloadLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_accessory_operation_layout_view_download);
		accessoryRecordLayout = (LinearLayout) layout
				.findViewById(R.id.file_fragment_accessory_operation_layout_view_original_record);
		knowledgeLayout = (RelativeLayout) layout
				.findViewById(R.id.file_knowledge);
		accessoryLayout = (RelativeLayout) layout
				.findViewById(R.id.file_extra);
		// INVISIBLE keeps the toolbars' space in the layout while hiding them.
		operationToolbar.setVisibility(View.INVISIBLE);
		accessoryToolbar.setVisibility(View.INVISIBLE);
		// The dialog is not kept in a field; the fragment closes loading dialogs through
		// DialogUtils.dismissLoadingDialog, which the first document response in loadFolder calls.
		Dialog dialog = DialogUtils.createLoadingDialog(fileActivity);
		dialog.show();
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a FileActivity; any other activity throws
		// ClassCastException here.
		fileActivity = (FileActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Search and back are wired at once; the tab and create buttons are wired later by
		// initListeners, once the privilege response arrives.
		loadPrivileges();
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileFragmentFileSearchActivity.class);
				getActivity().startActivity(intent);
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fileActivity.finish();
			}
		});
	}

	/**
	 * Posts the privilege codes to mobileApp/checkPrivileges and, on success, sets the eight can*
	 * flags and calls initListeners. initListeners is called from nowhere else in this class, so
	 * without a successful response the tabs, the create button and the first listing are not set
	 * up.
	 */
	public void loadPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_FOLDER.getCode());
		pCodeList.add(Privileges.READ_FOLDER.getCode());
		pCodeList.add(Privileges.WRITE_FOLDER.getCode());
		pCodeList.add(Privileges.DELETE_FOLDER.getCode());
		pCodeList.add(Privileges.CREATE_DOCUMENT.getCode());
		pCodeList.add(Privileges.READ_DOCUMENT.getCode());
		pCodeList.add(Privileges.WRITE_DOCUMENT.getCode());
		pCodeList.add(Privileges.DELETE_DOCUMENT.getCode());
		RequestParams params = new RequestParams();
		// The codes travel as one JSON array string under pCodeList.
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The keys are read here as literal numbers; a code missing from the response counts as
				// not held.
				Map<Integer, Boolean> map = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
				});
				canCreateFolder = Boolean.TRUE.equals(map.get(4201));
				canReadFolder = Boolean.TRUE.equals(map.get(4202));
				canWriteFolder = Boolean.TRUE.equals(map.get(4203));
				canDeleteFolder = Boolean.TRUE.equals(map.get(4204));
				canUploadDocument = Boolean.TRUE.equals(map.get(4301));
				canReadDocument = Boolean.TRUE.equals(map.get(4302));
				canWriteDocument = Boolean.TRUE.equals(map.get(4303));
				canDeleteDocument = Boolean.TRUE.equals(map.get(4304));
				// Called after the flags are set, so nothing wired by initListeners can read them
				// before the response.
				initListeners();
			}
		});
	}

	/**
	 * Sets up the knowledge tab as the start state: pushes the root id, shows the tab underline,
	 * loads the root listing, sets the mode and wires the tab and create buttons. It appends to
	 * folderStack each time it runs, so it relies on being called once.
	 */
	public void initListeners() {
		// This literal becomes folderStack[0]; loadFolder, onItemClick and onRefresh treat an id
		// equal to it as the root, where no back row is shown.
		folderStack.add("009-000000000000000000000000000000000000");
		currentFolderId = folderStack.get(folderStackIndex);
		knowledgeTabBackground = (GradientDrawable) FileFragment.this
				.getResources().getDrawable(
						R.drawable.share_to_custom_email_bg_shape);
		accessoryTabBackground = (GradientDrawable) FileFragment.this
				.getResources().getDrawable(
						R.drawable.share_to_custom_msg_bg_shape);
		showKnowledgeTab();
		loadFolder(currentFolderId);
		// Set after loadFolder starts, but the listing arrives asynchronously, so getView sees
		// this value by the time rows are drawn.
		currentMode = knowledgeBaseLabel;
		accessoryLayout.setOnClickListener(new AccessoryButtonClickListener());
		knowledgeLayout.setOnClickListener(new KnowledgeButtonClickListener());
		createButton.setOnClickListener(new CreateButtonClickListener());
	}

	/**
	 * Switches to the attachments tab: shows its underline and title, hides both toolbars, loads
	 * attachments and replaces the create button's listener with one that only shows a toast
	 * saying the attachment list cannot create or upload.
	 */
	class AccessoryButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			showAccessoryTab();
			titleText.setText(attachmentLabel);
			currentMode = attachmentLabel;
			operationToolbar.setVisibility(View.INVISIBLE);
			accessoryToolbar.setVisibility(View.INVISIBLE);
			loadAttachments();
			createButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					Toast.makeText(fileActivity, "附件列表无法新建或上传", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * Switches back to the knowledge tab and reloads currentFolderId, so the user returns to the
	 * folder last opened rather than the root, then restores the create dialog listener.
	 */
	class KnowledgeButtonClickListener implements View.OnClickListener {
		public void onClick(View arg0) {
			showKnowledgeTab();
			titleText.setText(knowledgeBaseLabel);
			currentMode = knowledgeBaseLabel;
			operationToolbar.setVisibility(View.INVISIBLE);
			accessoryToolbar.setVisibility(View.INVISIBLE);
			loadFolder(currentFolderId);
			createButton.setOnClickListener(new CreateButtonClickListener());
		}

	}

	/**
	 * Handles a tap on a row. A row counts as a folder when its name has no dot, or has a dot and
	 * its type is "f"; folders are entered or left through folderStack, and other rows are opened
	 * by type. For example "Plans" with any type, or "v1.2" with type "f", takes the folder
	 * branch, while "a.pdf" with type "doc" opens the file.
	 */
	public void onItemClick(String fileUrl, String fileFullName, String type, String folderId, int position) {
		if (!fileFullName.contains(".") || fileFullName.contains(".")
				&& "f".equals(type)) {
			// A folder whose parent value equals the root id is entered directly; this test runs
			// before the position test below.
			if (fileUrl.equals(folderStack.get(0))) {
				currentFolderId = folderId;
				loadFolder(currentFolderId);
				folderStack.add(folderStackIndex + 1, currentFolderId);
				folderStackIndex++;
			} else {
				// The back row sits at position 0. It is added with a null url, which its TextView
				// shows as empty text, so the adapter passes "" here; that fails the root test
				// above and lands in this branch.
				if (position == 0) {
					if (fileFullName.equals("返回上一目录")) {
						// Going up reads the entry below the top of the stack: with [root, A, B]
						// and index 2 it loads A, then removes B so the index drops to 1.
						currentFolderId = folderStack.get(folderStackIndex - 1);
						// The underline marks the active tab, so a back tap while the attachments
						// tab is showing reloads attachments instead of a folder.
						if (accessoryUnderline.getVisibility() == View.VISIBLE) {
							loadAttachments();
						} else {
							loadFolder(currentFolderId);
						}
						folderStack.remove(folderStackIndex);
						folderStackIndex--;
					} else if (fileFullName.equals("返回根目录")) {
						// Loads the root listing without changing folderStack, folderStackIndex or
						// currentFolderId.
						loadFolder(folderStack.get(0));
					}
				} else {
					// Any other folder row is entered and pushed just above the current stack
					// index.
					currentFolderId = folderId;
					loadFolder(currentFolderId);
					folderStack.add(folderStackIndex + 1, currentFolderId);
					folderStackIndex++;
				}
			}
		} else {
			// For files the row's url is passed as the name to fetch. Photos use the tempPhoto
			// cache folder and are flagged as photos, voice files use tempVoice, and all other
			// types use tempAttachment.
			if (type.equals("photo")) {
				openOrDownload("tempPhoto", fileUrl, true);
			} else if (type.equals("voice")) {
				openOrDownload("tempVoice", fileUrl, false);
			} else {
				openOrDownload("tempAttachment", fileUrl, false);
			}
		}
	}

	/**
	 * Opens a cached copy when StorageUtils returns a path, otherwise downloads. A cached file
	 * whose type is PowerPoint, Excel, PDF or Word goes through downloadFile again; openFile hands
	 * these types to FileShowActivity with FileDownloader.crmParam rather than the file path.
	 */
	private void openOrDownload(String folderId, String fullFileName, Boolean isPhoto) {
		String localFilePath = StorageUtils.getCachedFilePath(folderId, fullFileName);
		if (localFilePath == null) {
			downloadFile(folderId, fullFileName, isPhoto);
		} else {
			final File file = new File(localFilePath);
			String mimeType = getMimeType(file);
			if ("application/vnd.ms-powerpoint".equals(mimeType) || "application/vnd.ms-excel".equals(mimeType) || "application/pdf".equals(mimeType)
					|| "application/msword".equals(mimeType)) {
				downloadFile(folderId, fullFileName, isPhoto);
			} else {
				openFile(file);
			}
		}
	}

	/**
	 * Shows a loading dialog and downloads through FileDownloader into the given cache folder. On
	 * success it dismisses the dialog and opens the saved file at the path the callback reports;
	 * on failure it dismisses and shows a toast. Progress reports are ignored.
	 */
	private void downloadFile(String folderId, String fullFileName, Boolean isPhoto) {
		DialogUtils.createLoadingDialog(fileActivity).show();
		FileDownloader.download(fileActivity, fullFileName, folderId, null, new DownloadSuccessCallback() {
			@Override
			public void onSuccess(byte[] fileData, String localFilePath) {
				DialogUtils.dismissLoadingDialog();
				File file = new File(localFilePath);
				openFile(file);
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.dismissLoadingDialog();
				Toast.makeText(fileActivity, "文件加载失败-_-!", Toast.LENGTH_SHORT).show();
			}
		}, new UploadProgressListener() {

			@Override
			public void onProgress(int progress, int total) {

			}
		}, isPhoto, null);
	}

	/**
	 * Tab titles. currentMode is set to one of these two strings and compared against them, so
	 * changing a label changes both the title text and every mode check.
	 */
	private GradientDrawable knowledgeTabBackground;
	private GradientDrawable accessoryTabBackground;
	private String knowledgeBaseLabel = "知识库";
	private String attachmentLabel = "附件";

	private void showKnowledgeTab() {
		// 显示知识库
		knowledgeBaseUnderline.setVisibility(View.VISIBLE);
		// 隐藏附件
		accessoryUnderline.setVisibility(View.INVISIBLE);
	}

	private void showAccessoryTab() {
		// 隐藏知识库
		knowledgeBaseUnderline.setVisibility(View.INVISIBLE);
		// 显示附件
		accessoryUnderline.setVisibility(View.VISIBLE);
	}

	/**
	 * Create button listener for the knowledge tab; the privilege checks happen inside the dialog
	 * it opens.
	 */
	class CreateButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showUploadDialog();
		}
	}

	/**
	 * Loads a 50-by-50 thumbnail for an image row, built from the access token, company name and
	 * file url, with the default avatar as both placeholder and error image. An empty or null url
	 * leaves whatever icon the view already shows.
	 */
	private void loadThumbnail(String fileUrl, ImageView iconView) {
		if (!"".equals(fileUrl) && fileUrl != null) {
			// 加载微缩图
			String thumbnailUrl = FileDownloader.buildImageUrl(
					WiseApplication.getAccessToken(),
					WiseApplication.getCompanyName(), fileUrl, "w50h50");
			// 显示图片
			ImageLoader.loadImage(fileActivity, iconView, thumbnailUrl,
					R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	/**
	 * Loads a folder in two chained requests: first its subfolders, then the first page of its
	 * documents. The folder callback clears and refills the item lists, the document callback
	 * appends to them and builds a new adapter, so documents always follow folders. The list stays
	 * as it was if either response is empty.
	 */
	public void loadFolder(final String parentFolderId) {
		RequestParams params = new RequestParams();
		// Subfolders are fetched once with at most 50 rows; load-more pages only the documents.
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(50));
		params.put("entityName", "Folder");
		params.put("fieldNames", "folderName@@@parentFolderId@@@folderId@@@createdBy@@@createdOn");
		// quoteLiteral doubles single quotes so an id containing one stays inside the quoted
		// criteria value.
		params.put("criteria", String.format("parentFolderId = '%s' order by folderName", quoteLiteral(parentFolderId)));
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				if (!JsonUtils.isEmpty(responseString)) {
					LogUtils.log("folders", "" + responseString);
					DynamicListViewJsonEntity listViewEntity = JsonUtils.toDynamicListViewEntity(responseString);
					folderEntries = listViewEntity.getData();
					// Cleared only after a non-empty response, so a failed request keeps the
					// previous rows on screen.
					itemNames.clear();
					itemUrls.clear();
					itemIds.clear();
					itemCreators.clear();
					itemTypes.clear();
					itemDates.clear();
					itemSizes.clear();
					itemObjectIds.clear();
					// Every level below the root gets a back row at position 0, with size -1 so no
					// size is shown and the string "null" as its object id.
					if (!parentFolderId.equals(folderStack.get(0))) {
						itemNames.add("返回上一目录");
						itemUrls.add(null);
						itemIds.add(null);
						itemCreators.add(null);
						itemTypes.add(null);
						itemDates.add(null);
						itemSizes.add(-1);
						itemObjectIds.add("null");
					}
					for (int i = 0; i < folderEntries.size(); i++) {
						itemNames.add(folderEntries.get(i).get("folderName"));
						// Folder rows store their parent value in the url list; onItemClick
						// compares it with the root id.
						itemUrls.add(folderEntries.get(i).get("parentFolderId-value"));
						itemIds.add(folderEntries.get(i).get("folderId"));
						itemCreators.add(folderEntries.get(i).get("createdBy"));
						// "f" marks a folder row for the adapter's icon choice, onItemClick and
						// the toolbar actions.
						itemTypes.add("f");
						// Dates keep characters 5 to 9 of createdOn, so a value shaped yyyy-MM-dd
						// HH:mm keeps MM-dd. A non-empty value shorter than ten characters throws
						// StringIndexOutOfBoundsException.
						if (folderEntries.get(i).get("createdOn") != null && !"".equals(folderEntries.get(i).get("createdOn"))) {
							itemDates.add(folderEntries.get(i).get("createdOn").substring(5, 10));
						} else {
							itemDates.add("");
						}
						// -1 hides the size text for folder rows.
						itemSizes.add(-1);
						itemObjectIds.add("null");
					}
					// A fresh query for this folder, stored so onLoadMore and onRefresh page the
					// same folder's documents.
					documentParams = new RequestParams();
					pageOffset = 0;
					documentParams.put(
							"firstResult",
							String.valueOf(pageOffset));
					documentParams.put("maxResults", String.valueOf(pageSize));
					documentParams.put("entityName", "Document");
					documentParams.put("fieldNames",
							"documentId@@@documentFileName@@@documentFileUrl@@@folderId@@@createdOn@@@documentFileSize@@@createdBy@@@documentType");
					documentParams.put(
							"criteria",
							String.format(
									"folderId = '%s' order by documentFileName",
									quoteLiteral(parentFolderId)));
					// Sent only from inside the folder callback, so document rows are appended
					// after the folder rows already added.
					HttpUtils.post("mobileApp/queryListView", documentParams, new TextResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							if (!JsonUtils.isEmpty(responseString)) {
								LogUtils.log("files", "" + responseString);
								DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
								List<Map<String, String>> document = entity
										.getData();
								for (int i = 0; i < document.size(); i++) {
									itemNames.add(document.get(i).get(
											"documentFileName"));
									itemUrls.add(document.get(i).get(
											"documentFileUrl"));
									itemIds.add(document.get(i).get(
											"folderId-value"));
									itemCreators.add(document.get(i).get(
											"createdBy"));
									itemTypes.add(document.get(i).get(
											"documentType"));
									if (document.get(i).get("createdOn") != null && !"".equals(document.get(i).get(
											"createdOn"))) {
										itemDates.add(document.get(i).get(
												"createdOn").substring(5, 10));
									} else {
										itemDates.add("");
									}
									// parseInt needs a numeric size; a null or non-numeric value
									// throws NumberFormatException and the rest of the callback
									// does not run.
									itemSizes.add((Integer.parseInt(document
											.get(i).get("documentFileSize"))));
									itemObjectIds.add(document.get(i).get(
											"documentId"));
								}
								// A short page is taken as the last: with pageSize 20, 13
								// documents switch load-more off, while exactly 20 keep it on even
								// when nothing follows.
								if (document.size() < pageSize) {
									fileListView.showNoMoreData();
								} else {
									fileListView.enableLoadMore();
								}
								// A new adapter over the same list objects; its constructor resets
								// selection to false for every row.
								folderAdapter = new FileFragmentFolderListAdapter(
										fileActivity, itemNames, itemUrls,
										itemIds, itemCreators, itemDates,
										itemSizes, itemTypes, itemObjectIds);
								fileListView.setAdapter(folderAdapter);
								folderAdapter.notifyDataSetChanged();
								// Closes the loading dialog opened in onCreateView or by a later
								// action.
								DialogUtils.dismissLoadingDialog();
							}
						}
					});
				}
			}
		});
	}


	/**
	 * Lists attachments. Unlike loadFolder it clears the item lists before the request, and it has
	 * no folder levels or back row.
	 */
	public void loadAttachments() {
		itemNames.clear();
		itemUrls.clear();
		itemIds.clear();
		itemCreators.clear();
		itemTypes.clear();
		itemDates.clear();
		itemSizes.clear();
		itemObjectIds.clear();
		attachmentParams = new RequestParams();
		// Paging restarts at the first page each time the tab is loaded.
		pageOffset = 0;
		attachmentParams.put("firstResult", String.valueOf(pageOffset));
		attachmentParams.put("maxResults", String.valueOf(pageSize));
		attachmentParams.put("entityName", "Attachment");
		attachmentParams
				.put("fieldNames",
						"attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize@@@attachmentType@@@createdOn@@@createdBy");
		// When the application's map key equals this literal the criteria matches every
		// attachment; otherwise only rows whose createdBy equals the company id. Both sort newest
		// first.
		if (WiseApplication.getMapKey().equals(
				"023-000000000000000000000000000000000000")) {
			attachmentParams.put("criteria", "(1=1) order by createdOn desc");
		} else {
			attachmentParams.put(
					"criteria",
					String.format("createdBy = '%s' order by createdOn desc",
							WiseApplication.getCompanyId()));
		}
		// The response is parsed here without the isEmpty check that loadFolder uses.
		HttpUtils.post("mobileApp/queryListView", attachmentParams, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				LogUtils.log("attachment", responseString.toString());
				DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
				List<Map<String, String>> attachment = entity.getData();
				LogUtils.log("attachmentData", attachment + "");
				for (int i = 0; i < attachment.size(); i++) {
					itemNames.add(attachment.get(i).get("attachmentFileName"));
					itemUrls.add(attachment.get(i).get("attachmentFileUrl"));
					itemIds.add(attachment.get(i).get("attachmentId"));
					itemCreators.add(attachment.get(i).get("createdBy"));
					itemTypes.add(attachment.get(i).get("attachmentType"));
					if (attachment.get(i).get("createdOn") != null && !"".equals(attachment.get(i).get("createdOn"))) {
						itemDates.add(attachment.get(i).get("createdOn").substring(5, 10));
					} else {
						itemDates.add("");
					}
					itemSizes.add((Integer.parseInt(attachment.get(i).get("attachmentFileSize"))));
					// The object id is the record the attachment belongs to; getView picks the
					// source label from its first three characters.
					itemObjectIds.add(attachment.get(i).get("objectId-value"));
				}
				// Same short-page rule as for documents: fewer than 20 rows ends paging.
				if (attachment.size() < pageSize) {
					fileListView.showNoMoreData();
				} else {
					fileListView.enableLoadMore();
				}
				LogUtils.log("objectId", String.valueOf(itemObjectIds));
				folderAdapter = new FileFragmentFolderListAdapter(
						fileActivity, itemNames, itemUrls, itemIds,
						itemCreators, itemDates, itemSizes, itemTypes,
						itemObjectIds);
				fileListView.setAdapter(folderAdapter);
				folderAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows the upload/create chooser. Each option checks its privilege flag and either acts or
	 * shows a no-privilege toast, dismissing the chooser in both cases.
	 */
	public void showUploadDialog() {
		View createLayout = LayoutInflater.from(fileActivity).inflate(
				R.layout.file_fragment_upload_layout, null);
		uploadFileLayout = (LinearLayout) createLayout
				.findViewById(R.id.file_fragment_upload_layout_upload_file);
		createFolderLayout = (LinearLayout) createLayout
				.findViewById(R.id.file_fragment_upload_layout_create_folder);
		LinearLayout layout = (LinearLayout) createLayout
				.findViewById(R.id.file_fragment_upload_layout);
		final Dialog dialog = new Dialog(fileActivity,
				R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);
		uploadFileLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (canUploadDocument) {
					Intent uploadIntent = new Intent();
					uploadIntent.setClass(getActivity(), FileFragmentFileListActivity.class);
					// The upload target is the top of folderStack, the folder currently open in
					// the knowledge tab.
					uploadIntent.putExtra("folderId", folderStack.get(folderStack.size() - 1));
					// The result comes back through onActivityResult, which reloads the list when
					// the result code is 2007.
					startActivityForResult(uploadIntent, 2007);
					dialog.dismiss();
				} else {
					dialog.dismiss();
					ToastUtils.show(fileActivity, R.string.have_no_this_privilege);
				}
			}
		});
		createFolderLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (canCreateFolder) {
					showCreateFolderDialog();
					dialog.dismiss();
				} else {
					dialog.dismiss();
					ToastUtils.show(fileActivity, R.string.have_no_this_privilege);
				}
			}
		});
		// The inflated inner layout is added at full size, then setDialogWidth cuts the window to
		// 80% of the screen width.
		dialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		setDialogWidth(dialog, fileActivity);
		dialog.show();
	}

	/**
	 * Asks for a folder name and creates it under currentFolderId with createFolder.
	 */
	public void showCreateFolderDialog() {
		View createLayout = LayoutInflater.from(fileActivity).inflate(
				R.layout.create_new_folder_layout, null);
		final EditText nameEdit = (EditText) createLayout
				.findViewById(R.id.create_new_folder_nameedt);
		TextView titleText = (TextView) createLayout
				.findViewById(R.id.create_new_folder_title);
		TextView createButtonTxt = (TextView) createLayout
				.findViewById(R.id.create_new_folder_createbtn);
		TextView cancelButtonTxt = (TextView) createLayout
				.findViewById(R.id.create_new_folder_cancelbtn);
		LinearLayout layout = (LinearLayout) createLayout
				.findViewById(R.id.create_new_folder_layout);
		titleText.setText("新建文件夹");
		final Dialog dialog = new Dialog(fileActivity,
				R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);
		createButtonTxt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nameEdit.setFocusable(true);
				nameEdit.setFocusableInTouchMode(true);
				nameEdit.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) fileActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(nameEdit, 0);
				// An empty name only shows a toast. In both cases the field is cleared and the
				// dialog closes, so the user must reopen it to try again.
				if (nameEdit.getText().toString() != null
						&& !"".equals(nameEdit.getText().toString())) {
					createFolder(currentFolderId, nameEdit.getText().toString());
				} else {
					Toast.makeText(fileActivity, "文件夹名称不能为空", Toast.LENGTH_SHORT)
							.show();
				}
				nameEdit.setText("");
				dialog.dismiss();
			}
		});
		cancelButtonTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		setDialogWidth(dialog, fileActivity);
		dialog.show();
	}

	/**
	 * Creates the folder, looks up its id, then enters it. The lookup filters by folderName and
	 * parentFolderId and takes the first row.
	 */
	public void createFolder(final String parentFolderId, final String folderName) {
		// The new folder is sent as a JSON map of its name and parent under entityData.
		RequestParams params = new RequestParams();
		params.add("entityName", "Folder");
		Map<String, String> map = new HashMap<String, String>();
		map.put("folderName", folderName);
		map.put("parentFolderId", parentFolderId);
		params.add("entityData", JsonUtils.toJson(map));
		HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				// The follow-up lookup runs only when the create response is non-empty.
				if (!JsonUtils.isEmpty(responseString)) {
					LogUtils.log("create", responseString);
					Toast.makeText(fileActivity, "文件夹创建成功", Toast.LENGTH_SHORT).show();
					RequestParams params = new RequestParams();
					params.put("firstResult", String.valueOf(0));
					params.put("maxResults", String.valueOf(1));
					params.put("entityName", "Folder");
					params.put("fieldNames", "folderId");
					// Both values are quoted, so a name like Bob's is written as Bob''s in the
					// criteria.
					params.put("criteria", String.format("folderName = '%s' and parentFolderId = '%s'", quoteLiteral(folderName), quoteLiteral(parentFolderId)));
					HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							if (!JsonUtils.isEmpty(responseString)) {
								LogUtils.log("newFolderId", responseString);
								DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
								List<Map<String, String>> folder = entity.getData();
								// Needs at least one match; an empty result throws
								// IndexOutOfBoundsException. If two folders share the name under
								// one parent, whichever row the server returns first is opened.
								String newFolderId = folder.get(0).get("folderId");
								LogUtils.log("newFolderId", newFolderId);
								currentFolderId = newFolderId;
								loadFolder(currentFolderId);
								// Pushed like any entered folder, so the back row returns to the
								// parent.
								folderStack.add(folderStackIndex + 1, currentFolderId);
								folderStackIndex++;
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Looks up the approval's systemTypeCode and opens ApprovalDetailActivity with the id and that
	 * code. Zero rows means the record no longer exists, and only a toast is shown.
	 */
	public void openApprovalDetail(final String approvalId) {
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(1));
		params.put("entityName", "Approval");
		params.put("fieldNames", "systemTypeCode");
		params.put("criteria", String.format("approvalId = '%s'", quoteLiteral(approvalId)));
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				LogUtils.log("approvalParams", responseString);
				DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
				List<Map<String, String>> data = entity.getData();
				if (data.size() == 0) {
					Toast.makeText(getActivity(), "事件已被删除", Toast.LENGTH_SHORT).show();
				} else {
					String typeCode = data.get(0).get("systemTypeCode");
					Intent intent = new Intent();
					intent.setClass(fileActivity,
							ApprovalDetailActivity.class);
					intent.putExtra("approvalId", approvalId);
					intent.putExtra("approvalType", typeCode);
					intent.putExtra("approvalParam",
							"ApprovalDetailMsgParam");
					fileActivity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Same pattern for an activity record, opening EventViewGraphActivity with the id and type
	 * code.
	 */
	public void openActivityDetail(final String activityId) {
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(1));
		params.put("entityName", "Activity");
		params.put("fieldNames", "systemTypeCode");
		params.put("criteria", String.format("activityId = '%s'", quoteLiteral(activityId)));
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				LogUtils.log("activityParams", responseString);
				DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
				List<Map<String, String>> data = entity.getData();
				LogUtils.log("activityParams", data.toString());
				if (data.size() == 0) {
					Toast.makeText(getActivity(), "事件已被删除", Toast.LENGTH_SHORT).show();
				} else {
					String typeCode = data.get(0).get("systemTypeCode");
					Intent intent = new Intent();
					intent.setClass(getActivity(), EventViewGraphActivity.class);
					intent.putExtra("activityId", activityId);
					intent.putExtra("systemType", typeCode);
					intent.putExtra("eventMsgParam", "eventCheckParam");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Escapes a value for a single-quoted criteria literal by doubling each quote: O'Neil becomes
	 * O''Neil. Null is returned as null, which String.format writes as the text null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Sizes a dialog's window to 80% of the display width, so 1080 px gives 864. The context must
	 * be an Activity because of the cast.
	 */
	private static void setDialogWidth(Dialog dialog, Context context) {
		Window dialogWindow = dialog.getWindow();
		int width = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.width = (int) (width * 0.8);
		dialogWindow.setAttributes(p);
	}

	public void openFile(File file) {
		Intent intent = new Intent();
		String mimeType = getMimeType(file);
		// Office 与 PDF 文件交给应用内的预览页面，其余交给系统
		if (!"application/vnd.ms-powerpoint".equals(mimeType) && !"application/vnd.ms-excel".equals(mimeType)
				&& !"application/pdf".equals(mimeType) && !"application/msword".equals(mimeType)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
		} else {
			intent.setClass(getActivity(), FileShowActivity.class);
			intent.putExtra("crmParam", FileDownloader.crmParam);
			System.out.println("crmParam:" + FileDownloader.crmParam);
		}
		startActivity(intent);
	}

	// 根据扩展名推断 MIME 类型
	@SuppressLint("DefaultLocale")
	private String getMimeType(File file) {
		String fileName = file.getName();
		String extension = "";
		if (fileName.length() != 0 && fileName.contains(".")) {
			extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		}
		if (extension.equals("wma") || extension.equals("mp3") || extension.equals("wav")
				|| extension.equals("aac") || extension.equals("amr")) {
			return "audio/*";
		} else if (extension.equals("mp4") || extension.equals("3gp") || extension.equals("rmvb")
				|| extension.equals("rm") || extension.equals("avi")) {
			return "video/*";
		} else if (extension.equals("jpg") || extension.equals("png") || extension.equals("jpeg")
				|| extension.equals("bmp") || extension.equals("gif")) {
			return "image/*";
		} else if (extension.equals("ppt") || extension.equals("pptx")) {
			return "application/vnd.ms-powerpoint";
		} else if (extension.equals("xls") || extension.equals("xlsx")) {
			return "application/vnd.ms-excel";
		} else if (extension.equals("pdf")) {
			return "application/pdf";
		} else if (extension.equals("doc") || extension.equals("docx")) {
			return "application/msword";
		} else if (extension.equals("txt") || extension.equals("html")) {
			return "text/plain";
		} else {
			return "*/*";
		}
	}

	/**
	 * Adapter over the fragment's item lists. It writes into the outer selectedStates and reads
	 * the outer toolbars, privilege flags, currentMode and folderStack, so it relies on the
	 * enclosing fragment's state.
	 */
	public class FileFragmentFolderListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> folderName;
		private ArrayList<String> parentFolderId;
		private ArrayList<String> folderId;
		private ArrayList<String> createdBy;
		private ArrayList<Integer> folderSize;
		private ArrayList<String> createdOn;
		private ArrayList<String> flag;
		private ArrayList<String> objectId;
		private Bitmap folder;
		private Bitmap file;
		private Bitmap back;
		private Bitmap world;
		private Bitmap txt;
		private Bitmap ppt;
		private Bitmap excel;
		private Bitmap pdf;
		private Bitmap mp3;
		private Bitmap wma;
		private Bitmap aac;
		private Bitmap wav;
		private Bitmap gp;
		private Bitmap mp4;
		private Bitmap rmvb;
		private Bitmap rm;
		private Bitmap avi;
		private Bitmap png;
		private Bitmap jpg;
		private Bitmap gif;
		private Bitmap jpeg;
		private Bitmap bmp;

		/**
		 * The argument order maps fragment lists to adapter names: itemUrls to parentFolderId,
		 * itemIds to folderId, itemDates to createdOn, itemSizes to folderSize and itemTypes to
		 * flag. The lists are kept by reference, so rows added later by onLoadMore appear after
		 * notifyDataSetChanged.
		 */
		@SuppressLint("UseSparseArrays")
		public FileFragmentFolderListAdapter(Context context,
				ArrayList<String> folderName, ArrayList<String> parentFolderId,
				ArrayList<String> folderId, ArrayList<String> createdBy,
				ArrayList<String> createdOn, ArrayList<Integer> folderSize,
				ArrayList<String> flag, ArrayList<String> objectId) {
			this.context = context;
			this.folderName = folderName;
			this.parentFolderId = parentFolderId;
			this.folderId = folderId;
			this.createdBy = createdBy;
			this.folderSize = folderSize;
			this.createdOn = createdOn;
			this.flag = flag;
			this.objectId = objectId;
			// Icons are decoded on every construction, and loadFolder, loadAttachments and
			// onRefresh each build a new adapter.
			folder = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.folder);
			file = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_image);
			back = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.fileback);
			world = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_doc);
			txt = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_txt);
			ppt = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_ppt);
			excel = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_xls);
			pdf = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_pdf);
			mp3 = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_mp3);
			wma = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_wma);
			aac = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_aac);
			wav = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_wav);
			gp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_3gp);
			mp4 = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_mp4);
			rmvb = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_rmvb);
			rm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_rm);
			avi = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_avi);
			png = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_png);
			jpg = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_jpg);
			gif = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_gif);
			jpeg = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_jpeg);
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.small_ico_bmp);

			// Marks every current row unselected in the shared map; keys at or above the new size
			// keep their old values.
			for (int i = 0; i < folderName.size(); i++) {
				selectedStates.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return folderName.size();
		}

		@Override
		public Object getItem(int arg0) {
			return folderName.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the row id.
			return arg0;
		}

		/**
		 * Binds one row from the lists at position, reusing the view holder when the list hands
		 * back a recycled view. Click listeners are set again on each bind and read their values
		 * from the holder's text views when clicked.
		 */
		@Override
		public View getView(final int position, View listItemView,
				ViewGroup parent) {
			final String name = folderName.get(position);
			final String parent_folderId = parentFolderId.get(position);
			final String folder_Id = folderId.get(position);
			final String _createdBy = createdBy.get(position);
			final String _flag = flag.get(position);
			final String _createdOn = createdOn.get(position);
			final Integer fsize = folderSize.get(position);
			final String itemObjectId = objectId.get(position);
			ViewHolder holder = null;
			if (listItemView == null) {
				listItemView = LayoutInflater.from(context).inflate(
						R.layout.file_fragment_folderlist_item, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_foldername);
				holder.iconView = (ImageView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_foldericon);
				holder.folderIdText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_folderid);
				holder.createdByText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_createdby);
				holder.parentIdText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_parentfolderid);
				holder.flagText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_flag);
				holder.createdOnText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_createdon);
				holder.sizeText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_foldersize);
				holder.detailLayout = (LinearLayout) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_detail);
				holder.comeText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_come);
				holder.sourceText = (TextView) listItemView
						.findViewById(R.id.file_fragment_folderlist_item_source);
				holder.objectIdText = (TextView) listItemView.findViewById(R.id.file_fragment_folderlist_item_objectid);
				listItemView.setTag(holder);
			} else {
				holder = (ViewHolder) listItemView.getTag();
			}
			// The operation icon is looked up on every bind rather than cached with the other
			// views.
			holder.operationIcon = (ImageView) listItemView
					.findViewById(R.id.file_fragment_folderlist_item_operationimg);
			holder.nameText.setText(name);
			holder.folderIdText.setText(folder_Id);
			holder.objectIdText.setText(itemObjectId);
			holder.parentIdText.setText(parent_folderId);
			holder.flagText.setText(_flag);
			// -1 hides the size. Below 100 the text is <1KB; below 100000 it is KB with at most
			// one decimal, so 1536 gives 1.5KB; from 100000 up it is M, so 150000 gives 0.1M and
			// 5242880 gives 5M.
			if (fsize == -1) {
				holder.sizeText.setVisibility(View.GONE);
			} else {
				holder.sizeText.setVisibility(View.VISIBLE);
				if (fsize < 100) {
					holder.sizeText.setText("<1KB | ");
				} else if (fsize < 100000) {
					DecimalFormat df = new DecimalFormat("###.#");
					holder.sizeText.setText(df.format(Double.parseDouble(fsize
							.toString()) / 1024) + "KB | ");
				} else {
					DecimalFormat df = new DecimalFormat("###.#");
					holder.sizeText
							.setText(df.format(Double.parseDouble(fsize
									.toString())
									/ 1024 / 1024) + "M | ");
				}
			}
			// Only attachment mode makes the source caption, source label and creator views
			// visible here.
			if (currentMode.equals(attachmentLabel)) {
				holder.comeText.setVisibility(View.VISIBLE);
				holder.sourceText.setVisibility(View.VISIBLE);
				holder.createdByText.setVisibility(View.VISIBLE);
				if (itemObjectId != null && !"".equals(itemObjectId)) {
					// The label comes from the object id's first three characters; other prefixes
					// leave the label as the layout or a previous bind set it. Rows labelled 动态日志
					// or 审批附件 can open their record from the source label or the record button.
					if (itemObjectId.substring(0, 3).equals("004")) {
						holder.sourceText.setText("动态日志");
					} else if (itemObjectId.substring(0, 3).equals("002")) {
						holder.sourceText.setText("客户附件");
					} else if (itemObjectId.substring(0, 3).equals("011")) {
						holder.sourceText.setText("审批附件");
					} else if (itemObjectId.substring(0, 3).equals("006")) {
						holder.sourceText.setText("评论附件");
					}
				}
				holder.createdByText.setText(" | by " + _createdBy);
			}
			holder.createdOnText.setText(_createdOn);
			// Same folder test as onItemClick. Back rows get the back icon and lose the operation
			// icon, size and date views.
			if (!name.contains(".")
					|| name.contains(".") && "f".equals(_flag)) {
				if (name.equals("返回上一目录") || name.equals("返回根目录")) {
					holder.iconView.setImageBitmap(back);
					holder.operationIcon.setVisibility(View.GONE);
					holder.sizeText.setVisibility(View.GONE);
					holder.createdOnText.setVisibility(View.GONE);
				} else {
					holder.operationIcon.setVisibility(View.VISIBLE);
					holder.createdOnText.setVisibility(View.VISIBLE);
					holder.iconView.setImageBitmap(folder);
				}
			} else {
				holder.operationIcon.setVisibility(View.VISIBLE);
				// Icons are matched by substring in this order and the first hit wins, so
				// "mytxt.pdf" gets the text icon. ".rmvb" is tested before ".rm" since "clip.rmvb"
				// also contains ".rm", and the ".doc" test already covers ".docx".
				if (name.contains("txt")) {
					holder.iconView.setImageBitmap(txt);
				} else if (name.contains(".doc") || name.contains(".docx")) {
					holder.iconView.setImageBitmap(world);
				} else if (name.contains(".ppt") || name.contains(".pptx")) {
					holder.iconView.setImageBitmap(ppt);
				} else if (name.contains(".xls") || name.contains(".xlsx")) {
					holder.iconView.setImageBitmap(excel);
				} else if (name.contains(".pdf")) {
					holder.iconView.setImageBitmap(pdf);
				} else if (name.contains(".mp3")) {
					holder.iconView.setImageBitmap(mp3);
				} else if (name.contains(".wma")) {
					holder.iconView.setImageBitmap(wma);
				} else if (name.contains(".aac")) {
					holder.iconView.setImageBitmap(aac);
				} else if (name.contains(".wav")) {
					holder.iconView.setImageBitmap(wav);
				} else if (name.contains(".3gp")) {
					holder.iconView.setImageBitmap(gp);
				} else if (name.contains(".mp4")) {
					holder.iconView.setImageBitmap(mp4);
				} else if (name.contains(".rmvb")) {
					holder.iconView.setImageBitmap(rmvb);
				} else if (name.contains(".rm")) {
					holder.iconView.setImageBitmap(rm);
				} else if (name.contains(".avi")) {
					holder.iconView.setImageBitmap(avi);
				} else if (name.contains(".png") || name.contains(".jpg")
						|| name.contains(".gif") || name.contains(".jpeg")
						|| name.contains(".bmp")) {
					// Image rows show a thumbnail built from the row's url text, which for
					// documents and attachments holds the file url.
					String parentFolderId = holder.parentIdText.getText()
							.toString();
					loadThumbnail(parentFolderId, holder.iconView);
				} else {
					holder.iconView.setImageBitmap(file);
				}
			}
			// Unboxing needs an entry for this position; the constructor and onLoadMore add them.
			if (selectedStates.get(position)) {
				holder.operationIcon
						.setImageResource(R.drawable.selected_item);
			} else {
				holder.operationIcon
						.setImageResource(R.drawable.unselected_item);
			}
			holder.operationIcon.setTag(position);
			holder.sourceText.setTag(position);
			final ViewHolder holder1 = holder;
			// Tapping the source label opens the linked activity or approval; other labels do
			// nothing.
			holder.sourceText.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					String objectId = holder1.objectIdText.getText().toString();
					if (holder1.sourceText.getText().toString().equals("动态日志")) {
						openActivityDetail(objectId);
					} else if (holder1.sourceText.getText().toString().equals("审批附件")) {
						openApprovalDetail(objectId);
					}
				}
			});
			// Toggles single selection on this row and wires the toolbar for it. In the knowledge
			// tab the rename, move, delete and download buttons are rebound to this row's holder;
			// in the attachment tab the download and record buttons are. Selecting a row first
			// clears every other selection.
			holder.operationIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					System.out.println("position:" + position
							+ "---------isSelected-----------------"
							+ selectedStates.get(position));
					List<Integer> pCodeList = new ArrayList<Integer>();
					pCodeList.add(Privileges.CREATE_FOLDER.getCode());
					pCodeList.add(Privileges.READ_FOLDER.getCode());
					pCodeList.add(Privileges.WRITE_FOLDER.getCode());
					pCodeList.add(Privileges.DELETE_FOLDER.getCode());
					pCodeList.add(Privileges.CREATE_DOCUMENT.getCode());
					pCodeList.add(Privileges.READ_DOCUMENT.getCode());
					pCodeList.add(Privileges.WRITE_DOCUMENT.getCode());
					pCodeList.add(Privileges.DELETE_DOCUMENT.getCode());
					RequestParams params = new RequestParams();
					params.put("pCodeList", JsonUtils.toJson(pCodeList));
					if (holder1.flagText.getText().toString().equals("f")) {
						params.put("objectId", holder1.folderIdText.getText().toString());
					} else {
						params.put("objectId", holder1.objectIdText.getText().toString());
					}
					// Read before the toggle; true means this tap deselects the row.
					Boolean isSelected = selectedStates.get(position);
					if (currentMode.equals(knowledgeBaseLabel)) {
						selectedFileName = holder1.nameText.getText().toString();
						if (!isSelected) {
							holder1.operationIcon
									.setImageResource(R.drawable.selected_item);
							for (int i = 0; i < folderName.size(); i++) {
								selectedStates.put(i, false);
							}
							selectedStates.put(position, true);
							operationToolbar.setVisibility(View.VISIBLE);
							// Binding replaces the earlier listeners, so the toolbar acts on the
							// row selected last.
							bindRenameClick(holder1);
							bindMoveClick(holder1);
							bindDeleteClick(position, holder1);
							bindDownloadClick(holder1);
						} else {
							holder1.operationIcon
									.setImageResource(R.drawable.unselected_item);
							selectedStates.put(position, false);
							moveButtonsLayout.setVisibility(View.INVISIBLE);
							operationToolbar.setVisibility(View.INVISIBLE);
						}
						// Redraws every row so the previously selected icon shows unselected.
						folderAdapter.notifyDataSetChanged();
					} else if (currentMode.equals(attachmentLabel)) {
						if (!isSelected) {
							holder1.operationIcon
									.setImageResource(R.drawable.selected_item);
							for (int i = 0; i < folderName.size(); i++) {
								selectedStates.put(i, false);
							}
							selectedStates.put(position, true);
							accessoryToolbar.setVisibility(View.VISIBLE);
						} else {
							holder1.operationIcon
									.setImageResource(R.drawable.unselected_item);
							selectedStates.put(position, false);
							moveButtonsLayout.setVisibility(View.INVISIBLE);
							accessoryToolbar.setVisibility(View.INVISIBLE);
						}
						// Rebound on both select and deselect, always to this row's holder.
						accessoryDownloadLayout
								.setOnClickListener(new OnClickListener() {

									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setClass(
												getActivity(),
												FileFragmentDownloadActivity.class);
										// The download screen gets the file url, name and the
										// row's own type.
										String downloadFileUrl = holder1.parentIdText
												.getText().toString();
										String downloadFileName = holder1.nameText
												.getText().toString();
										String type = holder1.flagText.getText()
												.toString();
										intent.putExtra("downloadFileUrl",
												downloadFileUrl);
										intent.putExtra("downloadFileName",
												downloadFileName);
										intent.putExtra("type", type);
										getActivity().startActivity(intent);
									}
								});
						// Opens the record the attachment came from, as tapping the source label
						// does.
						accessoryRecordLayout
								.setOnClickListener(new OnClickListener() {

									public void onClick(View v) {
										String objectId = holder1.objectIdText
										.getText().toString();
										if (holder1.sourceText.getText()
												.toString().equals("动态日志")) {
											openActivityDetail(objectId);
										} else if (holder1.sourceText
												.getText().toString()
												.equals("审批附件")) {
											openApprovalDetail(objectId);
										}
									}
								});
						folderAdapter.notifyDataSetChanged();
					}
				}

				// Download is refused when the selected name has no dot or starts with one, such
				// as "Reports" or ".env", and a toast asks for a file instead. Otherwise
				// FileFragmentDownloadActivity gets the file url and name with type "file".
				private void bindDownloadClick(final ViewHolder holder) {
					downloadLayout.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if (selectedFileName.indexOf(".") <= 0) {
								Toast.makeText(fileActivity,
										"无法下载文件夹，请选择里面的文件", Toast.LENGTH_SHORT)
										.show();
							} else {
								Intent intent = new Intent();
								intent.setClass(getActivity(),FileFragmentDownloadActivity.class);
								String downloadFileUrl = holder.parentIdText.getText().toString();
								String downloadFileName = holder.nameText.getText().toString();
								intent.putExtra("downloadFileUrl", downloadFileUrl);
								intent.putExtra("downloadFileName", downloadFileName);
								intent.putExtra("type", "file");
								getActivity().startActivity(intent);
							}
						}
					});
				}

				// Deletes the selected folder or document after a confirm dialog, choosing
				// canDeleteFolder or canDeleteDocument by the row's "f" flag. Folders are deleted
				// by folder id and documents by document id through mobileApp/delete.
				private void bindDeleteClick(final int position,
						final ViewHolder holder) {
					deleteLayout.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if ((holder.flagText.getText().toString()
									.equals("f"))) {
								if (canDeleteFolder) {
									LayoutInflater factory = LayoutInflater.from(context);
									View dialogView = factory.inflate(R.layout.app_exit_dialog,null);
									TextView warnText = (TextView) dialogView.findViewById(R.id.app_eixt_warn_tv);
									LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.app_exit_lay);
									TextView cancleBtn = (TextView) dialogView.findViewById(R.id.app_exit_cancle);
									TextView okBtn = (TextView) dialogView.findViewById(R.id.app_exit_sure);
									warnText.setText("确定要删除该文件夹");
									final Dialog dialog = new Dialog(context,R.style.exit_dialog_style);
									dialog.setCanceledOnTouchOutside(true);
									okBtn.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											dialog.dismiss();
											DialogUtils.createLoadingDialog(fileActivity).show();
											RequestParams params = new RequestParams();
											params.put("entityId", holder.folderIdText.getText().toString());
											HttpUtils.post("mobileApp/delete", params,new TextResponseHandler() {
												@Override
												public void onSuccess(String responseString) {
													if (!JsonUtils.isEmpty(responseString)) {
														LogUtils.log("deleteFolder",responseString + "");
														// On success the row is removed from all eight lists
														// at the same position, keeping them aligned, and
														// the adapter redraws. The position is the one
														// captured when the row was selected, so the lists
														// must not have shifted since.
														folderName.remove(position);
														folderId.remove(position);
														createdBy.remove(position);
														parentFolderId.remove(position);
														flag.remove(position);
														createdOn.remove(position);
														folderSize.remove(position);
														objectId.remove(position);
														for (int i = 0; i < folderName.size(); i++) {
															selectedStates.put(position, false);
														}
														folderAdapter.notifyDataSetChanged();
														DialogUtils.dismissLoadingDialog();
														Toast.makeText(fileActivity,"文件已删除",Toast.LENGTH_SHORT).show();
														operationToolbar.setVisibility(View.INVISIBLE);
													}
												}
											});
										}
									});
									cancleBtn
											.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
									dialog.addContentView(dialogLayout,
											new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.FILL_PARENT,
													LinearLayout.LayoutParams.FILL_PARENT));
									setDialogWidth(dialog, fileActivity);
									dialog.show();
								} else {
									ToastUtils.show(fileActivity, R.string.have_no_this_privilege);
								}
							} else {
								// Same flow for a document; the id sent is the document id held in
								// the object-id text.
								if (canDeleteDocument) {
									LayoutInflater factory = LayoutInflater.from(context);
									View dialogView = factory.inflate(R.layout.app_exit_dialog,null);
									TextView warnText = (TextView) dialogView.findViewById(R.id.app_eixt_warn_tv);
									LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.app_exit_lay);
									TextView cancleBtn = (TextView) dialogView.findViewById(R.id.app_exit_cancle);
									TextView okBtn = (TextView) dialogView.findViewById(R.id.app_exit_sure);
									warnText.setText("确定要删除该文件");
									final Dialog dialog = new Dialog(context,R.style.exit_dialog_style);
									dialog.setCanceledOnTouchOutside(true);
									okBtn.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											dialog.dismiss();
											DialogUtils.createLoadingDialog(fileActivity).show();
											RequestParams params = new RequestParams();
											params.put("entityId", holder.objectIdText.getText().toString());
											HttpUtils.post("mobileApp/delete", params,new TextResponseHandler() {
												@Override
												public void onSuccess(String responseString) {
													if (!JsonUtils.isEmpty(responseString)) {
														LogUtils.log("deleteFolder",responseString + "");
														folderName.remove(position);
														folderId.remove(position);
														createdBy.remove(position);
														parentFolderId.remove(position);
														flag.remove(position);
														createdOn.remove(position);
														folderSize.remove(position);
														objectId.remove(position);
														for (int i = 0; i < folderName.size(); i++) {
															selectedStates.put(position, false);
														}
														folderAdapter.notifyDataSetChanged();
														DialogUtils.dismissLoadingDialog();
														Toast.makeText(fileActivity,"文件已删除",Toast.LENGTH_SHORT).show();
														operationToolbar.setVisibility(View.INVISIBLE);
													}
												}
											});
										}
									});
									cancleBtn
											.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
									dialog.addContentView(dialogLayout,
											new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.FILL_PARENT,
													LinearLayout.LayoutParams.FILL_PARENT));
									setDialogWidth(dialog, fileActivity);
									dialog.show();
								} else {
									ToastUtils.show(fileActivity, R.string.have_no_this_privilege);
								}
							}
						}
					});
				}

				// Moving takes two steps: this button swaps the toolbar for OK and Cancel, and OK
				// later updates the item's parent. The destination is the top of folderStack when
				// OK is pressed, so the user can open the target folder before confirming.
				private void bindMoveClick(final ViewHolder holder) {
					moveLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (holder.flagText.getText().toString()
									.equals("f")) {
								if (canWriteFolder) {
									operationToolbar
											.setVisibility(View.INVISIBLE);
									moveButtonsLayout.setVisibility(View.VISIBLE);
									moveCancelButton
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													moveButtonsLayout
															.setVisibility(View.INVISIBLE);
													operationToolbar
															.setVisibility(View.VISIBLE);
												}
											});
									moveOkButton
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													// The folder update resends its current name and id
													// with the new parent.
													RequestParams params = new RequestParams();
													params.put("entityName","Folder");
													Map<String, String> map = new HashMap<String, String>();
													map.put("folderName", holder.nameText.getText().toString());
													map.put("folderId", holder.folderIdText.getText().toString());
													map.put("parentFolderId", folderStack.get(folderStack.size() - 1));
													params.put("entityData",JsonUtils.toJson(map));
													HttpUtils.post("mobileApp/update", params, new TextResponseHandler() {
														@Override
														public void onSuccess(String responseString) {
															if (!JsonUtils.isEmpty(responseString)) {
																moveButtonsLayout
																		.setVisibility(View.INVISIBLE);
																operationToolbar
																		.setVisibility(View.VISIBLE);
																loadFolder(folderStack.get(folderStack
																		.size() - 1));
															}
														}
													});
												}
											});
								} else {
									ToastUtils.show(fileActivity, R.string.have_no_this_privilege);
								}
							} else {
								if (canWriteDocument) {
									operationToolbar
											.setVisibility(View.INVISIBLE);
									moveButtonsLayout.setVisibility(View.VISIBLE);
									moveCancelButton
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													moveButtonsLayout
															.setVisibility(View.INVISIBLE);
													operationToolbar
															.setVisibility(View.VISIBLE);
												}
											});
									moveOkButton
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													// The document update resends its id, name and url
													// with the new folder id.
													RequestParams params = new RequestParams();
													params.put("entityName","Document");
													Map<String, String> map = new HashMap<String, String>();
													map.put("folderId", folderStack.get(folderStack
																	.size() - 1));
													map.put("documentId", holder.objectIdText.getText().toString());
													map.put("documentFileName", holder.nameText.getText().toString());
													map.put("documentFileUrl", holder.parentIdText.getText().toString());
													params.put("entityData",JsonUtils.toJson(map));
													HttpUtils.post("mobileApp/update", params,new TextResponseHandler() {
														@Override
														public void onSuccess(String responseString) {
															if (!JsonUtils.isEmpty(responseString)) {
																moveButtonsLayout.setVisibility(View.INVISIBLE);
																operationToolbar.setVisibility(View.INVISIBLE);
																loadFolder(folderStack.get(folderStack.size() - 1));
															}
														}
													});
												}
											});
								} else {
									ToastUtils.show(fileActivity, R.string.have_no_this_privilege);
								}
							}
						}
					});
				}

				// Renames through a dialog prefilled with the current name. A new name equal to
				// any name in the current list, the item's own included, is refused with a notice
				// dialog, so submitting it unchanged shows the notice as well.
				private void bindRenameClick(final ViewHolder holder) {
					renameLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (holder.flagText.getText().toString()
									.equals("f")) {
								if (canWriteFolder) {
									LayoutInflater factory = LayoutInflater.from(fileActivity);
									View dialogView = factory.inflate(R.layout.rename_dialog_view, null);
									renameEdit = (EditText) dialogView.findViewById(R.id.rename_dialog_view_renameedt);
									renameEdit.setText(holder.nameText.getText().toString());
									TextView cancleBtn = (TextView) dialogView.findViewById(R.id.rename_dialog_view_cancle);
									TextView okBtn = (TextView) dialogView.findViewById(R.id.rename_dialog_view_sure);
									LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.rename_dialog_layout);
									final Dialog dialog = new Dialog(context,R.style.exit_dialog_style);
									dialog.setCanceledOnTouchOutside(true);
									cancleBtn.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									okBtn.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											String update = renameEdit.getText().toString();
											if (!folderName.contains(update)) {
												RequestParams params = new RequestParams();
												params.put("entityName","Folder");
												Map<String, String> map = new HashMap<String, String>();
												map.put("folderName", update);
												map.put("folderId", holder.folderIdText.getText().toString());
												// The parent value comes from the row's url text,
												// which for folder rows holds the parent value.
												map.put("parentFolderId", holder.parentIdText.getText().toString());
												params.put("entityData",JsonUtils.toJson(map));
												HttpUtils.post("mobileApp/update", params,new TextResponseHandler() {
													@Override
													public void onSuccess(String responseString) {
														if (!JsonUtils.isEmpty(responseString)) {
															dialog.dismiss();
															Toast.makeText(fileActivity,"重命名成功",Toast.LENGTH_SHORT).show();
															loadFolder(folderStack.get(folderStack.size() - 1));
															operationToolbar.setVisibility(View.INVISIBLE);
														}
													}
												});
											} else {
												LayoutInflater factory = LayoutInflater.from(fileActivity);
												View dialogView = factory.inflate(R.layout.rename_dialog_exist_view, null);
												TextView sureBtn = (TextView) dialogView.findViewById(R.id.rename_dialog_exist_view_sure);
												LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.rename_dialog_exist_layout);
												final Dialog dialog1 = new Dialog(context,R.style.exit_dialog_style);
												dialog1.setCanceledOnTouchOutside(true);
												sureBtn.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														dialog1.dismiss();
													}
												});
												dialog1.addContentView(dialogLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
												dialog1.setCanceledOnTouchOutside(true);
												setDialogWidth(dialog1, context);
												dialog1.show();
											}
										}
									});
									dialog.addContentView(dialogLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
									dialog.setCanceledOnTouchOutside(true);
									setDialogWidth(dialog, context);
									dialog.show();
								} else {
									ToastUtils.show(fileActivity,R.string.have_no_this_privilege);
								}
							} else {
								if (canWriteDocument) {
									LayoutInflater factory = LayoutInflater.from(fileActivity);
									View dialogView = factory.inflate(R.layout.rename_dialog_view, null);
									renameEdit = (EditText) dialogView.findViewById(R.id.rename_dialog_view_renameedt);
									renameEdit.setText(holder.nameText.getText().toString());
									TextView cancleBtn = (TextView) dialogView.findViewById(R.id.rename_dialog_view_cancle);
									TextView okBtn = (TextView) dialogView.findViewById(R.id.rename_dialog_view_sure);
									LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.rename_dialog_layout);
									final Dialog dialog = new Dialog(context,R.style.exit_dialog_style);
									dialog.setCanceledOnTouchOutside(true);
									cancleBtn.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									okBtn.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											String update = renameEdit.getText().toString();
											if (!folderName.contains(update)) {
												RequestParams params = new RequestParams();
												params.put("entityName","Document");
												Map<String, String> map = new HashMap<String, String>();
												// For document rows the folder-id text holds the
												// folder value read from the document record.
												map.put("folderId", holder.folderIdText.getText().toString());
												map.put("documentId", holder.objectIdText.getText().toString());
												map.put("documentFileName", update);
												map.put("documentFileUrl", holder.parentIdText.getText().toString());
												params.put("entityData",JsonUtils.toJson(map));
												HttpUtils.post("mobileApp/update", params,new TextResponseHandler() {
													@Override
													public void onSuccess(String responseString) {
														if (!JsonUtils.isEmpty(responseString)) {
															dialog.dismiss();
															Toast.makeText(fileActivity, "重命名成功",Toast.LENGTH_SHORT).show();
															loadFolder(folderStack.get(folderStack.size() - 1));
															operationToolbar.setVisibility(View.INVISIBLE);
														}
													}
												});
											} else {
												LayoutInflater factory = LayoutInflater.from(fileActivity);
												View dialogView = factory.inflate(R.layout.rename_dialog_exist_view, null);
												TextView sureBtn = (TextView) dialogView.findViewById(R.id.rename_dialog_exist_view_sure);
												LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.rename_dialog_exist_layout);
												final Dialog dialog1 = new Dialog(context,R.style.exit_dialog_style);
												dialog1.setCanceledOnTouchOutside(true);
												sureBtn.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
														dialog1.dismiss();
													}
												});
												dialog1.addContentView(dialogLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
												dialog1.setCanceledOnTouchOutside(true);
												setDialogWidth(dialog1, context);
												dialog1.show();
											}
										}
									});
									dialog.addContentView(dialogLayout,
											new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.FILL_PARENT,
													LinearLayout.LayoutParams.FILL_PARENT));
									dialog.setCanceledOnTouchOutside(true);
									setDialogWidth(dialog, context);
									dialog.show();
								} else {
									ToastUtils.show(fileActivity,R.string.have_no_this_privilege);
								}
							}
						}
					});
				}
			});

			// Tapping the row body clears the selection and hides both toolbars when this row
			// isn't the selected one, then passes the row's stored values to onItemClick. When
			// this row is selected, selection and toolbars stay as they are.
			holder.detailLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!selectedStates.get(position)) {
						operationToolbar.setVisibility(View.INVISIBLE);
						accessoryToolbar.setVisibility(View.INVISIBLE);
						for (int i = 0; i < folderName.size(); i++) {
							selectedStates.put(i, false);
						}
						folderAdapter.notifyDataSetChanged();
					}
					String fileUrl = holder1.parentIdText.getText().toString();
					String fileFullName = holder1.nameText.getText().toString();
					String type = holder1.flagText.getText().toString();
					String folderId = holder1.folderIdText.getText().toString();
					onItemClick(fileUrl, fileFullName, type, folderId,
							position);
				}
			});

			// The icon behaves the same as the row body.
			holder.iconView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!selectedStates.get(position)) {
						operationToolbar.setVisibility(View.INVISIBLE);
						accessoryToolbar.setVisibility(View.INVISIBLE);
						for (int i = 0; i < folderName.size(); i++) {
							selectedStates.put(i, false);
						}
						folderAdapter.notifyDataSetChanged();
					}
					String fileUrl = holder1.parentIdText.getText().toString();
					String fileFullName = holder1.nameText.getText().toString();
					String type = holder1.flagText.getText().toString();
					String folderId = holder1.folderIdText.getText().toString();
					onItemClick(fileUrl, fileFullName, type, folderId,
							position);
				}
			});
			return listItemView;
		}

		/**
		 * Caches a row's views; the id, parent, flag and object-id text views also carry the data
		 * the click listeners read back.
		 */
		public class ViewHolder {
			public TextView nameText;
			public ImageView iconView;
			public TextView folderIdText;
			public TextView createdByText;
			public TextView parentIdText;
			public ImageView operationIcon;
			public TextView flagText;
			public TextView createdOnText;
			public TextView sizeText;
			public LinearLayout detailLayout;
			public TextView comeText;
			public TextView sourceText;
			public TextView objectIdText;
		}

	}

	/**
	 * Ends both pull gestures and stamps the time of this refresh on the list.
	 */
	private void finishRefresh() {
		fileListView.stopRefresh();
		fileListView.stopLoadMore();
		fileListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * Fetches the next page after 2000 ms. pageOffset moves forward by pageSize before the
	 * request, and the saved query for the current tab is resent, so the knowledge tab pages the
	 * documents of the folder last loaded. documentParams or attachmentParams must already exist
	 * from an earlier load.
	 */
	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageOffset = pageOffset + pageSize;
				LogUtils.log("currentEntity", currentMode);
				if (currentMode.equals(knowledgeBaseLabel)) {
					// Only firstResult is replaced; the other fields keep the values the last load
					// set.
					documentParams.remove("firstResult");
					documentParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView", documentParams, new TextResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							if (!JsonUtils.isEmpty(responseString)) {
								DynamicListViewJsonEntity listViewEntity = JsonUtils.toDynamicListViewEntity(responseString);
								List<Map<String, String>> document = listViewEntity.getData();
								// An empty page only shows a toast; pageOffset stays advanced.
								if (document.size() < 1) {
									ToastUtils.show(fileActivity, R.string.event_list_inform_more_data);
								} else {
									for (int i = 0; i < document.size(); i++) {
										itemNames.add(document.get(i).get("documentFileName"));
										itemUrls.add(document.get(i).get("documentFileUrl"));
										itemIds.add(document.get(i).get("folderId-value"));
										itemCreators.add(document.get(i).get("createdBy"));
										// The type is read from documentType, as in loadFolder.
										itemTypes.add(document.get(i).get("documentType"));
										if (document.get(i).get("createdOn") != null && !"".equals(document.get(i).get("createdOn"))) {
											itemDates.add(document.get(i).get("createdOn").substring(5, 10));
										} else {
											itemDates.add("");
										}
										itemSizes.add((Integer.parseInt(document.get(i).get("documentFileSize"))));
										itemObjectIds.add(document.get(i).get("documentId"));
										// Each new row gets a false selection entry because
										// getView unboxes selectedStates for every position.
										selectedStates.put(itemObjectIds.size() - 1, false);
									}
									// The shown adapter holds these lists, so it is told of the new rows
									// and the list keeps its place.
									folderAdapter.notifyDataSetChanged();
								}
								finishRefresh();
								// Same short-page rule as loadFolder: fewer than pageSize rows
								// ends paging.
								if (document.size() < pageSize) {
									fileListView.showNoMoreData();
								} else {
									fileListView.enableLoadMore();
								}
							}
						}
					});
				} else if (currentMode.equals(attachmentLabel)) {
					// Attachment paging mirrors the document branch, resending the saved
					// attachment query.
					attachmentParams.remove("firstResult");
					attachmentParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView", attachmentParams, new TextResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							LogUtils.log("attachment", responseString.toString());
							DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
							List<Map<String, String>> attachment = entity.getData();
							LogUtils.log("attachmentData", attachment + "");
							if (attachment.size() < 1) {
								ToastUtils.show(fileActivity, R.string.event_list_inform_more_data);
							} else {
								for (int i = 0; i < attachment.size(); i++) {
									itemNames.add(attachment.get(i).get("attachmentFileName"));
									itemUrls.add(attachment.get(i).get("attachmentFileUrl"));
									itemIds.add(attachment.get(i).get("attachmentId"));
									itemCreators.add(attachment.get(i).get("createdBy"));
									itemTypes.add(attachment.get(i).get("attachmentType"));
									if (attachment.get(i).get("createdOn") != null && !"".equals(attachment.get(i).get("createdOn"))) {
										itemDates.add(attachment.get(i).get("createdOn").substring(5, 10));
									} else {
										itemDates.add("");
									}
									itemSizes.add((Integer.parseInt(attachment.get(i).get("attachmentFileSize"))));
									itemObjectIds.add(attachment.get(i).get("objectId-value"));
									selectedStates.put(itemObjectIds.size() - 1, false);
								}
								folderAdapter.notifyDataSetChanged();
							}
							finishRefresh();
							if (attachment.size() < pageSize) {
								fileListView.showNoMoreData();
							} else {
								fileListView.enableLoadMore();
							}
						}
					});
				}
			}
		}, 2000);
	}

	/**
	 * Reloads the first page after 2000 ms, clearing the item lists and resetting pageOffset when
	 * the task runs. In the knowledge tab the folder rows are rebuilt from folderEntries and only
	 * documents are fetched again, so new subfolders appear only after a loadFolder call.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				itemNames.clear();
				itemUrls.clear();
				itemIds.clear();
				itemCreators.clear();
				itemTypes.clear();
				itemDates.clear();
				itemSizes.clear();
				itemObjectIds.clear();
				pageOffset = 0;
				if (currentMode.equals(knowledgeBaseLabel)) {
					// The back row depends on the top of folderStack rather than on the folder
					// last passed to loadFolder.
					if (!folderStack.get(folderStack.size() - 1).equals(folderStack.get(0))) {
						itemNames.add("返回上一目录");
						itemUrls.add(null);
						itemIds.add(null);
						itemCreators.add(null);
						itemTypes.add(null);
						itemDates.add(null);
						itemSizes.add(-1);
						itemObjectIds.add("null");
					}
					for (int i = 0; i < folderEntries.size(); i++) {
						itemNames.add(folderEntries.get(i).get("folderName"));
						itemUrls.add(folderEntries.get(i).get("parentFolderId-value"));
						itemIds.add(folderEntries.get(i).get("folderId"));
						itemCreators.add(folderEntries.get(i).get("createdBy"));
						itemTypes.add("f");
						if (folderEntries.get(i).get("createdOn") != null && !"".equals(folderEntries.get(i).get("createdOn"))) {
							itemDates.add(folderEntries.get(i).get("createdOn").substring(5, 10));
						} else {
							itemDates.add("");
						}
						itemSizes.add(-1);
						itemObjectIds.add("null");
					}
					// The saved document query is sent again from offset 0.
					documentParams.remove("firstResult");
					documentParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView", documentParams, new TextResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							if (!JsonUtils.isEmpty(responseString)) {
								ToastUtils.show(fileActivity, R.string.is_new_already);
								LogUtils.log("files", "" + responseString);
								DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
								List<Map<String, String>> document = entity.getData();
								for (int i = 0; i < document.size(); i++) {
									itemNames.add(document.get(i).get("documentFileName"));
									itemUrls.add(document.get(i).get("documentFileUrl"));
									itemIds.add(document.get(i).get("folderId-value"));
									itemCreators.add(document.get(i).get("createdBy"));
									itemTypes.add(document.get(i).get("documentType"));
									if (document.get(i).get("createdOn") != null && !"".equals(document.get(i).get("createdOn"))) {
										itemDates.add(document.get(i).get("createdOn").substring(5, 10));
									} else {
										itemDates.add("");
									}
									itemSizes.add((Integer.parseInt(document.get(i).get("documentFileSize"))));
									itemObjectIds.add(document.get(i).get("documentId"));
								}
								// A new adapter resets every row to unselected.
								folderAdapter = new FileFragmentFolderListAdapter(fileActivity, itemNames, itemUrls, itemIds, itemCreators, itemDates, itemSizes, itemTypes, itemObjectIds);
								fileListView.setAdapter(folderAdapter);
								folderAdapter.notifyDataSetChanged();
								finishRefresh();
								if (document.size() < pageSize) {
									fileListView.showNoMoreData();
								} else {
									fileListView.enableLoadMore();
								}
							}
						}
					});
				} else if (currentMode.equals(attachmentLabel)) {
					attachmentParams.remove("firstResult");
					attachmentParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView", attachmentParams, new TextResponseHandler() {
						@Override
						public void onSuccess(String responseString) {
							if (!JsonUtils.isEmpty(responseString)) {
								ToastUtils.show(fileActivity, R.string.is_new_already);
								LogUtils.log("attachment", responseString.toString());
								DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(responseString);
								List<Map<String, String>> attachment = entity.getData();
								LogUtils.log("attachmentData", attachment + "");
								for (int i = 0; i < attachment.size(); i++) {
									itemNames.add(attachment.get(i).get("attachmentFileName"));
									itemUrls.add(attachment.get(i).get("attachmentFileUrl"));
									itemIds.add(attachment.get(i).get("attachmentId"));
									itemCreators.add(attachment.get(i).get("createdBy"));
									itemTypes.add(attachment.get(i).get("attachmentType"));
									if (attachment.get(i).get("createdOn") != null && !"".equals(attachment.get(i).get("createdOn"))) {
										itemDates.add(attachment.get(i).get("createdOn").substring(5, 10));
									} else {
										itemDates.add("");
									}
									itemSizes.add((Integer.parseInt(attachment.get(i).get("attachmentFileSize"))));
									itemObjectIds.add(attachment.get(i).get("objectId-value"));
								}
								folderAdapter = new FileFragmentFolderListAdapter(fileActivity, itemNames, itemUrls, itemIds, itemCreators, itemDates, itemSizes, itemTypes, itemObjectIds);
								fileListView.setAdapter(folderAdapter);
								folderAdapter.notifyDataSetChanged();
								finishRefresh();
								// Load-more is switched on here only for a full page of
								// attachments.
								if (attachment.size() == pageSize) {
									fileListView.enableLoadMore();
								}
							}
						}
					});
				}
			}
		}, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the active tab when the result code is 2007, choosing the tab by which underline
		// is visible. The reload is asynchronous, so this notify redraws the existing rows until
		// the response builds a new adapter.
		if (resultCode == 2007) {
			if (accessoryUnderline.getVisibility() == View.VISIBLE) {
				loadAttachments();
			} else {
				loadFolder(currentFolderId);
			}
			folderAdapter.notifyDataSetChanged();
			operationToolbar.setVisibility(View.INVISIBLE);
		}
	}
}
