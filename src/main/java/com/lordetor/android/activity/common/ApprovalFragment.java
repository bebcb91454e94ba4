/*
 * Shows a paged list of approval records with three tabs (all, my applications, my approvals), a
 * status popup, a sort toggle and a side filter panel. Each of these ends up as a criteria string
 * posted to mobileApp/queryListView, and every such query goes through loadList, refreshData or
 * loadMoreData. Those three share currentCriteria, orderByField, appliedFilter, currentTab and the
 * paging offset; an active filter is stored as the prefix "filter and base", and isFiltered
 * recognises it by that prefix. Rows are filled by bindItemView, and bindItemClicks wires their
 * controls to the account, contact, user, map, detail and related-record screens. Results from
 * started screens come back through onActivityResult, which reloads the list for the current tab.
 */
package com.lordetor.android.activity.common;

import android.text.TextUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.mycenter.MyHomePageActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.crm.approval.ApprovalSearchActivity;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.approval.SendToNextApproverActivity;
import com.lordetor.android.activity.crm.event.EventBigImgsActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.crm.lookup.LookupEntityListActivity;
import com.lordetor.android.activity.crm.map.ShowAddressOnMapActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.activity.dragsort.CustomAddFilterItemsActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.EventListPhotoGridViewAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.model.CreateEventItemInfo;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.model.RelateRecordInfo;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.AttachmentOpener;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.AtAndFaceTextView;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.VoiceView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

/**
 * Implements XListView.XListViewListener so that pull-to-refresh calls onRefresh and reaching the
 * end of the list calls onLoadMore. Both rebuild their criteria from the current tab and the
 * status label rather than going through loadList.
 */
public class ApprovalFragment extends Fragment implements XListView.XListViewListener {
	/**
	 * Host activity, cast in onAttach. Every Intent, Toast and dialog in this class uses it as its
	 * context, so the fragment only works inside MainWorkActivity.
	 */
	private MainWorkActivity activity;
	//**************************屏幕分类和筛选********************************************
	//屏幕分类
	private TextView checkContentText;    //顶部状态栏过滤菜单
	private LinearLayout checkLayout;
    private ArrayList<String> statusFilterLabels;//审批过滤条件标签（全部，同意，拒绝，待审核）
	private ArrayList<String> approvalOptions;//审批选项 (同意，拒绝，重新考虑)

	private TextView orderByText;//排列顺序按钮字体
	private RelativeLayout orderByBtn;//排列顺序按钮
	private ArrayList<String> orderByLabels;//排列方式标签（最新更新，最新创建）
	private TextView filterText;//筛选按钮字体
	private RelativeLayout filterBtn;//筛选按钮

	//**************************筛选源字段********************************************
	private ArrayList<CustomizableLayoutField> selectedFilterFields = new ArrayList<CustomizableLayoutField>();//筛选要显示的字段列表
	private ArrayList<CustomizableLayoutField> unselectedFilterFields = new ArrayList<CustomizableLayoutField>();//非筛选要显示的字段列表
	private static final int FILTER_CONDITION = 1001;                //筛选字段显示返回码
	/**
	 * Maps a picklist field name to the set of condition strings currently ticked for it, such as
	 * "(status =2)". togglePicklistOption fills it, and applyFilters ORs each set into one group.
	 */
	private Map<String,Set<String>> picklistSelections = new HashMap<String,Set<String>>();
	/**
	 * For each picklist field, holds the checked state of each option, keyed by the option's
	 * position in picklistEntries. toggleOptionChecked flips one entry, and resetFilters rebuilds
	 * every map as all false.
	 */
	private Map<String,Map<Integer,Boolean>> picklistChecked = new HashMap<String,Map<Integer,Boolean>>();
	/**
	 * Free-text inputs keyed by field name. applyFilters turns each non-empty one into a like
	 * condition, and resetFilters blanks them.
	 */
	private Map<String, EditText> textFilterInputs = new HashMap<String, EditText>();
	/**
	 * Option container of each picklist section. It is kept so that resetFilters can walk the
	 * container's children and reset every checkbox icon.
	 */
	private Map<String,LinearLayout> picklistContainers = new HashMap<String,LinearLayout>();
	/**
	 * Start-date inputs per field. A filled one becomes a strict greater-than condition, while the
	 * inputs in dateEndInputs give less-or-equal conditions.
	 */
	private Map<String,EditText> dateStartInputs =new HashMap<String,EditText>();
	private Map<String,EditText> dateEndInputs = new HashMap<String,EditText>();
	/**
	 * Lookup inputs show only the picked display text. The id actually used in the query is stored
	 * separately in lookupIds by onActivityResult.
	 */
	private Map<String,EditText> lookupInputs = new HashMap<String,EditText>();
	private Map<String,String> lookupIds = new HashMap<String,String>();
	/**
	 * Number range inputs per field. Unlike dates, their values go into the condition without
	 * quotes.
	 */
	private Map<String,EditText> numberStartInputs= new HashMap<String, EditText>();
	private Map<String,EditText> numberEndInputs= new HashMap<String, EditText>();
	/**
	 * Option lists of the picklist fields. buildFilterViews fills this before calling
	 * addPicklistFilter, because addPicklistFilter, addPicklistOption and resetFilters all look
	 * entries up here by field name.
	 */
	private Map<String, List<PickListEntry>> picklistEntries= new HashMap<String,List<PickListEntry>>();
	/**
	 * Scratch flag reused by toggleOptionChecked; it only holds the result of the most recent
	 * toggle.
	 */
	private boolean optionChecked;
	/**
	 * The preferences file ApprovalSearchFields holds both the chosen sort field and the chosen
	 * filter fields. Each is stored under a key that starts with WiseApplication.getCompanyId().
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Vertical offset at which the filter popup is shown: the measured top bar height plus the
	 * status bar height, computed in setupFilterPopup.
	 */
	private int popupYOffset;
	private PopupWindow filterPopup;
	/**
	 * Every search field the server offers for Approval. Both the selected and the unselected
	 * filter lists are built by matching field names against this list.
	 */
	private ArrayList<CustomizableLayoutField> searchFields;
	/**
	 * Field used in every "order by" clause. It is loaded from preferences in onActivityCreated
	 * and replaced by setOrderBy; the shown code only ever sets modifiedOn or createdOn.
	 */
	private String orderByField = "modifiedOn";
	private RelativeLayout topBar;        //头部
	/**
	 * Area below the top bar. Its height sizes the filter popup, and the popup is shown relative
	 * to it.
	 */
	private FrameLayout maskLayout;
	private RelativeLayout sureFilterBtn;
	private RelativeLayout cancelFilterBtn;
	private RelativeLayout clearFilterBtn;  //重置按钮
	private LinearLayout filterContainer;
	private RelativeLayout addFilterItemsBtn;
    //**************************过滤板块********************************************

	private List<CreateEventItemInfo> typeMenuItems;
	//筛选框
	private TextView myApplicationText;//我的申请按钮
	private TextView myApprovalText;//我的审批按钮
	private TextView allText;//全部按钮
	private RelativeLayout myApplicationLayout;//我的申请按钮
	private RelativeLayout myApprovalLayout;//我的审批按钮
	private RelativeLayout allLayout;//全部按钮
	private TextView myApprovalUnderline;
	private TextView myApplicationUnderline;
	private TextView allUnderline;

	/**
	 * Progress dialog for attachment downloads, or null when none is showing. The progress
	 * callback in downloadAttachment creates it lazily.
	 */
	private Dialog downloadDialog;

	private GradientDrawable smsBg;
	private GradientDrawable msgBg;
	private GradientDrawable emailBg;
	/**
	 * Internal tab keys compared with equals against currentTab; this class never sets them as
	 * display text.
	 */
	private String allTab="全部";
	private String approvalTab="我的审批";
	private String  applicationTab="我的申请";
	private TextView stateText;  //审批图标状态
	private String finishedState;
	private ImageView searchBtn;//搜索框按钮
	private ImageView addBtn;//添加按钮
	/**
	 * Must be set before loadList first runs, because loadList, refreshData and loadMoreData all
	 * call equals on it.
	 */
	private String currentTab;//当前Tab：全部，我的申请，我的审批


	/**
	 * Created lazily by loadVoice with the first tapped icon, then reused for every later voice
	 * clip.
	 */
	private VoicePlayer voiceLoader;
	/**
	 * Replaced on every loadVoice call, so a download that finishes later plays with the icon of
	 * the most recently tapped clip.
	 */
	private ImageCallback voiceIconHolder;

	/**
	 * bindItemView overwrites these fields for each row it binds, so they hold values from the
	 * last bound row, not the row the user tapped. The click handlers take their ids from each
	 * row's item map instead.
	 */
	private String approvalId;
	private String approverId;
	private String approverName;
	private XListView listView;
	/**
	 * Offset of the first row requested. loadList and refreshData reset it to 0 and loadMoreData
	 * adds pageSize, so with pageSize 10 the pages start at 0, 10, 20 and so on.
	 */
	private int pageOffset = 0;
	private int pageSize = 10;
	private DynamicListViewAdapter adapter;
	private RequestParams requestParams;
	/**
	 * Columns requested from queryListView, joined with "@@@". The row maps read in this class
	 * also use keys ending in "-value", which hold the record ids used by the click handlers.
	 */
	private String fieldNames =
	"approvalId@@@accountId@@@contactId@@@approverId@@@content@@@location@@@locationData@@@voiceFileUrl"
		+ "@@@photoFileUrl@@@attachmentFileUrl@@@beginTime@@@endTime@@@travelCity@@@approvalHours"
		+ "@@@approvalAmount@@@commentCount@@@finished@@@sharingCount@@@historyCount@@@tags@@@createdOn@@@createdBy"
		+ "@@@owningUser@@@isPrivate@@@systemTypeCode@@@relateId@@@relateRecordContent";
	/**
	 * Base criteria for the three tabs. On the two personal tabs, the quoted '%s' placeholder is
	 * replaced with WiseApplication.getCompanyId() before sending; the all-tab criteria is sent as
	 * it is.
	 */
	private String allCriteria = "(1=1) order by modifiedOn desc";
	private String approverCriteria = "(approverId = '%s') order by modifiedOn desc";
	private String creatorCriteria = "(createdBy = '%s') order by modifiedOn desc";
	private String emptyString="";
	/**
	 * Last condition group built by applyFilters, without any order clause. It is prefixed to the
	 * base criteria as "filter and base"; an empty value means no filter.
	 */
	private String appliedFilter="";
	/**
	 * Criteria the list was last loaded with, still holding the '%s' placeholder. isFiltered,
	 * buildCriteria and applyFilters inspect it to decide what to reload.
	 */
	private String currentCriteria=allCriteria;
	/**
	 * listData is the last page received, and dataList is the set of rows the adapter shows.
	 * loadMoreData appends to dataList, while refreshData and loadList replace it.
	 */
	private DynamicListViewJsonEntity listData;
	private List<Map<String,String>> dataList;
	private IconDrawable iconDrawable;
	private int historyCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only finds views and configures the list here. Listeners and the first query wait for
		// onActivityCreated, by which point the view fields assigned here are already set.
		View view = inflater.inflate(R.layout.approval_fragment, null);
		backBtn = (ImageView) view.findViewById(R.id.approval_fragment_back_btn);
		searchBtn = (ImageView)view.findViewById(R.id.approval_fragment_search_img);
		addBtn = (ImageView)view.findViewById(R.id.approval_fragment_add_img);

		checkLayout = (LinearLayout)view.findViewById(R.id.approval_fragment_check_lay);
		checkContentText = (TextView) view.findViewById(R.id.approval_fragment_check_content_tv);

		listView = (XListView)view.findViewById(R.id.approval_fragment_approval_information_lv);

		myApprovalText = (TextView) view.findViewById(R.id.approval_fragment_my_approval);
		myApprovalLayout = (RelativeLayout) view.findViewById(R.id.approval_fragment_my_approval_rl);
		myApplicationText = (TextView) view.findViewById(R.id.approval_fragment_my_application);
		myApplicationLayout = (RelativeLayout) view.findViewById(R.id.approval_fragment_my_application_rl);
		allText = (TextView) view.findViewById(R.id.approval_fragment_all);
		allLayout = (RelativeLayout) view.findViewById(R.id.approval_fragment_all_rl);
		myApprovalUnderline = (TextView) view.findViewById(R.id.approval_fragment_my_approval_underline);
		myApplicationUnderline = (TextView) view.findViewById(R.id.approval_fragment_my_application_underline);
		allUnderline = (TextView) view.findViewById(R.id.approval_fragment_all_underline);

		topBar = (RelativeLayout)view.findViewById(R.id.approval_activity_top);
		orderByBtn = (RelativeLayout) view.findViewById(R.id.approval_fragment_information_orderby_btn);
		orderByText = (TextView) view.findViewById(R.id.approval_fragment_information_orderby_btn_tv);
		filterBtn = (RelativeLayout) view.findViewById(R.id.approval_fragment_information_filter_btn);
		filterText = (TextView) view.findViewById(R.id.approval_fragment_information_filter_btn_tv);

