/*
 * Shows two paged server lists side by side in a ViewPager: contacts as a flat list, and accounts
 * as an expandable list whose groups hold each account's contacts. Both share controls for
 * sorting, letter jumps, saved list filters and a popup filter form. Startup runs as a chain:
 * onActivityCreated reads the start flag and the saved sort and loads contacts; the contact
 * callback then loads accounts, and the account callback builds the pager and dismisses the
 * loading dialog. Every list query posts criteria text to mobileApp/queryListView. The current
 * sort, filter and page offset live in fields and in per-mode RequestParams objects, which the
 * refresh and load-more handlers reuse. Popup inputs are registered in maps by field name when the
 * popup is built, and applyFilterSelections turns their contents into one criteria string.
 */
package com.lordetor.android.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.account.AccountContactSearchActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.CamcardScanningActivity;
import com.lordetor.android.activity.crm.account.ContactDetailActivity;
import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.activity.crm.account.SelectContactsToSendActivity;
import com.lordetor.android.activity.crm.account.VCardInfoActivity;
import com.lordetor.android.activity.crm.listview.SideBar;
import com.lordetor.android.activity.crm.listview.XExpandableListView;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.crm.lookup.LookupEntityListActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.activity.dragsort.CustomAddFilterItemsActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.FieldComparator;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.crm.account.AccountExpandableAdapter;
import com.lordetor.android.layout.components.customizable.Option;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MobileListFilter;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.morewindow.MoreWindowItem;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements both pull listeners. onRefresh and onLoadMore page the contact list, and
 * onGroupRefresh and onGroupLoadMore page the account list. Each list registers this fragment
 * through setXListViewListener whenever it is loaded or reloaded.
 */