		maskLayout = (FrameLayout) view.findViewById(R.id.approval_list_information_mask_lay);
		// Runs once, after the first layout pass. It resizes the popup to the mask area below the
		// top bar, replacing the screen-based height set in setupFilterPopup. It relies on
		// filterPopup already existing, which setupFilterPopup (called from onActivityCreated)
		// provides, and it removes itself so later layouts do not resize the popup again.
		maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				filterPopup.setHeight( maskLayout.getHeight() - topBar.getMeasuredHeight());
				maskLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// Both pull gestures are routed to this fragment's onRefresh and onLoadMore. The empty
		// view is registered so the list can show it when it has no rows.
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setEmptyView(view.findViewById(R.id.approval_fragment_empty));

		// This loading dialog stays up until the first loadList response arrives; loadList
		// dismisses it on both the error and the success path.
		DialogUtils.createLoadingDialog(activity).show();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the fragment is attached to any other type of
		// activity.
		this.activity = (MainWorkActivity) activity;
		WiseApplication.getInstance().registerActivity(this.activity);
		super.onAttach(activity);
		// Preferences are opened here, before onActivityCreated, because loadOrderBy reads them
		// there.
		prefs = getActivity().getSharedPreferences("ApprovalSearchFields", getActivity().MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The privilege check runs asynchronously; until its answer arrives, the add button has no
		// click listener.
		loadPrivileges();
		// Read before the first loadList so that the initial query already uses the saved sort
		// field. If it differs from modifiedOn, loadList rewrites the order clause of allCriteria.
		orderByField = loadOrderBy();
		emailBg = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_email_bg_shape);
		smsBg = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_sms_bg_shape);
		msgBg = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_msg_bg_shape);

		// currentTab is set before loadList because loadList branches on it with equals and would
		// throw on null.
		selectAllTab();
		currentTab=allTab;
		loadList(allCriteria);
		updateOrderByLabel();
		// setupFilterPopup also starts loadSearchFields, so the filter panel is filled in later,
		// when the server responds.
		setupFilterPopup();
		// Each tab click resets the status label and loads that tab's base criteria. That criteria
		// lacks the "filter and" prefix, so isFiltered becomes false and an active filter stops
		// applying to later refreshes and next pages.
		allLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAllTab();
				currentTab = allTab;
				checkContentText.setText(getString(R.string.approval_list_inform_all_title));
				loadList(allCriteria);
			}});
		myApplicationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectApplicationTab();
				currentTab = applicationTab;
				checkContentText.setText(getString(R.string.approval_list_inform_all_title));
				loadList(creatorCriteria);
			}});
		myApprovalLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectApprovalTab();
				currentTab = approvalTab;
				checkContentText.setText(getString(R.string.approval_list_inform_all_title));
				loadList(approverCriteria);
			}});

		// The status popup is rebuilt on every tap, and the current label is passed in so the
		// popup can mark it. The picked label is written back to checkContentText, where
		// refreshData and loadMoreData read it to rebuild the same status condition.
		checkLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				statusFilterLabels = new ArrayList<String>();
				statusFilterLabels.add(getString(R.string.approval_list_inform_all_title));
				statusFilterLabels.add(getString(R.string.agreed_apprval));
				statusFilterLabels.add(getString(R.string.refused_approval));
				statusFilterLabels.add(getString(R.string.pending_approval));

				String selectedLabel = checkContentText.getText().toString();

				QuickActionPopup.show(v.getContext(), v, statusFilterLabels, null,
						selectedLabel, new com.popup.menu.listener.ItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
													int position, long id) {
								// Each status maps to a value of the finished column: agreed is
								// '1', refused is '-1', pending is '0', and the all label drops
								// the condition. For example, pending on the my-approvals tab,
								// sorted by modifiedOn, loads "(approverId = '%s') and (finished =
								// '0') order by modifiedOn desc". None of these strings carries
								// the filter prefix.
								String label = statusFilterLabels.get(position);
								if (label.equals(getString(R.string.approval_list_inform_all_title))) {
									checkContentText.setText(getString(R.string.approval_list_inform_all_title));
									if (currentTab.equals(approvalTab)) {
										loadList(approverCriteria);

									} else if (currentTab.equals(applicationTab)) {
										loadList(creatorCriteria);
									} else if (currentTab.equals(allTab)) {
										loadList(allCriteria);
									}

								} else if (label
										.equals(getString(R.string.agreed_apprval))) {
									checkContentText.setText(getString(R.string.agreed_apprval));
									if (currentTab.equals(approvalTab)) {

										String approvedCriteria="(approverId = '%s') and (finished = '1') order by "+orderByField+" desc";
										loadList(approvedCriteria);

									} else if (currentTab.equals(applicationTab)) {
										String approvedCriteria="(createdBy = '%s') and (finished = '1') order by "+orderByField+" desc";
										loadList(approvedCriteria);

									} else if (currentTab.equals(allTab)) {
										String approvedCriteria="(1=1) and (finished = '1') order by "+orderByField+" desc";
										loadList(approvedCriteria);

									}

								} else if (label
										.equals(getString(R.string.refused_approval))) {
									checkContentText.setText(getString(R.string.refused_approval));
									if (currentTab.equals(approvalTab)) {
										String refusedCriteria="(approverId = '%s') and (finished = '-1') order by "+orderByField+" desc";
										loadList(refusedCriteria);
									} else if (currentTab.equals(applicationTab)) {
										String refusedCriteria="(createdBy = '%s') and (finished = '-1') order by "+orderByField+" desc";
										loadList(refusedCriteria);
									} else if (currentTab.equals(allTab)) {
										String refusedCriteria="(1=1) and (finished = '-1') order by "+orderByField+" desc";
										loadList(refusedCriteria);
									}

								} else if (label
										.equals(getString(R.string.pending_approval))) {
									checkContentText.setText(getString(R.string.pending_approval));
									if (currentTab.equals(approvalTab)) {
										String pendingCriteria="(approverId = '%s') and (finished = '0') order by "+orderByField+" desc";
										loadList(pendingCriteria);

									} else if (currentTab.equals(applicationTab)) {
										String pendingCriteria="(createdBy = '%s') and (finished = '0') order by "+orderByField+" desc";
										loadList(pendingCriteria);
									} else if (currentTab.equals(allTab)) {
										String pendingCriteria="(1=1) and (finished = '0') order by "+orderByField+" desc";
										loadList(pendingCriteria);
									}
								}
							}
						});
			}});



		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityTransitions.startActivity(new Intent(), activity, ApprovalSearchActivity.class);
			}
		});

		setupOrderByClick(orderByBtn);
		// Dims the whole window to 30% opacity while the filter popup is open; the popup's dismiss
		// listener restores full opacity. The popup is placed at the top right, popupYOffset below
		// the top of the window.
		filterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.3f;
				getActivity().getWindow().setAttributes(lp);
				filterPopup.showAtLocation((View) getView().findViewById(R.id.approval_list_information_mask_lay), Gravity.TOP | Gravity.RIGHT, 0, popupYOffset);
			}
		});

	}

    //*********************************************************************************************
	//************************************处理权限***************************************************
	//**********************************************************************************************
	private boolean canCreate;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;
	private boolean canShare;
	private boolean canAssign;
	private boolean canComment;
	/**
	 * Sends the six approval privilege codes as a JSON list to mobileApp/checkPrivileges and reads
	 * the answer as a map from code to flag, looking up fixed integer keys. Boolean.TRUE.equals
	 * turns missing or null entries into false, so an absent key means the privilege is denied.
	 * The add button's listener is attached only inside this success callback.
	 */
	public void loadPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.READ_APPROVAL.getCode());
		pCodeList.add(Privileges.WRITE_APPROVAL.getCode());
		pCodeList.add(Privileges.DELETE_APPROVAL.getCode());
		pCodeList.add(Privileges.SHARE_APPROVAL.getCode());
		pCodeList.add(Privileges.ASSIGN_APPROVAL.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Map<Integer, Boolean> result = JsonUtils.fromJson(content,
						new TypeToken<Map<Integer, Boolean>>() {});
				canCreate = Boolean.TRUE.equals(result.get(4401));
				canRead = Boolean.TRUE.equals(result.get(4402));
				canWrite = Boolean.TRUE.equals(result.get(4403));
				canDelete = Boolean.TRUE.equals(result.get(4404));
				canShare = Boolean.TRUE.equals(result.get(4405));
				canAssign = Boolean.TRUE.equals(result.get(4406));

				addBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without the create privilege, a tap only shows a toast. With it, the
						// list of types is fetched fresh from the server on every tap.
						if(canCreate){
							loadTypeMenus();
						}else{
							Toast.makeText(activity, "你没有该项权限", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		});
	}

	/**
	 * Each menu view's tag is compared with the item labels, and every item whose label matches
	 * starts the creation screen. The matching item's menuURL is parsed as the integer type code,
	 * so a non-numeric value throws NumberFormatException.
	 */
	private void showTypeMenu() {
		QuickActionPopup.show(addBtn.getContext(), addBtn, typeMenuItems,new OnClickListener() {
			@Override
			public void onClick(View v) {
						for (CreateEventItemInfo item : typeMenuItems){
							if(v.getTag().equals(item.getMenuLabel())){
								startNewApproval(Integer.parseInt(item.getMenuURL()));
							}
						}
			}
		});

	}
	//**********************************************************************************************
	//*****************************************处理列表数据*****************************************
	//**********************************************************************************************
	@SuppressWarnings("deprecation")
	private void loadList(String criteriaUrl) {
		// Central reload: normalises the sort, resets paging and replaces the adapter. If the
		// criteria has an order clause for a different field, everything from the first "order"
		// onward is replaced. For example, with orderByField createdOn, "(1=1) order by modifiedOn
		// desc" becomes "(1=1)  order by createdOn desc ". Criteria without "order" are sent
		// unchanged.
		if (criteriaUrl.contains("order") && !criteriaUrl.contains(orderByField))
			criteriaUrl = criteriaUrl.split("order")[0] + " order by " + orderByField + " desc ";

		// currentCriteria keeps the '%s' placeholder so that later rebuilds can substitute it
		// again.
		currentCriteria = criteriaUrl;
		requestParams = new RequestParams();
		pageOffset = 0;
		requestParams.put("firstResult", String.valueOf(pageOffset));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);
		// Only the personal tabs carry a placeholder. For example, "(createdBy = '%s') ..." is
		// sent with '%s' replaced by the company id from WiseApplication.getCompanyId(), wrapped
		// in quotes.
		if(currentTab.equals(allTab)){
			requestParams.put("criteria", criteriaUrl);
		}else{
			requestParams.put("criteria",
					criteriaUrl.replace("'%s'", "'" + WiseApplication.getCompanyId() + "'"));
		}

		HttpUtils.post("mobileApp/queryListView", requestParams, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
					LogUtils.log("attachment",content);
					// On an error response the loading dialog is closed and the previous adapter
					// stays in place.
					if (JsonUtils.isError(content)) {
						DialogUtils.dismissLoadingDialog();
						Toast.makeText(activity,
								getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
								.show();
					} else {
						listData = JsonUtils.toDynamicListViewEntity(content);
						// Every row of the new adapter is filled by bindItemView through this
						// binder. The "approval_fragment_item_" prefix and the row layout are
						// passed to DynamicListViewAdapter along with it.
						ItemBinder itemBinder = new ItemBinder() {
							@Override
							public void bindView(int cardinality, View view,
												 ViewGroup parent, Map<String, String> item) {
										bindItemView(view, item);
							}
						};

						adapter = new DynamicListViewAdapter(activity, listData,
								"approval_fragment_item_", R.layout.approval_fragment_item, null,
								null, itemBinder);
						// Must run after the adapter is created, because bindItemClicks hands its
						// listener map to this specific adapter; each new adapter needs the map
						// again.
						bindItemClicks();

						dataList = listData.getData();

						listView.setAdapter(adapter);
						// A first page shorter than pageSize means there are no further pages, so
						// load-more is switched off. For example, 7 rows with pageSize 10 ends
						// paging.
						if (listData.getData().size() < pageSize) {
							listView.showNoMoreData();
						}

						DialogUtils.dismissLoadingDialog();
					}
			}
		});
	}

	/**
	 * Builds one listener per row control and registers each under the name of the view it serves,
	 * so the adapter can call it with that row's item map. The detail listener is registered for
	 * both the whole row and the description text, and the related-record listener for both its
	 * layout and its text.
	 */
	private void bindItemClicks() {
		Map<String, ItemClickListener> itemClickListenerMap = new HashMap<String, ItemClickListener>();

		ItemClickListener showLocationOnMapOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				// locationData has the form "longitude,latitude": index 0 becomes the longitude
				// and index 1 the latitude. Float.valueOf throws NumberFormatException on text
				// that is not a number, and empty or missing data makes the tap do nothing.
				String locationData = item.get("locationData");
                String accountName = item.get("accountId");
				if (locationData != null && !locationData.equals("")) {
					String longitude = locationData.split(",")[0];
					String latitude = locationData.split(",")[1];

					Intent intent = new Intent(activity, ShowAddressOnMapActivity.class);
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
					intent.putExtra("accountName",accountName);
					intent.putExtra("searchType", "CoordinateSearch");
					startActivity(intent);
					ActivityTransitions.enter(activity);
				}
	}

		};

		ItemClickListener openAccountPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				// Row maps carry the display text under the column name and the record id under
				// the same name with "-value" appended.
				String accountId = item.get("accountId-value");
				String accountName = item.get("accountId");

				Intent intent = new Intent(activity, AccountHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				startActivity(intent);
				ActivityTransitions.enter(activity);
			}
		};

		ItemClickListener openContactPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				String accountId = item.get("accountId-value");
				String contactId = item.get("contactId-value");
				String contactName = item.get("contactId");
				String accountName = item.get("accountId");

				Intent intent = new Intent(activity, ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);
				startActivity(intent);
				ActivityTransitions.enter(activity);
			}
		};

		ItemClickListener openUserPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				String userId =  item.get("owningUser-value");
				openUserHomePage(userId);
			}
		};

		ItemClickListener openDetailPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
					String approvalId = item.get("approvalId");
					int systemTypeCode = Integer.parseInt(item.get("systemTypeCode"));
					openApprovalDetail("ApprovalDetailMsgParam", approvalId, systemTypeCode, item);
			}

		};

		ItemClickListener openApproverPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				String userId =  item.get("approverId-value");
				openUserHomePage(userId);
			}
		};

		//关联记录模块
		ItemClickListener openRelateRecordOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				openRelateRecord(item);

			}
		};

		//评论模块
		ItemClickListener openCommentPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, final Map<String, String> item) {

				// Checks the comment privilege on this specific approval by posting its id to
				// mobileApp/checkPrivilegesOn. The detail screen opens in comment mode only if the
				// answer allows it; otherwise a toast is shown. The result map is read at a fixed
				// key, and a missing key counts as false.
				List<Integer> pCodeList = new ArrayList<Integer>();
			    pCodeList.add(Privileges.ALLOW_COMMENT.getCode());

				  RequestParams params = new RequestParams();
				  params.put("pCodeList", JsonUtils.toJson(pCodeList));
				  params.put("objectId",item.get("approvalId"));
				  HttpUtils.post("mobileApp/checkPrivilegesOn", params, new TextResponseHandler() {
					  @Override
					  public void onSuccess(String content) {
						  Map<Integer, Boolean> result = JsonUtils.fromJson(content,
								  new TypeToken<Map<Integer, Boolean>>() {});
						  canComment = Boolean.TRUE.equals(result.get(307));

						  if(canComment){
							  int commentCount = Integer.parseInt(item.get("commentCount"));
							  String approvalId = item.get("approvalId");
							  int systemTypeCode = Integer.parseInt(item.get("systemTypeCode"));
							  openApprovalDetail("approvalCommentParam", approvalId, systemTypeCode, item);
								}else{
									Toast.makeText(activity, "你没有该项权限", Toast.LENGTH_SHORT).show();
								}
						  }

				  });

			}
		};

		//审批历史模块
		ItemClickListener openHistoryPageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				String approvalId = item.get("approvalId");
				int systemTypeCode = Integer.parseInt(item.get("systemTypeCode"));
				openApprovalDetail("approvalHistoryParam", approvalId, systemTypeCode, item);
			}
		};

		//分享模块
		ItemClickListener openSharePageOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
				String approvalId = item.get("approvalId");
				int systemTypeCode = Integer.parseInt(item.get("systemTypeCode"));
				openApprovalDetail("approvalShareParam", approvalId, systemTypeCode, item);
			}
		};

		//审批状态点击事件
		ItemClickListener changeStateOnClickListener = new ItemClickListener() {
			@Override
			public void onItemClick(View view, Map<String, String> item) {
					String approvalId = item.get("approvalId");
			     // The state can only be changed when the row's approverId-value equals
			     // WiseApplication.getCompanyId(). A row with finished '1' or '-1' reports that
			     // the approval is done, '2' that it was cancelled, and any other value opens the
			     // decision popup.
			     if(item.get("approverId-value").equals(WiseApplication.getCompanyId())){
					if(item.get("finished").equals("1") || item.get("finished").equals("-1")){
						Toast toast = Toast.makeText(activity,"审批已经完成",Toast.LENGTH_SHORT);
						toast.show();
					}else if(item.get("finished").equals("2")){
						Toast toast = Toast.makeText(activity, "审批已被取消", Toast.LENGTH_SHORT);
						toast.show();
					}else{
						showApprovalOptions(approvalId, view);
					}
				}else{
					  Toast toast = Toast.makeText(activity,"你没有该项权限",Toast.LENGTH_SHORT);
					  toast.show();
				  }
			}

		};

		// Keys are the names of the row layout's views, each paired with the listener for that
		// control; the finished map is handed to the adapter below.
		itemClickListenerMap.put("approval_fragment_item_location_layout",showLocationOnMapOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_approver_tv",openApproverPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_history_layout",openHistoryPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_customer_account",openAccountPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_customer_contact",openContactPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_head_img",openUserPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_record_layout",openCommentPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_more_layout",openSharePageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_layout",openDetailPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_approval_describe",openDetailPageOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_approval_state",changeStateOnClickListener);//状态
		itemClickListenerMap.put("approval_fragment_item_relate_record_layout", openRelateRecordOnClickListener);
		itemClickListenerMap.put("approval_fragment_item_relate_record_tv", openRelateRecordOnClickListener);
		adapter.setOnItemControlClickListenerMap(itemClickListenerMap);
	}

	protected void openRelateRecord(Map<String, String> item) {
		// Asks mobileApp/getRelateRecordInfo about the related id, then routes on the prefix of
		// the returned entity id: "002-" opens the account page, "003-" the contact page, "004-"
		// the event graph, "011-" another approval's detail, "027-" a user page, and any other
		// prefix the generic home page for that entity. A response without a record only shows a
		// toast.
		final String relateId = item.get("relateId-value");
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);

		HttpUtils.post("mobileApp/getRelateRecordInfo",params,new TextResponseHandler(){
			@Override
			public void onSuccess(String content) {
				LogUtils.error("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(activity, getString(R.string.request_data_wrong),Toast.LENGTH_SHORT).show();
				} else {
					RelateRecordInfo relateRecordInfo = JsonUtils.fromJson( content, new TypeToken<RelateRecordInfo>() {});

					if(!relateRecordInfo.getHasRecord()){
						Toast.makeText(activity, getString(R.string.request_data_non_existent), Toast.LENGTH_SHORT).show();
					}else{
						if(relateRecordInfo.getEntityId().startsWith("002-")){
							Intent intent = new Intent(activity, AccountHomePageActivity.class);
							intent.putExtra("accountId", relateId);
							intent.putExtra("accountName", relateRecordInfo.getAccountName());
							startActivity(intent);
							ActivityTransitions.enter(activity);
						}else if(relateRecordInfo.getEntityId().startsWith("003-")){
							Intent intent = new Intent(activity, ContactHomePageActivity.class);
							intent.putExtra("accountId", relateRecordInfo.getAccountId());
							intent.putExtra("accountName", relateRecordInfo.getAccountName());
							intent.putExtra("contactId", relateId);
							intent.putExtra("contactName", relateRecordInfo.getContactName());
							startActivity(intent);
							ActivityTransitions.enter(activity);
						}else if(relateRecordInfo.getEntityId().startsWith("004-")){
							Intent intent = new Intent( );
							intent.setClass(activity, EventViewGraphActivity.class);
							intent.putExtra("activityId", relateId);
							intent.putExtra("systemType",relateRecordInfo.getSystemType());
							intent.putExtra("eventMsgParam","eventMsgParam");
							startActivity(intent);
						}else if(relateRecordInfo.getEntityId().startsWith("011-")){
							Intent intent = new Intent(activity,ApprovalDetailActivity.class);
							intent.putExtra("approvalId", relateId);
							intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
							startActivity(intent);
						}else if(relateRecordInfo.getEntityId().startsWith("027-")){//打开用户详细信息
							openUserHomePage(relateId);
						}else{
							Intent intent = new Intent(activity,GenericHomePageActivity.class);
							intent.putExtra("entityName", relateRecordInfo.getEntity());
							intent.putExtra("entityId", relateId);
							startActivity(intent);
						}
					}

				}

			}
		});
	}

	//审批状态按钮点击效果
	public void showApprovalOptions(final String approvalId,View view){
		// The tapped state label is updated at once to the chosen decision, before
		// SendToNextApproverActivity returns. The decision is sent as "agree", "refuse" or "wait"
		// in the suggest extra. All three options start the screen with request code 2008, and any
		// later reload redraws the label from server data.
		final TextView stateView = (TextView) view;
		approvalOptions = new ArrayList<String>();
		approvalOptions.add(getString(R.string.agree_approval));
		approvalOptions.add(getString(R.string.refuse_approval));
		approvalOptions.add(getString(R.string.reconsider_approval));

		QuickActionPopup.show(view.getContext(), view, approvalOptions, null,
				new com.popup.menu.listener.ItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						String label = approvalOptions.get(position);
						if(label.equals(getString(R.string.agree_approval))){
							stateView.setText("已同意");
							stateView.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
							Intent intent = new Intent();
							intent.setClass(activity, SendToNextApproverActivity.class);
							intent.putExtra("approvalId",approvalId);
							intent.putExtra("suggest","agree");
							startActivityForResult(intent, 2008);
						}else if(label.equals(getString(R.string.refuse_approval))){
							stateView.setText("已拒绝");
							stateView.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
							Intent intent = new Intent();
							intent.setClass(activity, SendToNextApproverActivity.class);
							intent.putExtra("approvalId",approvalId);
							intent.putExtra("suggest","refuse");
							startActivityForResult(intent, 2008);
						}else if(label.equals(getString(R.string.reconsider_approval))){
							stateView.setText("待审核");
							stateView.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
							Intent intent = new Intent();
							intent.setClass(activity, SendToNextApproverActivity.class);
							intent.putExtra("approvalId",approvalId);
							intent.putExtra("suggest","wait");
							startActivityForResult(intent, 2008);
						}
					}

				});
	}

	/**
	 * Shared by the owner, approver, head-image and related-user paths; each of them passes a user
	 * id as the userId extra.
	 */
	private void openUserHomePage(String userId) {
		Intent intent = new Intent(activity, MyHomePageActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		ActivityTransitions.enter(activity);
	}

	/**
	 * The msgParam string is sent as approvalParam and differs by caller: "ApprovalDetailMsgParam"
	 * for the row itself, and "approvalCommentParam", "approvalHistoryParam" or
	 * "approvalShareParam" for the footer buttons. The counts are passed as the row's raw strings,
	 * and the result returns through onActivityResult.
	 */
	private void openApprovalDetail(String msgParam, String approvalId,
									int systemTypeCode, Map<String, String> item) {
		Intent intent = new Intent();
		intent.setClass(activity, ApprovalDetailActivity.class);
		intent.putExtra("approvalId", approvalId);
		intent.putExtra("approvalType", systemTypeCode);
		intent.putExtra("approvalParam", msgParam);
		intent.putExtra("commentCount", item.get("commentCount"));
		intent.putExtra("sharingCount", item.get("sharingCount"));
		intent.putExtra("historyCount", historyCount);
		startActivityForResult(intent, 1103);
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Fills one row from its item map. It runs for every row the adapter binds, including recycled
	 * views, so most optional blocks set their visibility in both branches. Integer.parseInt is
	 * applied to systemTypeCode and to the three count columns, so a row missing any of them
	 * throws.
	 */
	@SuppressWarnings("deprecation")
	private void bindItemView(View convertView, Map<String, String> item) {
			ImageView headImg = (ImageView)convertView.findViewById(R.id.approval_fragment_item_head_img);
			TextView createdOnText = (TextView)convertView.findViewById(R.id.approval_fragment_item_createdon_tv);
			TextView owningUserText = (TextView)convertView.findViewById(R.id.approval_fragment_item_approval_OwningUser);
			TextView approvalType = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_type);
			AtAndFaceTextView approvalDescribeText = (AtAndFaceTextView) convertView.findViewById(R.id.approval_fragment_item_approval_describe);
			RelativeLayout dateLayout = (RelativeLayout) convertView.findViewById(R.id.approval_fragment_item_approval_detail);
			TextView startTimeText = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_startdate);
			TextView endTimeText = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_enddate);
			TextView workingHoursText = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_working_hours);
			TextView travelPlace = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_travel_place);
			TextView travelCost = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_travel_cost);
			LinearLayout expenseLayout = (LinearLayout) convertView.findViewById(R.id.approval_fragment_item_approval_expense_layout);
			TextView expense = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_expense);
			LinearLayout attachLayout = (LinearLayout) convertView.findViewById(R.id.approval_fragment_item_attach_gridview);
			TextView quoteAmount = (TextView) convertView.findViewById(R.id.approval_fragment_item_quote_amount);
			LinearLayout voiceLayout = (LinearLayout)convertView.findViewById(R.id.approval_fragment_item_voice_gridview);
			GridView photoView = (GridView)convertView.findViewById(R.id.approval_fragment_item_photo_gridview);
			LinearLayout customerLayout = (LinearLayout)convertView.findViewById(R.id.approval_fragment_item_customer_layout);
			TextView accountText = (TextView)convertView.findViewById(R.id.approval_fragment_item_customer_account);
			TextView contactText = (TextView)convertView.findViewById(R.id.approval_fragment_item_customer_contact);
			TextView devideText = (TextView)convertView.findViewById(R.id.approval_fragment_item_customer_split);
			GoogleIconTextView customerImg = (GoogleIconTextView) convertView.findViewById(R.id.approval_fragment_item_customer_img);
			LinearLayout locationLayout = (LinearLayout)convertView.findViewById(R.id.approval_fragment_item_location_layout);
			TextView locationText = (TextView) convertView.findViewById(R.id.approval_fragment_item_location_tv);
			GoogleIconTextView locationImg = (GoogleIconTextView) convertView.findViewById(R.id.approval_fragment_item_location_img);
			LinearLayout tagLayout = (LinearLayout) convertView.findViewById(R.id.approval_fragment_item_tag_layout);
			TextView tagText = (TextView) convertView.findViewById(R.id.approval_fragment_item_tags_tv);
			LinearLayout RecordLayout = (LinearLayout) convertView.findViewById(R.id.approval_fragment_item_relate_record_layout);
			TextView RecordText = (TextView) convertView.findViewById(R.id.approval_fragment_item_relate_record_tv);

			TextView approverText = (TextView) convertView.findViewById(R.id.approval_fragment_item_approver_tv);
			// stateText is a field, so it ends up pointing at the state label of the last bound
			// row. changeStateOnClickListener receives the tapped label as its view instead.
			stateText = (TextView) convertView.findViewById(R.id.approval_fragment_item_approval_state);
			ImageView recordImg = (ImageView) convertView.findViewById(R.id.approval_fragment_item_record_img);
			ImageView moreImg = (ImageView) convertView.findViewById(R.id.approval_fragment_item_more_img);
			ImageView historyImg = (ImageView) convertView.findViewById(R.id.approval_fragment_item_history_img);
			TextView recordCountText = (TextView) convertView.findViewById(R.id.approval_fragment_item_record_count);
            TextView historyCountText = (TextView) convertView.findViewById(R.id.approval_fragment_item_history_count);
			TextView moreCountText = (TextView) convertView.findViewById(R.id.approval_fragment_item_more_count);
			String myAvatar = item.get("myAvatar");
			String createdOn = item.get("createdOn");
			String startTime = item.get("beginTime");
			String endTime = item.get("endTime");
			int systemType = Integer.parseInt(item.get("systemTypeCode"));
            String hours = item.get("approvalHours");
            String place = item.get("travelCity");
            String expenseAmount = item.get("approvalAmount");
            String quoteAmountNum = item.get("approvalAmount");
            String expenseNum = item.get("approvalAmount");
			// Multi-value columns are first passed through StringUtils.replaceSeparator with
			// "|||", and later split on FileDownloader.SEPARATOR_REGEX.
			String photoUrls = StringUtils.replaceSeparator(item.get("photoFileUrl"), "|||");
            String account = item.get("accountId");
            String contact = item.get("contactId");
			String locationData = item.get("location");
            String tags = item.get("tags");
			String relateId = item.get("relateId-value");
			String relateRecordContent = item.get("relateRecordContent");

			String content = item.get("sharingAt");

			String attachFileUrls = StringUtils.replaceSeparator(item
					.get("attachmentFileUrl"), "|||");
			String attachFileSize = StringUtils.replaceSeparator(item
					.get("attachmentFileSizes"), "|||");
			String voiceFileUrls = StringUtils.replaceSeparator(item
					.get("voiceFileUrl"), "|||");
			String voiceDurations = StringUtils.replaceSeparator(item
					.get("voiceDurations"), "|||");

			finishedState = item.get("finished");
			approvalId = item.get("approvalId");
			approverId = item.get("approverId");
			approverName = item.get("approverId-value");

			owningUserText.setText(item.get("owningUser"));

			// Passes the character at index 10 of the timestamp to DateUtils.setDateText; for a
			// value shaped like "yyyy-MM-dd HH:mm" this is the space between date and time. A
			// value shorter than 11 characters throws StringIndexOutOfBoundsException.
			if (createdOnText != null) {
				DateUtils.setDateText(createdOnText,createdOn,createdOn.substring(10, 11));
			}

			// Type codes 1 to 7 select the type label; any other code leaves whatever text the
			// recycled view already had.
			switch (systemType) {
				case 1:
					approvalType.setText(getString(R.string.normal_approval));
					break;
				case 2:
					approvalType.setText(getString(R.string.leave_approval));
					break;
				case 3 :
					approvalType.setText(getString(R.string.overtime_approval));
					break;
				case 4 :
					approvalType.setText(getString(R.string.travel_approval));
					break;
				case 5:
					approvalType.setText(getString(R.string.expense_approval));
					break;
				case 6:
					approvalType.setText(getString(R.string.quote_approval));
					break;
				case 7:
					approvalType.setText(getString(R.string.offer_approval));
					break;
			}

			// The travel cost line is hidden first and shown again only by the travel branch, so a
			// view recycled from a travel row does not keep showing it.
			travelCost.setVisibility(View.GONE);
			approvalDescribeText.setContentText(item.get("content"), content);

			//设置审批状态文字及背景
			if(finishedState.equals("-1")){
				stateText.setText("已拒绝");
				stateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			}else if(finishedState.equals("1")){
				stateText.setText("已同意");
				stateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			}else if(finishedState.equals("0")){
				stateText.setText("待审核");
				stateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			}else if(finishedState.equals("2")){
				stateText.setText("已取消");
				stateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			}

			// Types 2, 3 and 4 show the date block, which is filled only when both the begin and
			// end times are present. Hours are prefixed with '-' for type 2 and '+' for type 3;
			// for example, hours '8' on a type 3 row shows "+8小时".
			if(systemType == 2 || systemType == 3 ||systemType == 4){
				if(startTime != null && !"".equals(startTime)
						&& endTime != null && !"".equals(endTime)){
					dateLayout.setVisibility(View.VISIBLE);
					String startTimeFilter = startTime.substring(10, 11);
					String endTimeFilter = endTime.substring(10, 11);
					DateUtils.setDateText(startTimeText, startTime, startTimeFilter);
					DateUtils.setDateText(endTimeText, endTime, endTimeFilter);

				}if(systemType == 2) {
					travelPlace.setVisibility(View.GONE);
					travelCost.setVisibility(View.GONE);
					if (hours != null && !"".equals(hours)
							) {
						workingHoursText.setVisibility(View.VISIBLE);
						workingHoursText.setText("-" + hours + "小时");
					} else {
						workingHoursText.setVisibility(View.INVISIBLE);
					}
				} else if(systemType == 3) {
					travelPlace.setVisibility(View.GONE);
					travelCost.setVisibility(View.GONE);
					if (hours != null && !"".equals(hours)
							) {
						workingHoursText.setVisibility(View.VISIBLE);
						workingHoursText.setText("+" + hours + "小时");
					} else {
						workingHoursText.setVisibility(View.INVISIBLE);
					}
				}else if(systemType == 4){
					workingHoursText.setVisibility(View.GONE);
					if (place != null && !"".equals(place)
                                            && (expenseAmount == null || "".equals(expenseAmount))) {
						travelPlace.setVisibility(View.VISIBLE);
						travelPlace.setText(place);
					} else if((expenseAmount != null
                            && !"".equals(expenseAmount))
                            && (place == null || "".equals(place))) {
						travelCost.setVisibility(View.VISIBLE);
						travelCost.setText("出差费用: ￥" + formatAmount(expenseAmount) + " 元");
					} else if((place != null && !"".equals(place) )
                            && (expenseAmount != null
                            && !"".equals(expenseAmount))) {
						travelPlace.setVisibility(View.VISIBLE);
						travelCost.setVisibility(View.VISIBLE);
						travelPlace.setText(place);
						travelCost.setText("出差费用: ￥  " + formatAmount(expenseAmount) + " 元");
					}
				}
			} else {
				dateLayout.setVisibility(View.GONE);
			}
			// Expense rows (type 5) show the raw amount string, whereas travel and quote rows pass
			// the amount through formatAmount.
			if(systemType == 5 && expenseNum != null && !"".equals(expenseNum)){
				expenseLayout.setVisibility(View.VISIBLE);
				expense.setText(expenseNum);
			}else {
				expenseLayout.setVisibility(View.GONE);
			}
			// Attachments need both urls and sizes. addAttachViews reads the two split arrays in
			// parallel, so the sizes array must have at least as many entries as the urls array.
			if (attachFileUrls != null && !"".equals(attachFileUrls) &&
					!"".equals(attachFileSize) && attachFileSize != null && !"".equals(attachFileSize)) {
				attachLayout.setVisibility(View.VISIBLE);
				addAttachViews(attachFileUrls.split(FileDownloader.SEPARATOR_REGEX), attachFileSize.split(FileDownloader.SEPARATOR_REGEX),attachLayout);
			} else {
				attachLayout.setVisibility(View.GONE);
			}
            // Types 6 and 7 show approvalAmount with thousands separators; for example,
            // "1234567.89" is shown as "￥: 1,234,567.89 元".
            if(systemType == 6 || systemType == 7){//报价、报单审批
				if(quoteAmountNum != null && !"".equals(quoteAmountNum)){
					quoteAmount.setVisibility(View.VISIBLE);
					quoteAmount.setText("￥: " + formatAmount(quoteAmountNum) + " 元");
                }else {
					quoteAmount.setVisibility(View.GONE);
				}
			} else {
				quoteAmount.setVisibility(View.GONE);
			}

			// The account and the contact each appear when non-empty, and the divider between them
			// only when both do.
			if((account != null && !"".equals(account)) || (contact != null
                     && !"".equals(contact))){
				customerLayout.setVisibility(View.VISIBLE);
				if(account != null && !"".equals(account)
                        && (contact == null || "".equals(contact))) {
					accountText.setVisibility(View.VISIBLE);
					contactText.setVisibility(View.GONE);
					devideText.setVisibility(View.GONE);
					accountText.setText(account);
				}else if(contact != null && !"".equals(contact)
                        && (account == null || "".equals(account))) {
					accountText.setVisibility(View.GONE);
					contactText.setVisibility(View.VISIBLE);
					devideText.setVisibility(View.GONE);
					contactText.setText(contact);
				}else if ((contact != null && !"".equals(contact)) &&
						(account != null && !"".equals(account))){
					accountText.setVisibility(View.VISIBLE);
					contactText.setVisibility(View.VISIBLE);
					devideText.setVisibility(View.VISIBLE);
					accountText.setText(account);
					contactText.setText(contact);
				}
			}else {
               customerLayout.setVisibility(View.GONE);
			}
           if(locationData != null && !"".equals(locationData)) {
			   locationLayout.setVisibility(View.VISIBLE);
			   locationText.setText(locationData);
		   }else {
			   locationLayout.setVisibility(View.GONE);
		   }
           if(tags != null && !"".equals(tags)) {
			   tagLayout.setVisibility(View.VISIBLE);
			   tagText.setText(tags);
		   }else {
			   tagLayout.setVisibility(View.GONE);
		   }
			// The related-record text replaces each ":::" with " - ", so "A:::B" shows as "A - B".
			// relateRecordContent must be non-null whenever relateId is set.
			if(relateId != null && !"".equals(relateId)){
				RecordLayout.setVisibility(View.VISIBLE);
				RecordText.setText(relateRecordContent.replace(":::", " - "));
			}else{
				RecordLayout.setVisibility(View.GONE);
			}
			approverText.setText(item.get("approverId"));
			if(photoUrls != null && !"".equals(photoUrls)) {
				photoView.setVisibility(View.VISIBLE);
				setPhotoGrid(photoUrls.split(FileDownloader.SEPARATOR_REGEX),
						photoView);
			} else {
				photoView.setVisibility(View.GONE);
			}
			// Voice clips follow the same rule as attachments: the duration array is indexed in
			// parallel with the url array.
			if (voiceFileUrls != null && !"".equals(voiceFileUrls) &&
					!"".equals(voiceDurations) && voiceDurations != null && !"".equals(voiceDurations)) {
				voiceLayout.setVisibility(View.VISIBLE);
				addVoiceViews(voiceFileUrls.split(FileDownloader.SEPARATOR_REGEX), voiceDurations.split(FileDownloader.SEPARATOR_REGEX),voiceLayout);
			} else {
				voiceLayout.setVisibility(View.GONE);
			}
			setIconStyle(moreImg, Iconify.IconValue.fa_share_alt,R.color.third_dark_gray,24,122);
			// historyCount或其他Count的设置
			int countComment = Integer.parseInt(item.get("commentCount"));
			int countHistory = Integer.parseInt(item.get("historyCount"));
			setCountText(countComment + countHistory, recordCountText);
			setCountText(Integer.parseInt(item.get("sharingCount")), moreCountText);
			setCountText(Integer.parseInt(item.get("historyCount")),historyCountText);

			// avatar
			loadAvatar(myAvatar, headImg);
	}

	//格式化金额
	private String formatAmount(String amount) {
		// Inserts a comma every three digits of the integer part, then re-attaches the decimal
		// part. The digits are reversed so groups can be cut from the left, then reversed back.
		// For "1234567.89": the tail is ".89", the reversed digits are "7654321", the groups are
		// "765,432,1", reversing gives "1,234,567", and the result is "1,234,567.89".
		int point = amount.indexOf(".");
		String amountTail = "";

		// Only a point after the first character splits off a tail; ".5" has its point at index 0
		// and is grouped as a whole.
		if(point > 0)
		{
			amountTail = amount.substring(point, amount.length());
			amount = amount.replace(amountTail, "");
		}


		String tempString = reverseString(amount);

		String resultString = "";

		for(int i = 0 ;i < tempString.length(); i++ )
		{
			// When three or fewer characters remain, the rest is appended and the loop stops. This
			// break ends every non-empty input well before the loop's length bound.
			if((i * 3 + 3) > tempString.length())
			{
				resultString += tempString.substring(i * 3, tempString.length());
				break;
			}

			resultString += tempString.substring(i * 3, i * 3 + 3) + ",";
		}

		// A length that is a multiple of three leaves a trailing comma: "654321" gives "654,321,"
		// followed by an empty remainder, and that comma is removed here.
		if(resultString.endsWith(","))
		{
			resultString = resultString.substring(0, resultString.length() - 1);
		}

		return reverseString(resultString) + amountTail;
	}

	/**
	 * 把字符串倒顺
	 */
	private String reverseString(String string) {
		// Returns the characters in reverse order; an empty string gives an empty string.
		char[] ArrryChar = string.toCharArray();
		StringBuffer tempString = new StringBuffer();
		for(int i = ArrryChar.length - 1 ;i >= 0 ; i--)
		{
			tempString = tempString.append(ArrryChar[i]);
		}
		return tempString.toString();
	}

    private void setCountText(int count,TextView countText){
		countText.setText("" + count);
	}
	/**
	 * Each tab helper shows only its own underline and sets the other two to INVISIBLE, which
	 * keeps their space in the layout so the tabs do not shift.
	 */
	private void selectAllTab(){
		allUnderline.setVisibility(View.VISIBLE);
		myApprovalUnderline.setVisibility(View.INVISIBLE);
		myApplicationUnderline.setVisibility(View.INVISIBLE);
	}
	private void selectApprovalTab(){
		allUnderline.setVisibility(View.INVISIBLE);
		myApprovalUnderline.setVisibility(View.VISIBLE);
		myApplicationUnderline.setVisibility(View.INVISIBLE);
	}
	private void selectApplicationTab(){
		allUnderline.setVisibility(View.INVISIBLE);
		myApprovalUnderline.setVisibility(View.INVISIBLE);
		myApplicationUnderline.setVisibility(View.VISIBLE);
	}
	/**
	 * Builds a font icon drawable with the given colour, size in dp and alpha (0–255) and sets it
	 * as the view's image. iconDrawable is a shared field overwritten by every call, including
	 * calls from setIconBackground.
	 */
	private void setIconStyle(ImageView imgView,Iconify.IconValue fontAwesomeIcon,int colorRes,int size,int alpha){
		iconDrawable = new IconDrawable(activity, fontAwesomeIcon);
		iconDrawable.colorRes(colorRes).sizeDp(size).setAlpha(alpha);
		imgView.setImageDrawable(iconDrawable);
	}


	//添加语音模块信息
	private void addVoiceViews(String[] voiceFileUrls, String[] voiceDurations,
							   LinearLayout voiceLayout) {
		// Old clip views are removed first because row views are reused. Each clip keeps its url
		// in its VoiceView and plays it through loadVoice when tapped.
		if (voiceLayout != null) voiceLayout.removeAllViews();
		for (int i=0; i<voiceFileUrls.length; i++) {
			final VoiceView voiceView = new VoiceView(getActivity());
			voiceView.setVoiceDuration(voiceDurations[i]);
			voiceView.setVoiceUrl(voiceFileUrls[i]);
			voiceView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});
			voiceLayout.addView(voiceView);
		}
	}

	//播放语音文件，未缓存时先下载
	private void loadVoice(String voiceUrl,ImageView imageView) {
		// A file already cached under "tempVoice" plays at once. Otherwise the clip is downloaded
		// into that cache and played from the download's success callback.
		String filePath = StorageUtils.getCachedFilePath("tempVoice", voiceUrl);
		if (voiceLoader==null)
			voiceLoader = new VoicePlayer(imageView);

		voiceIconHolder = new ImageCallback(imageView);

		if (filePath!=null) {
			voiceLoader.play(filePath, voiceIconHolder);
		} else {
			FileDownloader.download(getActivity(), voiceUrl, "tempVoice", null,
					new DownloadSuccessCallback() {
						public void onSuccess(byte[] bytes, String path) {
							voiceLoader.play(path, voiceIconHolder);
						}
					}, null, null, false, null);
		}
	}

	//设置图片GirdView
	private void setPhotoGrid(final String[] photoUrls, GridView photoView) {
		// Tapping a photo opens the large-image screen with the row's whole url array and the
		// index of the tapped photo.
		photoView.setAdapter(new EventListPhotoGridViewAdapter(getActivity(), photoUrls));
		photoView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);
				getActivity().startActivity(intent);
			}
		});
	}

	//动态添加附件视图
	private void addAttachViews(String[] attachFileUrls, String[] attachFileSize,
								LinearLayout attachLayout) {
		// Old attachment views are cleared for the same reuse reason as voice views.
		// Long.parseLong throws on a size that is not a whole number.
		if (attachLayout!=null) attachLayout.removeAllViews();
		for (int i=0; i<attachFileUrls.length; i++) {
			AttachView attachView = new AttachView(getActivity());
			attachView.setAttachUrl(attachFileUrls[i]);
			attachView.setFileSize(Long.parseLong(attachFileSize[i]));
			attachView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachView av = (AttachView)v;
					downloadAttachment(av.getAttachUrl());
				}
			});
			attachLayout.addView(attachView);
		}
	}

	//下载附件
	private void downloadAttachment(String attachUrl) {
		// The progress dialog is created on the first progress callback and then reused. On
		// success it is closed and the field cleared before the file is opened; on failure it is
		// closed and a toast is shown.
		FileDownloader.download(activity, attachUrl, "tempAttachment", null,
				new DownloadSuccessCallback() {
					@Override
					public void onSuccess(byte[] bytes, String path) {
						if (downloadDialog!=null) {
							downloadDialog.dismiss();
							downloadDialog = null;
						}
						openAttachment(path, true);
					}
				}, new DownloadFailureCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						if (downloadDialog!=null)
							downloadDialog.dismiss();
						ToastUtils.show(activity,
								getString(R.string.download_fail));
					}
				}, new UploadProgressListener() {
					@Override
					public void onProgress(int finished, int max) {
						if (downloadDialog==null) {
							downloadDialog = DialogUtils
									.showProgressDialog(activity, false);
						}
					}
				},false, null);
	}

	//打开附件
	private void openAttachment(String filePath, boolean openCloudFile) {
		// Hands the downloaded file path to AttachmentOpener with openCloudFile set to true.
		AttachmentOpener attachmentOpener = new AttachmentOpener(activity);
		attachmentOpener.open(getActivity(), filePath, openCloudFile);
	}

	/**
	 * Opens the creation form for the chosen type code with request code 1106. The result is
	 * handled by resultCode in onActivityResult.
	 */
	private void startNewApproval(int systemTypeCode){
		Intent intent = new Intent(activity, NewApprovalActivity.class);
		intent.putExtra("approvalType",systemTypeCode);
		intent.putExtra("pageTransParam", "addApprovalParam");
		startActivityForResult(intent,1106);
		ActivityTransitions.enter(activity);
	}

	/**
	 * Declared here but looked up in onCreateView; its click finishes the whole host activity, not
	 * just this fragment.
	 */
	private ImageView backBtn;

	//加载头像
	private void loadAvatar(String imgUrl, ImageView headImg) {
		// Tags the view with FileDownloader's cache key for the url before ImageLoader loads it,
		// passing default_avatar for both drawable arguments. When there is no url, default_avatar
		// is set directly.
		if (imgUrl!=null && !"".equals(imgUrl)) {
			headImg.setTag(FileDownloader.getCacheKey(imgUrl));
			ImageLoader.loadImage(activity, headImg, imgUrl,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			headImg.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * Dispatches on resultCode rather than requestCode, except for the filter-field screen, which
	 * needs both FILTER_CONDITION and RESULT_OK. Several branches reset the status label to the
	 * all label and reload the current tab's base criteria, which drops any status and filter
	 * conditions.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned approvalId is removed from listData locally; then the applications or all
		// tab reloads from page one. On the approvals tab only the local removal happens. data
		// must be non-null here.
		if (resultCode == 1102) {
			String approvalId = data.getStringExtra("approvalId");
			removeApprovalById(approvalId);
			checkContentText.setText(getString(R.string.approval_list_inform_all_title));
			if(currentTab.equals(applicationTab)){
				loadList(creatorCriteria);
			}else if(currentTab.equals(allTab)){
				loadList(allCriteria);
			}
			adapter.notifyDataSetChanged();
		}else if(resultCode == 1106){
			checkContentText.setText(getString(R.string.approval_list_inform_all_title));
			if(currentTab.equals(applicationTab)){
				loadList(data.getStringExtra("criteria"));
				adapter.notifyDataSetChanged();
			}else if(currentTab.equals(approvalTab)){
                selectApplicationTab();
				this.currentTab = applicationTab;
				loadList(creatorCriteria);
			}else if(currentTab.equals(allTab)){
				loadList(allCriteria);
				adapter.notifyDataSetChanged();
			}
		}else if(resultCode == 2009){
			checkContentText.setText(getString(R.string.approval_list_inform_all_title));
			if(currentTab.equals(applicationTab)){
				loadList(creatorCriteria);
				adapter.notifyDataSetChanged();
			}else if(currentTab.equals(approvalTab)){
				loadList(approverCriteria);
				adapter.notifyDataSetChanged();
			}else if(currentTab.equals(allTab)){
				loadList(allCriteria);
				adapter.notifyDataSetChanged();
			}
		}else if(resultCode == 2008){
             if(currentTab.equals(allTab)){
	             loadList(allCriteria);
             }else if(currentTab.equals(approvalTab)){
	             loadList(approverCriteria);
             }
		}
		
		else if(resultCode ==2001) {
			String queryField = data.getStringExtra("field");
			String queryIdValue = data.getStringExtra("idValue");
			String queryFieldValue = data.getStringExtra("fieldValue");
			@SuppressWarnings("unchecked")
			HashMap<String, String> backfillData = (HashMap<String, String>) data
					.getSerializableExtra("backfillData");

			for (String lookupField : lookupInputs.keySet()) {
				if (lookupField.equals(queryField)) {
					if(queryIdValue!=null && !"".equals(queryIdValue)){
						lookupInputs.get(lookupField).setText(queryFieldValue);
						lookupIds.put(lookupField, queryIdValue);
					}
				}

			}

		}else if (requestCode == FILTER_CONDITION && resultCode == Activity.RESULT_OK) {
			@SuppressWarnings("unchecked")
			ArrayList<CustomizableLayoutField> selectedItemInfo = (ArrayList<CustomizableLayoutField>) data
					.getSerializableExtra("backFieldsList");
			StringBuffer searchFieldsStr = new StringBuffer();
			for(CustomizableLayoutField field : selectedItemInfo){
				searchFieldsStr.append(field.getFieldName()+"$$$");
			}
			// The trailing "$$$" is cut off whenever anything was appended. An empty choice saves
			// an empty string and shows a toast.
			if(searchFieldsStr.length() > 3){
				searchFieldsStr.delete(searchFieldsStr.length()-3, searchFieldsStr.length());
			}else{
				searchFieldsStr.append("");
				ToastUtils.show(getActivity(), "当前设置的筛选项为空");
			}
			prefsEditor.putString(
							WiseApplication.getCompanyId()
									+ "saveSearchFields",
							searchFieldsStr.toString());
			prefsEditor.commit();
			
			ArrayList<CustomizableLayoutField> result1=new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> result2 = new ArrayList<CustomizableLayoutField>();
			// Matches by field name against searchFields: matches go to the selected list in the
			// order returned, every other field goes once to the unselected list, and removeAll
			// then drops the selected fields from it. When nothing was selected the loop never
			// runs, so all search fields are added to the unselected list below.
			for (CustomizableLayoutField backitem : selectedItemInfo) {
				for (int i = 0; i < searchFields.size(); i++) {
					if (backitem.getFieldName().equals(
							searchFields.get(i).getFieldName())) {
						result1.add(searchFields.get(i));
					} else {
						if (!result2.contains(searchFields.get(i))) {
							result2.add(searchFields.get(i));
						}
					}
				}
			}
			result2.removeAll(result1);
			selectedFilterFields = result1;
			unselectedFilterFields = result2;
			if (selectedItemInfo.size() == 0) {
				unselectedFilterFields.addAll(searchFields);
			}
			// Every per-field map and view is cleared before rebuilding, so inputs of removed
			// fields no longer feed applyFilters or resetFilters. The rebuild uses the objects
			// returned by the picker screen.
			picklistEntries.clear();
			picklistChecked.clear();
			picklistContainers.clear();
			textFilterInputs.clear();
			dateStartInputs.clear();
			dateEndInputs.clear();
			numberStartInputs.clear();
			numberEndInputs.clear();
			lookupInputs.clear();
			lookupIds.clear();
			picklistSelections.clear();
			filterContainer.removeAllViews();
			buildFilterViews(selectedItemInfo);
		}
	}

	/**
	 * Removes the first row with this approvalId by index and breaks at once, because continuing
	 * the for-each after a removal would throw ConcurrentModificationException. An unknown id
	 * removes nothing.
	 */
	private void removeApprovalById(String approvalId) {
		int i = 0;
		for (Map<String, String> item : listData.getData()) {
			if (approvalId.equals(item.get("approvalId"))) {
				listData.getData().remove(i);//移除已删除的记录
				break;
			}
			i++;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads page one with the current tab, status and filter.
		refreshData();

	}

	@Override
	public void onLoadMore() {
		// Reaching the end of the list requests the next page with the same conditions.
		loadMoreData();
	}

	//结束刷新和加载更多
	private void finishListLoading() {
		// Stops both the refresh header and the load-more footer and stamps the refresh time; it
		// is only called from the success branches.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	//列表当前是否按筛选条件加载（切换Tab或状态后不带筛选）
	private boolean isFiltered() {
		// A filter counts as active only while currentCriteria still begins with appliedFilter
		// plus " and ". Loading a tab or status criteria removes that prefix, so refresh and
		// load-more then run without the filter, even though appliedFilter keeps its value.
		return !TextUtils.isEmpty(appliedFilter) && currentCriteria.startsWith(appliedFilter + " and ");
	}

	/**
	 * Normalises the order clause the same way loadList does, then optionally adds the filter
	 * prefix. For example, with filter "(x = 1)" and orderByField modifiedOn, "(1=1) order by
	 * modifiedOn desc" becomes "(x = 1) and (1=1) order by modifiedOn desc".
	 */
	private String withFilterAndOrder(String criteria, boolean filtered) {
		if (criteria.contains("order") && !criteria.contains(orderByField))
			criteria = criteria.split("order")[0] + " order by " + orderByField + " desc ";
		if (filtered)
			criteria = appliedFilter + " and " + criteria;
		return criteria;
	}

	/**
	 * Requests the next page using the criteria the list currently shows, rebuilt from currentTab
	 * and the status label rather than read from currentCriteria.
	 */
	private void loadMoreData() {
		// isFiltered must be evaluated before currentCriteria is overwritten below, because the
		// rebuilt criteria no longer carries the filter prefix.
		boolean filtered = isFiltered();
		// The offset advances before the request, so with pageSize 10 the first load-more asks for
		// rows 10 to 19.
		pageOffset += pageSize;
		String filterCriteria = checkContentText.getText().toString();
		String criteria = "(1=1) order by modifiedOn desc";
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(pageOffset));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", "Approval");
		params.put("fieldNames", fieldNames);
		if(currentTab.equals(approvalTab)){
			criteria = approverCriteria;
			if(filterCriteria.equals(getString(R.string.agreed_apprval))){
				criteria = "(approverId = '%s') and (finished = '1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.refused_approval))){
				criteria = "(approverId = '%s') and (finished = '-1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.pending_approval))){
				criteria = "(approverId = '%s') and (finished = '0') order by "+orderByField+" desc";
			}
			currentCriteria = criteria;
			// The criteria put here is replaced by the final put below, which adds the filter
			// prefix and applies the same substitution.
			params.put("criteria",
					String.format(criteria, WiseApplication.getCompanyId()));
		}else if(currentTab.equals(applicationTab)){
			criteria = creatorCriteria;
			if(filterCriteria.equals(getString(R.string.agreed_apprval))){
				criteria = "(createdBy = '%s') and (finished = '1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.refused_approval))){
				criteria = "(createdBy = '%s') and (finished = '-1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.pending_approval))){
				criteria = "(createdBy = '%s') and (finished = '0') order by "+orderByField+" desc";
			}
			currentCriteria = criteria;
			params.put("criteria",
					String.format(criteria, WiseApplication.getCompanyId()));
		}else if(currentTab.equals(allTab)){
			criteria = allCriteria;
			if(filterCriteria.equals(getString(R.string.agreed_apprval))){
				criteria = "(1=1) and (finished = '1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.refused_approval))){
				criteria = "(1=1) and (finished = '-1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.pending_approval))){
				criteria = "(1=1) and (finished = '0') order by "+orderByField+" desc";
			}
			currentCriteria = criteria;
			params.put("criteria", criteria);
		}
		// currentCriteria keeps its placeholder; only the copy that is sent gets the quoted
		// company id on the personal tabs.
		currentCriteria = withFilterAndOrder(currentCriteria, filtered);
		params.put("criteria", currentTab.equals(allTab) ? currentCriteria
				: currentCriteria.replace("'%s'", "'" + WiseApplication.getCompanyId() + "'"));

		HttpUtils.post("mobileApp/queryListView", params,
				new TextResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String(responseBody);
						// An error only shows a toast; finishListLoading runs only on the success
						// branch.
						if (JsonUtils.isError(response)) {
							ToastUtils.show(activity,
									R.string.backend_data_request_fail);
						} else {
							listData = JsonUtils.toDynamicListViewEntity(new String(responseBody));
							// An empty page only shows a toast. Otherwise its rows are appended to
							// dataList, and the whole list is handed to the adapter again.
							if (listData.getData().size() == 0) {
								ToastUtils.show(activity,
										R.string.event_list_inform_more_data);
							} else {
								dataList.addAll(listData.getData());
							}
							adapter.setNewData(dataList);
							finishListLoading();
							// 已加载全部
							if (listData.getData().size() < pageSize) {
								listView.showNoMoreData();
							}
						}

					}

					@Override
					public void onSuccess(String content) {

					}

				});
	}

	/**
	 * Reloads page one for the current tab, status and filter and replaces dataList. Unlike
	 * loadList, it keeps the existing adapter and calls setNewData on it.
	 */
	private void refreshData() {
		boolean filtered = isFiltered();
		String filterCriteria = checkContentText.getText().toString();
		String criteria = "(1=1) order by modifiedOn desc";
		RequestParams params = new RequestParams();
		pageOffset = 0;
		params.put("firstResult", String.valueOf(pageOffset));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", "Approval");
		params.put("fieldNames", fieldNames);
		if(currentTab.equals(approvalTab)){
			criteria = approverCriteria;
			if(filterCriteria.equals(getString(R.string.agreed_apprval))){
				criteria = "(approverId = '%s') and (finished = '1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.refused_approval))){
				criteria = "(approverId = '%s') and (finished = '-1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.pending_approval))){
				criteria = "(approverId = '%s') and (finished = '0') order by "+orderByField+" desc";
			}
			currentCriteria = criteria;
			params.put("criteria",
					String.format(criteria, WiseApplication.getCompanyId()));
		}else if(currentTab.equals(applicationTab)){
			criteria = creatorCriteria;
			if(filterCriteria.equals(getString(R.string.agreed_apprval))){
				criteria = "(createdBy = '%s') and (finished = '1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.refused_approval))){
				criteria = "(createdBy = '%s') and (finished = '-1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.pending_approval))){
				criteria = "(createdBy = '%s') and (finished = '0') order by "+orderByField+" desc";
			}
			currentCriteria = criteria;
			params.put("criteria",
					String.format(criteria, WiseApplication.getCompanyId()));
		}else if(currentTab.equals(allTab)){
			criteria = allCriteria;
			if(filterCriteria.equals(getString(R.string.agreed_apprval))){
				criteria = "(1=1) and (finished = '1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.refused_approval))){
				criteria = "(1=1) and (finished = '-1') order by "+orderByField+" desc";
			}else if(filterCriteria.equals(getString(R.string.pending_approval))){
				criteria = "(1=1) and (finished = '0') order by "+orderByField+" desc";
			}
			currentCriteria = criteria;
			params.put("criteria", criteria);
		}
		currentCriteria = withFilterAndOrder(currentCriteria, filtered);
		params.put("criteria", currentTab.equals(allTab) ? currentCriteria
				: currentCriteria.replace("'%s'", "'" + WiseApplication.getCompanyId() + "'"));

		HttpUtils.post("mobileApp/queryListView", params,
				new TextResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = new String(responseBody);
						if (JsonUtils.isError(response)) {
							ToastUtils.show(activity,
									R.string.backend_data_request_fail);
						} else {
							// A success toast is shown before the rows are checked; a second toast
							// follows if the page is empty.
							ToastUtils.show(activity, R.string.is_new_already);
							DynamicListViewJsonEntity newlistData = JsonUtils
									.toDynamicListViewEntity(new String(responseBody));
							// 无数据时提示
							if (newlistData.getData().size() < 1) {
								ToastUtils.show(activity,
										R.string.event_list_inform_more_data);
							}
							dataList = newlistData.getData();
							adapter.setNewData(dataList);
							finishListLoading();

							// Load-more is re-enabled only when a full page came back, for example
							// exactly 10 rows with pageSize 10.
							if (newlistData.getData().size() == pageSize) {
								listView.enableLoadMore();
							}

						}

					}

					@Override
					public void onSuccess(String content) {

					}

				});
	}

	@Override
	public void onDestroy() {
		// Releases the emoji resources tied to the host activity before the fragment is destroyed.
		EmojiManager.getInstance().release(getActivity());
		super.onDestroy();
	}