public class AccountContactListFragment extends Fragment implements

		// 客户、联系人列表的下拉刷新与上拉加载监听接口
		XExpandableListView.ExpandableListPullListener, XListView.XListViewListener {

	// 是否有客户新建权限
	private boolean canCreateAccount;
	// 是否有客户读取权限
	private boolean canReadAccount;
	// 是否有客户写权限权限
	private boolean canWriteAccount;
	// 是否有客户删除权限
	private boolean canDeleteAccount;
	// 是否有客户分享权限
	private boolean canShareAccount;
	// 是否有客户导入权限
	private boolean canImportAccount;

	// 联系人页中界面控件
	private XListView contactListView;// 联系人listview
	/**
	 * Bound in setupContactSideBar. A letter touch either jumps inside the contacts already loaded
	 * or runs a quick-code query, depending on sortOrder.
	 */
	private SideBar contactSideBar;// 联系人页的sidebar控件
	/**
	 * Shared by loadContactList, reloadContacts in name sort and setupFilterSearch, and reused by
	 * onRefresh and onLoadMore, which only rewrite firstResult. Whichever call last wrote criteria
	 * decides what a later refresh or load-more fetches.
	 */
	private RequestParams contactQueryParams = new RequestParams();// 联系人列表查询参数
	/**
	 * Filled by setupViewPager with the contact page and, at index accountPageIndex, the account
	 * page. Every run of setupViewPager appends to it again.
	 */
	private List<View> pageViews = new ArrayList<View>();// 包含ViewPager里的两个列表视图在内的集合
	/**
	 * Rows of the contact list as field-name maps. A full reload replaces them, and queryContacts
	 * appends to them when it is called with isRefresh true.
	 */
	private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();// 联系人列表的集合数据
	/**
	 * Created by loadContactList and reloadContacts. Refresh, paging, quick-code and filter
	 * results only swap its rows through setNewData, so they rely on one of those two loads having
	 * run first.
	 */
	private DynamicListViewAdapter contactAdapter;

	// 是否有联系人新建权限
	private boolean canCreateContact;
	// 是否有联系人读取权限
	private boolean canReadContact;
	// 是否有联系人写权限权限
	private boolean canWriteContact;
	// 是否有联系人删除权限
	private boolean canDeleteContact;
	// 是否有联系人分享权限
	private boolean canShareContact;

	/**
	 * Stores the last shown page under key "pageIndex" plus accountPageIndex, so the account-first
	 * and contact-first layouts each remember their own page, e.g. "pageIndex0" and "pageIndex1".
	 */
	private SharedPreferences viewPagerPrefs;
	private Editor viewPagerPrefsEditor;

	private FrameLayout contentLayout;// 页面根布局
	private ImageView backButton;
	private RelativeLayout titleLayout;
	private RelativeLayout contactTab, accountTab;// 联系人、客户页签按钮布局
	private TextView contactUnderline, accountUnderline;// 联系人、客户页签短横线
	private ViewPager viewPager;// viewpager控件,放置联系人、客户两个列表视图

	private GradientDrawable leftLabelBackground;// 左边Tab的背景
	private GradientDrawable rightLabelBackground;// 右边Tab的背景
	private View contactPage, accountPage;

	/**
	 * Entity of the visible page, "Account" or "Contact". It chooses which saved list filters the
	 * query-condition menu offers and which list setupFilterSearch queries. The start flag sets
	 * it, and onPageSelected updates it.
	 */
	private String entityName = contactEntity;// 实体名称
	/**
	 * Index of the visible pager page. It is compared with accountPageIndex to tell whether the
	 * account page is in front.
	 */
	private int currentPageIndex = 0;// 当前viewpager的选择页

	private RelativeLayout orderByButton;// 排序按钮
	private RelativeLayout filterButton;// 筛选按钮
	private TextView orderByText;// 排序文字控件
	private TextView filterText;// 筛选文字
	private ImageView createButton;// 创建按钮
	private TextView fastPositionView;// 快速定位文字
	private ImageView searchButton;
	private LinearLayout queryConditionLayout;
	private TextView queryConditionView;// 查询选择条件

	/**
	 * Offset of the next contact page sent through contactQueryParams. Paging adds contactPageSize
	 * and refresh resets it to 0, e.g. 0, then 20, then 40 after two load-mores.
	 */
	private int contactFirstResult = 0;// 联系人查询起始位置
	private int contactPageSize = 20;// 联系人PageSize
	/**
	 * Entries of each PickList filter field, keyed by field name. addFilterFields fills it, and
	 * the option rows and the cleared check maps read it.
	 */
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<>();
	/**
	 * For each PickList field, the set of "(field =value)" clauses currently ticked.
	 * applyFilterSelections joins each set with or.
	 */
	private Map<String, Set<String>> pickListSelections = new HashMap<>();

	/**
	 * Posts refresh and load-more work with a 2000 ms delay.
	 */
	private Handler handler = new Handler();// 用于延迟执行刷新和加载

	/**
	 * Host activity cast in onAttach. It is used for inflating, toasts, resources and starting
	 * activities, so every callback here expects the fragment to be attached to a CRMActivity.
	 */
	private CRMActivity activity;

	/**
	 * Entity names sent as entityName in queries and compared with entityName when choosing the
	 * page and list.
	 */
	private static String accountEntity = "Account";// 客户实体
	private static String contactEntity = "Contact";// 联系人实体
	/**
	 * loadContactList and loadAccountList compare their argument with these default strings. On an
	 * exact match they swap in the order clause for the current sortOrder; any other criteria
	 * passes through unchanged.
	 */
	private static String contactDefaultCriteria = "(1=1) order by contactName asc";// 联系人默认查询条件
	/**
	 * Requested columns joined by @@@, sent as fieldNames with every contact query.
	 */
	private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";// 联系人查询字段名
	/**
	 * The default account criteria keeps only rows whose owningHighSea is null, ordered by name.
	 */
	private static String accountDefaultCriteria = " owningHighSea { is null } order by accountName asc";// 客户查询条件
	private static String accountFieldNames = "accountName@@@accountId@@@owningHighSea";// 客户查询字段名

	private IconDrawable iconDrawable;// 字体图标

	/**
	 * Queried for a file path when an activity result comes back with RESULT_OK and no earlier
	 * branch of onActivityResult matches.
	 */
	private Uri vcardUri = null;// vcard uri

	private XExpandableListView accountListView;// 客户列表
	private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();// 客户数据集合
	/**
	 * Contacts of each account keyed by account id. AccountGroupClickListener and the
	 * reloadAccounts binder look rows up here to decide whether a group can expand and whether its
	 * icon shows.
	 */
	private Map<String, List<Map<String, String>>> accountContacts = new HashMap<String, List<Map<String, String>>>();// 客户联系人数据集合
	private AccountExpandableAdapter accountAdapter;
	private RequestParams accountQueryParams = new RequestParams();// 客户查询参数
	private SideBar accountSideBar;

	/**
	 * Params for time-sorted paging. onRefresh and onLoadMore reuse them when all five keys are
	 * present; otherwise they rebuild them from the current sort and filter.
	 */
	private RequestParams contactSortParams = new RequestParams();// 联系人排序
	private RequestParams accountSortParams = new RequestParams();// 客户排序
	private int contactSortFirstResult = 0;// 联系人排序开始位置
	private int contactSortPageSize = 20;// 联系人排序PageSize
	private int accountSortFirstResult = 0;// 客户排序开始位置
	private int accountSortPageSize = 20;// 客户排序PageSize

	/**
	 * Active sort mode: sortByName, sortByCreatedOn, sortByLastTime or customersFilter.
	 * onActivityCreated loads it from preferences and showSortMenu saves it. It decides the order
	 * clauses, the sidebar visibility and which params paging uses.
	 */
	private String sortOrder = "sortByName";// 默认按姓名分类
	/**
	 * Last criteria from a saved list filter or from the filter popup. The reload and paging paths
	 * put it in front of their order clauses only when the matching entity filter name is
	 * non-empty.
	 */
	private String filterCriteria;// 分类查询条件字串
	private String letterSortMode = "letterSort";

	private int accountFirstResult = 0;// 客户First Result
	private int accountPageSize = 20;// 客户Page Size
	/**
	 * Params for paging an applied list filter on the account page. setupFilterSearch sets them
	 * and pageFilteredAccounts advances them.
	 */
	private RequestParams accountFilterParams = new RequestParams();// 客户List按条件过滤后的查询参数
	private int accountFilterFirstResult = 0;// 客户过滤查询起始点
	private int accountFilterPageSize = 20;// 客户过滤查询分页数
	/**
	 * Name of the active account filter, or empty. An empty value makes reloads ignore
	 * filterCriteria and makes the condition label show the all option.
	 */
	private String accountFilterName = "";
	/**
	 * Contact counterpart of accountFilterParams, advanced by pageFilteredContacts.
	 */
	private RequestParams contactFilterParams = new RequestParams();// 联系人List按条件过滤后的查询参数
	private int contactFilterFirstResult = 0;// 联系人过滤查询起始点
	private int contactFilterPageSize = 20;// 联系人过滤查询分页数
	/**
	 * Name of the active contact filter, or empty, with the same role as accountFilterName.
	 */
	private String contactFilterName = "";

	/**
	 * Quick-code params built by loadByQuickCode. Once they hold criteria, refresh and paging in
	 * sortByName and quickCodeFilter mode reuse them.
	 */
	private RequestParams contactQuickCodeParams = new RequestParams();// 联系人按快捷码过滤查询参数
	private RequestParams accountQuickCodeParams = new RequestParams();// 客户按快捷码过滤查询参数
	private int contactQuickCodeFirstResult = 0;// 联系人快捷码查询起始点
	private int contactQuickCodePageSize = 20;// 联系人快捷码查询分页数
	private int accountQuickCodeFirstResult = 0;// 客户快捷查询起始点
	private int accountQuickCodePageSize = 20;// 客户快捷查询分页数

	/**
	 * Maps "phoneCall" plus i and "phoneSms" plus i to the i-th number from buildPhoneActions. It
	 * is rebuilt on each tap of the dial icon.
	 */
	private Map<String, String> phoneActionMap;// 拨打电话缓存
	/**
	 * Menu labels in display order. Each label is a number followed by a call suffix or an SMS
	 * suffix.
	 */
	private ArrayList<String> phoneActionLabels;// 拨打电话标签集合

	private ArrayList<String> sortOptions;// 排序内容列表
	private ArrayList<String> filterOptions;// 过滤内容列表

	/**
	 * Value of the "flag" intent extra. "client" opens account-first, "contacter" opens
	 * contact-first, and "thisweekGuests" opens the account list alone with the this-week filter.
	 */
	private String listFlag;// 启动该Activity的标志

	/**
	 * Saved list filters per entity name, loaded once by loadQueryFilters. It stays null until
	 * that request succeeds, and until then the menu shows only the built-in options.
	 */
	private Map<String, List<MobileListFilter>> mobileListFilter = null;// 自定义列表筛选器
	/**
	 * Name of the active list filter, or empty. Activity-result handlers use it to re-run the same
	 * filter, and the this-week name also changes how account queries treat owningHighSea.
	 */
	private String currentFilterTag = "";// 当前筛选器标签
	/**
	 * Criteria of the chosen list filter. applyFilterSelections and the menu join it with
	 * dialogCriteria using and.
	 */
	private String baseCriteria = "";// 列表筛选器的查询条件
	/**
	 * Criteria built by the last applied popup filter. Clear resets it, and so does cancel in the
	 * rebuilt popup.
	 */
	private String dialogCriteria = "";// 筛选框的查询条件

	private LinearLayout informStyleLayout;// 页签布局
	/**
	 * Set from the start flag so that activeUnderline belongs to the first tab.
	 * showFirstTabSelected and showSecondTabSelected toggle this pair.
	 */
	private TextView activeUnderline;
	private TextView inactiveUnderline;// 当前活动下划线控件,非活动下划线控件
	private TextView firstTabTitle;
	private TextView secondTabTitle;// tab标题内容

	/**
	 * @discreption 初始化视图(客户和联系人共用列表视图)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Finds the views, attaches the back and layout listeners, shows the loading dialog and
		// starts the list-filter request. The lists and their data are loaded later, from
		// onActivityCreated.
		View view;
		view = inflater.inflate(R.layout.account_contact_list_activity, null);
		contentLayout = (FrameLayout) view.findViewById(R.id.account_contact_list_activity_layout);// 根布局
		backButton = (ImageView) view.findViewById(R.id.account_contact_list_activity_title_layout_back_btn);// 返回按钮
		titleLayout = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_title_layout);// 标题布局
		contactTab = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_viewpager_title_contact);// 联系人TAB标签项
		accountTab = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_viewpager_title_account);// 客户TAB标签项
		informStyleLayout = (LinearLayout) view.findViewById(R.id.event_list_inform_style_lay);// tab布局
		contactUnderline = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_title_contact_underline);// 联系人TAB短横标签
		accountUnderline = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_title_account_underline);// 客户TAB短横标签控件
		firstTabTitle = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_first_title);
		secondTabTitle = (TextView) view.findViewById(R.id.account_contact_list_activity_viewpager_second_title);
		viewPager = (ViewPager) view.findViewById(R.id.account_contact_list_activity_viewpager);// 切换联系人和客户列表视图的ViewPager

		createButton = (ImageView) view.findViewById(R.id.account_contact_list_activity_title_layout_create_btn);// +号按钮
		searchButton = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);// 搜索按钮
		queryConditionLayout = (LinearLayout) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay);// 查询类别
		queryConditionLayout.setVisibility(View.VISIBLE);
		queryConditionView = (TextView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name);// 查询类别名称

		orderByButton = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_orderby_btn);// 排序按钮
		orderByText = (TextView) view.findViewById(R.id.account_contact_list_activity_orderby_btn_txt);// 排序文本
		filterButton = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_filter_btn);// 筛选按钮
		filterText = (TextView) view.findViewById(R.id.account_contact_list_activity_filter_btn_txt);
		fastPositionView = (TextView) view.findViewById(R.id.account_contact_list_activity_fast_position_name);// 快速定位文字

		inflater.inflate(R.layout.account_contact_list_activity_title_layout, null);
		// Same view as titleLayout. initFilterPopup measures it to size the filter popup and to
		// place it under the title.
		titleBarLayout = (RelativeLayout) view.findViewById(R.id.account_contact_list_activity_title_layout);// title布局
		// 生成客户列表视图，只生成列表，不填充数据
		accountPage = activity.getLayoutInflater().inflate(R.layout.account_contact_list_activity_account_list_layout_view, null);
		// The account page is inflated here, but accountSideBar is found only in
		// setupAccountSideBar, after the first contact load.
		accountListView = (XExpandableListView) accountPage.findViewById(R.id.account_contact_list_activity_account_expandablelistview);// 客户expandablelistview

		// 返回按钮点击事件
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		/*
		 * 布局完成后根据页面高度设置筛选弹框的高度，获取后取消监听
		 */
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs on the first layout pass. It resizes the popup to the content height minus
				// the title bar, then removes itself so later layouts keep that height.
				filterPopup.setHeight(contentLayout.getHeight() - titleBarHeight);
				contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// Dismissed by setupViewPager at the end of the startup chain.
		DialogUtils.createLoadingDialog(activity).show();

		// listFlag must be read before onActivityCreated, which lays out the tabs from it.
		readListFlag();// 从Intent中读取标志
		// Runs alongside the list loads. Until it answers, mobileListFilter stays null.
		loadQueryFilters();// 初始化查询条件
		return view;
	}

	/*
	 * 从Intent中读取标签
	 */
	private void readListFlag() {
		// Skips reading when the host is already finishing. listFlag then stays null, and none of
		// the tab layout branches in onActivityCreated matches.
		if (getActivity().isFinishing() == false) {
			listFlag = getActivity().getIntent().getStringExtra("flag");
		}
	}

	/**
	 * @discreption 查询客户和联系人的自定义列表筛选器并保存
	 */
	private void loadQueryFilters() {
		RequestParams params = new RequestParams();
		// Asks for both entities at once; the reply maps each entity name to its saved filters.
		params.put("entityNames", "Account,Contact");
		HttpUtils.post("mobileApp/queryMobileListFilter", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				// An error reply only shows a toast and leaves mobileListFilter as it was.
				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					mobileListFilter = new HashMap<>();
					// The parsed map is keyed by entity name, e.g. "Account" and "Contact". Each
					// list holds named filters with their criteria.
					mobileListFilter = JsonUtils.fromJson(response, new TypeToken<Map<String, List<MobileListFilter>>>() {
					});
				}
			}
		});
	}

	/**
	 * Measured in initFilterPopup. It sizes and places the popup and is subtracted from the
	 * content height in the layout listener.
	 */
	private int titleBarHeight;

	/**
	 * @discreption 获取状态栏高度
	 */
	private int getStatusBarHeight() {
		Resources resources = activity.getResources();
		// Looks up the framework dimension by name. If no such resource exists, getIdentifier
		// returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	/**
	 * @discreption 初始化筛选弹框: 设置布局, 动画及按钮事件
	 */
	private void initFilterPopup() {
		// Builds the PopupWindow once. rebuildFilterPopup later swaps fresh content into the same
		// window.
		DisplayMetrics metrics = new DisplayMetrics();
		DisplayMetrics d = this.getResources().getDisplayMetrics();
		// An UNSPECIFIED spec lets the title bar report its natural height before any layout pass.
		// For example, a 48dp bar on a 3.0 density screen measures 144 px.
		int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		titleBarLayout.measure(width, height);
		titleBarHeight = titleBarLayout.getMeasuredHeight();// 获取头部标题栏高度
		View filterView = this.getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);// 获取布局文件
		// PopupWindow需要显式指定宽度和高度
		filterPopup = new PopupWindow(filterView, d.widthPixels - 100, d.heightPixels - titleBarHeight - getStatusBarHeight());
		// The popup starts at screen width minus 100 px by screen height minus title bar and
		// status bar. For example, 1080x1920 with a 144 px bar and a 72 px status bar gives
		// 980x1704. The global layout listener later replaces the height.
		filterPopup.setBackgroundDrawable(new BitmapDrawable());// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
		filterPopup.setOutsideTouchable(true);// 表示若点击弹框外,弹框消失
		filterPopup.setTouchable(true);// 利用该属性使窗体能响应touch事件
		filterPopup.setFocusable(true);// 表示能够获取焦点,如果没有设置该方法，则无法正常加载软键盘
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);// 软键盘弹出时平移窗口内容
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style); // 动画效果
		filterPopup.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Restores full window opacity, undoing the 0.3 dim set when the popup is shown.
				android.view.WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1.0f;
				// <0.0-1.0>
				getActivity().getWindow().setAttributes(lp);
			}
		});

		// The popup controls are kept in fields so rebuildFilterPopup can replace them along with
		// the content view.
		filterContentLayout = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		clearFilterButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelFilterButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		sureFilterButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);
		addFilterItemsButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);

		cancelFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unapplied choices are wiped only when no filter is active, so reopening the
				// popup after applying a filter still shows its selections.
				if (!filterActive) {
					clearFilterSelections();
				}
				filterPopup.dismiss();
			}
		});

		clearFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets every filter and sort field, then reloads only the page in front with its
				// default criteria. The other page keeps its rows.
				clearFilterSelections();
				// filterReset keeps loadAccountList from calling setupViewPager again.
				filterReset = true;
				filterActive = false;
				sortOrder = "sortByName";
				// currentPageIndex decides which list is reset and which filter name is cleared.
				if (currentPageIndex == accountPageIndex) {
					accountSideBar.setVisibility(View.VISIBLE);
					accountFirstResult = 0;
					loadAccountList(accountDefaultCriteria);
					accountFilterName = "";
				} else {
					contactSideBar.setVisibility(View.VISIBLE);
					contactFirstResult = 0;
					// true keeps loadContactList from chaining an account reload.
					loadContactList(contactDefaultCriteria, true);
					contactFilterName = "";
				}
				// Sets the pinyin sort label directly. loadContactList and loadAccountList later
				// set it again from their string resources.
				orderByText.setText("拼音排序");
				// A black label marks no active filter; applyFilterSelections turns it blue.
				filterText.setTextColor(getResources().getColor(R.color.black));
				queryConditionView.setText(R.string.customer_list_inform_all);
				filterPopup.dismiss();
			}
		});

		sureFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the criteria from the popup and reloads. The popup stays open when
				// nothing was entered.
				applyFilterSelections();
			}
		});

		addFilterItemsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current chosen and unchosen field lists. The picker's reply comes
				// back to onActivityResult under request 1001.
				Intent intent = new Intent(activity, CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", searchFields);
				bundle.putSerializable("noSearchFieldsList", unselectedSearchFields);
				// isAccountPage comes back in the result and chooses which preference key stores
				// the new field list.
				bundle.putBoolean("isAccountPage", currentPageIndex == accountPageIndex);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				ActivityTransitions.enter(activity);
			}
		});

		// Position 0 fetches fields for whichever entity sits at page 0, e.g. Contact when
		// accountPageIndex is 1.
		loadSearchFields(0);
	}

	/**
	 * @discreption 切换页面后重新创建筛选弹框的内容
	 */
	private void rebuildFilterPopup(final int position) {
		// Wires the same buttons as initFilterPopup, but on a new content view. onPageSelected
		// clears the input registries before calling this, so they end up holding only the new
		// view's controls.
		View filterView = this.getActivity().getLayoutInflater().inflate(R.layout.generic_list_fragment_filter_activity, null);
		filterContentLayout = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		clearFilterButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelFilterButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		sureFilterButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);
		addFilterItemsButton = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);

		cancelFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the first popup, cancelling here also drops the last applied popup
				// criteria, so a list filter chosen later from the menu is not combined with it.
				dialogCriteria = "";
				if (!filterActive) {
					clearFilterSelections();
				}
				filterPopup.dismiss();
			}
		});

		clearFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearFilterSelections();
				dialogCriteria = "";
				filterReset = true;
				filterActive = false;
				sortOrder = "sortByName";
				if (currentPageIndex == accountPageIndex) {
					accountSideBar.setVisibility(View.VISIBLE);
					accountFirstResult = 0;
					loadAccountList(accountDefaultCriteria);
					accountFilterName = "";
				} else {
					contactSideBar.setVisibility(View.VISIBLE);
					contactFirstResult = 0;
					loadContactList(contactDefaultCriteria, true);
					contactFilterName = "";
				}
				orderByText.setText("拼音排序");
				filterText.setTextColor(getResources().getColor(R.color.black));
				queryConditionView.setText(R.string.customer_list_inform_all);
				filterPopup.dismiss();
			}
		});

		sureFilterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyFilterSelections();
			}
		});

		addFilterItemsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("searchFieldsList", searchFields);
				bundle.putSerializable("noSearchFieldsList", unselectedSearchFields);
				bundle.putBoolean("isAccountPage", currentPageIndex == accountPageIndex);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				ActivityTransitions.enter(activity);
			}
		});
		// The cached path adds the controls before setContentView and the network path adds them
		// after it. Both add to filterContentLayout, which already belongs to filterView.
		loadSearchFields(position);
		// Replaces only the content. The size, animation and dismiss listener set in
		// initFilterPopup stay.
		filterPopup.setContentView(filterView);
	}

	/**
	 * @discreption 初始化偏好设置、标题栏按钮、页签及列表
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Wires the title bar, tabs and both pages, then starts the contact load that leads to the
		// pager being built.
		super.onActivityCreated(savedInstanceState);

		// Both preference files and their editors must exist before getSortOrder and before any
		// listener that saves the page or sort runs.
		viewPagerPrefs = activity.getSharedPreferences("currentViewPagerIndex", Context.MODE_PRIVATE);
		viewPagerPrefsEditor = viewPagerPrefs.edit();

		searchFieldsPrefs = activity.getSharedPreferences("SearchFieldsInMobile", Context.MODE_PRIVATE);
		searchFieldsPrefsEditor = searchFieldsPrefs.edit();
		// Restores the sort saved per company by setSortOrder; the default is sortByName.
		sortOrder = getSortOrder();
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes the entity of the visible page, so the search screen queries the same
				// type.
				Intent intent = new Intent(arg0.getContext(), AccountContactSearchActivity.class);
				intent.putExtra("entity", entityName);
				arg0.getContext().startActivity(intent);
				ActivityTransitions.enter(activity);
			}
		});

		// 点击筛选按钮,筛选弹框在控件下方弹出
		filterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				android.view.WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				// Dims the window behind the popup; the popup's dismiss listener restores alpha
				// 1.0.
				lp.alpha = 0.3f;
				// <0.0-1.0>
				getActivity().getWindow().setAttributes(lp);
				// Anchors the popup at the top right of the root layout, moved down by the title
				// bar plus the status bar so it opens just under the title.
				filterPopup.showAtLocation((View) getView().findViewById(R.id.account_contact_list_activity_layout), Gravity.TOP | Gravity.RIGHT, 0, titleBarHeight + getStatusBarHeight());
			}
		});

		// 点击排序按钮,排序弹框在控件下方弹出
		orderByButton.setOnClickListener(new SortMenuClickListener());

		leftLabelBackground = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);
		rightLabelBackground = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);

		// One listener serves both tabs and tells them apart by view identity.
		TabClickListener tabClickListener = new TabClickListener();
		contactTab.setOnClickListener(tabClickListener);// 为联系人tab设置监听器
		accountTab.setOnClickListener(tabClickListener);// 为客户tab按钮设置监听器

		// The contact page is inflated here, after onCreateView; setupContactSideBar and
		// loadContactList below depend on it.
		contactPage = activity.getLayoutInflater().inflate(R.layout.account_contact_list_activity_contact_list_layout_view, null);
		contactListView = (XListView) contactPage.findViewById(R.id.account_contact_list_activity_contact_listview);
		// 根据启动标志初始化页签
		if ("client".equals(listFlag)) {
			// accountPageIndex decides where setupViewPager inserts the account page: 0 puts
			// accounts first and 1 puts them after contacts.
			accountPageIndex = 0;
			entityName = accountEntity;
			// The tab titles follow the layout, so the first tab always names the page at index 0.
			firstTabTitle.setText("客户");
			secondTabTitle.setText("联系人");
			activeUnderline = accountUnderline;
			inactiveUnderline = contactUnderline;
			showFirstTabSelected();
		} else if ("contacter".equals(listFlag)) {
			accountPageIndex = 1;
			entityName = contactEntity;
			firstTabTitle.setText("联系人");
			secondTabTitle.setText("客户");
			activeUnderline = contactUnderline;
			inactiveUnderline = accountUnderline;
			showSecondTabSelected();
		} else if ("thisweekGuests".equals(listFlag)) {
			// This-week mode hides the tab row and starts with its filter label and the account
			// entity. setupViewPager later runs the matching query.
			informStyleLayout.setVisibility(View.GONE);
			queryConditionView.setText("本周新增客户");
			currentFilterTag = "本周新增客户";
			accountFilterName = ("本周新增客户");
			accountPageIndex = 0;
			entityName = accountEntity;
			activeUnderline = accountUnderline;
			inactiveUnderline = contactUnderline;
		}
		// Restores the last page for this layout. The pager itself is moved to that page in
		// setupViewPager.
		currentPageIndex = viewPagerPrefs.getInt("pageIndex" + accountPageIndex, 0);

		// Order matters here. The sidebar must exist before loadContactList's callback toggles its
		// visibility, and loadContactList with false starts the chain that loads accounts and
		// builds the pager.
		setupContactSideBar();
		loadContactList(contactDefaultCriteria, false);
		// Privileges arrive asynchronously. Until then every can* flag is false, and the create
		// menu answers with the no-privileges toast.
		checkPrivileges();// 检查权限
		setupTitleBarActions();// 标题栏按钮初始化(+，查询条件)
		// Builds the filter popup last, once titleBarLayout and accountPageIndex are settled.
		initFilterPopup();// 初始化筛选框
	}

	// 筛选字段
	private ArrayList<CustomizableLayoutField> searchFields = new ArrayList<>();
	/**
	 * Fields offered for the current page that are not shown in the popup. Together with
	 * searchFields they go to the field picker screen.
	 */
	private ArrayList<CustomizableLayoutField> unselectedSearchFields = new ArrayList<>();
	/**
	 * All fields offered for the current page's entity, as last loaded or as taken from the cache.
	 */
	private ArrayList<CustomizableLayoutField> allSearchFields = new ArrayList<>();
	/**
	 * Set and read only inside openOptionView.
	 */
	private boolean itemChecked = false;
	private boolean isFirstLoad = true;
	/**
	 * Set once any clear, apply or returned-result path reloads the lists. While it is false, a
	 * successful loadAccountList also builds the pager.
	 */
	private boolean filterReset = false;
	/**
	 * True while a popup filter is applied. It keeps choices on cancel, and in quick-code mode it
	 * makes refresh and paging use contactQueryParams or accountQueryParams.
	 */
	private boolean filterActive = false;
	private RelativeLayout clearFilterButton;
	private RelativeLayout cancelFilterButton;
	private RelativeLayout sureFilterButton;
	private LinearLayout filterContentLayout;
	private RelativeLayout titleBarLayout;// 标题栏布局
	private PopupWindow filterPopup;// 筛选条件弹框
	private RelativeLayout addFilterItemsButton;
	/**
	 * Chosen lookup record ids keyed by field. applyFilterSelections compares the field with these
	 * ids, not with the displayed text.
	 */
	private Map<String, String> lookupValues = new HashMap<>();
	/**
	 * Tick state of each PickList option, by field and then by option index; openOptionView flips
	 * it.
	 */
	private Map<String, Map<Integer, Boolean>> pickListCheckMap = new HashMap<>();
	/**
	 * These maps register the popup's input controls by field name. applyFilterSelections reads
	 * them, clearFilterSelections empties their boxes, and they are cleared whenever the popup
	 * content is rebuilt.
	 */
	private Map<String, EditText> textFilterInputs = new HashMap<>();
	private Map<String, EditText> multiSelectInputs = new HashMap<>();
	private Map<String, LinearLayout> pickListInputs = new HashMap<>();
	private Map<String, EditText> startDateInputs = new HashMap<>();
	private Map<String, EditText> endDateInputs = new HashMap<>();
	private Map<String, EditText> lookupInputs = new HashMap<>();
	private Map<String, EditText> startNumberInputs = new HashMap<>();
	private Map<String, EditText> endNumberInputs = new HashMap<>();
	/**
	 * Cache of loaded search fields keyed by pager position, so each position fetches its fields
	 * from the server once.
	 */
	private Map<Integer, ArrayList<CustomizableLayoutField>> customerSearchFields = new HashMap<>();
	/**
	 * Holds the chosen filter fields per company and entity, joined by $$$, and the saved sort
	 * under companyId plus "accountOrderBy".
	 */
	private SharedPreferences searchFieldsPrefs;
	private Editor searchFieldsPrefsEditor;

	/*
	 * 加载搜索字段，并在筛选框中创建对应的输入控件
	 */
	private void loadSearchFields(final int position) {
		// 如果缓存中已经有了，则直接从缓存中获取
		int searchField = 0;
		// A cached non-empty list skips the network. Otherwise the fields are fetched and cached
		// under this position.
		if (customerSearchFields != null && customerSearchFields.containsKey(position) && customerSearchFields.get(position).size() > 0) {
			allSearchFields = customerSearchFields.get(position);
			String searchFieldsToString;
			// The preference key is picked by currentPageIndex, while the request below uses
			// position. onPageSelected sets currentPageIndex to position before it rebuilds the
			// popup.
			if (currentPageIndex == accountPageIndex) {
				searchFieldsToString = searchFieldsPrefs.getString(WiseApplication.getCompanyId() + "accountSearchFields", null);
			} else {
				searchFieldsToString = searchFieldsPrefs.getString(WiseApplication.getCompanyId() + "contactSearchFields", null);
			}
			final ArrayList searchFields = new ArrayList<>();
			final ArrayList noSearchFields = new ArrayList<>();

			if (searchFieldsToString != null && searchFieldsToString.length() > 0) {
				// Saved names are split on $$$ and matched by field name. Example: saved "a$$$b"
				// with fields [a,b,c] gives chosen [a,b]. The inner loop first collects [b,c,a] as
				// unchosen, and removeAll trims that to [c]. Saved names that are no longer
				// offered are dropped.
				String[] searchFieldsSt = searchFieldsToString.split("\\$\\$\\$");
				for (int i = 0; i < searchFieldsSt.length; i++) {
					for (int j = 0; j < allSearchFields.size(); j++) {
						if (searchFieldsSt[i].equals(allSearchFields.get(j).getFieldName())) {
							searchFields.add(allSearchFields.get(j));
						} else if (!noSearchFields.contains(allSearchFields.get(j))) {
							noSearchFields.add(allSearchFields.get(j));
						}
					}

				}
				noSearchFields.removeAll(searchFields);
			} else {
				// Without a saved choice, the first five fields (indexes 0 to 4) are shown and the
				// rest are unchosen; e.g. 7 fields give 5 shown and 2 hidden.
				for (; searchField < allSearchFields.size(); searchField++) {
					if (searchField > 4) {
						noSearchFields.add(allSearchFields.get(searchField));
					} else {
						searchFields.add(allSearchFields.get(searchField));
					}
				}
			}
			this.searchFields = searchFields;
			unselectedSearchFields = noSearchFields;
			// Builds controls only for the chosen fields.
			addFilterFields(this.searchFields);
		} else {
			RequestParams requestParams = new RequestParams();
			if (position == accountPageIndex) {
				requestParams.put("entity", "Account");
			} else {
				requestParams.put("entity", "Contact");
			}

			// 加载终端可以选择的字段列表并设置默认(前5个)
			HttpUtils.post("mobileApp/getSearchFieldsInMobile", requestParams, new TextResponseHandler() {

				@Override
				public void onSuccess(String response) {
					allSearchFields = JsonUtils.fromJson(response, new TypeToken<ArrayList<CustomizableLayoutField>>() {
					});
					// The reply is cached before selection, so the next switch to this position
					// takes the cached path above.
					customerSearchFields.put(position, allSearchFields);

					String searchFieldsToString;
					if (currentPageIndex == accountPageIndex) {
						searchFieldsToString = searchFieldsPrefs.getString(WiseApplication.getCompanyId() + "accountSearchFields", null);
					} else {
						searchFieldsToString = searchFieldsPrefs.getString(WiseApplication.getCompanyId() + "contactSearchFields", null);
					}
					ArrayList searchFields = new ArrayList<>();
					final ArrayList noSearchFields = new ArrayList<>();

					// Same selection rule as the cached path above.
					if (searchFieldsToString != null && searchFieldsToString.length() > 0) {
						String[] searchFieldsSt = searchFieldsToString.split("\\$\\$\\$");
						for (int i = 0; i < searchFieldsSt.length; i++) {
							for (int j = 0; j < allSearchFields.size(); j++) {
								if (searchFieldsSt[i].equals(allSearchFields.get(j).getFieldName())) {
									searchFields.add(allSearchFields.get(j));
								} else if (!noSearchFields.contains(allSearchFields.get(j))) {
									noSearchFields.add(allSearchFields.get(j));
								}
							}

						}
						noSearchFields.removeAll(searchFields);
					} else {
						for (int i = 0; i < allSearchFields.size(); i++) {
							if (i > 4) {
								noSearchFields.add(allSearchFields.get(i));
							} else {
								searchFields.add(allSearchFields.get(i));
							}
						}
					}
					AccountContactListFragment.this.searchFields = searchFields;
					unselectedSearchFields = noSearchFields;
					addFilterFields(AccountContactListFragment.this.searchFields);
				}
			});
		}
	}

	/**
	 * @param filterFields 筛选字段
	 * @discreption 按照字段类型在筛选框中添加对应的输入控件(尚未填入数据)
	 */
	private void addFilterFields(ArrayList<CustomizableLayoutField> filterFields) {
		// Dispatches on getFieldType. PickList is matched exactly (case-sensitive) and gets
		// tickable options. Text-like types, Date, DateTime, Lookup and numeric types get their
		// own controls. Any other type, including multi, falls back to addTextFilter, which
		// handles multi itself.
		List<String> pickListFields = new ArrayList<>();
		StringBuffer sb = new StringBuffer();
		for (CustomizableLayoutField searchField : filterFields) {
			// Stops if the fragment was detached while the fields were loading, since each control
			// is inflated from getActivity().
			if (getActivity() == null) {
				return;
			}
			if (searchField.getFieldType().equals("PickList")) {
				sb.append(searchField.getFieldName() + ",");
				pickListFields.add(searchField.getFieldName());
				// Entries are stored before addMultiPickListFilter runs, because it reads them by
				// field name.
				pickListEntries.put(searchField.getFieldName(), searchField.getListEntries());
				addMultiPickListFilter(searchField);
			} else if ("phone".equalsIgnoreCase(searchField.getFieldType()) || //
					"qq".equalsIgnoreCase(searchField.getFieldType()) || //
					"weibo".equalsIgnoreCase(searchField.getFieldType()) || //
					"wechat".equalsIgnoreCase(searchField.getFieldType()) || //
					"url".equalsIgnoreCase(searchField.getFieldType()) || //
					"email".equalsIgnoreCase(searchField.getFieldType()) || //
					"Text".equalsIgnoreCase(searchField.getFieldType()) || //
					"location".equalsIgnoreCase(searchField.getFieldType()) || //
					"TextArea".equalsIgnoreCase(searchField.getFieldType())) {
				addTextFilter(searchField);
			} else if ("Date".equalsIgnoreCase(searchField.getFieldType())) {
				addDateFilter(searchField, false);
			} else if ("DateTime".equalsIgnoreCase(searchField.getFieldType())) {
				addDateFilter(searchField, true);
			} else if ("Lookup".equalsIgnoreCase(searchField.getFieldType())) {
				addLookupFilter(searchField);
			} else if ("int".equalsIgnoreCase(searchField.getFieldType()) || //
					"decimal".equalsIgnoreCase(searchField.getFieldType()) || //
					"money".equalsIgnoreCase(searchField.getFieldType()) || //
					"percent".equalsIgnoreCase(searchField.getFieldType())) {
				// Numeric types get a collapsible from/to pair, not option rows.
				addPickListFilter(searchField);
			} else {
				addTextFilter(searchField);
			}
		}
	}

	/**
	 * @discreption 添加数字类型字段的可折叠筛选项
	 */
	private void addPickListFilter(CustomizableLayoutField searchField) {

		// Numeric field: a collapsible header whose body holds a from/to input pair.
		View filterItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView typeTitle = (TextView) filterItemView.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView typeArrow = (ImageView) filterItemView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout typeContentLayout = (LinearLayout) filterItemView.findViewById(R.id.generic_filter_activity_type_content_lay);
		typeTitle.setText(searchField.getDisplayLabel());
		setIconDrawable(typeArrow, Iconify.IconValue.fa_angle_down);
		filterContentLayout.addView(filterItemView);

		/* 添加可以输入筛选范围的控件 */
		addNumberRangeFilter(searchField.getFieldName(), typeContentLayout);

		// Tapping the header shows or hides the range inputs.
		filterItemView.setOnClickListener(new FilterToggleListener(typeContentLayout, typeArrow));

	}

	/**
	 * @param field 字段名
	 * @discreption 添加输入数字范围的控件
	 */
	private void addNumberRangeFilter(String field, LinearLayout typeContentLayout) {

		// Registers the two inputs under the field, so applyFilterSelections emits "(field >
		// from)" and "(field <= to)". For example, from 10 and to 50 on amount give (amount > 10)
		// and (amount <= 50). The values go into the criteria without quotes.
		View numberBtnView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_number_build_layout, null);

		final EditText starDateClearView = (EditText) numberBtnView.findViewById(R.id.custom_filter_view_start_time_tv);
		final EditText endDateClearView = (EditText) numberBtnView.findViewById(R.id.custom_filter_view_end_time_tv);

		final RelativeLayout startDateLayout = (RelativeLayout) numberBtnView.findViewById(R.id.custom_filter_view_start_time_lay);
		final RelativeLayout endDateLayout = (RelativeLayout) numberBtnView.findViewById(R.id.custom_filter_view_end_time_lay);
		typeContentLayout.addView(numberBtnView);

		startNumberInputs.put(field, starDateClearView);
		endNumberInputs.put(field, endDateClearView);

		// Tapping the row focuses its input and opens the soft keyboard.
		startDateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				starDateClearView.requestFocus();
				showKeyboard(activity, starDateClearView);
			}
		});
		endDateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endDateClearView.requestFocus();
				showKeyboard(activity, endDateClearView);
			}
		});
	}

	/**
	 * Lookup field: a text box that opens LookupEntityListActivity when touched. The picked record
	 * returns through onActivityResult as result 2001, which fills the box and lookupValues.
	 */
	private void addLookupFilter(CustomizableLayoutField searchField) {
		View filterItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView typeTitle = (TextView) filterItemView.findViewById(R.id.generic_filter_text_type_tv);
		final EditText typeContent = (EditText) filterItemView.findViewById(R.id.generic_filter_activity_text_type_area_et);
		final CustomizableLayoutField field = searchField;
		typeTitle.setText(searchField.getDisplayLabel());
		filterContentLayout.addView(filterItemView);
		lookupInputs.put(searchField.getFieldName(), typeContent);
		typeContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Fires on ACTION_DOWN only, so one touch opens one picker. Returning false leaves
				// the touch to the EditText.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(v.getContext(), LookupEntityListActivity.class);
					intent.putExtra("field", field.getFieldName());
					intent.putExtra("lookupEntity", field.getLookupEntity());
					intent.putExtra("lookupShowFields", field.getLookupShowFields());
					intent.putExtra("fieldMapping", (Serializable) field.getFieldMapping());
					AccountContactListFragment.this.startActivityForResult(intent, 2000);
				}
				return false;
			}
		});

	}

	/**
	 * Date or DateTime field: a collapsible header whose body holds a start/end pair chosen
	 * through DatePickerUtils.
	 */
	private void addDateFilter(CustomizableLayoutField searchField, final boolean isDateTime) {
		View filterItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView typeTitle = (TextView) filterItemView.findViewById(R.id.generic_filter_activity_type_tv);
		TextView typeContent = (TextView) filterItemView.findViewById(R.id.generic_filter_activity_type_content);
		ImageView typeArrow = (ImageView) filterItemView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout typeContentLayout = (LinearLayout) filterItemView.findViewById(R.id.generic_filter_activity_type_content_lay);
		typeTitle.setText(searchField.getDisplayLabel());
		setIconDrawable(typeArrow, Iconify.IconValue.fa_angle_down);
		filterContentLayout.addView(filterItemView);

		/* 添加可以输入筛选范围的控件 */
		addDateRangeFilter(searchField.getFieldName(), typeContentLayout, isDateTime);

		filterItemView.setOnClickListener(new FilterToggleListener(typeContentLayout, typeArrow));

	}

	/**
	 * Registers the pair, so applyFilterSelections emits "(field > 'start')" and "(field <=
	 * 'end')" with the text as the picker wrote it. Each clear icon appears after a pick and
	 * empties its box.
	 */
	private void addDateRangeFilter(String field, LinearLayout typeContentLayout, final boolean isDateTime) {
		View dateBtnView = LayoutInflater.from(getActivity()).inflate(R.layout.list_fragment_custom_filter_datetime_build_layout, null);

		final EditText starDateClearView = (EditText) dateBtnView.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView popStarDateView = (ImageView) dateBtnView.findViewById(R.id.custom_filter_view_start_time_clear_btn);

		final EditText endDateClearView = (EditText) dateBtnView.findViewById(R.id.custom_filter_view_end_time_tv);
		final ImageView popEndDateView = (ImageView) dateBtnView.findViewById(R.id.custom_filter_view_end_time_clear_btn);

		final RelativeLayout startDateLayout = (RelativeLayout) dateBtnView.findViewById(R.id.custom_filter_view_start_time_lay);
		final RelativeLayout endDateLayout = (RelativeLayout) dateBtnView.findViewById(R.id.custom_filter_view_end_time_lay);
		typeContentLayout.addView(dateBtnView);

		startDateInputs.put(field, starDateClearView);
		endDateInputs.put(field, endDateClearView);

		startDateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerUtils.show(activity, isDateTime, starDateClearView);
				popStarDateView.setVisibility(View.VISIBLE);
			}
		});
		popStarDateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popStarDateView.setVisibility(View.INVISIBLE);
				starDateClearView.setText("");
			}
		});
		endDateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerUtils.show(activity, isDateTime, endDateClearView);
				popEndDateView.setVisibility(View.VISIBLE);
			}
		});
		popEndDateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popEndDateView.setVisibility(View.INVISIBLE);
				endDateClearView.setText("");
			}
		});
	}

	/**
	 * @param searchField 下拉字段
	 * @discreption 添加下拉字段的可折叠筛选项,每个选项可多选
	 */
	private void addMultiPickListFilter(CustomizableLayoutField searchField) {
		// PickList field: one tickable row per entry, all unticked at first. The header shows or
		// hides the row list.
		View filterItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView typeTitle = (TextView) filterItemView.findViewById(R.id.generic_filter_activity_type_tv);
		TextView typeContent = (TextView) filterItemView.findViewById(R.id.generic_filter_activity_type_content);
		ImageView typeArrow = (ImageView) filterItemView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout typeContentLayout = (LinearLayout) filterItemView.findViewById(R.id.generic_filter_activity_type_content_lay);

		typeTitle.setText(searchField.getDisplayLabel());
		setIconDrawable(typeArrow, Iconify.IconValue.fa_angle_down);
		filterContentLayout.addView(filterItemView);
		Map<Integer, Boolean> checkedMap = new HashMap<>();
		// Each row's index is its key in checkedMap. A field with no entries registers no
		// container and gets an empty check map.
		for (int i = 0; i < pickListEntries.get(searchField.getFieldName()).size(); i++) {
			checkedMap.put(i, false);
			addPickListOption(searchField.getFieldName(), typeContentLayout, i);
			pickListInputs.put(searchField.getFieldName(), typeContentLayout);
		}
		pickListCheckMap.put(searchField.getFieldName(), checkedMap);
		filterItemView.setOnClickListener(new FilterToggleListener(typeContentLayout, typeArrow));
	}

	/**
	 * The row tag holds "field,value", so validatePickListOption can rebuild the clause from the
	 * tapped view alone.
	 */
	private void addPickListOption(final String field, final LinearLayout optionContainer, final int currentPosition) {

		View optionView = LayoutInflater.from(getActivity()).inflate(R.layout.account_filter_item_view, null);
		TextView optionContent = (TextView) optionView.findViewById(R.id.account_filter_item_tv);
		ImageView mulChooseBtn = (ImageView) optionView.findViewById(R.id.account_filter_item_btn);
		optionContent.setText(pickListEntries.get(field).get(currentPosition).getLabel());
		setIconDrawable(mulChooseBtn, Iconify.IconValue.fa_square_o);
		optionView.setTag(field + "," + pickListEntries.get(field).get(currentPosition).getValue());
		optionContainer.addView(optionView);
		final int position = currentPosition;
		optionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View highestContainer) {
				validatePickListOption(highestContainer, field, position);
			}
		});
	}

	/**
	 * @param highestContainer
	 * @param field
	 * @param currentPosition
	 *            切换选项的选中状态,并更新该字段的筛选条件集合
	 */
	private void validatePickListOption(View highestContainer, final String field, final int currentPosition) {
		// Builds "(field =value)" from the tag, e.g. tag "level,3" gives "(level =3)". The clause
		// is added when the row becomes ticked and removed when it becomes unticked.
		hideKeyboard(highestContainer);
		Set<String> choose = pickListSelections.get(field);
		Set<String> mulChoose = new HashSet<>();
		String val = (String) highestContainer.getTag();
		String v = val.split(",")[1];
		// A missing or empty set is replaced by a fresh one, which is stored back at the end.
		if (choose == null || choose.size() <= 0) {
			choose = mulChoose;
		}

		// The tag's field part must equal the row's field before the tick is flipped.
		if (val.split(",")[0].equals(field)) {
			if (openOptionView(highestContainer, field, currentPosition)) {
				choose.add("(" + field + " =" + v + ")");
			} else {
				choose.remove("(" + field + " =" + v + ")");
			}
		}
		pickListSelections.put(field, choose);
	}

	/**
	 * 切换第currentPosition个选项的选中状态及图标
	 * @param highestContainer
	 * @param field
	 * @param currentPosition
	 * @return 切换后是否选中
	 */
	private boolean openOptionView(View highestContainer, String field, int currentPosition) {
		// Reads the stored tick for this row, flips it, updates the icon and the map, and returns
		// the new state. The map, not the icon, is the record of the state.
		ImageView mulChooseBtn = (ImageView) highestContainer.findViewById(R.id.account_filter_item_btn);
		itemChecked = pickListCheckMap.get(field).get(currentPosition);
		if (!itemChecked) {
			setIconDrawable(mulChooseBtn, Iconify.IconValue.fa_check_square_o);
			itemChecked = true;
			pickListCheckMap.get(field).put(currentPosition, itemChecked);
		} else {
			setIconDrawable(mulChooseBtn, Iconify.IconValue.fa_square_o);
			itemChecked = false;
			pickListCheckMap.get(field).put(currentPosition, itemChecked);
		}
		return itemChecked;
	}

	/**
	 * Text-type field: a plain text box, or for type multi a read-only box filled from a
	 * multi-choice dialog. Plain boxes filter with like '%text%', and multi values with one like
	 * clause per value joined by and.
	 */
	private void addTextFilter(final CustomizableLayoutField searchField) {
		final CustomizableLayoutField field = searchField;
		View filterItemView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView typeTitle = (TextView) filterItemView.findViewById(R.id.generic_filter_text_type_tv);
		final EditText typeContent = (EditText) filterItemView.findViewById(R.id.generic_filter_activity_text_type_area_et);
		typeTitle.setText(searchField.getDisplayLabel());
		filterContentLayout.addView(filterItemView);
		// Type multi reaches here through the fallback branch of addFilterFields.
		if ("multi".equals(searchField.getFieldType())) {
			multiSelectInputs.put(searchField.getFieldName(), typeContent);
			typeContent.setFocusable(false);
			typeContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Options come from the field. The dialog writes option labels, not values,
					// back into the box.
					List<Option> optionItems = field.getOptionItems();
					// The current text split on commas marks which options start ticked. An empty
					// box yields a single empty string, which matches only an empty label.
					List<String> selectedInputValue = Arrays.asList(typeContent.getText().toString().split(","));
					showMultiChoiceDialog(AccountContactListFragment.this.getActivity(), typeContent, field.getFieldName(), optionItems, selectedInputValue);
				}
			});
		} else {
			textFilterInputs.put(searchField.getFieldName(), typeContent);
		}

	}

	/**
	 * Keeps each dialog's ListView by field so the confirm button can read the ticked rows.
	 */
	private Map<String, ListView> dialogListViewMap = new HashMap<>();

	/*
	 * 弹出多选对话框
	 */
	private void showMultiChoiceDialog(final Context context, final EditText outputEt, final String field, List<Option> choices, List<String> originSelections) {
		// Ticks options whose labels appear in originSelections. With no choices, a single
		// placeholder row is shown instead.
		String[] optionArray = null;
		boolean[] checkbox = null;
		int cnt = 0;
		if (choices.size() <= 0) {
			optionArray = new String[] { "--没有可选项--" };
			checkbox = new boolean[] { false };
		} else {
			List<String> list = new ArrayList<String>();
			checkbox = new boolean[choices.size()];
			for (Option o : choices) {
				list.add(o.getLabel());
				if (originSelections.contains(o.getLabel())) {
					checkbox[cnt] = true;
				} else {
					checkbox[cnt] = false;
				}
				cnt++;
			}
			optionArray = list.toArray(new String[0]);
		}
		// The per-item listener does nothing; the ticked rows are read from the ListView on
		// confirm.
		AlertDialog alert = new AlertDialog.Builder(context).setTitle("请选择：").setMultiChoiceItems(optionArray, checkbox, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputText = "";
				// Joins the labels of checked rows with commas and drops the last comma, e.g.
				// ticks on A and C give "A,C".
				ListView listView = dialogListViewMap.get(field);
				int count = listView.getCount();

				for (int i = 0; i < count; i++) {
					if (listView.getCheckedItemPositions().get(i)) {

						inputText = inputText + listView.getAdapter().getItem(i) + ",";
					}
				}
				// getCheckedItemPositions keeps false entries for rows ticked and then unticked,
				// so this branch can run with empty text and clear the box. Choosing only the
				// placeholder writes nothing.
				if (listView.getCheckedItemPositions().size() > 0) {
					if (inputText.length() > 0) {
						inputText = inputText.substring(0, inputText.length() - 1);
					}
					if (!"--没有可选项--".equals(inputText)) {
						outputEt.setText(inputText);
					}
				} else if (listView.getCheckedItemPositions().size() <= 0) {
					ToastUtils.show(context, "您未选择任何选项");
				}
			}
		}).setNegativeButton("取消", null).create();
		// Stored before show so the confirm handler finds this dialog's list. A later dialog for
		// the same field replaces it.
		dialogListViewMap.put(field, alert.getListView());
		alert.show();
	}

	/**
	 * Opens the card scanner; setupTitleBarActions calls it only when both create privileges are
	 * granted.
	 */
	private void openCamcardScanner() {
		Intent intent = new Intent(activity, CamcardScanningActivity.class);
		startActivity(intent);
		ActivityTransitions.enter(activity);// Activity跳转动画效果

	}

	/**
	 * 检查权限
	 */
	private void checkPrivileges() {
		// Sends the wanted privilege codes as a JSON list; the reply maps each code to a boolean.
		List<Integer> pCodeList = new ArrayList<>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		pCodeList.add(Privileges.WRITE_CONTACT.getCode());
		pCodeList.add(Privileges.DELETE_CONTACT.getCode());
		pCodeList.add(Privileges.SHARE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.READ_ACCOUNT.getCode());
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
		pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(activity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Map<Integer, Boolean> map = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
					});
					// Boolean.TRUE.equals turns a missing or null entry into false, so an
					// incomplete reply denies rather than grants.
					canCreateContact = Boolean.TRUE.equals(map.get(601));
					canReadContact = Boolean.TRUE.equals(map.get(602));
					canWriteContact = Boolean.TRUE.equals(map.get(603));
					canDeleteContact = Boolean.TRUE.equals(map.get(604));
					canShareContact = Boolean.TRUE.equals(map.get(605));

					canCreateAccount = Boolean.TRUE.equals(map.get(101));
					canReadAccount = Boolean.TRUE.equals(map.get(102));
					canWriteAccount = Boolean.TRUE.equals(map.get(103));
					canDeleteAccount = Boolean.TRUE.equals(map.get(104));
					canShareAccount = Boolean.TRUE.equals(map.get(105));
					canImportAccount = Boolean.TRUE.equals(map.get(107));
				}
			}
		});
	}

	/**
	 * Page index of the account list in the pager, 0 or 1. It is set from listFlag and used in the
	 * preference keys, so changing it switches which saved page index applies.
	 */
	private int accountPageIndex = 0;

	/**
	 * @discreption 保存所依附的CRMActivity
	 */
	@Override
	public void onAttach(Activity activity) {
		// Keeps the host cast to CRMActivity before any view work; onCreateView uses it. A host of
		// another type throws ClassCastException here.
		this.activity = (CRMActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * @discreption 设置标题栏中新建按钮和查询条件下拉框的功能
	 */
	private void setupTitleBarActions() {
		// 点击+按钮弹出菜单
		createButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Builds the four create menu entries. Each tag string is what the click handler
				// below compares.
				ArrayList<MoreWindowItem> dataListView = new ArrayList<>();

				dataListView.add(new MoreWindowItem(false, "create_custom", getResources().getString(R.string.create_custom), "E0AF"));

				dataListView.add(new MoreWindowItem(false, "create_contact", getResources().getString(R.string.create_contact), "E8D3"));

				dataListView.add(new MoreWindowItem(false, "scan_business_card", getResources().getString(R.string.scann_business_card), "E3B0"));

				dataListView.add(new MoreWindowItem(false, "import_from_address_book", getResources().getString(R.string.import_from_address_book), "E8D7"));

				QuickActionPopup.show(arg0.getContext(), arg0, dataListView, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each action checks its privilege at tap time. The combined form and the
						// card scanner need both create rights; the contact form and the address
						// book import need contact create only.
						if (v.getTag().equals("create_custom")) {
							if (canCreateAccount && canCreateContact) {
								Intent compositeCreateIntent = new Intent(activity, AccountContactCompositeCreateActivity.class);
								compositeCreateIntent.putExtra("pageStatus", "NEWPAGE");
								compositeCreateIntent.putExtra("initFormAccountListFlag", "true");
								// Shares request code 2017 with the contact form. onActivityResult
								// reloads contacts for result 2015 and accounts for result 2016.
								startActivityForResult(compositeCreateIntent, 2017);
								ActivityTransitions.enter(activity);
							} else {
								ToastUtils.show(activity, R.string.no_privileges);
							}
						} else if (v.getTag().equals("create_contact")) {
							if (canCreateContact) {
								Intent contactIntent = new Intent(activity, ContactDetailActivity.class);
								contactIntent.putExtra("pageStatus", "NEWPAGE");
								startActivityForResult(contactIntent, 2017);
								ActivityTransitions.enter(activity);
							} else {
								ToastUtils.show(activity, R.string.no_privileges);
							}

						} else if (v.getTag().equals("scan_business_card")) {
							if (canCreateAccount && canCreateContact) {
								openCamcardScanner();
							} else {
								ToastUtils.show(activity, R.string.no_privileges);
							}

						} else if (v.getTag().equals("import_from_address_book")) {
							if (canCreateContact) {
								Intent selectContactsIntent = new Intent(activity, SelectContactsToSendActivity.class);
								selectContactsIntent.putExtra("selectString", "AccountContactListActivity");
								startActivity(selectContactsIntent);
								ActivityTransitions.enter(activity);
							} else {
								ToastUtils.show(activity, R.string.no_privileges);
							}
						}
					}
				});
			}
		});

		// 点击查询条件的标题控件, 弹出下拉框
		queryConditionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Rebuilds the menu on each tap: the all option, then the this-week option in
				// this-week mode, then the saved filters of the visible entity.
				ArrayList<String> dataNames = new ArrayList<String>();
				filterOptions = new ArrayList<>();
				filterOptions.add(getResources().getString(R.string.customer_list_inform_all));
				if ("thisweekGuests".equals(listFlag)) {
					filterOptions.add("本周新增客户");
				}
				if (mobileListFilter != null && mobileListFilter.containsKey(entityName)) {
					for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
						filterOptions.add(listFilter.getName());
					}
				}
				ViewGroup container = (ViewGroup) activity.findViewById(R.id.account_contact_list_activity_layout);
				String currentFilter = queryConditionView.getText().toString();
				// The current label is passed so the popup can mark the active option.
				QuickActionPopup.show(v.getContext(), v, filterOptions, null, currentFilter, new com.popup.menu.listener.ItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String filterTitle = filterOptions.get(position);
						// The all option clears popup and list-filter state and reloads only the
						// visible entity with name sort.
						if (filterTitle.equals(getResources().getString(R.string.customer_list_inform_all))) {
							clearFilterSelections();
							filterReset = true;
							filterActive = false;
							filterText.setTextColor(getResources().getColor(R.color.black));
							queryConditionView.setText("全部");
							sortOrder = "sortByName";
							currentFilterTag = "";
							setFilterCriteria("");
							applyPinyinSort(true);
							baseCriteria = "";

						} else if (filterTitle.equals("本周新增客户")) {
							queryConditionView.setText("本周新增客户");
							sortOrder = "sortByName";
							accountFilterName = ("本周新增客户");
							currentFilterTag = (String) view.getTag();
							// The this-week criteria are also joined with any applied popup
							// criteria using and. false keeps high-sea accounts in the result.
							baseCriteria = "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})";
							// 与筛选框条件合并后查询
							if (dialogCriteria == null || "".equals(dialogCriteria)) {
								setupFilterSearch(entityName, "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})", false);
							} else {
								setupFilterSearch(entityName, "((" + baseCriteria + ") and (" + dialogCriteria + "))", false);
							}

						} else {
							// For a saved filter, the name is looked up again in mobileListFilter
							// to fetch its criteria, which become baseCriteria.
							for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
								if (filterTitle.equals(listFilter.getName())) {
									queryConditionView.setText(listFilter.getName());
									sortOrder = "sortByName";
									if ("Account".equals(entityName)) {
										accountFilterName = (listFilter.getName());
									} else if ("Contact".equals(entityName)) {
										contactFilterName = (listFilter.getName());
									}
									currentFilterTag = (String) view.getTag();
									baseCriteria = listFilter.getCriteria();
									// 与筛选框条件合并后查询
									if (dialogCriteria == null || "".equals(dialogCriteria)) {
										setupFilterSearch(entityName, baseCriteria, true);
									} else {
										setupFilterSearch(entityName, "((" + baseCriteria + ") and (" + dialogCriteria + "))", true);
									}

								}
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the first contact page and builds a fresh adapter. Passing false for
	 * shouldloadAccountList makes the success path continue with initAccountList.
	 * onActivityCreated and the contact-reload branches of onActivityResult pass false; the clear
	 * buttons and applyFilterSelections pass true.
	 */
	private void loadContactList(String criteria, boolean shouldloadAccountList) {
		// Only the exact default string is rewritten to the current sort; e.g. in sortByCreatedOn
		// it becomes " (1=1) order by createdOn desc".
		if (contactDefaultCriteria.equals(criteria)) {
			if ("sortByName".equals(sortOrder)) {
				criteria = " (1=1) order by contactName asc";
			} else if ("sortByCreatedOn".equals(sortOrder)) {
				criteria = " (1=1) order by createdOn desc";
			} else if ("sortByLastTime".equals(sortOrder)) {
				criteria = " (1=1) order by modifiedOn desc";
			}
		}
		contactListView.setPullRefreshEnable(true);// 设置支持下拉刷新
		contactListView.setPullLoadEnable(true);// 设置支持上拉加载更多
		contactListView.setXListViewListener(AccountContactListFragment.this);

		// Writes into the shared contactQueryParams, so later paging reuses this criteria.
		contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
		contactQueryParams.put("maxResults", String.valueOf(contactPageSize));
		contactQueryParams.put("entityName", contactEntity);
		contactQueryParams.put("fieldNames", contactFieldNames);
		contactQueryParams.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", contactQueryParams, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {

				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.log("contactListData", response);
					// 解析json数据集合并封装
					DynamicListViewJsonEntity contactListEntity = JsonUtils.toDynamicListViewEntity(response);
					contactData = contactListEntity.getData();

					// The field is passed to the adapter together with the sort-letter view id.
					String sortBy = "contactName";
					if ("sortByName".equals(sortOrder)) {
						sortBy = "contactName";
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						sortBy = "createdOn";
					} else if ("sortByLastTime".equals(sortOrder)) {
						sortBy = "lastTime";
					}

					ItemBinder getViewListener = new ItemBinder() {
						@Override
						public void bindView(int position, View v, ViewGroup container, Map<String, String> dataMapObj) {
							RelativeLayout contactBg = (RelativeLayout) v.findViewById(R.id.contact_content_container_lay);
							// ROW_STYLE holds a colour string for the row, and a missing or empty
							// value means white. A value Color.parseColor cannot read makes it
							// throw IllegalArgumentException.
							if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
								String color = dataMapObj.get("ROW_STYLE");
								contactBg.setBackgroundColor(Color.parseColor(color));
							} else {
								contactBg.setBackgroundColor(Color.parseColor("#FFFFFF"));
							}
						}
					};
					// A new adapter replaces any previous one, so its binder and listeners are set
					// again right after.
					contactAdapter = new DynamicListViewAdapter(activity, contactListEntity, "ContactDLV$", R.layout.account_contact_list_activity_contact_listview_item_view, sortBy, "ContactDLV$tvSortLetter");
					contactAdapter.setOnGetViewListener(getViewListener);
					// Adds the handlers for the dial icon and the account name on each row.
					setContactItemHandlers(contactAdapter);
					contactAdapter.setOnItemClickListener(new ItemClickListener() {

						@Override
						public void onItemClick(View v, Map<String, String> dataMapObj) {
							// accountId holds the account's display name and accountId-value holds
							// its id, as the extras show.
							String contactId = dataMapObj.get("contactId");
							String contactName = dataMapObj.get("contactName");
							String accountId = dataMapObj.get("accountId-value");
							String accountName = dataMapObj.get("accountId");

							Intent intent = new Intent(activity, ContactHomePageActivity.class);
							intent.putExtra("contactId", contactId);
							intent.putExtra("contactName", contactName);
							intent.putExtra("accountId", accountId);
							intent.putExtra("accountName", accountName);
							intent.putExtra("pageStatus", "READONLYPAGE");
							// Request 2014; a returned 2013 makes onActivityResult reload
							// contacts.
							startActivityForResult(intent, 2014);
							ActivityTransitions.enter(activity);
						}
					});

					// In name sort the rows are sorted again on the client by contactName.
					if ("sortByName".equals(sortOrder) && contactListEntity != null && contactListEntity.getData() != null) {
						Collections.sort(contactListEntity.getData(), new FieldComparator("contactName"));
					}

					if ("sortByCreatedOn".equals(sortOrder)) {
						orderByText.setText(getString(R.string.account_list_inform_recent_create_short));
						contactSideBar.setVisibility(View.GONE);
					} else if ("sortByLastTime".equals(sortOrder)) {
						orderByText.setText(getString(R.string.account_list_inform_recent_update_short));
						contactSideBar.setVisibility(View.GONE);
					} else {
						orderByText.setText(getString(R.string.account_list_inform_recent_pinyin_short));
						contactSideBar.setVisibility(View.VISIBLE);
					}

					contactListView.setAdapter(contactAdapter);
					// A short first page, e.g. 12 rows against a page size of 20, turns off
					// load-more at once.
					if (contactData.size() < contactPageSize) {
						contactListView.showNoMoreData();
					}
					// Startup chain: false continues with the account list.
					if (!shouldloadAccountList) {
						initAccountList();
					}
				}

			}
		});

	}

	/*
	 * 读取完联系人列表数据后，读取客户列表数据
	 */
	private void initAccountList() {

		// Called from loadContactList's success, so accounts load after contacts. The sidebar is
		// bound before loadAccountList can toggle it.
		setupAccountSideBar();
		loadAccountList(accountDefaultCriteria);
	}

	/**
	 * @discreption 初始化客户列表的字母索引栏
	 */
	private void setupAccountSideBar() {
		// Found in the account page view, which onCreateView has already inflated.
		accountSideBar = (SideBar) accountPage.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
		// Shares fastPositionView with the contact sidebar to show the touched letter.
		accountSideBar.setTextView(fastPositionView);
		accountSideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
			@Override
			public void onTouchingLetterChanged(String letter) {
				// In customersFilter mode the sidebar jumps within the rows already loaded; in
				// sortByName it replaces the list with a server query by quick code. Time sorts
				// hide the sidebar.
				if (sortOrder.equals("customersFilter")) {
					// 该字母首次出现的位置
					int position = accountAdapter.getPositionForSection((letter.charAt(0)));
					// A position of -1 is treated as no match, and the list does not move.
					if (position != -1) {
						accountListView.setSelection(position);
					}
				} else if (sortOrder.equals("sortByName")) {
					// From now on, refresh and paging in sortByName check the quick-code and
					// filter params first.
					quickCodeMode = "quickCodeFilter";
					loadByQuickCode(letter, accountEntity);
				}
			}
		});
	}

	/**
	 * @discreption 初始化联系人列表的字母索引栏
	 */
	private void setupContactSideBar() {
		// Found in the contact page view inflated in onActivityCreated.
		contactSideBar = (SideBar) contactPage.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
		contactSideBar.setTextView(fastPositionView);
		contactSideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				LogUtils.log("sssssss", "" + s.toString());
				if (sortOrder.equals("customersFilter")) {
					// 该字母首次出现的位置
					int position = contactAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						contactListView.setSelection(position);
					}
				} else if (sortOrder.equals("sortByName")) {
					quickCodeMode = "quickCodeFilter";
					loadByQuickCode(s, contactEntity);
				}
			}
		});
	}

	/**
	 * @discreption 加载客户列表数据
	 */
	private void loadAccountList(String criteria) {
		// Same default rewrite as loadContactList, keeping the owningHighSea condition.
		if (accountDefaultCriteria.equals(criteria)) {
			if ("sortByName".equals(sortOrder)) {
				criteria = " owningHighSea { is null } order by accountName asc";
			} else if ("sortByCreatedOn".equals(sortOrder)) {
				criteria = " owningHighSea { is null } order by createdOn desc";
			} else if ("sortByLastTime".equals(sortOrder)) {
				criteria = " owningHighSea { is null } order by modifiedOn desc";
			}
		}

		accountListView.setGroupIndicator(null);
		if (activity.isFinishing() == false) {
			accountListView.setChildDivider(getResources().getDrawable(R.drawable.expandableListViewChildDivider));
		}
		accountListView.setPullRefreshEnable(true);// 设置支持下拉刷新
		accountListView.setPullLoadEnable(true);// 设置支持上拉加载更多
		accountListView.setXListViewListener(AccountContactListFragment.this);

		// Writes into the shared accountQueryParams, which refresh and paging reuse.
		accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
		accountQueryParams.put("maxResults", String.valueOf(accountPageSize));
		accountQueryParams.put("entityName", accountEntity);
		accountQueryParams.put("fieldNames", accountFieldNames);
		accountQueryParams.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", accountQueryParams, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {

				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.log("response", response);
					// 解析json数据集合
					DynamicAccountExpandableListViewJsonEntity accountListEntity = JsonUtils.toAccountListViewEntity(response);
					// The rows and the contacts map are kept in fields for the group listener and
					// later paging.
					accountData = accountListEntity.getData();
					accountContacts = accountListEntity.getContacts();

					// 根据排序方式决定分组字段
					String sortBy = "accountName";
					if ("sortByName".equals(sortOrder)) {
						sortBy = "accountName";
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						sortBy = "createdOn";
					} else if ("sortByLastTime".equals(sortOrder)) {
						sortBy = "lastTime";
					}

					LogUtils.log("contactsOfAccountListData", "" + String.valueOf(accountContacts));

					ItemBinder getViewListener = new ItemBinder() {
						@Override
						public void bindView(int position, View v, ViewGroup container, Map<String, String> dataMapObj) {
							GoogleIconTextView accountIcon = (GoogleIconTextView) v.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
							RelativeLayout accountBg = (RelativeLayout) v.findViewById(R.id.AccountDLVAccountData);
							TextView contactNumber = (TextView) v.findViewById(R.id.AccountDLV$tvContactNum);
							TextView publicAccount = (TextView) v.findViewById(R.id.AccountDLV$tvOwningHighSea);

							LogUtils.log("dataMapObj", "" + dataMapObj);
							if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
								String color = dataMapObj.get("ROW_STYLE");
								accountBg.setBackgroundColor(Color.parseColor(color));
							} else {
								accountBg.setBackgroundColor(Color.parseColor("#FFFFFF"));
							}

							// Hides the contacts icon and the count for accounts whose contactNum
							// is "0".
							if ("0".equals(dataMapObj.get("contactNum"))) {
								accountIcon.setVisibility(View.INVISIBLE);
								contactNumber.setVisibility(View.INVISIBLE);
							} else {
								accountIcon.setVisibility(View.VISIBLE);
								contactNumber.setVisibility(View.VISIBLE);
							}
							// Only a non-empty owningHighSea shows the high-sea badge; the empty
							// branch leaves the badge visibility unchanged.
							if (dataMapObj.get("owningHighSea") == null || "".equals(dataMapObj.get("owningHighSea"))) {

							} else {
								publicAccount.setVisibility(View.VISIBLE);
								publicAccount.setText("公海");
								GradientDrawable backgroundDrawable = (GradientDrawable) publicAccount.getBackground();
								backgroundDrawable.setColor(getResources().getColor(R.color.baby_blue));
							}
						}
					};
					// Same prefix and layout pattern as the contact adapter, with AccountDLV$ ids.
					accountAdapter = new AccountExpandableAdapter(activity, accountListEntity, "AccountDLV$", R.layout.account_contact_list_activity_account_listview_item_view, sortBy, "AccountDLV$tvSortLetter");
					accountAdapter.setOnGetViewListener(getViewListener);

					Map<String, ItemClickListener> itemHandlers = new HashMap<>();
					// Only the contacts icon toggles the group; a tap elsewhere on the row opens
					// the account.
					itemHandlers.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountGroupClickListener());
					accountAdapter.setOnItemControlClickListenerMap(itemHandlers);
					accountAdapter.setOnItemClickListener(new ItemClickListener() {

						@Override
						public void onItemClick(View v, Map<String, String> dataMapObj) {
							// Rows with an owningHighSea value open as AccountPool records in the
							// generic home page; others open the account home page.
							if (dataMapObj.get("owningHighSea") == null || "".equals(dataMapObj.get("owningHighSea"))) {
								Intent accountHomePageIntent = new Intent(activity, AccountHomePageActivity.class);
								accountHomePageIntent.putExtra("accountId", dataMapObj.get("accountId"));
								accountHomePageIntent.putExtra("accountName", dataMapObj.get("accountName"));
								accountHomePageIntent.putExtra("pageStatus", "READONLYPAGE");
								// Request 2012; a returned 2011 makes onActivityResult reload
								// accounts.
								startActivityForResult(accountHomePageIntent, 2012);
								ActivityTransitions.enter(activity);
							} else {
								Intent publicAccountHomePageIntent = new Intent(activity, GenericHomePageActivity.class);
								publicAccountHomePageIntent.putExtra("entityId", dataMapObj.get("accountId"));
								publicAccountHomePageIntent.putExtra("entityName", "AccountPool");
								startActivityForResult(publicAccountHomePageIntent, 2012);
							}
						}
					});

					// 按名称排序时在此进行排序
					if ("sortByName".equals(sortOrder)) {
						// In name sort the rows are sorted again on the client by accountName.
						Collections.sort(accountListEntity.getData(), new FieldComparator("accountName"));
					}

					if ("sortByCreatedOn".equals(sortOrder)) {
						orderByText.setText(activity.getResources().getString(R.string.account_list_inform_recent_create_short));
						accountSideBar.setVisibility(View.GONE);
					} else if ("sortByLastTime".equals(sortOrder)) {
						orderByText.setText(activity.getResources().getString(R.string.account_list_inform_recent_update_short));
						accountSideBar.setVisibility(View.GONE);
					} else {
						if (getActivity() != null) {
							orderByText.setText(activity.getResources().getString(R.string.account_list_inform_recent_pinyin_short));
							accountSideBar.setVisibility(View.VISIBLE);
						}
					}

					accountListView.setAdapter(accountAdapter);

					// A first page shorter than accountPageSize turns load-more off.
					if (accountData.size() < accountPageSize) {
						accountListView.showNoMoreData();
					}

					// Builds the pager only while filterReset is false, that is on the startup
					// chain. setupViewPager appends to pageViews each time it runs.
					if (!filterReset) {
						if (getActivity() != null) {
							setupViewPager();
						}
					}
				}

			}
		});
	}

	/**
	 * @discreption 点击客户的联系人图标时展开或收起该客户的联系人
	 */
	class AccountGroupClickListener implements ItemClickListener {

		@Override
		public void onItemClick(View v, Map<String, String> dataMapObj) {
			// Finds the group by the list position of the tapped row map. The account needs an
			// entry in accountContacts; one with no contacts only shows a toast.
			int position = accountData.indexOf(dataMapObj);
			if (accountContacts.get(dataMapObj.get("accountId")).size() > 0) {
				if (accountListView.isGroupExpanded(position)) {
					accountListView.collapseGroup(position);
				} else {
					accountListView.expandGroup(position);
				}
			} else {
				ToastUtils.show(v.getContext(), R.string.account_has_not_contacts);
			}

		}
	}

	/* 客户和联系人页签的点击事件处理 */
	class TabClickListener implements View.OnClickListener {

		/**
		 * @discreption 切换到所点击的页签
		 */
		@Override
		public void onClick(View v) {
			// The account tab selects page 0 and the contact tab page 1; tapping the tab already
			// shown does nothing. Switching also clears the lookup and PickList choices and
			// relabels the query condition.
			if (v.equals(accountTab)) {
				if (currentPageIndex != 0) {
					currentPageIndex = 0;
					// Saved under this layout's key, so the page survives reopening the screen.
					viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, 0);
					viewPagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
					lookupValues.clear();
					pickListSelections.clear();
					updateQueryConditionLabel();
				}
			} else if (v.equals(contactTab)) {
				if (currentPageIndex != 1) {
					currentPageIndex = 1;
					viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, 1);
					viewPagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
					lookupValues.clear();
					pickListSelections.clear();
					updateQueryConditionLabel();
				}
			}
		}

	}

	/**
	 * @discreption ViewPager的页面适配器
	 */
	class ViewListPagerAdapter extends PagerAdapter {
		/**
		 * Holds the page views in pager order. With a null or empty list it only logs and leaves
		 * views null.
		 */
		List<View> views = null;

		public ViewListPagerAdapter(List<View> views) {
			if (views == null || views.size() == 0) {
				LogUtils.log("CustomizedPageAdapter", "Init error, no views!");
			} else {
				this.views = views;
			}
		}

		@Override
		public int getCount() {// 必须实现的方法
			return this.views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {// 必须实现的方法
			// instantiateItem returns the page view itself, so identity is the test.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {// 重写的方法
			// The views are owned by this adapter and are only attached and detached as the pager
			// needs them.
			container.addView(this.views.get(position));
			return this.views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {// 重写的方法
			container.removeView(this.views.get(position));
			super.destroyItem(container, position, object);
		}

	}

	/**
	 * 	初次进入界面时设置ViewPager的页面
	 */
	private void setupViewPager() {
		// The contact page goes first, then the account page is inserted at accountPageIndex: 0
		// gives [account, contact] and 1 gives [contact, account].
		pageViews.add(contactPage);
		pageViews.add(accountPageIndex, accountPage);

		// setCurrentItem below fires onPageSelected only when the page changes. If the pager stays
		// at 0, the popup that initFilterPopup built for position 0 is kept.
		viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// This-week mode always shows page 0 and runs its criteria; other modes restore the saved
		// page for this layout.
		if ("thisweekGuests".equals(listFlag)) {
			currentFilterTag = "本周新增客户";
			setupFilterSearch(entityName, "(1=1)  AND ({YEARWEEK(date_format(}createdOn{,'%Y-%m-%d')) = YEARWEEK(now())})", false);
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(viewPagerPrefs.getInt("pageIndex" + accountPageIndex, 0));
		}
		// Ends the startup chain begun in onCreateView.
		DialogUtils.dismissLoadingDialog();
	}

	/*
	 * ViewPager的页面切换事件: 重建筛选框, 切换Tab样式并保存当前Tab的index
	 */
	class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Clears the input registries before rebuildFilterPopup, so they only hold the new
			// popup's controls. The two cases differ only in the position passed.
			currentPageIndex = position;
			switch (position) {
			case 0:
				pickListInputs.clear();
				textFilterInputs.clear();
				multiSelectInputs.clear();
				startDateInputs.clear();
				endDateInputs.clear();
				startNumberInputs.clear();
				endNumberInputs.clear();
				lookupInputs.clear();
				rebuildFilterPopup(0);
				break;
			case 1:
				pickListInputs.clear();
				textFilterInputs.clear();
				multiSelectInputs.clear();
				startDateInputs.clear();
				endDateInputs.clear();
				startNumberInputs.clear();
				endNumberInputs.clear();
				lookupInputs.clear();
				rebuildFilterPopup(1);
				break;
			}
			// First-tab styling follows the account page, matching how the tab titles were set in
			// onActivityCreated.
			if (accountPageIndex == position) {
				showFirstTabSelected();
			} else {
				showSecondTabSelected();
			}
			// Popup choices do not carry over: the filter label turns black and filterActive
			// becomes false.
			filterActive = false;
			filterText.setTextColor(getResources().getColor(R.color.black));
			currentPageIndex = position;
			viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, position);
			viewPagerPrefsEditor.commit();
			// entityName follows the page, so menus and filters address the visible entity.
			entityName = currentPageIndex == accountPageIndex ? accountEntity : contactEntity;
		}
	}

	/**
	 * 显示第一个标签的选中效果
	 */
	private void showFirstTabSelected() {
		// Highlights the first tab title and shows activeUnderline; the pair set in
		// onActivityCreated decides which underline that is.
		activeUnderline.setVisibility(View.VISIBLE);
		firstTabTitle.setTextColor(getResources().getColor(R.color.home_blue));
		secondTabTitle.setTextColor(getResources().getColor(R.color.black));
		inactiveUnderline.setVisibility(View.INVISIBLE);
	}

	/**
	 * @discreption 按当前实体显示查询条件名称
	 */
	private void updateQueryConditionLabel() {
		// Shows the remembered filter name for the current entity, or the all label when that name
		// is empty.
		if (entityName.equals("Contact")) {
			if (!"".equals(contactFilterName)) {
				queryConditionView.setText(contactFilterName);
			} else {
				queryConditionView.setText(R.string.customer_list_inform_all);
			}

		} else if (entityName.equals("Account")) {
			if (!"".equals(accountFilterName)) {
				queryConditionView.setText(accountFilterName);
			} else {
				queryConditionView.setText(R.string.customer_list_inform_all);
			}
		}
	}

	/**
	 * @discreption 显示第二个标签的选中效果
	 */
	private void showSecondTabSelected() {
		// Mirror of showFirstTabSelected for the second tab.
		inactiveUnderline.setVisibility(View.VISIBLE);
		secondTabTitle.setTextColor(getResources().getColor(R.color.home_blue));
		firstTabTitle.setTextColor(getResources().getColor(R.color.black));
		activeUnderline.setVisibility(View.INVISIBLE);
	}

	/*
	 * 处理筛选项设置、查找字段、名片及详情页等返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result except a lookup pick (request 2000) first reloads both lists with the
		// current sort and clears popup state. The else-if chain below then acts on the specific
		// request and result, checked in order.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 2000) {
			if ("sortByCreatedOn".equals(sortOrder)) {
				applyCreatedOnSort();
			} else if ("sortByName".equals(sortOrder)) {
				applyPinyinSort(false);
			} else if ("sortByLastTime".equals(sortOrder)) {
				applyLastTimeSort();
			}
			filterActive = false;
			filterText.setTextColor(getResources().getColor(R.color.black));
			clearFilterSelections();
		}
		// 自定义筛选项返回
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			// The picker's reply holds the chosen fields in order. They are saved joined by $$$,
			// e.g. [name, level] as "name$$$level". An empty list saves an empty string and shows
			// a toast.
			ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data.getSerializableExtra("backFieldsList");// 返回的所有字段
			boolean isAccountPage = data.getBooleanExtra("isAccountPage", false);// 是否为客户页
			StringBuffer sb = new StringBuffer();
			for (CustomizableLayoutField field : backFieldsList) {
				sb.append(field.getFieldName() + "$$$");
			}
			// Drops the trailing $$$ (3 characters). A length of 3 or less only happens for an
			// empty list.
			if (sb.length() > 3) {
				sb.delete(sb.length() - 3, sb.length());
			} else {
				sb.append("");
				ToastUtils.show(getActivity(), "当前设置的筛选项为空");
			}

			// The key follows the page the picker was opened from, not the current page.
			if (isAccountPage) {
				searchFieldsPrefsEditor.putString(WiseApplication.getCompanyId() + "accountSearchFields", sb.toString());
			} else {
				searchFieldsPrefsEditor.putString(WiseApplication.getCompanyId() + "contactSearchFields", sb.toString());
			}
			searchFieldsPrefsEditor.commit();

			ArrayList searchFields = new ArrayList<>();
			final ArrayList noSearchFields = new ArrayList<>();

			// Same matching as loadSearchFields, but in the order the picker returned the fields.
			for (CustomizableLayoutField field : backFieldsList) {
				for (int j = 0; j < allSearchFields.size(); j++) {
					if (field.getFieldName().equals(allSearchFields.get(j).getFieldName())) {
						searchFields.add(allSearchFields.get(j));
					} else if (!noSearchFields.contains(allSearchFields.get(j))) {
						noSearchFields.add(allSearchFields.get(j));
					}
				}
			}
			noSearchFields.removeAll(searchFields);

			this.searchFields = searchFields;
			unselectedSearchFields = noSearchFields;
			// With nothing chosen, every field becomes unchosen.
			if (backFieldsList.size() == 0) {
				unselectedSearchFields.addAll(allSearchFields);
			}
			// Drops every registry and popup view, so addFilterFields rebuilds the form from
			// scratch.
			pickListEntries.clear();
			pickListCheckMap.clear();
			pickListInputs.clear();
			textFilterInputs.clear();
			multiSelectInputs.clear();
			startDateInputs.clear();
			endDateInputs.clear();
			startNumberInputs.clear();
			endNumberInputs.clear();
			lookupInputs.clear();
			lookupValues.clear();
			pickListSelections.clear();
			filterContentLayout.removeAllViews();

			// Builds controls for the returned list itself, not for the matched copies taken from
			// allSearchFields.
			addFilterFields(backFieldsList);

		} else if (resultCode == 2001) {// 查找字段返回
			// Lookup reply: fills the box registered for that field with the shown value and
			// records the id. A missing or empty id changes nothing.
			String field = data.getStringExtra("field");
			String lookupId = data.getStringExtra("idValue");
			String lookupViewVal = data.getStringExtra("fieldValue");
			HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
			for (String key : lookupInputs.keySet()) {
				if (key.equals(field)) {
					if (lookupId != null && !"".equals(lookupId)) {
						lookupInputs.get(key).setText(lookupViewVal);
						lookupValues.put(key, lookupId);
					}

				}
			}
		} else if (resultCode == Activity.RESULT_OK) {// vcard返回
			// Reads column 1 of the first row at vcardUri as the file path and hands it to
			// VCardInfoActivity.
			Cursor cursor = activity.getContentResolver().query(vcardUri, null, null, null, null);
			cursor.moveToFirst();
			String path = cursor.getString(1);
			Intent intent = new Intent(activity, VCardInfoActivity.class);
			intent.putExtra("path", path);
			startActivity(intent);
		} else if (requestCode == 2012 && resultCode == 2011) {
			// With a list filter active, re-runs it by name. If the entity has no saved filter of
			// that name, nothing is reloaded.
			if (currentFilterTag != "") {
				for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
					if (currentFilterTag.equals(listFilter.getName())) {
						queryConditionView.setText(listFilter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(entityName)) {
							accountFilterName = (listFilter.getName());
						} else if ("Contact".equals(entityName)) {
							contactFilterName = (listFilter.getName());
						}
						// The this-week name keeps high-sea accounts (false); saved filters drop
						// them (true).
						if (currentFilterTag.equals("本周新增客户")) {
							setupFilterSearch(entityName, listFilter.getCriteria(), false);
						} else {
							setupFilterSearch(entityName, listFilter.getCriteria(), true);
						}

					}
				}
			} else {
				// Without a list filter, reloads accounts with the default criteria and shows the
				// account page, saving that choice.
				filterReset = true;
				loadAccountList(accountDefaultCriteria);
				if (currentPageIndex != accountPageIndex) {
					currentPageIndex = accountPageIndex;
					viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex);
					viewPagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		} else if (requestCode == 2014 && resultCode == 2013) {
			if (currentFilterTag != "") {
				for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
					if (currentFilterTag.equals(listFilter.getName())) {
						queryConditionView.setText(listFilter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(entityName)) {
							accountFilterName = (listFilter.getName());
						} else if ("Contact".equals(entityName)) {
							contactFilterName = (listFilter.getName());
						}
						setupFilterSearch(entityName, listFilter.getCriteria(), true);
					}
				}
			} else {
				filterReset = true;
				loadContactList(contactDefaultCriteria, false);
				// The contact page is whichever index is not accountPageIndex: 1 when accounts are
				// at 0, otherwise 0.
				currentPageIndex = accountPageIndex == 0 ? 1 : 0;
				viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, (accountPageIndex == 0 ? 1 : 0));
				viewPagerPrefsEditor.commit();
				viewPager.setCurrentItem(currentPageIndex);
			}
		} else if (requestCode == 2017 && resultCode == 2015) {
			if (currentFilterTag != "") {
				for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
					if (currentFilterTag.equals(listFilter.getName())) {
						queryConditionView.setText(listFilter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(entityName)) {
							accountFilterName = (listFilter.getName());
						} else if ("Contact".equals(entityName)) {
							contactFilterName = (listFilter.getName());
						}
						setupFilterSearch(entityName, listFilter.getCriteria(), true);
					}
				}
			} else {
				filterReset = true;
				loadContactList(contactDefaultCriteria, false);
				// Switches to the contact page only when another page is shown.
				if (currentPageIndex != (accountPageIndex == 0 ? 1 : 0)) {
					currentPageIndex = (accountPageIndex == 0 ? 1 : 0);
					viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, (accountPageIndex == 0 ? 1 : 0));
					viewPagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		} else if (requestCode == 2017 && resultCode == 2016) {
			if (currentFilterTag != "") {
				for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
					if (currentFilterTag.equals(listFilter.getName())) {
						queryConditionView.setText(listFilter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(entityName)) {
							accountFilterName = (listFilter.getName());
						} else if ("Contact".equals(entityName)) {
							contactFilterName = (listFilter.getName());
						}
						if (currentFilterTag.equals("本周新增客户")) {
							setupFilterSearch(entityName, listFilter.getCriteria(), false);
						} else {
							setupFilterSearch(entityName, listFilter.getCriteria(), true);
						}

					}
				}
			} else {
				filterReset = true;
				loadAccountList(accountDefaultCriteria);
				// Switches to the account page only when another page is shown.
				if (currentPageIndex != accountPageIndex) {
					currentPageIndex = accountPageIndex;
					viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex);
					viewPagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		} else if (resultCode == 6000) {
			// Result 6000 from any request reloads accounts the same way as a returned account
			// page.
			if (currentFilterTag != "") {
				for (MobileListFilter listFilter : mobileListFilter.get(entityName)) {
					if (currentFilterTag.equals(listFilter.getName())) {
						queryConditionView.setText(listFilter.getName());
						sortOrder = "sortByName";
						if ("Account".equals(entityName)) {
							accountFilterName = (listFilter.getName());
						} else if ("Contact".equals(entityName)) {
							contactFilterName = (listFilter.getName());
						}
						setupFilterSearch(entityName, listFilter.getCriteria(), true);
					}
				}
			} else {
				filterReset = true;
				loadAccountList(accountDefaultCriteria);
				if (currentPageIndex != accountPageIndex) {
					currentPageIndex = accountPageIndex;
					viewPagerPrefsEditor.putInt("pageIndex" + accountPageIndex, accountPageIndex);
					viewPagerPrefsEditor.commit();
					viewPager.setCurrentItem(currentPageIndex);
				}
			}
		}

	}

	/*
	 * 联系人列表下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Contact pull-down refresh. It picks the params for the current mode, resets firstResult
		// to 0 and replaces the rows. The order of checks is: quick-code mode first (an applied
		// popup filter, else the letter query), then name sort, customersFilter, or a time sort.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder) && "quickCodeFilter".equals(quickCodeMode)) {
					// An applied popup filter takes precedence over a letter query.
					if (filterActive) {
						contactQueryParams.remove("firstResult");
						contactFirstResult = 0;
						contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
						queryContacts(contactQueryParams, true, false);
						return;
					}
					if (contactQuickCodeParams.has("criteria")) {
						contactQuickCodeParams.remove("firstResult");
						contactQuickCodeFirstResult = 0;
						contactQuickCodeParams.put("firstResult", String.valueOf(contactQuickCodeFirstResult));
						queryContacts(contactQuickCodeParams, true, false);
						return;
					}
				}
				if (!"sortByCreatedOn".equals(sortOrder) && !"sortByLastTime".equals(sortOrder)) {
					if ("sortByName".equals(sortOrder)) {
						contactQueryParams.remove("firstResult");
						contactFirstResult = 0;
						contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
						queryContacts(contactQueryParams, true, false);
					} else if ("customersFilter".equals(sortOrder)) {
						pageFilteredContacts(false);
					}
				} else if (contactSortParams.has("criteria") && contactSortParams.has("entityName") && contactSortParams.has("fieldNames") && contactSortParams.has("firstResult") && contactSortParams.has("maxResults")) {
					contactSortParams.remove("firstResult");
					contactSortFirstResult = 0;
					contactSortParams.put("firstResult", String.valueOf(contactSortFirstResult));
					queryContacts(contactSortParams, false, false);
				} else {
					contactSortFirstResult = 0;
					contactSortParams.put("firstResult", String.valueOf(contactSortFirstResult));
					contactSortParams.put("maxResults", String.valueOf(contactSortPageSize));
					contactSortParams.put("entityName", contactEntity);
					contactSortParams.put("fieldNames", contactFieldNames);
					if ("sortByLastTime".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
							// For example, filterCriteria "(level =1)" gives "(level =1) and (1=1)
							// order by modifiedOn desc".
							contactSortParams.put("criteria", getFilterCriteria() + " and " + "(1=1) order by modifiedOn desc");
						} else {
							contactSortParams.put("criteria", " (1=1) order by modifiedOn desc");
						}
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
							contactSortParams.put("criteria", getFilterCriteria() + " and " + "(1=1) order by createdOn desc");
						} else {
							contactSortParams.put("criteria", " (1=1) order by createdOn desc");
						}
					}
					queryContacts(contactSortParams, false, false);
				}
			}
		}, 2000);
	}

	/**
	 * @param params
	 *            查询参数
	 * @param pinyinSort
	 *            是否按联系人姓名排序
	 * @param isRefresh
	 *            是否将新数据追加到原有数据之后(否则替换原有数据)
	 * @discreption 查询联系人列表并更新适配器和分页状态
	 */
	private void queryContacts(RequestParams params, final boolean pinyinSort, final boolean isRefresh) {
		// Posts the params and merges the reply into the contact list. isRefresh true appends the
		// page (load-more); false replaces the rows and shows the already-latest toast. pinyinSort
		// sorts all rows by contactName.
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					DynamicListViewJsonEntity contactListEntity = parseContactEntity(new String(response));
					if (contactListEntity == null || contactListEntity.getData() == null) {
						ToastUtils.show(activity, R.string.backend_data_request_fail);
					} else {
						// An empty page also shows a toast.
						if (contactListEntity.getData().size() < 1) {
							ToastUtils.show(getActivity(), R.string.event_list_inform_more_data);
						}
						// A page under 20 rows ends paging; a full page turns it back on.
						if (contactListEntity.getData().size() < 20) {
							contactListView.showNoMoreData();
						} else {
							contactListView.enableLoadMore();
						}
						if (isRefresh) {
							// Appending keeps earlier rows, so after two load-mores the list holds
							// up to 60 rows.
							contactData.addAll(contactListEntity.getData());

							if (pinyinSort) {
								Collections.sort(contactData, new FieldComparator("contactName"));
							}
							contactAdapter.setNewData(contactData);
							refreshContactListView();
							// Compares with contactPageSize, which is also 20.
							if (contactListEntity.getData().size() < contactPageSize) {
								contactListView.showNoMoreData();
							}
						} else {
							ToastUtils.show(getActivity(), R.string.is_new_already);
							contactData = contactListEntity.getData();

							if (pinyinSort) {
								Collections.sort(contactData, new FieldComparator("contactName"));
							}
							contactAdapter.setNewData(contactData);
							refreshContactListView();
							if (contactListEntity.getData().size() == contactPageSize) {
								contactListView.enableLoadMore();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * @discreption 停止加载和刷新,并设置刷新时间
	 */
	private void refreshContactListView() {
		// Ends both pull indicators and stamps the current time.
		contactListView.stopLoadMore();// 停止加载
		contactListView.stopRefresh();// 停止刷新
		contactListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));// 设置刷新时间
	}

	/*
	 * 联系人列表上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		// Contact load-more. It makes the same mode choice as onRefresh but advances the offset by
		// the page size, e.g. from 0 to 20, and appends the rows.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder) && "quickCodeFilter".equals(quickCodeMode)) {
					if (filterActive) {
						contactFirstResult = contactFirstResult + contactPageSize;
						contactQueryParams.remove("firstResult");
						contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
						queryContacts(contactQueryParams, true, true);
						return;
					}
					if (contactQuickCodeParams.has("criteria")) {
						contactQuickCodeFirstResult = contactQuickCodeFirstResult + contactQuickCodePageSize;
						contactQuickCodeParams.remove("firstResult");
						contactQuickCodeParams.put("firstResult", String.valueOf(contactQuickCodeFirstResult));
						queryContacts(contactQuickCodeParams, true, true);
						return;
					}
				}
				if (!"sortByCreatedOn".equals(sortOrder) && !"sortByLastTime".equals(sortOrder)) {
					if ("sortByName".equals(sortOrder)) {
						contactFirstResult = contactFirstResult + contactPageSize;
						contactQueryParams.remove("firstResult");
						contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
						queryContacts(contactQueryParams, true, true);
					} else if ("customersFilter".equals(sortOrder)) {
						pageFilteredContacts(true);
					}
				} else if (contactSortParams.has("criteria") && contactSortParams.has("entityName") && contactSortParams.has("fieldNames") && contactSortParams.has("firstResult") && contactSortParams.has("maxResults")) {
					contactSortParams.remove("firstResult");
					contactSortFirstResult = contactSortFirstResult + contactSortPageSize;
					contactSortParams.put("firstResult", String.valueOf(contactSortFirstResult));
					queryContacts(contactSortParams, false, true);
				} else {
					contactSortFirstResult = contactSortFirstResult + contactSortPageSize;
					contactSortParams.put("firstResult", String.valueOf(contactSortFirstResult));
					contactSortParams.put("maxResults", String.valueOf(contactSortPageSize));
					contactSortParams.put("entityName", contactEntity);
					contactSortParams.put("fieldNames", contactFieldNames);
					if ("sortByLastTime".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
							contactSortParams.put("criteria", getFilterCriteria() + " and " + "(1=1) order by modifiedOn desc");
						} else {
							contactSortParams.put("criteria", " (1=1) order by modifiedOn desc");
						}
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
							contactSortParams.put("criteria", getFilterCriteria() + " and " + "(1=1) order by createdOn desc");
						} else {
							contactSortParams.put("criteria", " (1=1) order by createdOn desc");
						}
					}
					queryContacts(contactSortParams, false, true);
				}
			}
		}, 2000);
	}

	/*
	 * 客户列表下拉刷新
	 */
	@Override
	public void onGroupRefresh() {
		// Account pull-down refresh, mirroring onRefresh with the account params. Time-sort
		// criteria keep high-sea accounts only in this-week mode.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder) && "quickCodeFilter".equals(quickCodeMode)) {
					if (filterActive) {
						accountQueryParams.remove("firstResult");
						accountFirstResult = 0;
						accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
						queryAccounts(accountQueryParams, true, false);
						return;
					}
					if (accountQuickCodeParams.has("criteria")) {
						accountQuickCodeParams.remove("firstResult");
						accountQuickCodeFirstResult = 0;
						accountQuickCodeParams.put("firstResult", String.valueOf(accountQuickCodeFirstResult));
						queryAccounts(accountQuickCodeParams, true, false);
						return;
					}
				}
				if (!"sortByCreatedOn".equals(sortOrder) && !"sortByLastTime".equals(sortOrder)) {
					if ("sortByName".equals(sortOrder)) {
						accountQueryParams.remove("firstResult");
						accountFirstResult = 0;
						accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
						queryAccounts(accountQueryParams, true, false);
					} else if ("customersFilter".equals(sortOrder)) {
						pageFilteredAccounts(false);
					}
				} else if (accountSortParams.has("criteria") && accountSortParams.has("entityName") && accountSortParams.has("fieldNames") && accountSortParams.has("firstResult") && accountSortParams.has("maxResults")) {
					accountSortParams.remove("firstResult");
					accountSortFirstResult = 0;
					accountSortParams.put("firstResult", String.valueOf(accountSortFirstResult));
					queryAccounts(accountSortParams, false, false);
				} else {
					accountSortFirstResult = 0;
					accountSortParams.put("firstResult", String.valueOf(accountSortFirstResult));
					accountSortParams.put("maxResults", String.valueOf(accountSortPageSize));
					accountSortParams.put("entityName", accountEntity);
					accountSortParams.put("fieldNames", accountFieldNames);
					if ("sortByLastTime".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
							// For example, in this-week mode with filter F this gives "F and (1=1)
							// order by modifiedOn desc"; otherwise "F and owningHighSea { is null
							// } order by modifiedOn desc".
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " and " + "(1=1) order by modifiedOn desc" : " and " + "owningHighSea { is null } order by modifiedOn desc";
							accountSortParams.put("criteria", getFilterCriteria() + filterSub);
						} else {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " (1=1) order by modifiedOn desc" : " owningHighSea { is null } order by modifiedOn desc";
							accountSortParams.put("criteria", filterSub);
						}
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " and " + "(1=1) order by createdOn desc" : " and " + "owningHighSea { is null } order by createdOn desc";
							accountSortParams.put("criteria", getFilterCriteria() + filterSub);
						} else {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " (1=1) order by createdOn desc" : " owningHighSea { is null } order by createdOn desc";
							accountSortParams.put("criteria", filterSub);
						}
					}
					queryAccounts(accountSortParams, false, false);
				}
			}
		}, 2000);
	}

	/**
	 * Account counterpart of queryContacts. Before posting it writes isFilteringHighSeasForAccount
	 * into the shared params, false only in this-week mode. The contacts map is merged when
	 * appending and replaced otherwise.
	 */
	private void queryAccounts(RequestParams params, final boolean pinyinSort, final boolean isRefresh) {
		if ("本周新增客户".equals(currentFilterTag)) {
			params.put("isFilteringHighSeasForAccount", false);
		} else {
			params.put("isFilteringHighSeasForAccount", true);
		}
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					DynamicAccountExpandableListViewJsonEntity accountListEntity = parseAccountEntity(new String(response));

					if (accountListEntity == null || accountListEntity.getData() == null) {
						ToastUtils.show(activity, R.string.backend_data_request_fail);
					} else {
						if (accountListEntity.getData().size() < 1) {
							ToastUtils.show(getActivity(), R.string.event_list_inform_more_data);
						}
						if (accountListEntity.getData().size() < 20) {
							accountListView.showNoMoreData();
						} else {
							accountListView.enableLoadMore();
						}
						if (isRefresh) {
							accountData.addAll(accountListEntity.getData());
							// putAll adds the new page's accounts; an id already present is
							// overwritten.
							accountContacts.putAll(accountListEntity.getContacts());

							if (pinyinSort) {
								Collections.sort(accountData, new FieldComparator("accountName"));
							}
							accountAdapter.setNewData(accountData, accountContacts);
							refreshAccountListView();
							if (accountListEntity.getData().size() < accountPageSize) {
								accountListView.showNoMoreData();
							}
						} else {
							ToastUtils.show(getActivity(), R.string.is_new_already);
							accountData = accountListEntity.getData();

							if (pinyinSort) {
								Collections.sort(accountData, new FieldComparator("accountName"));
							}
							accountContacts = accountListEntity.getContacts();
							accountAdapter.setNewData(accountData, accountContacts);
							refreshAccountListView();

							if (accountListEntity.getData().size() == accountPageSize) {
								accountListView.enableLoadMore();
							}
						}
					}
				}
			}
		});
	}

	/*
	 * 客户列表上拉加载更多
	 */
	@Override
	public void onGroupLoadMore() {
		// Account load-more, mirroring onLoadMore with the account params.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ("sortByName".equals(sortOrder) && "quickCodeFilter".equals(quickCodeMode)) {
					if (filterActive) {
						accountFirstResult = accountFirstResult + accountPageSize;
						accountQueryParams.remove("firstResult");
						accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
						queryAccounts(accountQueryParams, true, true);
						return;
					}
					if (accountQuickCodeParams.has("criteria")) {
						accountQuickCodeFirstResult = accountQuickCodeFirstResult + accountQuickCodePageSize;
						accountQuickCodeParams.remove("firstResult");
						accountQuickCodeParams.put("firstResult", String.valueOf(accountQuickCodeFirstResult));
						queryAccounts(accountQuickCodeParams, true, true);
						return;
					}
				}
				if (!"sortByCreatedOn".equals(sortOrder) && !"sortByLastTime".equals(sortOrder)) {
					if ("sortByName".equals(sortOrder)) {
						accountFirstResult = accountFirstResult + accountPageSize;
						accountQueryParams.remove("firstResult");
						accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
						queryAccounts(accountQueryParams, true, true);
					} else if ("customersFilter".equals(sortOrder)) {
						pageFilteredAccounts(true);
					}
				} else if (accountSortParams.has("criteria") && accountSortParams.has("entityName") && accountSortParams.has("fieldNames") && accountSortParams.has("firstResult") && accountSortParams.has("maxResults")) {
					accountSortFirstResult = accountSortFirstResult + accountSortPageSize;
					accountSortParams.remove("firstResult");
					accountSortParams.put("firstResult", String.valueOf(accountSortFirstResult));
					queryAccounts(accountSortParams, false, true);
				} else {
					accountSortFirstResult = accountSortFirstResult + accountSortPageSize;
					accountSortParams.put("firstResult", String.valueOf(accountSortFirstResult));
					accountSortParams.put("maxResults", String.valueOf(accountSortPageSize));
					accountSortParams.put("entityName", accountEntity);
					accountSortParams.put("fieldNames", accountFieldNames);
					if ("sortByLastTime".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " and " + "(1=1) order by modifiedOn desc" : " and " + "owningHighSea { is null } order by modifiedOn desc";
							accountSortParams.put("criteria", getFilterCriteria() + filterSub);
						} else {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " (1=1) order by modifiedOn desc" : " owningHighSea { is null } order by modifiedOn desc";
							accountSortParams.put("criteria", filterSub);
						}
					} else if ("sortByCreatedOn".equals(sortOrder)) {
						if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " and " + "(1=1) order by createdOn desc" : " and " + "owningHighSea { is null } order by createdOn desc";
							accountSortParams.put("criteria", getFilterCriteria() + filterSub);
						} else {
							String filterSub = "本周新增客户".equals(currentFilterTag) ? " (1=1) order by createdOn desc" : " owningHighSea { is null } order by createdOn desc";
							accountSortParams.put("criteria", filterSub);
						}
					}
					queryAccounts(accountSortParams, false, true);
				}
			}
		}, 2000);
	}

	/**
	 * Account counterpart of refreshContactListView.
	 */
	private void refreshAccountListView() {
		accountListView.stopLoadMore();// 停止加载
		accountListView.stopRefresh();// 停止刷新
		accountListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));// 设置刷新时间
	}

	/**
	 * @discreption 将json数据解析为联系人列表实体
	 */
	private DynamicListViewJsonEntity parseContactEntity(String response) {
		// Parses with a plain Gson. An empty reply yields null, which queryContacts treats as a
		// failed request.
		Type type = new TypeToken<DynamicListViewJsonEntity>() {
		}.getType();
		Gson gson = new Gson();
		DynamicListViewJsonEntity e = gson.fromJson(response, type);
		return e;
	}

	/**
	 * @discreption 将json数据解析为客户列表实体
	 */
	private DynamicAccountExpandableListViewJsonEntity parseAccountEntity(String response) {
		// Same as parseContactEntity, but for the account entity with its contacts map.
		Type type = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {
		}.getType();
		Gson gson = new Gson();
		DynamicAccountExpandableListViewJsonEntity e = gson.fromJson(response, type);
		return e;
	}

	/**
	 * @discreption 设置联系人列表项中拨号和所属客户控件的点击事件
	 */
	private void setContactItemHandlers(DynamicListViewAdapter contactAppAdapter) {
		// Two row-control handlers: the dial icon and the account name.
		Map<String, ItemClickListener> itemHandlers = new HashMap<>();
		itemHandlers.put("ContactDLV$ivDial", new ItemClickListener() {
			@Override
			public void onItemClick(View v, Map<String, String> dataMapObj) {
				// Spaces are removed from each number. mobilePhone and phone are read without a
				// presence check, while homePhone is optional.
				String mobilePhoneNumber = dataMapObj.get("mobilePhone").replace(" ", "");
				String phoneNumber = dataMapObj.get("phone").replace(" ", "");
				String homePhoneNumber = "";
				if (dataMapObj.containsKey("homePhone")) {
					homePhoneNumber = dataMapObj.get("homePhone").replace(" ", "");
				}
				LogUtils.log("phone", mobilePhoneNumber + "=>" + phoneNumber + "=>" + homePhoneNumber);
				// Shows the menu when any of the three numbers is non-empty, otherwise a toast.
				if ((mobilePhoneNumber != null && !"".equals(mobilePhoneNumber)) || (homePhoneNumber != null && !"".equals(homePhoneNumber)) || (phoneNumber != null && !"".equals(phoneNumber))) {

					// A fresh label list and map for each tap; buildPhoneActions fills them.
					phoneActionMap = new HashMap<>();
					phoneActionLabels = new ArrayList<>();
					String[] phoneNumbers = buildPhoneActions(mobilePhoneNumber, phoneNumber, homePhoneNumber);

					showPhoneActionMenu(phoneActionLabels, phoneNumbers, phoneActionMap, v);
				} else {
					ToastUtils.show(v.getContext(), R.string.contact_has_not_phone_number);
				}

			}
		});

		itemHandlers.put("ContactDLV$tvAccountId", new ItemClickListener() {
			@Override
			public void onItemClick(View v, Map<String, String> dataMapObj) {
				LogUtils.log("tvAccountId=dataMapObj", "" + dataMapObj.toString());
				// Uses accountId as the display name and accountId-value as the id, as the contact
				// row tap does.
				if (dataMapObj.get("accountId") != null && !"".equals(dataMapObj.get("accountId"))) {
					Intent accountHomeIntent = new Intent(activity, AccountHomePageActivity.class);
					accountHomeIntent.putExtra("accountId", dataMapObj.get("accountId-value"));
					accountHomeIntent.putExtra("accountName", dataMapObj.get("accountId"));
					accountHomeIntent.putExtra("pageStatus", "READONLYPAGE");
					startActivityForResult(accountHomeIntent, 2012);
					ActivityTransitions.enter(activity);
				} else {
					Toast.makeText(activity, "没有所属客户", Toast.LENGTH_SHORT).show();
				}
			}
		});
		contactAppAdapter.setOnItemControlClickListenerMap(itemHandlers);
	}

	/**
	 * @param mobilePhoneNumber
	 * @param phoneNumber
	 * @param homePhoneNumber
	 * @discreption 拆分所有号码,为每个号码生成拨打电话(手机号码另加发短信)的菜单项
	 * @return String[] 所有号码
	 */
	private String[] buildPhoneActions(String mobilePhoneNumber, String phoneNumber, String homePhoneNumber) {
		// Joins the home, phone and mobile numbers in that order. Each separator in the class
		// (comma, pipe, full-width comma, enumeration comma, backslash, slash) becomes a comma
		// before the split. Example: phone "123/456" and mobile "13500000000" give [123, 456,
		// 13500000000].
		String joinedNumbers = "";
		if (homePhoneNumber != null && !"".equals(homePhoneNumber)) {
			String addHomePhoneNumbers = homePhoneNumber.replaceAll("[,|，|、|\\\\|\\/]", ",");
			// joinedNumbers is still empty here, so the home numbers start the string.
			joinedNumbers = !"".equals(joinedNumbers) ? "," + addHomePhoneNumbers : addHomePhoneNumbers;
		}
		if (phoneNumber != null && !"".equals(phoneNumber)) {
			String addPhoneNumbers = phoneNumber.replaceAll("[,|，|、|\\\\|\\/]", ",");
			joinedNumbers = new StringBuilder().append(joinedNumbers).append(!"".equals(joinedNumbers) ? "," + addPhoneNumbers : addPhoneNumbers).toString();
		}
		if (mobilePhoneNumber != null && !"".equals(mobilePhoneNumber)) {
			String addMobilePhoneNumbers = mobilePhoneNumber.replaceAll("[,|，|、|\\\\|\\/]", ",");
			joinedNumbers = new StringBuilder().append(joinedNumbers).append(!"".equals(joinedNumbers) ? "," + addMobilePhoneNumbers : addMobilePhoneNumbers).toString();
		}

		String[] phones = joinedNumbers.split(",");

		for (int i = 0; i < phones.length; i++) {
			// Eleven-digit numbers starting 13 to 19 get a call entry and an SMS entry; all others
			// get a call entry only. For the example above: labels for 123 call, 456 call,
			// 13500000000 call and 13500000000 SMS, with map keys phoneCall0, phoneCall1,
			// phoneCall2 and phoneSms2.
			if (phones[i].matches("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$")) {
				phoneActionLabels.add(phones[i] + "  打电话");
				phoneActionLabels.add(phones[i] + "  发短信");
				phoneActionMap.put("phoneCall" + i, phones[i]);
				phoneActionMap.put("phoneSms" + i, phones[i]);
			} else {
				phoneActionLabels.add(phones[i] + "  打电话");
				phoneActionMap.put("phoneCall" + i, phones[i]);
			}
		}
		return phones;
	}

	/**
	 * @param phoneActionLabels
	 *            菜单项标签
	 * @param phones
	 *            电话号码
	 * @param phoneActionMap
	 *            菜单项对应的号码
	 * @param v
	 *            弹出菜单的锚点视图
	 * @discreption 显示拨打电话/发短信菜单
	 */
	private void showPhoneActionMenu(final ArrayList<String> phoneActionLabels, final String[] phones, final Map<String, String> phoneActionMap, View v) {
		// Matches the tapped label back to a number index by rebuilding each label. A number
		// listed twice matches at both indexes, so its action runs once per occurrence.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.account_contact_list_activity_layout);
		QuickActionPopup.show(v.getContext(), v, phoneActionLabels, null, new com.popup.menu.listener.ItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				for (int i = 0; i < phones.length; i++) {
					if (phoneActionLabels.get(position).equals(phones[i] + "  发短信")) {
						String phoneSmsNumber = phoneActionMap.get("phoneSms" + i);
						// Numbers containing **** are masked, and both actions refuse them with a
						// toast.
						if (phoneSmsNumber != null && phoneSmsNumber.contains("****")) {
							ToastUtils.show(activity, "电话号码已加密，无法操作！");
							return;
						}
						// SMS opens the messaging app through an smsto: URI; calls go through
						// dialPhoneNumber first.
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneActionMap.get("phoneSms" + i)));
						v.getContext().startActivity(intent);
					} else if (phoneActionLabels.get(position).equals(phones[i] + "  打电话")) {
						String dialNumber = phoneActionMap.get("phoneCall" + i);
						if (dialNumber != null && dialNumber.contains("****")) {
							ToastUtils.show(activity, "电话号码已加密，无法操作！");
							return;
						}
						dialPhoneNumber(phoneActionMap.get("phoneCall" + i), v);
					}
				}
			}
		});
	}

	/**
	 * Asks the server to place the call. Reply keys are checked in order: missing token, missing
	 * number, command or dial error codes, commonUser, then success, which does nothing further.
	 */
	private void dialPhoneNumber(final String dialPhone, final View v) {
		RequestParams params = new RequestParams();
		params.put("msgContent", dialPhone);
		HttpUtils.post("Dial/dialWithMobile", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
					return;
				} else {
					if (JsonUtils.hasKey(response, "nulltoken")) {
						ToastUtils.show(activity, R.string.kefu53_not_get_token_value);
					} else if (JsonUtils.hasKey(response, "nullNumber")) {
						ToastUtils.show(activity, R.string.kefu53_dial_phone_number_isnull);
					} else if (JsonUtils.hasKey(response, "cmdError")) {
						String errorCode = JsonUtils.getValue(response, "cmdError");
						showDialError(errorCode);
					} else if (JsonUtils.hasKey(response, "dialError")) {
						String errorCode = JsonUtils.getValue(response, "dialError");
						showDialError(errorCode);
					} else if (JsonUtils.hasKey(response, "commonUser")) {
						// For commonUser, ACTION_DIAL only opens the dialer with the number filled
						// in; the user still places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialPhone));
						v.getContext().startActivity(intent);
					} else if (JsonUtils.hasKey(response, "success")) {
					}
				}
			}
		});

	}

	/**
	 * Maps the known numeric codes to toasts; unknown codes show nothing. A non-numeric code makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private void showDialError(String errorCode) {
		switch (Integer.parseInt(errorCode)) {
		case 1000:
			ToastUtils.show(activity, R.string.kefu53_click_on_the_dial_switch_is_not_open);
			break;
		case 1001:
			ToastUtils.show(activity, R.string.kefu53_click_on_the_dial_number_is_not_found);
			break;
		case 1002:
			ToastUtils.show(activity, R.string.kefu53_dial_failure);
			break;
		case 413:
			ToastUtils.show(activity, R.string.kefu53_interface_called_token_fail);
			break;
		case 414:
			ToastUtils.show(activity, R.string.kefu53_interface_called_token_expires);
			break;
		case 502:
			ToastUtils.show(activity, R.string.kefu53_system_error);
			break;
		case 400:
			ToastUtils.show(activity, R.string.backend_data_request_fail);
			break;
		}
	}

	/**
	 * Set to quickCodeFilter on a letter tap in name sort. From then on refresh and paging check
	 * the quick-code and filter params first.
	 */
	private String quickCodeMode = "";

	/**
	 * 快速定位. 按SideBar所点击的字母查询对应的列表数据
	 */
	private void loadByQuickCode(String s, final String entityType) {
		// Resets the entity's quick-code offset to 0 and queries rows whose quickCode starts with
		// the letter; e.g. B gives "(quickCode like 'B%') order by accountName asc". The # entry
		// matches codes starting with any digit 0 to 9.
		RequestParams params = new RequestParams();
		if (entityType.equals("Account")) {
			accountQuickCodeFirstResult = 0;
			accountQuickCodeParams.put("firstResult", String.valueOf(accountQuickCodeFirstResult));
			accountQuickCodeParams.put("maxResults", String.valueOf(accountQuickCodePageSize));
			accountQuickCodeParams.put("entityName", entityType);
			accountQuickCodeParams.put("fieldNames", accountFieldNames);
			if ("#".equals(s)) {
				accountQuickCodeParams.put("criteria", "(quickCode like '0%' or quickCode like '1%' or quickCode like '2%' or quickCode like '3%' or quickCode like '4%' or quickCode like '5%' or quickCode like '6%' or quickCode like '7%' or quickCode like '8%' or quickCode like '9%') order by accountName asc");
			} else {
				accountQuickCodeParams.put("criteria", "(quickCode like '" + s + "%') order by accountName asc");
			}
			// The shared params are reused, so refresh and paging repeat this letter query.
			params = accountQuickCodeParams;
		} else {
			contactQuickCodeFirstResult = 0;
			contactQuickCodeParams.put("firstResult", String.valueOf(contactQuickCodeFirstResult));
			contactQuickCodeParams.put("maxResults", String.valueOf(contactQuickCodePageSize));
			contactQuickCodeParams.put("entityName", entityType);
			contactQuickCodeParams.put("fieldNames", contactFieldNames);
			if ("#".equals(s)) {
				contactQuickCodeParams.put("criteria", "(quickCode like '0%' or quickCode like '1%' or quickCode like '2%' or quickCode like '3%' or quickCode like '4%' or quickCode like '5%' or quickCode like '6%' or quickCode like '7%' or quickCode like '8%' or quickCode like '9%') order by contactName asc");
			} else {
				contactQuickCodeParams.put("criteria", "(quickCode like '" + s + "%') order by contactName asc");
			}
			params = contactQuickCodeParams;
		}
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.log("contactListDataFromQuickCode", response);
					// Only swaps the adapter's rows, so it depends on the adapter created by the
					// first load.
					if (entityType.equals("Contact")) {
						DynamicListViewJsonEntity contactListEntity = JsonUtils.toDynamicListViewEntity(response);
						List<Map<String, String>> ContactList = new ArrayList<>();
						ContactList = contactListEntity.getData();
						contactData = ContactList;
						// 根据字符来排序
						Collections.sort(contactListEntity.getData(), new FieldComparator("contactName"));

						// A short page ends paging; a full page leaves the current load-more state
						// as it was.
						if (contactData.size() < contactPageSize) {
							contactListView.showNoMoreData();
						}
						contactAdapter.setNewData(contactData);
					} else {
						DynamicAccountExpandableListViewJsonEntity accountListEntity = JsonUtils.toAccountListViewEntity(response);
						List<Map<String, String>> AccountList = new ArrayList<>();
						AccountList = accountListEntity.getData();
						// 对名字进行排序
						Collections.sort(accountListEntity.getData(), new FieldComparator("accountName"));

						Map<String, List<Map<String, String>>> ContactList = new HashMap<>();
						ContactList = accountListEntity.getContacts();
						accountData = AccountList;
						accountContacts = ContactList;

						if (accountData.size() < accountPageSize) {
							accountListView.showNoMoreData();
						}
						accountAdapter.setNewData(accountData, accountContacts);
					}
				}
			}
		});
	}

	/**
	 * @param arg0
	 * @discreption 显示排序菜单
	 */
	private void showSortMenu(View arg0) {
		// Offers the three sorts, passing the current label so the active one is marked.
		sortOptions = new ArrayList<>();
		sortOptions.add(getString(R.string.account_list_inform_recent_pinyin_short));
		sortOptions.add(getString(R.string.account_list_inform_recent_update_short));
		sortOptions.add(getString(R.string.account_list_inform_recent_create_short));

		String currentSortOrder = orderByText.getText().toString();
		QuickActionPopup.show(arg0.getContext(), arg0, sortOptions, null, currentSortOrder, new com.popup.menu.listener.ItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String sortTitle = sortOptions.get(position);
				// The choice is matched by label text against the same resources used to build the
				// list.
				if (sortTitle.equals(getString(R.string.account_list_inform_recent_pinyin_short))) {
					sortOrder = "sortByName";
					ToastUtils.show(activity, R.string.switch_to_first_name_sort);
					applyPinyinSort(false);
				} else if (sortTitle.equals(getString(R.string.account_list_inform_recent_update_short))) {
					sortOrder = "sortByLastTime";
					ToastUtils.show(activity, R.string.switch_to_last_time_sort);
					applyLastTimeSort();
				} else if (sortTitle.equals(getString(R.string.account_list_inform_recent_create_short))) {
					sortOrder = "sortByCreatedOn";
					ToastUtils.show(activity, R.string.switch_to_createdon_sort);
					applyCreatedOnSort();
				}
				// Saves the chosen sort per company, so the next onActivityCreated restores it.
				setSortOrder(sortOrder);
			}
		});
	}

	/* 按拼音排序 */
	private void applyPinyinSort(boolean changeCurrentTab) {
		// true reloads only the visible entity (used by the all option); false reloads both lists.
		orderByText.setText("拼音排序");
		if (changeCurrentTab) {
			if ("Account".equals(entityName)) {
				reloadAccounts("sortByName");
			} else if ("Contact".equals(entityName)) {
				reloadContacts("sortByName");
			}
		} else {
			reloadContacts("sortByName");
			reloadAccounts("sortByName");
		}
	}

	/**
	 * Both lists reload, so the other page already matches the new sort when it is shown.
	 */
	private void applyCreatedOnSort() {
		orderByText.setText("创建时间");
		reloadContacts("sortByCreatedOn");
		reloadAccounts("sortByCreatedOn");
	}

	private void applyLastTimeSort() {
		orderByText.setText("修改时间");
		reloadContacts("sortByLastTime");
		reloadAccounts("sortByLastTime");
	}

	/**
	 * Reloads contacts in the given sort with a fresh adapter. The filter is kept only when both
	 * filterCriteria and contactFilterName are non-empty, e.g. "(level =1) order by createdOn
	 * desc"; otherwise the unfiltered order clause is used.
	 */
	private void reloadContacts(final String sortBy) {
		contactListView.setPullRefreshEnable(true);// 设置支持下拉刷新
		contactListView.setPullLoadEnable(true);// 设置支持上拉加载更多
		contactListView.setXListViewListener(AccountContactListFragment.this);
		RequestParams p = new RequestParams();

		// Name sort uses contactQueryParams and the time sorts use contactSortParams, the same
		// objects that onRefresh and onLoadMore page.
		if ("sortByName".equals(sortBy)) {
			contactQueryParams.remove("firstResult");
			contactFirstResult = 0;
			contactQueryParams.put("firstResult", String.valueOf(contactFirstResult));
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
				contactQueryParams.put("criteria", getFilterCriteria() + " order by contactName asc");
			} else {
				contactQueryParams.put("criteria", contactDefaultCriteria);
			}
			p = contactQueryParams;
		} else if ("sortByCreatedOn".equals(sortBy)) {
			contactSortFirstResult = 0;
			contactSortParams.put("firstResult", String.valueOf(contactSortFirstResult));
			contactSortParams.put("maxResults", String.valueOf(contactSortPageSize));
			contactSortParams.put("entityName", contactEntity);
			contactSortParams.put("fieldNames", contactFieldNames);
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
				contactSortParams.put("criteria", getFilterCriteria() + " order by createdOn desc");
			} else {
				contactSortParams.put("criteria", "(1=1) order by createdOn desc");
			}
			p = contactSortParams;
		} else if ("sortByLastTime".equals(sortBy)) {
			contactSortFirstResult = 0;
			contactSortParams.put("firstResult", String.valueOf(contactSortFirstResult));
			contactSortParams.put("maxResults", String.valueOf(contactSortPageSize));
			contactSortParams.put("entityName", contactEntity);
			contactSortParams.put("fieldNames", contactFieldNames);
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(contactFilterName)) {
				contactSortParams.put("criteria", getFilterCriteria() + " order by modifiedOn desc");
			} else {
				contactSortParams.put("criteria", "(1=1) order by modifiedOn desc");
			}
			p = contactSortParams;
		}
		HttpUtils.post("mobileApp/queryListView", p, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {

				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.log("contactListData", response);
					// 解析json数据集合并封装
					DynamicListViewJsonEntity contactListEntity = JsonUtils.toDynamicListViewEntity(response);
					// 如果返回来的数据小于了默认的分页条数，则是加载到底了
					contactData = contactListEntity.getData();
					// Fewer than 20 rows ends paging.
					if (contactData.size() < 20) {
						contactListView.showNoMoreData();
					} else {
						contactListView.enableLoadMore();
					}

					ItemBinder contactGetViewListener = new ItemBinder() {
						@Override
						public void bindView(int position, View v, ViewGroup container, Map<String, String> dataMapObj) {
							RelativeLayout contactBg = (RelativeLayout) v.findViewById(R.id.contact_content_container_lay);
							if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
								String color = dataMapObj.get("ROW_STYLE");
								contactBg.setBackgroundColor(Color.parseColor(color));
							} else {
								contactBg.setBackgroundColor(Color.parseColor("#FFFFFF"));
							}
						}
					};

					// The adapter's sort field follows the sort: contactName, createdOn or
					// lastTime.
					if ("sortByName".equals(sortBy)) {
						Collections.sort(contactListEntity.getData(), new FieldComparator("contactName"));
						contactAdapter = new DynamicListViewAdapter(activity, contactListEntity, "ContactDLV$", R.layout.account_contact_list_activity_contact_listview_item_view, "contactName", "ContactDLV$tvSortLetter");
					} else if ("sortByCreatedOn".equals(sortBy)) {
						contactAdapter = new DynamicListViewAdapter(activity, contactListEntity, "ContactDLV$", R.layout.account_contact_list_activity_contact_listview_item_view, "createdOn", "ContactDLV$tvSortLetter");
					} else if ("sortByLastTime".equals(sortBy)) {
						contactAdapter = new DynamicListViewAdapter(activity, contactListEntity, "ContactDLV$", R.layout.account_contact_list_activity_contact_listview_item_view, "lastTime", "ContactDLV$tvSortLetter");
					}

					contactAdapter.setOnGetViewListener(contactGetViewListener);
					setContactItemHandlers(contactAdapter);
					contactAdapter.setOnItemClickListener(new ItemClickListener() {

						@Override
						public void onItemClick(View v, Map<String, String> dataMapObj) {
							String contactId = dataMapObj.get("contactId");
							String contactName = dataMapObj.get("contactName");
							String accountId = dataMapObj.get("accountId-value");
							String accountName = dataMapObj.get("accountId");

							Intent intent = new Intent(activity, ContactHomePageActivity.class);
							intent.putExtra("contactId", contactId);
							intent.putExtra("contactName", contactName);
							intent.putExtra("accountId", accountId);
							intent.putExtra("accountName", accountName);
							intent.putExtra("pageStatus", "READONLYPAGE");
							// Request 2014, as in loadContactList.
							startActivityForResult(intent, 2014);
							ActivityTransitions.enter(activity);
						}
					});

					List<Map<String, String>> ContactList = new ArrayList<>();
					ContactList = contactListEntity.getData();

					if ("sortByName".equals(sortBy)) {
						// 对名字进行排序
						Collections.sort(contactListEntity.getData(), new FieldComparator("contactName"));
					}

					// The letter sidebar shows only in name sort.
					if ("sortByCreatedOn".equals(sortBy)) {
						contactSideBar.setVisibility(View.GONE);
					} else if ("sortByLastTime".equals(sortBy)) {
						contactSideBar.setVisibility(View.GONE);
					} else {
						contactSideBar.setVisibility(View.VISIBLE);
					}

					contactAdapter.setNewData(ContactList);
					contactListView.setAdapter(contactAdapter);
				}
			}
		});
	}

	/**
	 * Account counterpart of reloadContacts. With a filter other than this-week, the owningHighSea
	 * condition follows filterCriteria, e.g. "(level =1) and owningHighSea { is null } order by
	 * accountName asc".
	 */
	private void reloadAccounts(final String sortBy) {
		accountListView.setGroupIndicator(null);
		accountListView.setChildDivider(getResources().getDrawable(R.drawable.expandableListViewChildDivider));
		accountListView.setPullRefreshEnable(true);// 设置支持下拉刷新
		accountListView.setPullLoadEnable(true);// 设置支持上拉加载更多
		accountListView.setXListViewListener(AccountContactListFragment.this);

		RequestParams p = new RequestParams();
		if ("sortByName".equals(sortBy)) {
			accountQueryParams.remove("firstResult");
			accountFirstResult = 0;
			accountQueryParams.put("firstResult", String.valueOf(accountFirstResult));
			// For the this-week filter only the order clause is appended.
			String filterSub = "本周新增客户".equals(currentFilterTag) ? " order by accountName asc" : " and " + "owningHighSea { is null } order by accountName asc";
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
				accountQueryParams.put("criteria", getFilterCriteria() + filterSub);
			} else {
				// Without a filter name the stored default is sent as written, already ordered by
				// accountName.
				accountQueryParams.put("criteria", accountDefaultCriteria);
			}
			p = accountQueryParams;
		} else if ("sortByCreatedOn".equals(sortBy)) {
			accountSortFirstResult = 0;
			accountSortParams.put("firstResult", String.valueOf(accountSortFirstResult));
			accountSortParams.put("maxResults", String.valueOf(accountSortPageSize));
			accountSortParams.put("entityName", AccountContactListFragment.accountEntity);
			accountSortParams.put("fieldNames", accountFieldNames);
			String filterSub = "本周新增客户".equals(currentFilterTag) ? " order by createdOn desc" : " and " + "owningHighSea { is null } order by createdOn desc";
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
				accountSortParams.put("criteria", getFilterCriteria() + filterSub);
			} else {
				accountSortParams.put("criteria", " owningHighSea { is null } order by createdOn desc");
			}
			p = accountSortParams;

		} else if ("sortByLastTime".equals(sortBy)) {
			accountSortFirstResult = 0;
			accountSortParams.put("firstResult", String.valueOf(accountSortFirstResult));
			accountSortParams.put("maxResults", String.valueOf(accountSortPageSize));
			accountSortParams.put("entityName", AccountContactListFragment.accountEntity);
			accountSortParams.put("fieldNames", accountFieldNames);
			String filterSub = "本周新增客户".equals(currentFilterTag) ? " order by modifiedOn desc" : " and " + "owningHighSea { is null } order by modifiedOn desc";
			if (getFilterCriteria() != null && !"".equals(getFilterCriteria()) && !"".equals(accountFilterName)) {
				accountSortParams.put("criteria", getFilterCriteria() + filterSub);
			} else {
				accountSortParams.put("criteria", " owningHighSea { is null } order by modifiedOn desc");
			}
			p = accountSortParams;
		}

		Log.i("TAG", accountSortParams.toString());
		// Flags the chosen params so the server keeps high-sea accounts only for the this-week
		// filter.
		if ("本周新增客户".equals(currentFilterTag)) {
			p.put("isFilteringHighSeasForAccount", false);
		} else {
			p.put("isFilteringHighSeasForAccount", true);
		}
		HttpUtils.post("mobileApp/queryListView", p, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.log("response", response);
					// 解析json数据集合
					DynamicAccountExpandableListViewJsonEntity accountListEntity = JsonUtils.toAccountListViewEntity(response);
					// An empty page only shows a toast and leaves the current adapter and rows
					// untouched.
					if (accountListEntity != null && accountListEntity.getData() != null && accountListEntity.getData().size() < 1) {
						ToastUtils.show(activity, R.string.no_related_accounts_searched);
					} else {
						if (accountListEntity.getData().size() < 20) {
							accountListView.showNoMoreData();
						} else {
							accountListView.enableLoadMore();
						}

						ItemBinder accountGetViewListener = new ItemBinder() {
							@Override
							public void bindView(int position, View v, ViewGroup container, Map<String, String> dataMapObj) {
								// 控制联系人图标的显示
								GoogleIconTextView accountIcon = (GoogleIconTextView) v.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
								TextView contactNumber = (TextView) v.findViewById(R.id.AccountDLV$tvContactNum);
								TextView publicAccount = (TextView) v.findViewById(R.id.AccountDLV$tvOwningHighSea);
								// Icon visibility here comes from the contacts map, not from
								// contactNum as in loadAccountList.
								if (accountContacts.get(dataMapObj.get("accountId")) != null && dataMapObj != null) {
									if (accountContacts.get(dataMapObj.get("accountId")).size() > 0) {
										accountIcon.setVisibility(View.VISIBLE);
										contactNumber.setVisibility(View.VISIBLE);
									} else {
										accountIcon.setVisibility(View.INVISIBLE);
										contactNumber.setVisibility(View.INVISIBLE);
									}
								}
								RelativeLayout accountBg = (RelativeLayout) v.findViewById(R.id.AccountDLVAccountData);
								if (dataMapObj.containsKey("ROW_STYLE") && !"".equals(dataMapObj.get("ROW_STYLE"))) {
									String color = dataMapObj.get("ROW_STYLE");
									accountBg.setBackgroundColor(Color.parseColor(color));
								} else {
									accountBg.setBackgroundColor(Color.parseColor("#FFFFFF"));
								}
								if (dataMapObj.get("owningHighSea") == null || "".equals(dataMapObj.get("owningHighSea"))) {

								} else {
									publicAccount.setVisibility(View.VISIBLE);
									publicAccount.setText("公海");
									GradientDrawable backgroundDrawable = (GradientDrawable) publicAccount.getBackground();
									backgroundDrawable.setColor(getResources().getColor(R.color.baby_blue));
								}
							}
						};

						if ("sortByName".equals(sortBy)) {
							Collections.sort(accountListEntity.getData(), new FieldComparator("accountName"));
							accountAdapter = new AccountExpandableAdapter(activity, accountListEntity, "AccountDLV$", R.layout.account_contact_list_activity_account_listview_item_view, "accountName", "AccountDLV$tvSortLetter");
						} else if ("sortByCreatedOn".equals(sortBy)) {
							accountAdapter = new AccountExpandableAdapter(activity, accountListEntity, "AccountDLV$", R.layout.account_contact_list_activity_account_listview_item_view, "createdOn", "AccountDLV$tvSortLetter");
						} else if ("sortByLastTime".equals(sortBy)) {
							accountAdapter = new AccountExpandableAdapter(activity, accountListEntity, "AccountDLV$", R.layout.account_contact_list_activity_account_listview_item_view, "lastTime", "AccountDLV$tvSortLetter");
						}
						Map<String, ItemClickListener> itemControlClickHandlerMap = new HashMap<String, ItemClickListener>();
						itemControlClickHandlerMap.put("AccountDLV$account_contact_list_activity_account_list_contacts", new AccountGroupClickListener());

						accountAdapter.setOnGetViewListener(accountGetViewListener);
						accountAdapter.setOnItemControlClickListenerMap(itemControlClickHandlerMap);
						accountAdapter.setOnItemClickListener(new ItemClickListener() {

							@Override
							public void onItemClick(View v, Map<String, String> dataMapObj) {
								if (dataMapObj.get("owningHighSea") == null || "".equals(dataMapObj.get("owningHighSea"))) {
									Intent accountHomeIntent = new Intent(activity, AccountHomePageActivity.class);
									accountHomeIntent.putExtra("accountId", dataMapObj.get("accountId"));
									accountHomeIntent.putExtra("accountName", dataMapObj.get("accountName"));
									accountHomeIntent.putExtra("pageStatus", "READONLYPAGE");
									// Request 2012, as in loadAccountList.
									startActivityForResult(accountHomeIntent, 2012);
									ActivityTransitions.enter(activity);
								} else {
									Intent publicAccountHomePageIntent = new Intent(activity, GenericHomePageActivity.class);
									publicAccountHomePageIntent.putExtra("entityId", dataMapObj.get("accountId"));
									publicAccountHomePageIntent.putExtra("entityName", "AccountPool");
									startActivityForResult(publicAccountHomePageIntent, 2012);
								}
							}
						});

						List<Map<String, String>> AccountList = new ArrayList<>();
						AccountList = accountListEntity.getData();

						if ("sortByName".equals(sortBy)) {
							// 对名字进行排序
							Collections.sort(accountListEntity.getData(), new FieldComparator("accountName"));

						}
						if ("sortByCreatedOn".equals(sortBy)) {
							accountSideBar.setVisibility(View.GONE);
						} else if ("sortByLastTime".equals(sortBy)) {
							accountSideBar.setVisibility(View.GONE);
						} else {
							accountSideBar.setVisibility(View.VISIBLE);
						}

						Map<String, List<Map<String, String>>> ContactList = new HashMap<>();
						ContactList = accountListEntity.getContacts();

						// The fields are updated before setNewData, so the binder reads the new
						// contacts map.
						accountData = AccountList;
						accountContacts = ContactList;

						accountAdapter.setNewData(accountData, accountContacts);
						if (accountData.size() == 0) {
							ToastUtils.show(activity, R.string.no_related_accounts_searched);
						}
						accountListView.setAdapter(accountAdapter);
					}
				}
			}
		});
	}

	/**
	 * @discreption 按所选的列表筛选条件查询客户或联系人,并记录该条件供排序和分页使用
	 */
	private void setupFilterSearch(final String entityName, String criteria, final boolean changePage) {
		// Runs a list filter for one entity and records it. filterCriteria and the criteria key of
		// the query, sort and filter params all take the new criteria, so later refresh and paging
		// in any mode stay filtered. changePage sets isFilteringHighSeasForAccount for accounts
		// only.
		setFilterCriteria(criteria);
		RequestParams params = new RequestParams();
		if (entityName.equals("Account")) {
			accountFilterFirstResult = 0;
			// Offsets restart at 0 for every new filter.
			accountFilterParams.put("firstResult", accountFilterFirstResult);
			accountFilterParams.put("maxResults", accountFilterPageSize);
			accountFilterParams.put("entityName", entityName);
			accountFilterParams.put("fieldNames", accountFieldNames);
			accountFilterParams.put("criteria", criteria);
			// Copying the criteria into the sort and query params keeps name-sort and time-sort
			// paging filtered; the time-sort paths rebuild those params only when a key is
			// missing.
			accountSortParams.put("criteria", criteria);
			accountQueryParams.put("criteria", criteria);
			if (!changePage) {
				accountFilterParams.put("isFilteringHighSeasForAccount", false);
			} else {
				accountFilterParams.put("isFilteringHighSeasForAccount", true);
			}
			params = accountFilterParams;
		} else if (entityName.equals("Contact")) {
			contactFilterFirstResult = 0;
			contactFilterParams.put("firstResult", contactFilterFirstResult);
			contactFilterParams.put("maxResults", contactFilterPageSize);
			contactFilterParams.put("entityName", entityName);
			contactFilterParams.put("fieldNames", contactFieldNames);
			contactFilterParams.put("criteria", criteria);
			contactQueryParams.put("criteria", criteria);
			contactSortParams.put("criteria", criteria);
			params = contactFilterParams;
		}

		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {

				if (JsonUtils.isError(response)) {
					ToastUtils.show(activity, R.string.backend_data_request_fail);
				} else {
					LogUtils.log("MyCustomerListData", response);
					// 解析json数据集合
					if (entityName.equals("Contact")) {
						DynamicListViewJsonEntity contactListEntity = JsonUtils.toDynamicListViewEntity(response);
						List<Map<String, String>> ContactList = new ArrayList<>();
						ContactList = contactListEntity.getData();

						contactData = ContactList;
						// Both sidebars are shown after a filtered load, whatever the sort.
						contactSideBar.setVisibility(View.VISIBLE);
						accountSideBar.setVisibility(View.VISIBLE);
						// 对名字进行排序
						Collections.sort(contactListEntity.getData(), new FieldComparator("contactName"));
						contactAdapter.setNewData(ContactList);
						// The empty-result toast shows only while the contact page is the visible
						// one.
						if (contactData.size() == 0 && AccountContactListFragment.this.entityName.equals("Contact")) {
							ToastUtils.show(activity, R.string.no_related_contacts_searched);
						}

					} else {
						DynamicAccountExpandableListViewJsonEntity accountListEntity = JsonUtils.toAccountListViewEntity(response);

						List<Map<String, String>> accountList = new ArrayList<>();
						accountList = accountListEntity.getData();
						contactSideBar.setVisibility(View.VISIBLE);
						accountSideBar.setVisibility(View.VISIBLE);
						// 对名字进行排序
						Collections.sort(accountListEntity.getData(), new FieldComparator("accountName"));
						// Under 20 rows ends account paging.
						if (accountListEntity.getData().size() < 20) {
							accountListView.showNoMoreData();
						}
						Map<String, List<Map<String, String>>> ContactList = new HashMap<>();
						ContactList = accountListEntity.getContacts();

						accountData = accountList;
						accountContacts = ContactList;

						accountAdapter.setNewData(accountData, accountContacts);
						if (accountData.size() == 0 && !AccountContactListFragment.this.entityName.equals("Contact")) {
							ToastUtils.show(activity, R.string.no_related_accounts_searched);
						}
					}
				}

			}
		});

	}

	/* 按筛选条件刷新或分页加载联系人列表 */
	private void pageFilteredContacts(boolean pages) {
		// pages true moves to the next filtered page and appends, e.g. offset 20 to 40; false
		// restarts at 0 and replaces. Rows are sorted by name either way.
		if (pages) {
			contactFilterFirstResult = contactFilterFirstResult + contactFilterPageSize;
			contactFilterParams.remove("firstResult");
			contactFilterParams.put("firstResult", String.valueOf(contactFilterFirstResult));
			queryContacts(contactFilterParams, true, true);
		} else {
			contactFilterParams.remove("firstResult");
			contactFilterFirstResult = 0;
			contactFilterParams.put("firstResult", String.valueOf(contactFilterFirstResult));
			queryContacts(contactFilterParams, true, false);
		}
	}

	/* 按筛选条件刷新或分页加载客户列表 */
	private void pageFilteredAccounts(boolean pages) {
		// Account counterpart of pageFilteredContacts.
		if (pages) {
			accountFilterFirstResult = accountFilterFirstResult + accountFilterPageSize;
			accountFilterParams.remove("firstResult");
			accountFilterParams.put("firstResult", String.valueOf(accountFilterFirstResult));
			queryAccounts(accountFilterParams, true, true);
		} else {
			accountFilterParams.remove("firstResult");
			accountFilterFirstResult = 0;
			accountFilterParams.put("firstResult", String.valueOf(accountFilterFirstResult));
			queryAccounts(accountFilterParams, true, false);

		}
	}

	// 为控件设置字体图标背景
	private void setIconDrawable(ImageView view, Iconify.IconValue iconidentity) {
		// Creates a new gray 32dp font icon with alpha 200 and sets it as the view background. The
		// iconDrawable field holds only the latest one.
		iconDrawable = new IconDrawable(activity, iconidentity);
		iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32).setAlpha(200);
		view.setBackgroundDrawable(iconDrawable);
	}

	/**
	 * @discreption 清除筛选框中已选择和已输入的筛选条件
	 */
	private void clearFilterSelections() {
		// Resets the popup to its unfilled state without reloading. Every PickList check map goes
		// back to false, all option icons are unticked, each text, date, number and lookup box is
		// emptied, and the selection and lookup-id maps are cleared.
		pickListCheckMap.clear();
		for (CustomizableLayoutField customizableLayoutField : searchFields) {
			// Check maps are rebuilt only for fields in searchFields, using the entries stored by
			// addFilterFields.
			if (customizableLayoutField.getFieldType().equals("PickList")) {
				Map<Integer, Boolean> checkedMap = new HashMap<>();
				for (int i = 0; i < pickListEntries.get(customizableLayoutField.getFieldName()).size(); i++) {
					checkedMap.put(i, false);
				}
				pickListCheckMap.put(customizableLayoutField.getFieldName(), checkedMap);
			}
		}
		// Unticks each option icon in every registered PickList container.
		for (String key : pickListInputs.keySet()) {
			LinearLayout layout = pickListInputs.get(key);
			for (int i = 0; i < layout.getChildCount(); i++) {
				ImageView picklistBtn = (ImageView) layout.getChildAt(i).findViewById(R.id.account_filter_item_btn);
				setIconDrawable(picklistBtn, Iconify.IconValue.fa_square_o);
			}
		}
		pickListSelections.clear();

		for (String key : textFilterInputs.keySet()) {
			String textValue = textFilterInputs.get(key).getText().toString();
			if (textValue != null && !"".equals(textValue)) {
				textFilterInputs.get(key).setText("");
			}
		}
		for (String key : multiSelectInputs.keySet()) {
			String textValue = multiSelectInputs.get(key).getText().toString();
			if (textValue != null && !"".equals(textValue)) {
				multiSelectInputs.get(key).setText("");
			}
		}
		for (String key : startDateInputs.keySet()) {
			String dateValue = startDateInputs.get(key).getText().toString();
			if (dateValue != null && !"".equals(dateValue)) {
				startDateInputs.get(key).setText("");
			}
		}
		for (String key : endDateInputs.keySet()) {
			String dateValue = endDateInputs.get(key).getText().toString();
			if (dateValue != null && !"".equals(dateValue)) {
				endDateInputs.get(key).setText("");
			}
		}
		for (String key : startNumberInputs.keySet()) {
			String dateValue = startNumberInputs.get(key).getText().toString();
			if (dateValue != null && !"".equals(dateValue)) {
				startNumberInputs.get(key).setText("");
			}
		}
		for (String key : endNumberInputs.keySet()) {
			String dateValue = endNumberInputs.get(key).getText().toString();
			if (dateValue != null && !"".equals(dateValue)) {
				endNumberInputs.get(key).setText("");
			}
		}
		for (String key : lookupInputs.keySet()) {
			String lookupValue = lookupInputs.get(key).getText().toString();
			if (lookupValue != null && !"".equals(lookupValue)) {
				lookupInputs.get(key).setText("");
			}
		}
		// Lookup ids are cleared last, after their display boxes.
		lookupValues.clear();
	}

	/**
	 * @discreption 将筛选框中的选择和输入拼成查询条件,并按当前页重新查询列表
	 */
	private void applyFilterSelections() {
		// Turns the popup inputs into one criteria string, with clauses joined by and. Ticked
		// PickList values are joined with or per field; text becomes like '%x%' with single quotes
		// doubled; dates and numbers become > start and <= end; lookups become = 'id'. Example:
		// level 1 or 2 plus name O'Neil gives "((level =1) or (level =2)) and (name like
		// '%O''Neil%')".
		StringBuffer nameBuffer = new StringBuffer();
		List<String> list = new ArrayList<>();
		for (String key : pickListSelections.keySet()) {
			if (pickListSelections.get(key).size() > 0) {
				nameBuffer.delete(0, nameBuffer.length());
				nameBuffer.append("(");
				for (String str : pickListSelections.get(key)) {
					nameBuffer.append(str);
					nameBuffer.append(" or ");
				}
				// Removes the final " or " (4 characters).
				nameBuffer.delete(nameBuffer.length() - 4, nameBuffer.length());
				nameBuffer.append(")");
				list.add(nameBuffer.toString());
			}
		}
		for (String key : textFilterInputs.keySet()) {
			// Single quotes are doubled, so a name like O'Neil stays inside the quoted pattern.
			String textValue = textFilterInputs.get(key).getText().toString().replace("'", "''");
			if (textValue != null && !"".equals(textValue)) {
				nameBuffer.delete(0, nameBuffer.length());
				nameBuffer.append("(");
				nameBuffer.append(key + " like '%" + textValue + "%'");
				nameBuffer.append(")");
				list.add(nameBuffer.toString());
			}
		}
		for (String key : multiSelectInputs.keySet()) {
			String textValue = multiSelectInputs.get(key).getText().toString();
			if (textValue != null && !"".equals(textValue)) {
				// Multi example: "A,B" in field tags gives "((tags like '%A%') and (tags like
				// '%B%'))".
				String[] mulArr = textValue.split(",");
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < mulArr.length; i++) {
					if (i > 0) {
						buffer.append(" and ");
					}
					buffer.append("(");
					buffer.append(key + " like '%" + mulArr[i] + "%'");
					buffer.append(")");
				}
				list.add("(" + buffer.toString() + ")");
			}
		}
		for (String key : startDateInputs.keySet()) {
			String torf = startDateInputs.get(key).getText().toString();
			if (torf != null && !"".equals(torf)) {
				nameBuffer.delete(0, nameBuffer.length());
				// Dates are compared as quoted strings, with the start exclusive and the end
				// inclusive.
				nameBuffer.append("(" + key + " > '" + torf + "')");
				list.add(nameBuffer.toString());
			}
		}
		for (String key : endDateInputs.keySet()) {
			String orf = endDateInputs.get(key).getText().toString();
			if (orf != null && !"".equals(orf)) {
				nameBuffer.delete(0, nameBuffer.length());
				nameBuffer.append("(" + key + " <= '" + orf + "')");
				list.add(nameBuffer.toString());
			}
		}
		for (String key : lookupValues.keySet()) {
			String lookupId = lookupValues.get(key);
			if (lookupId != null && !"".equals(lookupId)) {
				nameBuffer.delete(0, nameBuffer.length());
				// A lookup compares the stored id, not the shown name.
				nameBuffer.append("(" + key + " = '" + lookupId + "')");
				list.add(nameBuffer.toString());
			}
		}
		for (String key : startNumberInputs.keySet()) {
			String torf = startNumberInputs.get(key).getText().toString();
			if (torf != null && !"".equals(torf)) {
				nameBuffer.delete(0, nameBuffer.length());
				// Numbers are inserted unquoted, with the start exclusive and the end inclusive.
				nameBuffer.append("(" + key + " > " + torf + ")");
				list.add(nameBuffer.toString());
			}
		}
		for (String key : endNumberInputs.keySet()) {
			String orf = endNumberInputs.get(key).getText().toString();
			if (orf != null && !"".equals(orf)) {
				nameBuffer.delete(0, nameBuffer.length());
				nameBuffer.append("(" + key + " <= " + orf + ")");
				list.add(nameBuffer.toString());
			}
		}
		nameBuffer.delete(0, nameBuffer.length());
		for (String str : list) {
			nameBuffer.append(str + " and ");
		}
		if (nameBuffer.length() != 0) {
			// Removes the final " and " (5 characters). An empty buffer means no input, which only
			// shows a toast and keeps the popup open.
			nameBuffer.delete(nameBuffer.length() - 5, nameBuffer.length());
			filterText.setTextColor(getResources().getColor(R.color.baby_blue));
			LogUtils.log("12345", nameBuffer.toString());
			// filterReset keeps loadAccountList from rebuilding the pager.
			filterReset = true;
			filterActive = true;
			dialogCriteria = nameBuffer.toString();
			String currentCriteria = dialogCriteria;
			// A chosen list filter is joined in front of the popup criteria with and, e.g. base B
			// and popup D give "((B) and (D))".
			if (baseCriteria != null && !"".equals(baseCriteria)) {
				currentCriteria = "((" + baseCriteria + ") and (" + dialogCriteria + "))";
			}
			// Only the visible page gets the filtered query with the sort suffix from
			// buildSortedCriteria; the other list reloads with its default.
			if (currentPageIndex == accountPageIndex) {
				String sortCriteriaAccount = buildSortedCriteria(currentCriteria, false);
				accountFirstResult = 0;
				contactFirstResult = 0;
				loadAccountList(sortCriteriaAccount);
				loadContactList(contactDefaultCriteria, true);
				// The generic name makes later reloads honour filterCriteria and is shown in the
				// condition label on tab switches.
				accountFilterName = "客户筛选条件";
				// filterCriteria stores the popup part alone, without the list filter or the sort.
				// Later sort reloads append their own order clause to it.
				setFilterCriteria(nameBuffer.toString());
			} else {
				String sortCriteriaContact = buildSortedCriteria(currentCriteria, true);
				contactFirstResult = 0;
				accountFirstResult = 0;
				loadContactList(sortCriteriaContact, true);
				loadAccountList(accountDefaultCriteria);
				contactFilterName = "联系人筛选条件";
				setFilterCriteria(nameBuffer.toString());
			}

			filterPopup.dismiss();
		} else {
			ToastUtils.show(getActivity(), R.string.no_account_filter_criteria);
		}
	}

	/**
	 * Appends the order clause for sortOrder; account criteria also get " and owningHighSea { is
	 * null }". Example: a contact in sortByCreatedOn turns C into "C order by createdOn desc". In
	 * customersFilter mode nothing is added.
	 */
	private String buildSortedCriteria(String sortCleanCriteria, boolean isContactEntity) {
		String sortContext = "";
		if ("sortByName".equals(sortOrder)) {
			sortContext = isContactEntity ? " order by contactName asc" : " and " + "owningHighSea { is null } order by accountName asc";
		} else if ("sortByCreatedOn".equals(sortOrder)) {
			sortContext = isContactEntity ? " order by createdOn desc" : " and " + "owningHighSea { is null } order by createdOn desc";
		} else if ("sortByLastTime".equals(sortOrder)) {
			sortContext = isContactEntity ? " order by modifiedOn desc" : " and " + "owningHighSea { is null } order by modifiedOn desc";
		}
		return sortCleanCriteria + sortContext;
	}

	/**
	 * Expands or collapses one filter item's body and flips its arrow. Each listener keeps its own
	 * state and starts collapsed.
	 */
	class FilterToggleListener implements OnClickListener {
		private LinearLayout typeContentLayout;
		private ImageView typeArrow;
		private boolean isDisplay = false;

		public FilterToggleListener(LinearLayout typeContentLayout, ImageView typeArrow) {
			this.typeContentLayout = typeContentLayout;
			this.typeArrow = typeArrow;
		}

		@Override
		public void onClick(View v) {
			if (isDisplay) {
				typeContentLayout.setVisibility(View.GONE);
				setIconDrawable(typeArrow, Iconify.IconValue.fa_angle_down);
				isDisplay = false;
			} else {
				typeContentLayout.setVisibility(View.VISIBLE);
				setIconDrawable(typeArrow, Iconify.IconValue.fa_angle_up);
				isDisplay = true;
			}
		}
	}

	/**
	 * @discreption 收起软键盘
	 */
	private void hideKeyboard(View v) {
		// Uses the window token of the tapped view.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * @discreption 弹出软键盘
	 */
	public static void showKeyboard(Context context, View v) {
		// Static, so it needs only a context; asks the input method to show for the given view.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	class SortMenuClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the sort menu anchored at the tapped button.
			showSortMenu(v);
		}
	}

	/**
	 * Set by setupFilterSearch, by the all option (to empty) and by applyFilterSelections.
	 */
	private String getFilterCriteria() {
		return filterCriteria;
	}

	private void setFilterCriteria(String filterCriteria) {
		this.filterCriteria = filterCriteria;
	}

	/**
	 * The saved sort for the current company, shared by both pages; sortByName when unset.
	 */
	private String getSortOrder() {
		return searchFieldsPrefs.getString(WiseApplication.getCompanyId() + "accountOrderBy", "sortByName");
	}

	/**
	 * commit writes synchronously before returning.
	 */
	private void setSortOrder(String sortOrder) {
		searchFieldsPrefsEditor.putString(WiseApplication.getCompanyId() + "accountOrderBy", sortOrder.toString());
		searchFieldsPrefsEditor.commit();
	}
}