//*******************************************************************************************
	//******************************************排序与筛选模块**************************************
	//******************************************************************************************
	private String loadOrderBy(){
		// The key is the company id followed by "ApprovalOrderBy"; without a saved value, the list
		// sorts by modifiedOn.
		return prefs.getString(WiseApplication.getCompanyId()
				+ "ApprovalOrderBy", "modifiedOn");
	}

	private void saveOrderBy(String orderByString){
		// commit writes synchronously, so the choice is stored before this method returns.
		prefsEditor.putString(WiseApplication.getCompanyId()
				+ "ApprovalOrderBy", orderByString.toString());
		prefsEditor.commit();
	}

	//加载排序按钮
	private void updateOrderByLabel(){
		// Only the two known sort fields set a label; any other value leaves the text from the
		// layout.
		if ("modifiedOn".equals(orderByField))
			orderByText.setText(getString(R.string.event_list_inform_recent_update_short));
		if ("createdOn".equals(orderByField))
			orderByText.setText(getString(R.string.event_list_inform_recent_create_short));
	}
	private void setupFilterPopup(){
		// Measures the top bar with unspecified specs so its height is known before layout, and
		// uses it plus the status bar height as the popup's vertical offset. The width is the
		// screen width minus 100 pixels; the height set here is later replaced by the layout
		// listener in onCreateView.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		topBar.measure(w, h);

		popupYOffset = topBar.getMeasuredHeight() + DensityUtils.getStatusBarHeight(getActivity());

		View popupLayout = getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
		filterPopup = new PopupWindow(popupLayout,DensityUtils.getScreenWidth(getActivity()) - 100 ,DensityUtils.getScreenHeight(getActivity()) - popupYOffset);
		// The empty BitmapDrawable background, together with outside-touchable and focusable, is
		// the usual PopupWindow setup that lets outside taps and the back key dismiss the popup.
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style);//设置动画
		filterPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
			}
		});

		filterContainer = (LinearLayout) popupLayout.findViewById(R.id.generic_filter_activity_content);
		clearFilterBtn = (RelativeLayout) popupLayout.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelFilterBtn = (RelativeLayout) popupLayout.findViewById(R.id.generic_filter_activity_cancel_btn);
		sureFilterBtn = (RelativeLayout) popupLayout.findViewById(R.id.generic_filter_activity_sure_btn);
		addFilterItemsBtn = (RelativeLayout) popupLayout.findViewById(R.id.generic_filter_activity_add_filter_items);

		cancelFilterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPopup.dismiss();
			}
		});
		clearFilterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// appliedFilter is cleared before resetFilters so that the reload it starts
				// carries no filter.
				appliedFilter = "";
				resetFilters(true);
				filterPopup.dismiss();
			}
		});
		sureFilterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// applyFilters dismisses the popup only when at least one condition was built.
				applyFilters();
			}
		});
		addFilterItemsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both field lists are passed to the field-picker screen, and its answer comes
				// back under FILTER_CONDITION.
				Intent intent = new Intent(getActivity(), CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", selectedFilterFields);
				bundle.putSerializable("noSearchFieldsList", unselectedFilterFields);
				bundle.putBoolean("isAccountPage",false);
				intent.putExtras(bundle);
				startActivityForResult(intent,FILTER_CONDITION);
				ActivityTransitions.enter(getActivity());
			}
		});

		// The filter views can only be built once the server's field list arrives.
		loadSearchFields();
	}

	private void loadSearchFields(){
		// Fetches the Approval search fields from mobileApp/getSearchFieldsInMobile, splits them
		// into selected and unselected lists using the saved choice, and builds views for the
		// selected ones.
		RequestParams params = new RequestParams();
		params.put("entity", "Approval");

		HttpUtils.post("mobileApp/getSearchFieldsInMobile", params,new TextResponseHandler(){
			@Override
			public void onSuccess(String content) {
				searchFields = JsonUtils.fromJson(content,
						new TypeToken<ArrayList<CustomizableLayoutField>>() {
						});

				String selectedStr = prefs.getString(WiseApplication.getCompanyId() + "saveSearchFields",null);
				ArrayList<CustomizableLayoutField> result1 = new ArrayList<CustomizableLayoutField>();
				ArrayList<CustomizableLayoutField> result2 = new ArrayList<CustomizableLayoutField>();

				if(selectedStr != null && selectedStr.length() > 0){
					// "$" is a regex metacharacter, so the separator is escaped for split.
					String[] selectedArr = selectedStr.split("\\$\\$\\$");
					for(int index = 0;index < selectedArr.length; index++){
						for (int i = 0; i < searchFields.size(); i++) {
							if (selectedArr[index].equals(searchFields.get(i).getFieldName())) {
								result1.add(searchFields.get(i));
							} else{
								if (!result2.contains(searchFields.get(i))) {
									result2.add(searchFields.get(i));
								}
							}
						}
					}
					result2.removeAll(result1);
				}else{
					// Without a saved choice, the fields at indices 0 to 4 are selected; for
					// example, 8 fields give 5 selected and 3 unselected.
					for (int index = 0; index < searchFields.size(); index++) {
						if(index > 4){
							result2.add(searchFields.get(index));
						} else {
							result1.add(searchFields.get(index));
						}
					}
				}
				selectedFilterFields=result1;
				unselectedFilterFields=result2;
				buildFilterViews(selectedFilterFields);
			}
		});
	}
	//生成筛选布局
	private void buildFilterViews(ArrayList<CustomizableLayoutField> searchFieldsList
	) {
		// Adds one section to filterContainer per field, by type: PickList gets checkbox options,
		// Date and DateTime get pickers, Lookup opens a lookup screen, and int, decimal, money and
		// percent get number ranges. Everything else, including the listed text-like types, gets a
		// text input. The PickList comparison is case-sensitive, while the others ignore case.
		List<String> picklistFields = new ArrayList<String>();
		StringBuffer picklistFieldStrBuf=new StringBuffer();
		for (CustomizableLayoutField field : searchFieldsList) {
			//Fragment 已脱离 Activity 时停止
			if(getActivity() == null) return;

			if(field.getFieldType().equals("PickList")){
				picklistFieldStrBuf.append(field.getFieldName()+",");
				picklistFields.add(field.getFieldName());
				// The entries are stored before addPicklistFilter is called, because it reads them
				// back by field name.
				picklistEntries.put(field.getFieldName(), field.getListEntries());
				addPicklistFilter(field);
			}else if("phone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType())
					|| "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType())
					|| "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType())
					|| "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea".equalsIgnoreCase(field.getFieldType())) {
				addTextFilter(field);
			}else if("Date".equalsIgnoreCase(field.getFieldType())){
				addDateFilter(field,false);
			}else if("DateTime".equalsIgnoreCase(field.getFieldType())){
				addDateFilter(field,true);
			}else if("Lookup".equalsIgnoreCase(field.getFieldType())){
				addLookupFilter(field);
			}else if("int".equalsIgnoreCase(field.getFieldType())
					|| "decimal".equalsIgnoreCase(field.getFieldType())
					|| "money".equalsIgnoreCase(field.getFieldType())
					|| "percent".equalsIgnoreCase(field.getFieldType())){
				addRangeFilter(field);
			}else {
				addTextFilter(field);
			}
		}
	}
	/**
	 * Reuses the collapsible picklist layout as a container for the from/to number inputs; tapping
	 * the header toggles it through ExpandToggleListener.
	 */
	private void addRangeFilter(CustomizableLayoutField searchFields) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView title = (TextView) view.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) view.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout optionsLayout = (LinearLayout) view.findViewById(R.id.generic_filter_activity_type_content_lay);

		title.setText(searchFields.getDisplayLabel());
		setIconBackground(arrow,Iconify.IconValue.fa_angle_down);

		filterContainer.addView(view);
		addRangeInputs(searchFields.getFieldName(), optionsLayout);

		view.setOnClickListener(new ExpandToggleListener(optionsLayout, arrow));
	}

	/**
	 * Registers both inputs under the field name for applyFilters and resetFilters. Tapping either
	 * cell focuses its input and asks for the soft keyboard.
	 */
	private void addRangeInputs(final String fieldName,LinearLayout optionsLayout){
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_number_build_layout, null);
		final EditText startTimeText = (EditText) view.findViewById(R.id.custom_filter_view_start_time_tv);
		final EditText endTimeText = (EditText) view.findViewById(R.id.custom_filter_view_end_time_tv);
		RelativeLayout startTimeBtn  = (RelativeLayout) view.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endTimeBtn  = (RelativeLayout) view.findViewById(R.id.custom_filter_view_end_time_lay);

		optionsLayout.addView(view);
		numberStartInputs.put(fieldName, startTimeText);
		numberEndInputs.put(fieldName, endTimeText);

		startTimeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startTimeText.requestFocus();
				showKeyboard(getActivity(),startTimeText);
			}
		});

		endTimeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				endTimeText.requestFocus();
				showKeyboard(getActivity(),endTimeText);
			}
		});
	}

	/**
	 * A touch-down on the input opens LookupEntityListActivity for the field's lookup entity. The
	 * listener returns false so the EditText still handles the touch itself. The systemTypeCode
	 * field of Approval is additionally flagged with isSystemCodeQuery.
	 */
	private void addLookupFilter(final CustomizableLayoutField lookupItem) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView title = (TextView) view.findViewById(R.id.generic_filter_text_type_tv);
		final EditText inputArea = (EditText) view.findViewById(R.id.generic_filter_activity_text_type_area_et);

		title.setText(lookupItem.getDisplayLabel());

		filterContainer.addView(view);

		lookupInputs.put(lookupItem.getFieldName(), inputArea);

		inputArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(v.getContext(),LookupEntityListActivity.class);
					intent.putExtra("field", lookupItem.getFieldName());
					intent.putExtra("lookupEntity",lookupItem.getLookupEntity());
					intent.putExtra("lookupShowFields",lookupItem.getLookupShowFields());
					intent.putExtra("fieldMapping",(Serializable) lookupItem.getFieldMapping());
					if("Approval".equals(lookupItem.getLookupEntity()) && "systemTypeCode".equals(lookupItem.getFieldName())){
						intent.putExtra("isSystemCodeQuery", true);
					}
					startActivityForResult(intent, 2000);
				}
				return false;
			}
		});
	}
	/**
	 * Uses the same collapsible section as picklists, holding a start and an end input; hasTime is
	 * passed through to the date picker.
	 */
	private void addDateFilter(CustomizableLayoutField dateItem,boolean hasTime) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView title = (TextView) view.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) view.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView options = (TextView) view.findViewById(R.id.generic_filter_activity_type_content);

		title.setText(dateItem.getDisplayLabel());
		setIconBackground(arrow,Iconify.IconValue.fa_angle_down);

		filterContainer.addView(view);
		addDateInputs(dateItem.getFieldName(), dateLayout,hasTime);

		view.setOnClickListener(new ExpandToggleListener(dateLayout, arrow));
	}

	/**
	 * Picking a date shows the clear button next to that input, and clearing hides it again. The
	 * start value later becomes a '>' condition and the end value a '<=' condition.
	 */
	private void addDateInputs(final String fieldName, LinearLayout dateLayout,final boolean hasTime) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_datetime_build_layout, null);
		final EditText startTimeText = (EditText) view.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView startTimeClearBtn = (ImageView) view.findViewById(R.id.custom_filter_view_start_time_clear_btn);
		final EditText endTimeText = (EditText) view.findViewById(R.id.custom_filter_view_end_time_tv);
		final ImageView endTimeClearBtn = (ImageView) view.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		RelativeLayout startTimeBtn = (RelativeLayout) view.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endTimeBtn  = (RelativeLayout) view.findViewById(R.id.custom_filter_view_end_time_lay);

		dateLayout.addView(view);

		dateStartInputs.put(fieldName, startTimeText);
		dateEndInputs.put(fieldName, endTimeText);

		startTimeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				DatePickerUtils.show(getActivity(), hasTime, startTimeText);
				startTimeClearBtn.setVisibility(View.VISIBLE);
			}
		});

		startTimeClearBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startTimeClearBtn.setVisibility(View.INVISIBLE);
				startTimeText.setText("");

			}
		});

		endTimeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				DatePickerUtils.show(getActivity(), hasTime, endTimeText);
				endTimeClearBtn.setVisibility(View.VISIBLE);
			}
		});

		endTimeClearBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				endTimeClearBtn.setVisibility(View.INVISIBLE);
				endTimeText.setText("");
			}
		});
	}

	/**
	 * Adds one unchecked option row per entry, and records both the option container (for
	 * resetFilters) and the all-false state map. A field with no entries gets a header but no
	 * container entry.
	 */
	private void addPicklistFilter(CustomizableLayoutField picklistItem) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView title = (TextView) view.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrow = (ImageView) view.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout optionsLayout = (LinearLayout) view.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView options = (TextView) view.findViewById(R.id.generic_filter_activity_type_content);

		title.setText(picklistItem.getDisplayLabel());
		setIconBackground(arrow,Iconify.IconValue.fa_angle_down);

		filterContainer.addView(view);
		Map<Integer,Boolean> options_status = new HashMap<Integer,Boolean>();
		for(int i=0;i<picklistEntries.get(picklistItem.getFieldName()).size();i++){
			options_status.put(i, false);
			addPicklistOption(picklistItem.getFieldName(), optionsLayout, i);
			picklistContainers.put(picklistItem.getFieldName(), optionsLayout);
		}
		picklistChecked.put(picklistItem.getFieldName(),options_status);
		view.setOnClickListener(new ExpandToggleListener(optionsLayout, arrow));
	}

	/**
	 * Every text input is registered for applyFilters. Only the field labelled "标签" opens
	 * SelectTagActivity on touch-down, passing the current input as "tags".
	 */
	private void addTextFilter(final CustomizableLayoutField textItem) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView title = (TextView) view.findViewById(R.id.generic_filter_text_type_tv);
		final EditText inputArea = (EditText) view.findViewById(R.id.generic_filter_activity_text_type_area_et);

		title.setText(textItem.getDisplayLabel());
		filterContainer.addView(view);
		textFilterInputs.put(textItem.getFieldName(), inputArea);

		if("标签".equals(textItem.getDisplayLabel())){
			inputArea.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						Intent intent = new Intent(activity, SelectTagActivity.class);
						intent.putExtra("entityName", "Activity");
						intent.putExtra("tags", inputArea.getText().toString());
						startActivityForResult(intent, 2004);
					}
					return false;
				}
			});
		}
	}

	/**
	 * The row tag "fieldName,value" carries what togglePicklistOption needs; each row starts with
	 * an empty square icon.
	 */
	private void addPicklistOption(final String fieldName,LinearLayout singleOptionLayout,final int index){
		View subview = LayoutInflater.from(getActivity()).inflate(R.layout.account_filter_item_view, null);
		TextView itemTextView = (TextView) subview.findViewById(R.id.account_filter_item_tv);
		ImageView itemBtn = (ImageView) subview.findViewById(R.id.account_filter_item_btn);

		itemTextView.setText(picklistEntries.get(fieldName).get(index).getLabel());
		setIconBackground(itemBtn,Iconify.IconValue.fa_square_o);

		subview.setTag(fieldName+","+picklistEntries.get(fieldName).get(index).getValue());
		singleOptionLayout.addView(subview);
		subview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePicklistOption(v, fieldName,index);
			}
		});
	}

	/**
	 * Hides the keyboard, reads the value after the comma in the row tag, and adds or removes the
	 * condition "(field =value)" (for example "(status =2)") according to the new check state. An
	 * existing non-empty set is changed in place; otherwise a new set is stored.
	 */
	private void togglePicklistOption(View v, String fieldName,int index) {
		hideKeyboard(v);
		String tagStr = (String) v.getTag();
		String value = tagStr.split(",")[1];
		Set<String> selectedValue = picklistSelections.get(fieldName);
		Set<String> temp_selectedValue = new HashSet<String>();
		if(selectedValue != null && selectedValue.size() > 0){
			temp_selectedValue = selectedValue;
		}
		if(tagStr.split(",")[0].equals(fieldName)){
			if(toggleOptionChecked(v,fieldName,index)){
	    		temp_selectedValue.add("("+fieldName+" ="+value+")");
	    	}else{
	    		temp_selectedValue.remove("("+fieldName+" ="+value+")");
	    	}
		}
		picklistSelections.put(fieldName, temp_selectedValue);
	}

	/**
	 * Flips the stored state at this index, swaps the icon between the square and the checked
	 * square, and returns the new state. The field's map must already exist; addPicklistFilter and
	 * resetFilters create it for the picklists shown.
	 */
	private boolean toggleOptionChecked(View v,String fieldName,int index){
		ImageView itemBtn = (ImageView) v.findViewById(R.id.account_filter_item_btn);
		optionChecked = picklistChecked.get(fieldName).get(index);
		if(optionChecked == false){
			setIconBackground(itemBtn,Iconify.IconValue.fa_check_square_o);
			optionChecked = true;
			picklistChecked.get(fieldName).put(index,optionChecked);
		}else{
			setIconBackground(itemBtn,Iconify.IconValue.fa_square_o);
			optionChecked = false;
			picklistChecked.get(fieldName).put(index,optionChecked);
		}
		return optionChecked;
	}
	private void hideKeyboard(View v){
		InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Asks the input method to show the keyboard for the given view, with no flags. It is static
	 * because it uses only its arguments.
	 */
	public static void showKeyboard(Context context,View view){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	/**
	 * Sets the icon as the view's background rather than its image, at 32dp and alpha 200; the
	 * arrow and checkbox icons are drawn this way.
	 */
	private void  setIconBackground(ImageView imageView,Iconify.IconValue fontAwesomeIcon){
		iconDrawable = new IconDrawable(getActivity(),fontAwesomeIcon);
		iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32).setAlpha(200);
		imageView.setBackgroundDrawable(iconDrawable);
	}

	/**
	 * Returns every filter control to empty. Picklist states are rebuilt as all false for the
	 * selected picklist fields, every checkbox icon is reset, and selections, texts, dates,
	 * numbers, lookup texts and ids are cleared. The filter button text goes back to black, and
	 * with resetSearch the current tab's base criteria is reloaded.
	 */
	private void resetFilters(boolean resetSearch) {
		checkContentText.setText(getString(R.string.approval_list_inform_all_title));
		picklistChecked.clear();
		// picklistEntries must hold every selected picklist field at this point, or the size call
		// throws NullPointerException.
		for(CustomizableLayoutField i:selectedFilterFields){
			if(i.getFieldType().equals("PickList")){
				Map<Integer,Boolean> options_status = new HashMap<Integer,Boolean>();
				for(int j=0;j<picklistEntries.get(i.getFieldName()).size();j++){
					options_status.put(j, false);
				}
				picklistChecked.put(i.getFieldName(),options_status);
			}
		}

		for(String fieldName:picklistContainers.keySet()){
			for(int i=0;i<picklistContainers.get(fieldName).getChildCount();i++){
				ImageView itemBtn = (ImageView) picklistContainers.get(fieldName).getChildAt(i).findViewById(R.id.account_filter_item_btn);
				setIconBackground(itemBtn,Iconify.IconValue.fa_square_o);
			}
		}

		picklistSelections.clear();
		for(String fieldName:textFilterInputs.keySet()){
			String inputValue = textFilterInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				textFilterInputs.get(fieldName).setText("");
			}
		}
		for(String fieldName:dateStartInputs.keySet()){
			String inputValue = dateStartInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				dateStartInputs.get(fieldName).setText("");
			}
		}
		for(String fieldName:dateEndInputs.keySet()){
			String inputValue = dateEndInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				dateEndInputs.get(fieldName).setText("");
			}
		}
		for(String fieldName:numberStartInputs.keySet()){
			String inputValue = numberStartInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				numberStartInputs.get(fieldName).setText("");
			}
		}
		for(String fieldName:numberEndInputs.keySet()){
			String inputValue = numberEndInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				numberEndInputs.get(fieldName).setText("");
			}
		}
		for(String fieldName:lookupInputs.keySet()){
			String inputValue = lookupInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				lookupInputs.get(fieldName).setText("");
			}
		}
		lookupIds.clear();
		// Chooses the base criteria for the current tab, with the all tab as the fallback.
		if(resetSearch) loadList(currentTab.equals(approvalTab) ? approverCriteria : currentTab.equals(applicationTab) ? creatorCriteria : allCriteria);
		filterText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Builds one condition per filled control and joins them with " and ". The selections of one
	 * picklist field are ORed, as in "((status =1) or (status =2))"; text becomes "(name like
	 * '%abc%')"; dates are compared as quoted strings; numbers are compared unquoted.
	 */
	public void applyFilters() {
		StringBuffer criteria = new StringBuffer();
		List<String> criteriaList = new ArrayList<String>();
		for(String fieldName:picklistSelections.keySet()){
			if(picklistSelections.get(fieldName).size()>0){
				criteria.delete(0, criteria.length());
				criteria.append("(");
				for(String filter:picklistSelections.get(fieldName)){
					criteria.append(filter).append(" or ");
				}
				// Removes the trailing " or ", which is 4 characters long.
				criteria.delete(criteria.length()-4, criteria.length());
				criteria.append(")");
				criteriaList.add(criteria.toString());
			}
		}
		for(String fieldName:textFilterInputs.keySet()){
			// Single quotes are doubled so the value stays inside its quoted literal: "it's"
			// becomes "it''s".
			String inputValue = textFilterInputs.get(fieldName).getText().toString().replace("'", "''");
			if(inputValue != null && !"".equals(inputValue)){
				// Tags are split on commas and ORed: "a,b" gives "((tags like '%a%') or (tags like
				// '%b%'))".
				if(fieldName.equals("tags")){
					String[] tags = inputValue.split(",");
					criteria.delete(0, criteria.length());
					criteria.append("(");
					StringBuffer tempBuf = new StringBuffer();
					for(int index = 0; index < tags.length; index ++){
						tempBuf.append("("+fieldName+" like '%"+tags[index]+"%')");
						if(index != tags.length - 1){
							tempBuf.append(" or ");
						}
					}
					criteria.append(tempBuf);
					criteria.append(")");
					criteriaList.add(criteria.toString());
				}else{
					criteria.delete(0, criteria.length());
					criteria.append("(");
					criteria.append(fieldName+" like '%"+inputValue+"%'");
					criteria.append(")");
					criteriaList.add(criteria.toString());
				}
			}
		}
		for(String fieldName:dateStartInputs.keySet()){
			String inputValue = dateStartInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				criteria.delete(0, criteria.length());
				criteria.append("("+fieldName+" > '"+inputValue+"')");
				criteriaList.add(criteria.toString());
			}
		}
		for(String fieldName:dateEndInputs.keySet()){
			String inputValue = dateEndInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				criteria.delete(0, criteria.length());
				criteria.append("("+fieldName+" <= '"+inputValue+"')");
				criteriaList.add(criteria.toString());
			}
		}
		for(String fieldName:lookupIds.keySet()){
			String inputValue = lookupIds.get(fieldName);
			if(inputValue != null && !"".equals(inputValue)){
				criteria.delete(0, criteria.length());
				criteria.append("("+fieldName+" = '"+inputValue+"')");
				criteriaList.add(criteria.toString());
			}
		}
		for(String fieldName:numberStartInputs.keySet()){
			String inputValue = numberStartInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				criteria.delete(0, criteria.length());
				criteria.append("("+fieldName+" > "+inputValue+")");
				criteriaList.add(criteria.toString());
			}
		}
		for(String fieldName:numberEndInputs.keySet()){
			String inputValue = numberEndInputs.get(fieldName).getText().toString();
			if(inputValue != null && !"".equals(inputValue)){
				criteria.delete(0, criteria.length());
				criteria.append("("+fieldName+" <= "+inputValue+")");
				criteriaList.add(criteria.toString());
			}
		}
		// The shared buffer is reused for the final join: each condition is followed by " and ",
		// and the last 5 characters are then removed.
		criteria.delete(0, criteria.length());
		for(String condition:criteriaList){
			criteria.append(condition+" and ");
		}
		// With no condition, only a toast is shown and the popup stays open.
		if(criteria.length()==0){
			ToastUtils.show(getActivity(), R.string.no_account_filter_criteria);
		}else{
			criteria.delete(
					criteria.length()-5,
						criteria.length());
			// The filter button turns blue while a filter is applied; resetFilters turns it back
			// to black.
			filterText.setTextColor(getResources().getColor(R.color.baby_blue));

			// Strips the previous filter prefix (appliedFilter plus the 5 characters of " and ")
			// so filters do not stack. isFiltered still compares against the old filter here,
			// because appliedFilter is replaced only afterwards.
			while(currentCriteria != null && isFiltered())
				currentCriteria = currentCriteria.substring(appliedFilter.length() + 5);
			appliedFilter = criteria.toString();
			// The new filter is prefixed to the current criteria when that has an order clause,
			// and otherwise to allCriteria. loadList then stores the result as currentCriteria, so
			// isFiltered becomes true.
			if(currentCriteria != null && !"".equals(currentCriteria)){
				if(currentCriteria.contains("order by")){
					loadList(criteria.toString()+" and "+currentCriteria);
				}else{
					loadList(criteria.toString()+" and "+allCriteria);
				}
			}else{
				loadList(criteria.toString()+" and "+allCriteria);
			}
			filterPopup.dismiss();
		}
	}

	private void setupOrderByClick(RelativeLayout orderByBtn){
		orderByBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two sort labels are rebuilt on each tap, and the current short label is
				// passed so the popup can mark it.
				orderByLabels = new ArrayList<String>();
				orderByLabels.add(getString(R.string.event_list_inform_recent_update));
				orderByLabels.add(getString(R.string.event_list_inform_recent_create));

				String selectedLabel = orderByText.getText().toString();

				QuickActionPopup.show(v.getContext(), v, orderByLabels, null,
						selectedLabel, new com.popup.menu.listener.ItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								String label = orderByLabels.get(position);
								if (label.equals(getString(R.string.event_list_inform_recent_update))) {
									setOrderBy("modifiedOn", getString(R.string.event_list_inform_recent_update_short));
								} else if (label.equals(getString(R.string.event_list_inform_recent_create))) {
									setOrderBy("createdOn", getString(R.string.event_list_inform_recent_create_short));
								}
							}
						});
			}
		});
	}
	private void setOrderBy(String orderBy, String label) {
		// orderByField is set first because buildCriteria reads it; the choice is saved after the
		// reload has started.
		orderByField = orderBy;
		loadList(buildCriteria());
		orderByText.setText(label);
		saveOrderBy(orderByField);
	}

	private String buildCriteria(){
		// Keeps the part of currentCriteria before "order", appends the new order clause, and adds
		// the appliedFilter prefix when a filter is set. For example, "(createdBy = '%s') order by
		// modifiedOn desc" with createdOn becomes "(createdBy = '%s')  order by createdOn desc ".
		// With no current criteria, it starts from "(1=1)".
		String criteria = "(1=1) order by " + orderByField +" desc ";
		if(currentCriteria != null && !"".equals(currentCriteria)){
			if(currentCriteria.contains("order")){
				criteria = currentCriteria.split("order")[0] + " order by " + orderByField +" desc ";
			}else{
				criteria = currentCriteria + " order by " + orderByField + " desc ";
			}
		}
		if(!TextUtils.isEmpty(appliedFilter)){
			return appliedFilter + " and " + criteria;
		}
		return criteria;
	}

	/**
	 * Fetches the approval types that can be created and shows them in a popup; an error response
	 * shows the server's message instead.
	 */
	private void loadTypeMenus() {
		HttpUtils.post("mobileApproval/getTypeMenus", null, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(getActivity(),
							JsonUtils.getErrorMessage(content));
				} else {
					typeMenuItems = JsonUtils.fromJson(
							content,
							new TypeToken<List<CreateEventItemInfo>>() {});
					showTypeMenu();
				}
			}
		});
	}



	/**
	 * Each collapsible section owns its own instance, so the expanded flag is per section and
	 * starts collapsed. A tap toggles the option layout's visibility and swaps the arrow between
	 * down and up.
	 */
	class ExpandToggleListener implements OnClickListener {
		private boolean expanded = false;
		private LinearLayout optionsLayout;
		private ImageView arrow;
		public ExpandToggleListener(LinearLayout optionsLayout, ImageView arrow){
			this.optionsLayout = optionsLayout;
			this.arrow = arrow;
		}
		@Override
		public void onClick(View v) {
			if (expanded) {
				optionsLayout.setVisibility(View.GONE);
				setIconBackground(arrow, Iconify.IconValue.fa_angle_down);
				expanded = false;
			} else {
				optionsLayout.setVisibility(View.VISIBLE);
				setIconBackground(arrow, Iconify.IconValue.fa_angle_up);
				expanded = true;
			}
		}
	}



}
