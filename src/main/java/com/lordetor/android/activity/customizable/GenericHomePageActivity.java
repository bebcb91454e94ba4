/*
 * Shows one record as a paged home screen: page 0 of a ViewPager is the read-only detail view, and
 * later pages list related records chosen by a server-side custom menu, alongside action menus and
 * optional work-flow and audit-flow strips. Loading is chained: loadProgressAxis ends in
 * loadCustomMenu on success or failure, which fills pageMenus and calls loadPageViews, whose view
 * callback builds pages one by one through onPageViewReady until initViewPager installs them.
 * Tabs, swipes and the more picker share currentPageIndex, pageViews and pageViewTypes. Results of
 * started screens come back through onActivityResult, which rebuilds the affected page, and tab
 * counts arrive as EventBus events while resumed.
 */
package com.lordetor.android.activity.customizable;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.crm.MultiUpdateRecordListActivity;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.account.AccountDetailActivity;
import com.lordetor.android.activity.crm.account.AccountFieldsView;
import com.lordetor.android.activity.crm.account.ActivityListBuilder;
import com.lordetor.android.activity.crm.account.ApprovalListBuilder;
import com.lordetor.android.activity.crm.account.AssignAndShareInitDataActivity;
import com.lordetor.android.activity.crm.account.ContactDetailActivity;
import com.lordetor.android.activity.crm.account.ContactListBuilder;
import com.lordetor.android.activity.crm.account.RecordListViewBuilder;
import com.lordetor.android.activity.crm.account.AttachmentListBuilder;
import com.lordetor.android.activity.crm.account.ProgressAxisView;
import com.lordetor.android.activity.crm.account.TaskListBuilder;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.adapter.crm.WorkFlowHorizontalAdapyer;
import com.lordetor.android.model.CustomizableHomeNumber;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.model.Menu;
import com.lordetor.android.model.RecordCustomMenuEntity;
import com.lordetor.android.model.RecordMenu;
import com.lordetor.android.model.SerializableMap;
import com.lordetor.android.model.crm.ProgressAxisBean;
import com.lordetor.android.model.crm.WorkFlowBean;
import com.lordetor.android.model.highseas.HighSeasEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.ChoiceDialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.HorizontalListView;
import com.lordetor.android.widget.MarqueeView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with EventBus in onCreate and unregistered in onDestroy, so count events reach it
 * through onEventMainThread. The inner listener and adapter classes read and write its fields
 * directly, so the state below is shared between the UI listeners and the network callbacks.
 */
public class GenericHomePageActivity extends BaseActivity {
	
	private String entityId;
	private String entityName;
	private String infoLabel;
	private String entityLabel;
	private String showLabel;
	private LinearLayout menusLayout;
	private ImageView backImage;
	private Button showDetailButton;
	private ViewPager viewPager;
	/**
	 * Position of the page shown in viewPager: 0 is the detail page, 1 to 3 are the tab pages and
	 * 4 is the more slot. Tab clicks, page swipes, the more picker and handleResultTab all write
	 * it, and switchToMenu uses it as the slot to replace.
	 */
	private int currentPageIndex;
	/**
	 * Views handed to ViewPagerAdapter, in slot order. initViewPager puts detailView first, and
	 * later edits replace entries in place by index before a new adapter is set.
	 */
	private List<View> pageViews = new ArrayList<View>();
	private RelativeLayout homeTab;
	private RelativeLayout contactsTab;
	private RelativeLayout activitiesTab;
	private RelativeLayout fileTab;
	private RelativeLayout moreTab;
	private RelativeLayout newButton;
	private RelativeLayout moreButton;
	private LinearLayout viewPagerTitle;
	private TextView titleText;
	private JSONObject dataJson;
	private TextView contactsName;
	private RelativeLayout oneMenuLayout;
	private RelativeLayout twoMenuLayout;
	private RelativeLayout threeMenuLayout;
	private RelativeLayout fourMenuLayout;
	
	private TextView activitiesLabel;
	private TextView contactsLabel;
	private TextView fileTitle;
	private TextView moreTitle;
	private TextView contactsNumber;
	private TextView activitiesNumber;
	private TextView fileNumber;
	private TextView moreNumber;
	private GoogleIconTextView moreNumberIcon;
	
	private View detailView;
	private View pageOneView;
	private View pageTwoView;
	private View pageThreeView;
	private View pageFourView;
	
	private Map<String, String> relateItemsMap;
	private List<RecordMenu> recordMenus;
	private List<Menu> showMenus;
	/**
	 * Maps a menu name to a format string whose placeholders receive entityId, forming the list
	 * query for that page.
	 */
	private Map<String, String> showMenuCriteria;
	/**
	 * Menus shown as pages, in server order, without the info menu and with a ProgressAxis entry
	 * appended when the axis has points. The first four become tab slots and the rest are reached
	 * through the more picker.
	 */
	private List<Menu> pageMenus;
	/**
	 * Names of the menus attached to tabs 1 to 3, in tab order. A page menu missing from this list
	 * is one reached through the more slot.
	 */
	private List<String> menuNames;
	private int pageOffset = 0;
	private int pageSize = 20;
	
	private String entityIdName;
	private String detailEntityName;
	/**
	 * Maps an entity name to the fields of that entity that reference this record. buildInitData
	 * uses it to prefill new related records.
	 */
	private Map<String, List<String>> referenceFieldNames;
	private ArrayList<String> moreMenuLabels;
	private String auditFlowResponse;
	private String updatedEntityId;
	private ProgressAxisBean progressAxis;
	
	/**
	 * Maps a menu name to the slot label it was last shown in, onePageView to fourPageView. Count
	 * events are routed to a tab text by this label.
	 */
	private Map<String, String> pageViewTypes;
	/**
	 * True once the more slot shows a menu placed by switchToMenu or replacePage. With more than
	 * four page menus, counts are written to the more tab only while this is set, and
	 * onTabSelected clears it.
	 */
	private boolean fourthPageSelected = false;
	private boolean canCreateContact;
	private boolean canCreateAccount;
	private boolean canCreateActivity;
	private boolean canCreateApproval;
	private boolean canCreateTask;
	/**
	 * Starts from the intent extra and is forced true after an edit result. When true, leaving by
	 * the back image or the back key sets a result for the caller.
	 */
	private boolean reloadOnExit;
	/**
	 * Menu name of the page last chosen by tab, swipe or picker; onResume rebuilds that page.
	 */
	private String selectedMenuName;
	
	private boolean canEdit; // 详情的更多default为false，不显示
	/**
	 * Together with canEdit, these flags are set by checkEntityPrivileges from the last digit of
	 * each returned privilege code, and they decide which items showMoreMenu offers.
	 */
	private boolean canDelete;
	private boolean canDistribute;
	private boolean canShare;
	private ArrayList<String> popupItems;
	private Map<String, String> entityData;
	private LinearLayout bottomLayout;
	
	private RelativeLayout auditFlowLayout;
	private MarqueeView auditFlowMarquee;
	private RelativeLayout workFlowLayout;
	private HorizontalListView workFlowListView;
	private List<HighSeasEntity> highSeas;
	private ArrayList<String> highSeaNames;
	/**
	 * Set before refreshPage after a successful assign, so errors from the reloaded read-only page
	 * are not toasted. It is cleared as soon as loadPageViews gets a view.
	 */
	private boolean suppressErrorToast;
	private boolean useAuditFlow = false;
	private boolean useComment = false;
	private boolean chanceEnded = false;
	/**
	 * With updatedEntityId and updatedEntityData, records an edit saved from this screen, so the
	 * exit result carries the new data with result code 3108 instead of 6606.
	 */
	private boolean updatedRecord = false;
	private HashMap<String, String> updatedEntityData = new HashMap<String, String>();
	/**
	 * Maps an audit flow id to its display name, as returned by the server. The chooser shows the
	 * names and maps the picked one back to its id.
	 */
	private HashMap<String, String> auditFlows;
	private ArrayList<String> auditFlowNames;
	/**
	 * True between onResume and onPause; onEventMainThread ignores count events while this is
	 * false.
	 */
	private boolean isActive = true;
	private boolean hasAuditResult;
	/**
	 * Inner layout of the current audit result view. It is cleared before the audit histories are
	 * reloaded after a submit or after a return from the audit list.
	 */
	private LinearLayout auditResultLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Getting content view
		setContentView(R.layout.generic_home_page_activity_layout_view);
		// This registration pairs with the unregister in onDestroy; without it, onEventMainThread
		// receives no count events.
		EventBus.getDefault().register(this);
		// Init variables
		entityId = getIntent().getStringExtra("entityId");
		entityName = getIntent().getStringExtra("entityName");
		// Defaults to false, so leaving without editing sets no result unless the caller asked for
		// a reload.
		reloadOnExit = getIntent().getBooleanExtra("listFragmentReloadRefreshFlag", false); // 默认不更新list
		// Fills highSeaNames, which showMoreMenu needs before it can offer the transfer item for
		// AccountPool records. Its callback touches no views, so it can run before bindViews.
		loadHighSeas();
		// Bind views
		bindViews();
		// Bind listener
		bindListeners();
		// Load progress axis
		loadProgressAxis();
		
		// loadProgressAxis, started just before, is what eventually calls loadCustomMenu and
		// builds the pages. The work-flow strip and the privilege checks load independently and
		// may finish in any order.
		loadWorkFlows();
		
		// Check entity change, delete privileges
		checkEntityPrivileges();
		// Check create privileges
		checkCreatePrivileges();
	}
	
	/**
	 * Caches every view used later. It runs before any request whose callback touches views is
	 * sent, so those callbacks find the fields set.
	 */
	private void bindViews() {
		// 上方
		backImage = (ImageView) findViewById(R.id.generic_home_page_back_img);
		showDetailButton = (Button) findViewById(R.id.generic_home_page_show_detail_entity);
		viewPagerTitle = (LinearLayout)findViewById(R.id.generic_home_page_activity_viewpager_title);
		homeTab = (RelativeLayout) findViewById(R.id.generic_home_page_activity_account_home_btn);
		titleText = (TextView) findViewById(R.id.generic_home_page_title);
		contactsTab = (RelativeLayout) findViewById(R.id.generic_home_page_activity_account_contacts_btn);
		activitiesTab = (RelativeLayout) findViewById(R.id.generic_home_page_activity_account_activities_btn);
		fileTab = (RelativeLayout) findViewById(R.id.generic_home_page_activity_account_file_btn);
		moreTab = (RelativeLayout) findViewById(R.id.generic_home_page_activity_account_more_btn);
		viewPager = (ViewPager) findViewById(R.id.generic_home_page_activity_viewPager);
		
		// TAB的文字
		contactsLabel = (TextView)findViewById(R.id.generic_home_page_activity_account_contacts_label);
		activitiesLabel = (TextView)findViewById(R.id.generic_home_page_activity_account_activities_label);
		fileTitle = (TextView)findViewById(R.id.generic_home_page_activity_account_file_title);
		moreTitle = (TextView)findViewById(R.id.generic_home_page_activity_account_more_title);
		// TAB的数字
		contactsNumber = (TextView)findViewById(R.id.generic_home_page_activity_account_contacts_number);
		activitiesNumber = (TextView)findViewById(R.id.generic_home_page_activity_account_activities_number);
		fileNumber = (TextView)findViewById(R.id.generic_home_page_activity_account_file_number);
		moreNumber = (TextView)findViewById(R.id.generic_home_page_activity_account_more_number);
		moreNumberIcon = (GoogleIconTextView)findViewById(R.id.generic_home_page_activity_account_more_number_gtv);
		// 新建还有更多
		newButton = (RelativeLayout) findViewById(R.id.generic_home_page_activity_new_btn);
		moreButton = (RelativeLayout) findViewById(R.id.generic_home_page_activity_more_btn);
		contactsName = (TextView)findViewById(R.id.generic_home_page_activity_account_contacts_name);
		
		// 菜单栏
		menusLayout = (LinearLayout) findViewById(R.id.generic_home_page_activity_menus_lay);
		
		// 菜单栏下的各个标签
		oneMenuLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_one_menu_lay);
		twoMenuLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_two_menu_lay);
		threeMenuLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_third_menu_lay);
		fourMenuLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_four_menu_lay);
		
		// 底下
		bottomLayout = (LinearLayout) findViewById(R.id.generic_home_page_activity_bottom_lay);
		
		auditFlowLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_audit_flow_layout);
		auditFlowMarquee = (MarqueeView) findViewById(R.id.generic_home_page_activity_audit_flow_marquee_view);
		
		workFlowLayout = (RelativeLayout) findViewById(R.id.generic_home_page_activity_work_flow_layout);
		workFlowListView = (HorizontalListView) findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview);
	}
	
	/**
	 * Fetches the work-flow steps of this record and shows them as a horizontal strip, or hides
	 * the strip when the list is null or empty. It runs again after results that may change a
	 * step, such as edits, new records and flow edit pages.
	 */
	private void loadWorkFlows() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileWorkFlow/getWorkFlow", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					final List<WorkFlowBean> workFlows = JsonUtils.fromJson(response, new TypeToken<List<WorkFlowBean>>() {
					});
					if (workFlows != null && workFlows.size() > 0) {
						workFlowLayout.setVisibility(View.VISIBLE);
						// A new adapter and click listener are set on every load, so a reload
						// replaces the steps shown.
						final WorkFlowHorizontalAdapyer adapter = new WorkFlowHorizontalAdapyer(GenericHomePageActivity.this, workFlows);
						workFlowListView.setAdapter(adapter);
						workFlowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								WorkFlowBean bean = adapter.getItem(position);
								// A step whose state is 1 is treated as done and cannot be opened
								// again.
								if (bean.getState() == 1) {
									ToastUtils.show(GenericHomePageActivity.this, "该步骤已完成");
								} else {
									// Only the step right before is checked locally. For example,
									// with states [1, 0, 0], tapping the third step is refused
									// because the second is 0, while tapping the second goes to
									// the server check. The first step has no predecessor and goes
									// straight to the check.
									if (position > 0) {
										final WorkFlowBean preFlowBean = adapter.getItem(position - 1);
										if (preFlowBean.getState() == 0) {
											ToastUtils.show(GenericHomePageActivity.this, "请先完成上一步");
										} else {
											checkFlowOrder(bean);
										}
									} else {
										checkFlowOrder(bean);
									}
								}
							}
						});
					} else {
						workFlowLayout.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failures only run the default handling; the strip keeps whatever it showed
				// before.
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}
	
	/**
	 * Asks the server whether the step may be done now before opening it. A canNotOperate key
	 * shows its message, a success value of the string false shows the finish-previous-step toast,
	 * and any other non-error answer opens the step.
	 */
	private void checkFlowOrder(final WorkFlowBean bean) {
		final String flowStepId = bean.getFlowStepId();
		RequestParams params = new RequestParams();
		params.put("relatedId", entityId);
		params.put("flowStepId", flowStepId);
		HttpUtils.post("mobileWorkFlow/checkFlowOrder", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				}
				if (JsonUtils.hasKey(response, "canNotOperate")) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getValue(response, "canNotOperate"));
				} else if (JsonUtils.hasKey(response, "success") && "false".equals(JsonUtils.getValue(response, "success"))) {
					ToastUtils.show(GenericHomePageActivity.this, "请先完成上一步");
				}
				else {
					openWorkFlowStep(bean);
				}
			}
		});
	}
	
	/**
	 * Action type 0 creates a new record of the step's entity, prefilled from buildInitData; any
	 * other type asks the server which existing record to edit. Every started screen gets
	 * flowStepId and workFlowRelativeId, so it can report the step against this record.
	 */
	private void openWorkFlowStep(final WorkFlowBean bean) {
		final int actionType = bean.getActionType();
		final String entityName = bean.getEntityName();
		bean.getEntityLabel();
		final String flowStepId = bean.getFlowStepId();
		// Account creation uses the combined account and contact screen with request code 2017,
		// Contact uses 2060, and other entities use the generic form with 9999. onActivityResult
		// rebuilds the matching page for each and reloads the work flows.
		if (actionType == 0) {
			SerializableMap initData = buildInitData(entityName);
			if ("Account".equals(entityName)) {
				Intent intent = new Intent(this, AccountContactCompositeCreateActivity.class);
				// ----------------init flags----------------------
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag", "true");
				intent.putExtra("relativeId", entityId);
				// ----------------init data----------------------
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", initData);
				
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", entityId);
				
				intent.putExtras(bundle);
				startActivityForResult(intent, 2017);
				ActivityTransitions.enter(this);
			} else if ("Contact".equals(entityName)) {
				Intent intent = new Intent(this, ContactDetailActivity.class);
				intent.putExtra("accountId", entityId);
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("pageEdit", "contactNewEdit");
				
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", entityId);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", initData);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2060);
				ActivityTransitions.enter(this);
			} else {
				Intent intent = new Intent(this, GenericActivity.class);
				intent.putExtra("entityName", entityName);
				intent.putExtra("relativeId", entityId);
				
				intent.putExtra("flowStepId", flowStepId);
				intent.putExtra("workFlowRelativeId", entityId);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("entityData", initData);
				intent.putExtras(bundle);
				intent.putExtra("pageStatus", "NEWPAGE");
				startActivityForResult(intent, 9999);
			}
		} else {
			RequestParams params = new RequestParams();
			params.put("entityName", entityName);
			params.put("relativeId", entityId);
			params.put("flowStepId", flowStepId);
			// The server answers with updateRelative or one, each carrying the id of the record to
			// edit; multi when several records qualify; or notFound with a message. updateRelative
			// and one open the same edit page.
			HttpUtils.post("mobileWorkFlow/getUpdateRecord", params, new TextResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					if (JsonUtils.isError(response)) {
						ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					} else if (JsonUtils.hasKey(response, "notFound")) {
						ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getValue(response, "notFound"));
					} else if (JsonUtils.hasKey(response, "updateRelative")) {
						String objectId = JsonUtils.getValue(response, "updateRelative");
						openEditPage(entityName, objectId, flowStepId);
					} else if (JsonUtils.hasKey(response, "one")) {
						String objectId = JsonUtils.getValue(response, "one");
						openEditPage(entityName, objectId, flowStepId);
					} else if (JsonUtils.hasKey(response, "multi")) {
						showMultiUpdateRecords(flowStepId, entityName);
					}
				}
			});
		}
	}
	
	/**
	 * Passes the raw server list to the picker screen under request code 9999. When the picker
	 * returns RESULT_OK with objectId, flowEntityName and flowStepId, onActivityResult hands them
	 * to openEditPage.
	 */
	private void showMultiUpdateRecords(final String flowStepId, final String entityName) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("relativeId", entityId);
		params.put("flowStepId", flowStepId);
		HttpUtils.post("mobileWorkFlow/showUpdateRecordList", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					Intent intent = new Intent(GenericHomePageActivity.this, MultiUpdateRecordListActivity.class);
					intent.putExtra("flowEntityName", entityName);
					intent.putExtra("flowStepId", flowStepId);
					intent.putExtra("responseData", response);
					startActivityForResult(intent, 9999);
				}
			}
		});
	}
	
	/**
	 * Opens the edit screen for objectId, while workFlowRelativeId stays this page's record.
	 * Request codes 9996, 9997 and 9998 make onActivityResult reload only the work flows, without
	 * rebuilding any page.
	 */
	private void openEditPage(String entityName, String objectId, String flowStepId) {
		if ("Account".equals(entityName)) {
			Intent intent = new Intent(this, AccountDetailActivity.class);
			intent.putExtra("pageStatus", "EDITPAGE");
			intent.putExtra("accountId", objectId);
			intent.putExtra("pageEdit", "homePageEdit");
			
			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("workFlowRelativeId", this.entityId);
			
			startActivityForResult(intent, 9996);
			
		} else if ("Contact".equals(entityName)) {
			Intent intent = new Intent(this, ContactDetailActivity.class);
			intent.putExtra("pageStatus", "EDITPAGE");
			intent.putExtra("contactId", objectId);
			intent.putExtra("pageEdit", "contactPageEdit");
			
			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("workFlowRelativeId", this.entityId);
			
			startActivityForResult(intent, 9997);
		} else {
			Intent intent = new Intent(this, GenericActivity.class);
			intent.putExtra("entityName", entityName);
			intent.putExtra("entityId", objectId);
			
			intent.putExtra("flowStepId", flowStepId);
			intent.putExtra("workFlowRelativeId", this.entityId);
			
			intent.putExtra("pageStatus", "EDITPAGE");
			startActivityForResult(intent, 9998);
		}
	}
	
	/**
	 * Loads the audit history of this record and replaces the marquee in auditFlowLayout with one
	 * result view. That view is built from the last history entry, or from no entry when the list
	 * is empty. It runs only when the loaded entity uses an audit flow, and again after a submit
	 * or after the audit list returns OK.
	 */
	private void loadAuditHistories() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileAudit/getAuditHistories", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					try {
						// Kept before parsing. showAuditFlow decides from this raw text whether to
						// offer the flow chooser or the history list, and passes it on to the list
						// screen.
						auditFlowResponse = response;
						JSONObject json = new JSONObject(response);
						// A missing histories array throws here and is caught below, leaving the
						// layout as it was.
						List<JSONObject> histories = JsonUtils.toJsonObjectList(json.getJSONArray("histories"));
						if (histories != null && histories.size() > 0) {
							JSONObject lastAuditHistory = histories.get(histories.size() - 1);
							// A null view means the history could not be read or the layout could
							// not be inflated; the previous content then stays.
							View auditResultView = buildAuditResultView(lastAuditHistory, json);
							if (auditResultView != null) {
								auditFlowLayout.setVisibility(View.VISIBLE);
								auditFlowMarquee.setVisibility(View.GONE);
								// Clearing first keeps exactly one result view in the layout
								// across reloads.
								auditFlowLayout.removeAllViews();
								auditFlowLayout.addView(auditResultView);
							}
						}
						else {
							View auditResultView = buildAuditResultView(null, null);
							if (auditResultView != null) {
								auditFlowLayout.setVisibility(View.VISIBLE);
								auditFlowMarquee.setVisibility(View.GONE);
								auditFlowLayout.removeAllViews();
								auditFlowLayout.addView(auditResultView);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Fills the audit result layout from the latest history entry and the record's current state;
	 * null arguments are treated as state 4 with no auditors. Returns null when the history fields
	 * cannot be read or the layout cannot be inflated.
	 */
	private View buildAuditResultView(JSONObject lastAuditHistory, JSONObject json) {
		// 没有审核记录时按待提交处理
		int auditState = 4;
		String auditer = "";
		String nextAuditers = "";
		if (lastAuditHistory != null && json != null) {
			try {
				// The state comes from the outer response, while the auditor names come from the
				// history entry.
				auditState = json.getInt("recordCurrState");
				if (!lastAuditHistory.isNull("auditer")) {
					auditer = lastAuditHistory.getJSONObject("auditer").getString("userName");
				}
				if (!lastAuditHistory.isNull("nextAuditers")) {
					JSONArray jsonArray = lastAuditHistory.getJSONArray("nextAuditers");
					List<JSONObject> auditers = JsonUtils.toJsonObjectList(jsonArray);
					for (JSONObject jsonObject : auditers) {
						nextAuditers += jsonObject.get("userName") + ",";
					}
					// Drops the trailing comma. For example, users A and B give "A,B".
					if (nextAuditers.length() > 0) {
						nextAuditers = nextAuditers.substring(0, nextAuditers.length() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		RelativeLayout.LayoutParams params;
		View v;
		// Inflation has its own try so that a failure returns null. Failures while filling the
		// view below still return the partly filled view.
		try {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			v = LayoutInflater.from(GenericHomePageActivity.this).inflate(R.layout.custom_audit_flow_result_layout, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Stored on the field so submitAuditFlow and onActivityResult can clear it before
			// reloading.
			auditResultLayout = (LinearLayout) v.findViewById(R.id.custom_audit_flow_result_layout);
			LinearLayout previousStepLayout = (LinearLayout) v.findViewById(R.id.custom_audit_flow_previous_step_layout);
			TextView previousStepText = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
			TextView previousAuditerName = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
			TextView previousAuditState = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
			
			TextView nextStepName = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
			TextView nextAuditerName = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
			TextView nextAuditState = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
			
			TextView oneText = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_one_text);
			TextView twoText = (TextView) v.findViewById(R.id.custom_audit_flow_result_layout_two_text);
			
			// Caps of 60 and 70 dip, converted to pixels, bound the width of the step name and the
			// auditor names.
			nextStepName.setMaxWidth(DensityUtils.dipToPx(this, 60.0F));
			nextAuditerName.setMaxWidth(DensityUtils.dipToPx(this, 70.0F));
			
			// 有下级审核人时显示上一步和下一步
			if ((auditState == 0 || auditState == 1 || auditState == -2 || auditState == 3) && nextAuditers != null && !"".equals(nextAuditers)) {
				// States 0, 1, -2 and 3 with at least one next auditor show two parts: the
				// previous step's auditor and state, then the next step with its auditors marked
				// pending. For example, state 1 with next auditors A and B shows both parts. State
				// 2, or any state with no next auditor, takes the single-part form below.
				hasAuditResult = true;
				previousStepLayout.setVisibility(View.VISIBLE);
				previousAuditerName.setText(auditer);
				// nextAuditers can only be non-empty when lastAuditHistory was read, so the
				// history is present here.
				setAuditStateBackground(lastAuditHistory.getInt("auditState"), previousAuditState);
				previousAuditState.setText(lastAuditHistory.getString("auditStateLabel"));
				
				nextStepName.setText(lastAuditHistory.getString("nextStepName"));
				nextAuditerName.setText(nextAuditers);
				nextAuditState.setText("待审核");
			} else {
				// Single-part form: the step name and the first connecting text are hidden, and
				// the second text reads ' 由 ' before the responsible party and its state.
				hasAuditResult = false;
				previousStepLayout.setVisibility(View.GONE);
				nextStepName.setVisibility(View.GONE);
				oneText.setVisibility(View.GONE);
				twoText.setText(" 由 ");
				if (auditState == 4) { // 待提交
					// This also covers the case with no history, where the state was left at 4;
					// the owner label and the pending-submission background are fixed here.
					nextAuditerName.setText("所属用户");
					nextAuditState.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
					nextAuditState.setText("待提交");
				}
				else {
					// Any other state was read from the response, which happens only when
					// lastAuditHistory was given, so the last auditor and the entry's own state
					// label are shown.
					nextAuditerName.setText(auditer);
					setAuditStateBackground(lastAuditHistory.getInt("auditState"), nextAuditState);
					nextAuditState.setText(lastAuditHistory.getString("auditStateLabel"));
				}
			}
			
			v.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Maps audit states -2 to 5 to a background drawable, with 2 and 5 sharing one; other values
	 * keep the current background. The 2 dip padding is applied in every case.
	 */
	private void setAuditStateBackground(int auditState, final TextView stateTextView) {
		switch (auditState) {
			case -2:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
				break;
			case -1:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
				break;
			case 0:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
				break;
			case 1:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
				break;
			case 2:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
				break;
			case 3:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
				break;
			case 4:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
				break;
			case 5:
				stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
				break;
			default:
				break;
		}
		int padding = DensityUtils.dipToPx(GenericHomePageActivity.this, 2.0F);
		stateTextView.setPadding(padding, padding, padding, padding);
	}
	
	/**
	 * Each tab gets its own TabClickListener, which tells tabs apart by view identity. The toolbar
	 * buttons, back image, detail button and audit strip share one listener that dispatches by
	 * view id.
	 */
	private void bindListeners() {
		// top
		homeTab.setOnClickListener(new TabClickListener());
		contactsTab.setOnClickListener(new TabClickListener());
		activitiesTab.setOnClickListener(new TabClickListener());
		fileTab.setOnClickListener(new TabClickListener());
		moreTab.setOnClickListener(new TabClickListener());
		// bottom
		ToolbarClickListener toolbarClickListener = new ToolbarClickListener();
		newButton.setOnClickListener(toolbarClickListener);
		moreButton.setOnClickListener(toolbarClickListener);
		backImage.setOnClickListener(toolbarClickListener);
		showDetailButton.setOnClickListener(toolbarClickListener);
		// Audit flow
		auditFlowLayout.setOnClickListener(toolbarClickListener);
		// Opens the audit flow on finger down. Returning false leaves the event unconsumed, so the
		// marquee's own touch handling still runs.
		auditFlowMarquee.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showAuditFlow(v);
				}
				return false;
			}
		});
	}
	
	// 加载自定义菜单栏
	private void loadCustomMenu() {
		// Fetches the custom menu configuration for this record. On success it resets the page
		// menus and ends by calling loadPageViews, so the whole tab layout is rebuilt each time
		// this runs. It is called after the progress axis loads and again from refreshPage.
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityId);
		HttpUtils.post("mobileApp/getCustomMenu", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				}
				// 菜单栏
				RecordCustomMenuEntity entity = JsonUtils.fromJson(response, new TypeToken<RecordCustomMenuEntity>() {
				});
				// A null entity is treated the same as a deleted one: the record-deleted message
				// is shown and the screen closes.
				if (entity != null && entity.isDeleted() || entity == null) {
					Toast.makeText(GenericHomePageActivity.this, getResources().getString(R.string.current_record_is_delete), Toast.LENGTH_LONG).show();
					finish();
				} else {
					relateItemsMap = entity.getRelateItemsMap();
					recordMenus = entity.getRecordMenu();
					showMenus = entity.getShowMenu();
					showMenuCriteria = entity.getShowMenuCriteria();
					entityIdName = entity.getEntityIdName();
					detailEntityName = entity.getDetailEntityName();
					referenceFieldNames = entity.getReferenceFieldNameMap();
					// New lists replace the old ones on every call, so entries from a previous
					// load never accumulate.
					pageMenus = new ArrayList<Menu>();
					menuNames = new ArrayList<String>();
					pageViewTypes = new HashMap<String, String>();
					
					recordMenuShowFields = entity.getRecordMenuShowFields();
					// 页面标签
					for (Menu menu : showMenus) {
						// The info menu is the detail page at slot 0, so it is not added as a
						// page; only its label is kept.
						if (!"info".equals(menu.getMenuName())) {
							pageMenus.add(menu);
						} else {
							infoLabel = menu.getMenuLabel();
						}
					}
					
					// Added only when loadProgressAxis has already stored an axis with points,
					// which is why loadCustomMenu runs from that request's callbacks.
					if (progressAxis != null && progressAxis.getPoints() != null && progressAxis.getPoints().size() > 0) {
						Menu progressAxisMenu = new Menu("ProgressAxis", "进度轴", "");
						pageMenus.add(progressAxisMenu);
					}
					
					entityLabel = entity.getEntityLabel();
					showLabel = entity.getShowLabel();
					
					titleText.setText(entityLabel + "详情");
					// An empty or null showLabel is shown as an empty string.
					contactsName.setText(TextUtils.isEmpty(showLabel) ? "" : showLabel);
					
					// 没有可新建的关联菜单时隐藏新建按钮
					if (relateItemsMap.size() < 1 && recordMenus.size() < 1) {
						newButton.setVisibility(View.GONE);
						// 分割线消失
						if (moreButton.getVisibility() == View.GONE) {
							// With both buttons hidden, the whole bottom bar is hidden too.
							bottomLayout.setVisibility(View.GONE);
						} else {
							newButton.setVisibility(View.GONE);
						}
					}
					
					// 如果配置了明细实体，则这里显示跳转到明细实体的按钮
					if (detailEntityName != null && detailEntityName != "") {
						showDetailButton.setVisibility(View.VISIBLE);
					}
					// false shows the loading dialog, and the resulting view callback runs
					// showPages to build every tab page.
					loadPageViews(false);
				}
			}
		});
		
	}
	
	/**
	 * Builds the read-only detail view through CustomizableLayoutActivity and receives the view,
	 * the entity data and any error through separate callbacks. A reload only swaps page 0 and
	 * returns to it. A first load hands the view to showPages, and the loading dialog shown here
	 * is dismissed at the end of initViewPager.
	 */
	private void loadPageViews(final boolean isReload) {
		if (!isReload) {
			DialogUtils.dismissLoadingDialog();
			DialogUtils.createLoadingDialog(this).show();
		}
		CustomizableLayoutActivity.showReadOnlyPage(GenericHomePageActivity.this, entityName, entityId, new ViewCallback() {
			
			@Override
			public void onViewReady(View view) {
				GenericHomePageActivity.this.suppressErrorToast = false;
				// A reload keeps the tab pages already in pageViews and only replaces the detail
				// entry at index 0.
				if (isReload) {
					detailView = view;
					pageViews.remove(0);
					pageViews.add(0, detailView);
					viewPager.setAdapter(new ViewPagerAdapter(pageViews));
					viewPager.setCurrentItem(0);
				} else {
					detailView = view;
					showPages();
				}
			}
		} , new CustomizableLayoutActivity.JsonEntityCallback() {
			@Override
			public void onEntityLoaded(CustomizableLayoutJsonEntity entity) {
				Map<String, String> data = entity.getData();
				if (data != null) {
					// 机会单独判断
					String scheduleValue = data.containsKey("schedule-value") ? data.get("schedule-value") : "";
					if (entity.getEntityName().equals("Chance") && "4".equals(scheduleValue)) {
						chanceEnded = true;
					}
				}
				useAuditFlow = entity.getUseAuditFlow();
				useComment = entity.getUseComment();
				// Audit histories are requested only for entities that use an audit flow, so
				// otherwise auditFlowLayout keeps its initial content.
				if (useAuditFlow) {
					loadAuditHistories();
				}
				// Read later by buildMenuShowFields and showMoreMenu for field values such as
				// applyStatus-value and schedule-value.
				entityData = data;
				try {
					dataJson = new JSONObject(JsonUtils.toJson(data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} , null, new CustomizableLayoutActivity.ErrorCallback() {
			@Override
			public void onError(String message) {
				// Errors are silent while suppressErrorToast is set, which assignRecord does
				// before refreshing.
				if (!suppressErrorToast) {
					ToastUtils.show(GenericHomePageActivity.this, message);
				}
			}
		});
		
	}
	
	/**
	 * With no page menus only the detail page exists, so the pager is set up at once. Otherwise
	 * page building starts at the first menu and continues through onPageViewReady.
	 */
	protected void showPages() {
		if (pageMenus.size() > 0) {
			menusLayout.setVisibility(View.VISIBLE);
			showFirstPage();
		} else {
			initViewPager();
		}
		
	}
	
	/**
	 * Entry point of the page-building chain. The size check lets refreshPage call it even when no
	 * page menus exist.
	 */
	private void showFirstPage() {
		if (pageMenus.size() > 0) {
			Menu menu = pageMenus.get(0);
			showMenuPage(menu, "onePageView", 1);
		}
		
	}
	
	/**
	 * Called only from onPageViewReady once at least two page menus exist; the third and fourth
	 * variants follow the same rule for three and four menus.
	 */
	protected void showSecondPage() {
		Menu menu = pageMenus.get(1);
		showMenuPage(menu, "twoPageView", 2);
	}
	
	protected void showThirdPage() {
		Menu menu = pageMenus.get(2);
		showMenuPage(menu, "threePageView", 3);
	}
	
	protected void showFourthPage() {
		Menu menu = pageMenus.get(3);
		showMenuPage(menu, "fourPageView", 4);
	}
	
	/**
	 * Records the slot label for the menu so count events can find its tab, then builds the page.
	 * Names starting with e__ always go to the record-list builder, whose result arrives through a
	 * callback.
	 */
	private void showMenuPage(final Menu menu, final String pageType, final int pageIndex) {
		pageViewTypes.put(menu.getMenuName(), pageType);
		if (menu.getMenuName().startsWith("e__")) {
			showRelatedPage(menu.getMenuName(), pageIndex);
		} else {
			showBuiltinPage(menu.getMenuName(), pageIndex);
		}
	}
	
	/**
	 * Formats the menu's criteria with entityId; for example, a pattern " (accountId='%s') " with
	 * id A1 gives " (accountId='A1') ". The builder reports its view through the callback, which
	 * continues the chain at onPageViewReady for this slot.
	 */
	private void showRelatedPage(final String menuModule, final int pageIndex) {
		String criteria = String.format(showMenuCriteria.get(menuModule), entityId);
		RecordListViewBuilder recordListBuilder = new RecordListViewBuilder(GenericHomePageActivity.this, criteria, menuModule, null);
		recordListBuilder.setViewCallback(new ViewCallback() {
			@Override
			public void onViewReady(View view) {
				onPageViewReady(pageIndex, view);
			}
		});
	}
	
	/**
	 * Known module names build their view synchronously and continue the chain at once. Any other
	 * name falls back to showRelatedPage and returns early, so in that case the chain continues
	 * from its callback instead.
	 */
	private void showBuiltinPage(final String menuModule, final int pageIndex) {
		View contentView = null;
		if ("Contact".equals(menuModule)) {
			contentView = buildContactView(menuModule);
		} else if ("Activity".equals(menuModule)) {
			contentView = buildActivityView(menuModule);
		} else if ("Task".equals(menuModule)) {
			contentView = buildTaskView(menuModule);
		} else if ("Approval".equals(menuModule)) {
			contentView = buildApprovalView(menuModule);
		} else if (menuModule.startsWith("Attachment_")) {
			contentView = buildAttachmentView(menuModule);
		} else if ("Account".equals(menuModule)) {
			contentView = buildAccountView(menuModule);
		} else if ("ProgressAxis".equals(menuModule)) {
			contentView = buildProgressAxisView(menuModule);
		} else {
			showRelatedPage(menuModule, pageIndex);
			return;
		}
		onPageViewReady(pageIndex, contentView);
	}
	
	/**
	 * Stores each built page in its slot field and builds the next one while more page menus
	 * exist, calling initViewPager after the last. At most four pages are built: with two menus
	 * the chain runs slot 1, slot 2, then initViewPager; with six it stops after slot 4, and menus
	 * after the fourth are reachable only through the more picker.
	 */
	private void onPageViewReady(int index, View contentView) {
		switch (index) {
			case 1:
				pageOneView = contentView;
				if (pageMenus.size() > 1) {
					showSecondPage();
				} else {
					// 如果只有一页，那么直接调用初始化ViewPager方法
					initViewPager();
				}
				break;
			case 2:
				pageTwoView = contentView;
				if (pageMenus.size() > 2) {
					showThirdPage();
				} else {
					// 如果只有两页，那么直接调用初始化ViewPager方法
					initViewPager();
				}
				break;
			case 3:
				pageThreeView = contentView;
				if (pageMenus.size() > 3) {
					showFourthPage();
				} else {
					// 如果只有三页，那么直接调用初始化ViewPager方法
					initViewPager();
				}
				break;
			case 4:
				pageFourView = contentView;
				initViewPager();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Builds the account fields view from the menu's criteria with entityId filled in. It is used
	 * both for tab slots and for the more slot.
	 */
	private View buildAccountView(String menuModule) {
		String criteria = String.format(showMenuCriteria.get(menuModule), entityId);
		AccountFieldsView accountFieldsView = new AccountFieldsView(this, criteria, menuModule);
		View contentView = accountFieldsView.build();
		return contentView;
	}
	
	/**
	 * Uses the progressAxis loaded at start rather than a query, so its criteria string is empty;
	 * the view pager is handed to the view as well.
	 */
	private View buildProgressAxisView(String menuModule) {
		ProgressAxisView progressAxisView = new ProgressAxisView(this, "", menuModule, viewPager);
		progressAxisView.setProgressAxis(progressAxis);
		return progressAxisView.build();
	}
	
	private View buildContactView(String menuModule) {
		String criteria = String.format(showMenuCriteria.get(menuModule), entityId);
		ContactListBuilder contactListBuilder = new ContactListBuilder(GenericHomePageActivity.this, criteria, menuModule);
		View contentView = contactListBuilder.build();
		return contentView;
	}
	
	private View buildApprovalView(String menuModule) {
		// Uses a fixed query instead of showMenuCriteria: approvals whose accountId or relateId
		// equals this record, newest first. %1$s lets one argument fill both places.
		String criteria = String.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') order by createdOn desc ", entityId);
		ApprovalListBuilder approvalListBuilder = new ApprovalListBuilder(GenericHomePageActivity.this, criteria, menuModule);
		View contentView = approvalListBuilder.build();
		return contentView;
	}
	
	private View buildAttachmentView(String menuModule) {
		// The field name is the menu name after the Attachment_ prefix. For example,
		// Attachment_contract lists attachments of this record with fieldName 'contract'.
		String objectName = menuModule.replace("Attachment_", "");
		String criteria = String.format(" (objectId = '%s') and (fieldName = '%s') ", entityId, objectName);
		AttachmentListBuilder attachmentListBuilder = new AttachmentListBuilder(GenericHomePageActivity.this, criteria, menuModule);
		View contentView = attachmentListBuilder.build();
		return contentView;
	}
	
	private View buildActivityView(String menuModule) {
		// Uses the same relation test as approvals but leaves out system type codes 3 to 6; code 4
		// is listed by buildTaskView instead.
		String criteria = String.format(
				" (1=1) and (accountId='%1$s' or relateId='%1$s') and  {(systemTypeCode not in (3,4,5,6))}  order by createdOn desc ", entityId);
		ActivityListBuilder activityListBuilder = new ActivityListBuilder(GenericHomePageActivity.this, criteria, menuModule);
		View contentView = activityListBuilder.build();
		return contentView;
	}
	
	private View buildTaskView(String menuModule) {
		String criteria = String.format(" (1=1) and (accountId='%1$s' or relateId='%1$s') and systemTypeCode=4  order by createdOn desc ", entityId);
		TaskListBuilder activityListBuilder = new TaskListBuilder(GenericHomePageActivity.this, criteria, menuModule);
		View contentView = activityListBuilder.build();
		return contentView;
	}
	
	/**
	 * Synchronous counterpart of showRelatedPage: it calls build directly instead of waiting for a
	 * callback, because switchToMenu and replacePage need the view at once.
	 */
	private View buildCustomView(String menuModule) {
		String criteria = String.format(showMenuCriteria.get(menuModule), entityId);
		RecordListViewBuilder recordListBuilder = new RecordListViewBuilder(GenericHomePageActivity.this, criteria, menuModule, null);
		View contentView = recordListBuilder.build();
		return contentView;
	}
	
	/**
	 * Rebuilds pageViews from detailView and the built slot views, and shows the tab for each slot
	 * in use. Menu 1 goes to the activities tab, menu 2 to contacts, menu 3 to file and menu 4 to
	 * the more tab. Only the first three names enter menuNames, so the fourth and later menus
	 * count as more-slot menus; for example, six menus give five pages and a picker listing menus
	 * 4 to 6.
	 */
	private void initViewPager() {
		pageViews.clear();
		menuNames.clear();
		pageViews.add(detailView);
		if (pageMenus.size() > 0) {
			menusLayout.setVisibility(View.VISIBLE);
			for (int i = 1; i <= pageMenus.size(); i++) {
				switch (i) {
					case 1:
						oneMenuLayout.setVisibility(View.VISIBLE);
						activitiesLabel.setText(pageMenus.get(0).getMenuLabel());
						// Tab tags hold menu names; TabClickListener and PageChangeListener copy
						// them into selectedMenuName.
						activitiesTab.setTag(pageMenus.get(0).getMenuName());
						menuNames.add(pageMenus.get(0).getMenuName());
						pageViews.add(pageOneView);
						break;
					case 2:
						twoMenuLayout.setVisibility(View.VISIBLE);
						contactsLabel.setText(pageMenus.get(1).getMenuLabel());
						contactsTab.setTag(pageMenus.get(1).getMenuName());
						menuNames.add(pageMenus.get(1).getMenuName());
						pageViews.add(pageTwoView);
						break;
					case 3:
						threeMenuLayout.setVisibility(View.VISIBLE);
						fileTitle.setText(pageMenus.get(2).getMenuLabel());
						fileTab.setTag(pageMenus.get(2).getMenuName());
						menuNames.add(pageMenus.get(2).getMenuName());
						pageViews.add(pageThreeView);
						break;
					case 4:
						fourMenuLayout.setVisibility(View.VISIBLE);
						// The more tab takes the fourth menu's label only when exactly four menus
						// exist. With more menus it keeps its existing text, which onTabSelected
						// resets to 更多.
						if (pageMenus.size() == 4) {
							moreTitle.setText(pageMenus.get(3).getMenuLabel());
						}
						pageViews.add(pageFourView);
						break;
					default:
						break;
				}
			}
		}
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		// 是否有要加载到指定页面的
		if (getIntent().hasExtra("currentViewPagerIndex")) {
			// A caller may ask for a starting page through the currentViewPagerIndex extra;
			// otherwise the detail page is shown.
			viewPager.setCurrentItem(getIntent().getIntExtra("currentViewPagerIndex", 0));
		} else {
			viewPager.setCurrentItem(0);
		}
		// Closes the loading dialog shown by loadPageViews on a first load.
		DialogUtils.dismissLoadingDialog();
	}
	
	/**
	 * Decides from the stored audit response what tapping the audit strip does. A record in state
	 * 4, or one with no state, no step and no first history entry, gets the flow chooser. Any
	 * other record opens the audit history list under request code 3110, whose OK result reloads
	 * the histories.
	 */
	private void showAuditFlow(View v) {
		JSONObject json;
		try {
			json = new JSONObject(auditFlowResponse);
			JSONArray histories = json.getJSONArray("histories");
			if ((!json.isNull("recordCurrState") && json.getInt("recordCurrState") == 4) || (json.isNull("recordCurrState") && json.isNull("recordCurrStep") && (histories.isNull(0) || histories.length() < 0))) {
				showAuditFlowChooser(v);
			} else {
				Intent intent = new Intent(GenericHomePageActivity.this, GenericAuditFlowListActivity.class);
				intent.putExtra("recordId", entityId);
				intent.putExtra("entityName", entityName);
				intent.putExtra("auditFlowResponse", auditFlowResponse);
				startActivityForResult(intent, 3110);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the audit flows usable for this record as a map from flow id to name, shows the names
	 * in a popup and submits the picked flow. The id is found again by comparing names, so flows
	 * are told apart only by their displayed names.
	 */
	private void showAuditFlowChooser(final View anchor) {
		RequestParams params = new RequestParams();
		params.put("entity", entityName);
		params.put("recordId", entityId);
		HttpUtils.post("mobileAudit/getAutitFlows", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(GenericHomePageActivity.this, getString(R.string.request_data_wrong));
					return;
				}

				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				}
				auditFlows = JsonUtils.fromJson(response, new TypeToken<HashMap<String, String>>() {});
				if (auditFlows == null || auditFlows.size() < 0) {
					ToastUtils.show(GenericHomePageActivity.this, "未获取到可使用的审核流程");
					return;
				}
				// Names are listed in the map's key order, and the picker position indexes this
				// list.
				auditFlowNames = new ArrayList<>();
				for (String flowName : auditFlows.keySet()) {
					auditFlowNames.add(auditFlows.get(flowName));
				}
				QuickActionPopup.show(anchor.getContext(), anchor, auditFlowNames, "请选择审核流程", new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String selectedName = auditFlowNames.get(position);
						RequestParams params = new RequestParams();
						params.put("recordId", entityId);
						for (String flowId : auditFlows.keySet()) {
							if (selectedName.equals(auditFlows.get(flowId))) {
								params.put("flowId", flowId);
							}
						}
						submitAuditFlow(params);
					}
				});
			}
		});
	}
	
	/**
	 * Submits the chosen flow for this record. On success the old result view is cleared and the
	 * histories are reloaded, which redraws the audit strip.
	 */
	private void submitAuditFlow(RequestParams params) {
		HttpUtils.post("mobileAudit/submit", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				} else {
					ToastUtils.show(GenericHomePageActivity.this, "审核流程提交成功");
					auditResultLayout.removeAllViews();
					loadAuditHistories();
				}
				
			}
		});
	}

	// 点击顶部标签时切换页面
	private void onTabSelected(View tab, boolean isMore, int currentIndex) {
		// Moves the pager only when the chosen slot differs from currentPageIndex, so tapping the
		// current tab does nothing. With more than four page menus, leaving the more slot sets its
		// tab back to the 更多 icon, and tapping the more tab opens the picker instead of switching
		// pages.
		if (!isMore) {
			// 如果选择的不是”更多“标签
			fourthPageSelected = false;
			if (currentPageIndex != currentIndex) {
				currentPageIndex = currentIndex;
				viewPager.setCurrentItem(currentPageIndex);
				if (pageMenus.size() > 4) {
					moreNumberIcon.setVisibility(View.VISIBLE);
					moreNumber.setVisibility(View.GONE);
					moreTitle.setText("更多");
				}
			}
		} else { // 如果选择的是”更多“标签
			// With four or fewer menus, the more tab is an ordinary fourth tab.
			if (pageMenus.size() <= 4) {
				fourthPageSelected = false;
				if (currentPageIndex != currentIndex) {
					currentPageIndex = currentIndex;
					viewPager.setCurrentItem(currentPageIndex);
				}
			} else {
				showMoreMenuPicker(tab);
			}
		}
		
	}
	
	// 获得自定义按钮传递的参数并实现点击事件
	private void showNewMenu(View v) {
		List<RecordMenu> dataList = new ArrayList<RecordMenu>();
		// Configured menus are used as they are; when none exist, one korrelat entry is made per
		// key of relateItemsMap. A null recordMenus leaves the popup empty.
		if (recordMenus != null) {
			// 高级定制
			if (recordMenus.size() > 0) {
				dataList.addAll(recordMenus);
			} else { // 自动生成的
				for (String menuName : relateItemsMap.keySet()) {
					RecordMenu menu = new RecordMenu(menuName, "korrelat", false);
					dataList.add(menu);
				}
			}
		}
		QuickActionPopup.showRecordMenu(v.getContext(), v, dataList, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag().equals(getString(R.string.phone_text))) {
					// Each fixed label passes its own system type code. Only the task label passes
					// isTask true, which selects the task privilege check in openEvent.
					openEvent(1, getString(R.string.phone_text), "", false);
				} else if (v.getTag().equals(getString(R.string.visit_text))) {
					openEvent(2, getString(R.string.visit_text), "", false);
				} else if (v.getTag().equals(getString(R.string.task))) {
					openEvent(4, getString(R.string.task), "", true);
				} else if (v.getTag().equals(getString(R.string.other_text))) {
					openEvent(7, getString(R.string.other_text), "", false);
				} else if (v.getTag().equals(getString(R.string.online))) {
					openEvent(8, getString(R.string.online), "", false);
				} else if (v.getTag().equals(getString(R.string.email))) {
					openEvent(9, getString(R.string.email), "", false);
				} else if (v.getTag().equals(getString(R.string.home_page_normal_approval))) {
					// The approval type doubles as the request code in createApproval.
					createApproval(1);
				} else if (v.getTag().equals(getString(R.string.home_page_expense_approval))) {
					createApproval(5);
				} else if (v.getTag().equals(getString(R.string.home_page_quote_approval))) {
					createApproval(6);
				} else if (v.getTag().equals(getString(R.string.home_page_offer_approval))) {
					createApproval(7);
				} else if (v.getTag().equals(getString(R.string.contact_text))) {
					// 需要权限去再创建新的联系人
					if (canCreateContact) {
						// Prefill comes from the Contact entry of referenceFieldNames, and request
						// code 2060 makes onActivityResult rebuild the Contact page and reload the
						// work flows.
						SerializableMap initData = buildInitData("Contact");
						
						Intent intent = new Intent(GenericHomePageActivity.this, ContactDetailActivity.class);
						intent.putExtra("accountId", entityId);
						intent.putExtra("pageStatus", "NEWPAGE");
						intent.putExtra("pageEdit", "contactNewEdit");
						
						Bundle bundle = new Bundle();
						bundle.putSerializable("initData", initData);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2060);
						ActivityTransitions.enter(GenericHomePageActivity.this);
					} else {
						ToastUtils.show(GenericHomePageActivity.this, R.string.no_privileges);
					}
				} else if (v.getTag().equals(getString(R.string.account_text))) {
					// 需要客户和联系人的新建权限
					if (canCreateAccount && canCreateContact) {
						// Prefill comes from the Account entry of referenceFieldNames, and request
						// code 2017 makes onActivityResult rebuild the Account page.
						SerializableMap initData = buildInitData("Account");
						
						Intent intent = new Intent(GenericHomePageActivity.this, AccountContactCompositeCreateActivity.class);
						// ----------------init flags----------------------
						intent.putExtra("pageStatus", "NEWPAGE");
						intent.putExtra("initFormWithDataFlag", "true");
						intent.putExtra("initFormLinkedAccountFlag", "true");
						// ----------------init data----------------------
						intent.putExtra("relativeId", entityId);
						
						Bundle bundle = new Bundle();
						bundle.putSerializable("initData", initData);
						intent.putExtras(bundle);
						startActivityForResult(intent, 2017);
						ActivityTransitions.enter(GenericHomePageActivity.this);
					} else {
						ToastUtils.show(GenericHomePageActivity.this, R.string.no_privileges);
					}
				} else {
					// 高级定制
					for (RecordMenu menu : recordMenus) {
						if (!menu.isParent() && v.getTag().equals(menu.getMenuLabel())) { // 子menu才需要打开弹窗
							// Only children of the fresh parent open an event here, each using its
							// own event type code.
							if ("fresh".equals(menu.getParentId())) {
								openEvent(menu.getEventTypeCode(), menu.getMenuLabel(), "", true);
							}
						}
					}
					
				}
				
				// 这里v代表的是点击的tag
				if (recordMenus.size() > 0) {
					// 高级定制
					for (RecordMenu menu : recordMenus) {
						// This second pass runs after the chain above for every tap. It skips the
						// account and contact labels, which the chain already handled, and opens
						// the generic form for the entity named by the menu id.
						if (!menu.isParent() && ("korrelat").equals(menu.getParentId())) {
							if (!menu.getMenuLabel().equals(getString(R.string.account_text)) && !menu.getMenuLabel().equals(getString(R.string.contact_text))) {
								if (v.getTag().equals(menu.getMenuLabel())) { // 子menu才需要打开弹窗
									String entityName = menu.getMenuId();
									SerializableMap initData = buildInitData(entityName);
									openGenericEntity(initData, entityName);
								}
							}
						}
					}
					
				} else {
					// 自动生成的
					for (String menuName : relateItemsMap.keySet()) {
						if (v.getTag().equals(menuName) && !menuName.equals(getString(R.string.account_text)) && !menuName.equals(getString(R.string.contact_text))) {
							String entityName = relateItemsMap.get(menuName);
							SerializableMap initData = buildInitData(entityName);
							openGenericEntity(initData, entityName);
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * Needs canCreateApproval, which checkCreatePrivileges sets. The approval type is also the
	 * request code, and any result code 4010 rebuilds the Approval page regardless of request
	 * code.
	 */
	protected void createApproval(int approvalType) {
		if (canCreateApproval) {
			Intent intent = new Intent(this, NewApprovalActivity.class);
			intent.putExtra("approvalType", approvalType);
			intent.putExtra("pageTransParam", "homePage");
			intent.putExtra("relateId", entityId);
			intent.putExtra("recordMenuShowFields", buildMenuShowFields("Approval"));
			startActivityForResult(intent, approvalType);
			ActivityTransitions.enter(this);
		} else {
			ToastUtils.show(this, R.string.no_privileges);
		}
	}
	
	private Map<String, String> recordMenuShowFields; // 自定义菜单中的发起子菜单需要传递到下一页面的信息
	
	/**
	 * Builds the summary passed to create screens: entityLabel, a dash, then each listed field's
	 * value from entityData followed by |, with the final character dropped. For example, label
	 * Order with fields name,phone and only name=Acme present gives Order-Acme|, then Order-Acme.
	 * With no fields configured, Order- becomes Order.
	 */
	private String buildMenuShowFields(String menuItem) {
		String fields = recordMenuShowFields.get(menuItem);
		StringBuffer result = new StringBuffer();
		result.append(entityLabel).append("-");
		if (!TextUtils.isEmpty(fields)) {
			String[] arrayField = fields.split(",");
			for (String field : arrayField) {
				if (entityData.containsKey(field)) {
					result.append(entityData.get(field)).append("|");
				}
			}
		}
		// 去掉末尾的分隔符
		return result.substring(0, result.length() - 1);
	}
	
	/**
	 * Checks canCreateActivity for events, or canCreateTask when isTask is true, then opens the
	 * event form with this record as the relation. AccountPool records are passed as the account,
	 * with showLabel as its name; other records are passed as relateId.
	 */
	protected void openEvent(int systemTypeCode, String menuLabel, String address, boolean isTask) {
		if (canCreateActivity && !isTask || isTask && canCreateTask) {
			Intent intent = new Intent(this, EventActivity.class);
			intent.putExtra("systemTypeCode", systemTypeCode);
			intent.putExtra("pageTransParam", "homePage"); // 判断是自定义首页点击快速呼出的
			if ("AccountPool".equals(entityName)) { // 如果是公海池，则把公海池的ID和名字当做关联参数传递下去
				intent.putExtra("accountId", entityId);
				intent.putExtra("accountName", showLabel);
			} else {
				intent.putExtra("relateId", entityId);
			}
			
			// This extra follows the type code: it is true only for code 4, whatever isTask was.
			intent.putExtra("isTask", systemTypeCode == 4);
			intent.putExtra("menuLabel", menuLabel);
			if (address != "") {
				intent.putExtra("address", address);
			}
			
			// Code 4 uses the Task summary fields; all other codes use the Activity ones.
			if (systemTypeCode == 4) {
				intent.putExtra("recordMenuShowFields", buildMenuShowFields("Task"));// 设置"任务"的显示字段
			} else {
				intent.putExtra("recordMenuShowFields", buildMenuShowFields("Activity"));// 设置活动的显示字段
			}
			// The type code doubles as the request code. onActivityResult instead reads the
			// systemTypeCode extra of a 1010 result to pick the Activity or Task page.
			startActivityForResult(intent, systemTypeCode);
			ActivityTransitions.enter(this);
			
		} else {
			ToastUtils.show(this, R.string.no_privileges);
		}
		
	}
	
	/**
	 * Opens a new-record form for the given entity related to this record, with the prefill map
	 * under entityData. Request code 9999 with result 3107 rebuilds the page named by the returned
	 * entityName.
	 */
	private void openGenericEntity(SerializableMap initData, String entityNameParam) {
		Intent intent = new Intent(this, GenericActivity.class);
		intent.putExtra("entityName", entityNameParam);
		intent.putExtra("relativeId", entityId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entityData", initData);
		intent.putExtras(bundle);
		intent.putExtra("pageStatus", "NEWPAGE");
		startActivityForResult(intent, 9999);
	}
	
	// 根据referenceFieldName筛选
	private SerializableMap buildInitData(String entityNameParam) {
		// For each field of the target entity that references this record, puts this record's id
		// under both the field name and the field name plus -value. For example, fields
		// [accountId] give {accountId: id, accountId-value: id}. An empty or null entityId, or a
		// target without an entry, gives an empty map.
		Map<String, String> initData = new HashMap<String, String>();
		if (!"".equals(entityId) && entityId != null) { // 只传递当前ID
			if (referenceFieldNames.containsKey(entityNameParam)) {
				List<String> references = referenceFieldNames.get(entityNameParam);
				for (String name : references) {
					initData.put(name + "-value", entityId);
					initData.put(name, entityId);
				}
			}
		}
		
		SerializableMap initDataMap = new SerializableMap();
		initDataMap.setMap(initData);
		return initDataMap;
	}
	
	/**
	 * Rebuilds popupItems on each tap from the entity type and the privilege flags, with ------
	 * entries as group separators, then acts on the tapped label. Labels are matched as strings,
	 * so each item's text must match in both halves.
	 */
	private void showMoreMenu(View v) {
		popupItems = new ArrayList<String>();
		
		// 如果是公海池，则有领取/释放/转客户
		if ("AccountPool".equals(entityName)) {
			String pickPermission = entityData.get("applyStatus-value");
			// An applyStatus-value of 1 offers release; any other value, or none, offers pick-up.
			if ("1".equals(pickPermission)) {
				popupItems.add("释放");
				popupItems.add("------");
			} else {
				popupItems.add("申领");
				popupItems.add("------");
			}
		}
		if (useComment) {
			popupItems.add(getString(R.string.comment));
			popupItems.add("------");
		}
		// 根据权限来添加标签
		if (canEdit && !chanceEnded) {
			// Edit is withheld for a Chance that loadPageViews marked ended.
			popupItems.add(getString(R.string.edit_record));
		}
		if (canDelete) {
			popupItems.add(getString(R.string.event_view_graph_activity_edit_delete));
		}
		// A separator follows the edit and delete group only when at least one of them was added;
		// the next group works the same way.
		if (popupItems.contains(getString(R.string.edit_record)) || popupItems.contains(getString(R.string.event_view_graph_activity_edit_delete))) {
			popupItems.add("------");
		}
		
		if (canDistribute) {
			popupItems.add(getString(R.string.home_page_distribution));
		}
		if (canShare) {
			popupItems.add(getString(R.string.home_page_share_to_other));
		}
		if (popupItems.contains(getString(R.string.home_page_distribution)) || popupItems.contains(getString(R.string.home_page_share_to_other))) {
			popupItems.add("------");
		}
		//报价详情显示复制报价
		if ("Quote".equals(entityName)) {
			popupItems.add("复制报价");
			popupItems.add("------");
		}
		else {
			popupItems.add("复制");
			popupItems.add("------");
		}
		
		if ("AccountPool".equals(entityName)) {
			popupItems.add("转客户");
			// Transfer to another high sea is offered only when loadHighSeas found at least one.
			if(highSeaNames!=null && highSeaNames.size()>0){
				popupItems.add("转公海");
			}
			
		}
		
		if ("Chance".equals(entityName)&&entityData!=null&&entityData.containsKey("schedule-value")) {
			// A schedule of 4, 5 or 6 offers reopening, and any other non-empty value offers
			// ending. An empty value also offers ending, while a missing key offers neither.
			if (!TextUtils.isEmpty(entityData.get("schedule-value"))) {
				int schedule = Integer.parseInt(entityData.get("schedule-value"));
				// schedule为4、5、6时显示“重新开启”
				if(schedule==4||schedule==5||schedule==6){
					popupItems.add("重新开启");
				}
				else{
					popupItems.add("结束机会");
				}
			}else {
				popupItems.add("结束机会");
			}
		}
		if ("ReturnMoneyPlan".equals(entityName)) {
			popupItems.add("结束计划");
		}
		
		QuickActionPopup.show(v.getContext(), v, popupItems, null, new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String popupLabel = popupItems.get(position);
				if (popupLabel.equals(getString(R.string.edit_record))) {
					// 进入到编辑页面
					Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
					intent.putExtra("entityName", entityName);
					intent.putExtra("entityId", entityId);
					intent.putExtra("pageStatus", "EDITPAGE");
					// Uses request code 9999; a saved edit returns 3108, which marks the record
					// updated and reloads the detail page.
					startActivityForResult(intent, 9999);
				} else if (popupLabel.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
					// 确认删除操作
					DialogUtils.createConfirmDialog(GenericHomePageActivity.this, "确定删除？", null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Runs only after the confirm dialog is accepted.
							deleteRecord(entityId);
						}
					}).show();
					
				} else if (popupLabel.equals(getString(R.string.show_detail_list))) {
					final ScrollView scrollView = (ScrollView) detailView;
					final View header = scrollView.getChildAt(0).findViewWithTag("detailSectionHeader");
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							int[] headerLocation = new int[2];
							int[] scrollLocation = new int[2];
							header.getLocationOnScreen(headerLocation);
							scrollView.getLocationInWindow(scrollLocation);
							scrollView.smoothScrollBy(0, headerLocation[1] - scrollLocation[1]);
						}
					});
					
				} else if (popupLabel.equals(getString(R.string.home_page_distribution))) {
					if (canDistribute) {
						Intent intent = new Intent(GenericHomePageActivity.this, AssignAndShareInitDataActivity.class);
						intent.putExtra("entityName", entityName);
						intent.putExtra("isAssignRelated", true);
						// Returns the selected users under request code 2040, which
						// onActivityResult passes to assignRecord; 2220 below does the same for
						// shareRecord.
						startActivityForResult(intent, 2040);
					} else {
						ToastUtils.show(GenericHomePageActivity.this, R.string.no_privileges);
					}
				} else if (popupLabel.equals(getString(R.string.home_page_share_to_other))) {
					if (canShare) {
						Intent intent = new Intent(GenericHomePageActivity.this, AssignAndShareInitDataActivity.class);
						intent.putExtra("entityName", entityName);
						startActivityForResult(intent, 2220);
					} else {
						ToastUtils.show(GenericHomePageActivity.this, R.string.no_privileges);
					}
				} else if (popupLabel.equals("申领")) {
					requestAccountPool("mobileAccountPool/pickup", entityId);
				} else if (popupLabel.equals("释放")) {
					requestAccountPool("mobileAccountPool/release", entityId);
				} else if (popupLabel.equals("转客户")) {
					requestAccountPool("mobileAccountPool/retweet", entityId);
				} else if (popupLabel.equals("转公海")) {
					ChoiceDialogUtils.show(GenericHomePageActivity.this, "转公海", highSeaNames, new ChoiceDialogUtils.ChoiceCallback() {
						
						@Override
						public void onChoice(DialogInterface dialog, int which, CharSequence name) {
							final int position = which;
							DialogUtils.createConfirmDialog(GenericHomePageActivity.this, "确认转入" + name + "公海？", null, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// highSeaNames was built from highSeas in the same order, so
									// the chosen position indexes highSeas directly.
									transferToHighSeas(highSeas.get(position).getHighSeaId(), entityId);
								}
							}).show();
						}
					});
				} else if (popupLabel.equals("复制报价")||popupLabel.equals("复制")) {
					Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
					intent.putExtra("entityName", entityName);
					intent.putExtra("detailEntityName", detailEntityName);
					intent.putExtra("relativeId", entityId);
					intent.putExtra("pageStatus", "NEWPAGE");
					// Both copy labels open a new form seeded from this record with isCopyQuote
					// set, and detailEntityName is passed as well.
					intent.putExtra("isCopyQuote", true);
					startActivityForResult(intent, 9999);
				} else if(popupLabel.equals("重新开启")){
					Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
					intent.putExtra("entityName", entityName);
					intent.putExtra("entityId", entityId);
					intent.putExtra("pageStatus", "EDITPAGE");
					// Reopen and end both open the edit form and differ only in the isReopened
					// string.
					intent.putExtra("isReopened", "true");
					startActivityForResult(intent, 9999);
				} else if(popupLabel.equals("结束机会")){
					Intent intent = new Intent(GenericHomePageActivity.this, GenericActivity.class);
					intent.putExtra("entityName", entityName);
					intent.putExtra("entityId", entityId);
					intent.putExtra("isReopened", "false");
					intent.putExtra("pageStatus", "EDITPAGE");
					startActivityForResult(intent, 9999);
				}else if(popupLabel.equals("结束计划")){
					openGenericEntity(null, "ReturnMoneyRecord");
				}
				else if (popupLabel.equals(getString(R.string.comment))) {
					Intent intent = new Intent(GenericHomePageActivity.this, GenericCommentActivity.class);
					intent.putExtra("objectId", entityId);
					intent.putExtra("entityName", entityName);
					intent.putExtra("replyId", "");
					intent.putExtra("noComment", "no");
					intent.putExtra("shareFlag", canShare);
					// Started without a result, so nothing on this page reloads when the comment
					// screen closes.
					startActivity(intent);
					ActivityTransitions.enter(GenericHomePageActivity.this);
				}
				
			}
		});
	}
	
	/**
	 * Deletes the record on the server. On success the caller gets result code 3106 with the
	 * deleted id, and this screen closes; invalid or error responses only show a message.
	 */
	private void deleteRecord(final String objectId) {
		RequestParams params = new RequestParams();
		params.put("entityId", objectId);
		HttpUtils.post("mobileApp/delete", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(GenericHomePageActivity.this, R.string.delete_data_fail);
				} else if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					Intent intent = new Intent();
					intent.putExtra("entityId", objectId);
					setResult(3106, intent);
					finish();
					ActivityTransitions.exit(GenericHomePageActivity.this);
					ToastUtils.show(GenericHomePageActivity.this, R.string.delete_data_success);
				}
			}
		});
	}
	
	/**
	 * Lists the labels of page menus not attached to tabs 1 to 3, which includes the fourth menu;
	 * picking one rebuilds the more slot with that menu. The lookup goes by label, so of two menus
	 * with the same label the first in pageMenus wins.
	 */
	private void showMoreMenuPicker(View anchor) {
		moreMenuLabels = new ArrayList<String>();
		for (Menu menu : pageMenus) {
			// 没有显示在标签上的菜单放入弹窗
			if (!menuNames.contains(menu.getMenuName())) {
				moreMenuLabels.add(menu.getMenuLabel());
			}
		}
		
		QuickActionPopup.show(anchor.getContext(), anchor, moreMenuLabels, null, new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String popupName = moreMenuLabels.get(position);
				currentPageIndex = 4;
				for (Menu menu : pageMenus) {
					if (popupName.equals(menu.getMenuLabel())) {
						selectedMenuName = menu.getMenuName();
						switchToMenu(menu, menu.getMenuName());
						break;
					}
				}
			}
		});
		
	}
	
	/**
	 * Builds the menu's page synchronously, stores it in the slot given by currentPageIndex and
	 * shows it. pageViews must already hold an entry at that index, because the old entry is
	 * removed and the new one inserted at the same place.
	 */
	private void switchToMenu(Menu menu, String menuName) {
		if ("Account".equals(menuName)) {
			pageFourView = buildAccountView(menu.getMenuName());
		} else if ("Contact".equals(menuName)) {
			pageFourView = buildContactView(menu.getMenuName());
		} else if ("Approval".equals(menuName)) {
			pageFourView = buildApprovalView(menu.getMenuName());
		} else if (menuName.startsWith("Attachment_")) {
			pageFourView = buildAttachmentView(menu.getMenuName());
		} else if ("Activity".equals(menuName)) {
			pageFourView = buildActivityView(menu.getMenuName());
		} else if ("Task".equals(menuName)) {
			pageFourView = buildTaskView(menu.getMenuName());
		} else if ("ProgressAxis".equals(menuName)) {
			pageFourView = buildProgressAxisView(menu.getMenuName());
		} else {
			pageFourView = buildCustomView(menu.getMenuName());
		}
		// Records the slot label so later count events for this menu reach the right tab.
		switch (currentPageIndex) {
			case 1:
				pageViewTypes.put(menu.getMenuName(), "onePageView");
				break;
			
			case 2:
				pageViewTypes.put(menu.getMenuName(), "twoPageView");
				break;
			
			case 3:
				pageViewTypes.put(menu.getMenuName(), "threePageView");
				break;
			
			case 4:
				pageViewTypes.put(menu.getMenuName(), "fourPageView");
				break;
			
			default:
				break;
		}
		// Set whichever slot was replaced, so counts for the more tab are written while this page
		// is shown.
		fourthPageSelected = true;
		
		pageViews.remove(currentPageIndex);
		pageViews.add(currentPageIndex, pageFourView);
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));
		
		// Only the more slot takes the menu's label; tabs 1 to 3 keep theirs.
		if (currentPageIndex == 4) {
			moreTitle.setText(menu.getMenuLabel());
		}
		viewPager.setCurrentItem(currentPageIndex);
		
	}
	
	/**
	 * Serves the given view list by position. The list object itself is kept, and a new adapter is
	 * set after every change to pageViews.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		
		List<View> views = null;
		
		public ViewPagerAdapter(List<View> views) {
			// A null or empty list only logs and leaves views unset.
			if (views == null || views.size() == 0) {
				LogUtils.log("CustomizedPageAdapter", "Init error, no views!");
				return;
			}
			this.views = views;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are added to the container as they are, so each view object can back one page
			// only.
			container.addView(views.get(position));
			return views.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed whenever the data set is
			// refreshed, so pages are re-created rather than reused by position.
			return PagerAdapter.POSITION_NONE;
		}
		
	}
	
	/**
	 * Dispatches clicks from the toolbar buttons, back image, detail button and audit strip by
	 * view id.
	 */
	class ToolbarClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.generic_home_page_activity_audit_flow_layout:
					showAuditFlow(v);
					break;

				case R.id.generic_home_page_activity_new_btn:
					showNewMenu(v);
					break;

				case R.id.generic_home_page_activity_more_btn:
					showMoreMenu(v);
					break;

				case R.id.generic_home_page_back_img:
					if(reloadOnExit){ // 如果进行了对象编辑，会更新父listFragment;反之不更新
						// An unedited record returns 6606 with the entity name, and an edited one
						// returns 3108 with its id and new data; with reloadOnExit false no result
						// is set. onKeyDown repeats the same choice for the back key.
						if(!updatedRecord){
						Intent intent = new Intent();
						intent.putExtra("entityName", entityName);
						setResult(6606, intent);
						}
						else{
							Intent intent = new Intent();
							intent.putExtra("entityId", updatedEntityId);
							intent.putExtra("entityData", updatedEntityData);
							setResult(3108, intent);
						}
					}
					finish();
					ActivityTransitions.exit(GenericHomePageActivity.this);
					break;
				
				//单独处理“查看详情”
				case R.id.generic_home_page_show_detail_entity: {
					// Scrolls the detail page so the view tagged detailSectionHeader reaches the
					// top. The distance is the header's screen Y minus the scroll view's Y; for
					// example, 900 minus 120 scrolls 780 pixels. It is posted so it runs after
					// pending layout, and then page 0 is selected.
					final ScrollView scrollView = (ScrollView) detailView;
					final View header = scrollView.getChildAt(0).findViewWithTag("detailSectionHeader");
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							int[] headerLocation = new int[2];
							int[] scrollLocation = new int[2];
							header.getLocationOnScreen(headerLocation);
							scrollView.getLocationInWindow(scrollLocation);
							scrollView.smoothScrollBy(0, headerLocation[1] - scrollLocation[1]);
						}
					});
					viewPager.setCurrentItem(0);
					break;
				}
				
				default:
					break;
			}
		}
	}
	
	/**
	 * Maps tabs to slots: home 0, activities 1, contacts 2, file 3 and more 4, matching where
	 * initViewPager placed menus 1 to 4. The menu tabs also record their tagged menu name for
	 * onResume.
	 */
	class TabClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			if (v.equals(homeTab)) {
				onTabSelected(v, false, 0);
			} else if (v.equals(activitiesTab)) {
				onTabSelected(v, false, 1);
				selectedMenuName = (String) v.getTag();
			} else if (v.equals(contactsTab)) {
				onTabSelected(v, false, 2);
				selectedMenuName = (String) v.getTag();
			} else if (v.equals(fileTab)) {
				onTabSelected(v, false, 3);
				selectedMenuName = (String) v.getTag();
			} else if (v.equals(moreTab)) {
				onTabSelected(v, true, 4);
			}
		}
	}
	
	/**
	 * Keeps the tab row in step with swipes, which change pages without any tab click.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		// 滑动页面时高亮对应标签
		@Override
		public void onPageSelected(int position) {
			// Highlights the tab of the new position, copies its menu tag into selectedMenuName
			// and keeps currentPageIndex in step, so a later tab tap compares against where a
			// swipe left the pager.
			switch (position) {
				case 0:
					highlightTabs(null, null, null, R.drawable.account_home_page_activity_account_wb);
					break;
				
				case 1:
					highlightTabs(activitiesLabel, activitiesNumber, null, R.drawable.account_home_page_activity_contact_active_wb);
					selectedMenuName = (String) activitiesTab.getTag();
					break;
				
				case 2:
					highlightTabs(contactsLabel, contactsNumber, null, R.drawable.account_home_page_activity_contact_wb);
					selectedMenuName = (String) contactsTab.getTag();
					break;
				
				case 3:
					highlightTabs(fileTitle, fileNumber, null, R.drawable.account_home_page_activity_contact_file_wb);
					selectedMenuName = (String) fileTab.getTag();
					break;
				
				case 4:
					// While the more tab still reads 更多, its icon is highlighted; otherwise its
					// count number is.
					if ("更多".equals(moreTitle.getText())) {
						highlightTabs(moreTitle, moreNumberIcon, null, R.drawable.account_home_page_activity_contact_share_wb);
					} else {
						highlightTabs(moreTitle, moreNumber, null, R.drawable.account_home_page_activity_contact_share_wb);
					}
					break;
				default:
					break;
			
			}
			currentPageIndex = position;
			
		}
	}
	
	/**
	 * Resets every tab label and number to grey and normal weight, then colours and bolds the one
	 * or two texts given. Null arguments leave all tabs plain, as on the detail page.
	 */
	private void highlightTabs(TextView tabText1, TextView tabText2, ImageView tabBgImg, Integer resId) {
		
		viewPagerTitle.setBackgroundResource(R.color.dark_gray_bg);
		contactsLabel.setTextColor(Color.parseColor("#717F95"));
		contactsLabel.getPaint().setFakeBoldText(false);
		contactsNumber.setTextColor(Color.parseColor("#717F95"));
		contactsNumber.getPaint().setFakeBoldText(false);
		activitiesLabel.setTextColor(Color.parseColor("#717F95"));
		activitiesLabel.getPaint().setFakeBoldText(false);
		activitiesNumber.setTextColor(Color.parseColor("#717F95"));
		activitiesNumber.getPaint().setFakeBoldText(false);
		fileTitle.setTextColor(Color.parseColor("#717F95"));
		fileTitle.getPaint().setFakeBoldText(false);
		fileNumber.setTextColor(Color.parseColor("#717F95"));
		fileNumber.getPaint().setFakeBoldText(false);
		moreTitle.setTextColor(Color.parseColor("#717F95"));
		moreTitle.getPaint().setFakeBoldText(false);
		moreNumber.setTextColor(Color.parseColor("#717F95"));
		moreNumber.getPaint().setFakeBoldText(false);
		moreNumberIcon.setTextColor(Color.parseColor("#717F95"));
		moreNumberIcon.getPaint().setFakeBoldText(false);
		
		if (tabText1 != null) {
			tabText1.setTextColor(Color.parseColor("#4FC1E9"));
			tabText1.getPaint().setFakeBoldText(true);
		}
		if (tabText2 != null) {
			tabText2.setTextColor(Color.parseColor("#4FC1E9"));
			tabText2.getPaint().setFakeBoldText(true);
		}
	}
	
	/**
	 * Finishes without setting a result, unlike the back image and back key paths.
	 */
	public void back(View v) {
		finish();
	}
	
	/**
	 * Routes each returned screen to the page it may have changed. Result codes 1010 and 4010 are
	 * checked before any request code. The request 9999 cases with 3108, 3107 and 3103 come before
	 * its RESULT_OK case, which belongs to the flow record picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == 1010) {
			int whichTab = data.getIntExtra("systemTypeCode", -1);
			// Event types 1, 2, 7, 8 and 9 rebuild the Activity page, 4 rebuilds the Task page,
			// and anything else reloads the detail page.
			if (whichTab != -1 && (whichTab == 1 || whichTab == 2 || whichTab == 7 || whichTab == 8 || whichTab == 9)) {
				handleResultTab("eventList", "Activity");
			} else if (whichTab != -1 && (whichTab == 4)) {
				handleResultTab("", "Task");
			} else {
				handleResultTab("", "info");
			}
		} else if (resultCode == 4010) {
			handleResultTab("", "Approval");
		} else if (requestCode == 2070 && resultCode == 1005) {
			// 附件更新后成功返回
			handleResultTab("fileList", "Attachment");
		} else if (requestCode == 9999 && resultCode == 3108) {
			// 页面编辑更新后成功返回
			updatedRecord = true;
			// Forcing reloadOnExit makes leaving return the edited id and data with code 3108.
			reloadOnExit = true;
			updatedEntityId = data.getStringExtra("entityId");
			updatedEntityData = (HashMap<String, String>)data.getSerializableExtra("entityData");
			handleResultTab("", "info");
			loadWorkFlows();
		} else if (requestCode == 9999 && resultCode == 3107) {
			// 页面新建更新后成功返回
			handleResultTab("", data.getStringExtra("entityName"));
			loadWorkFlows();
		} else if (requestCode == 2060) {
			// Any result from the contact or account create screens rebuilds that page and reloads
			// the work flows, whatever the result code.
			handleResultTab("", "Contact");
			loadWorkFlows();
		} else if (requestCode == 2017) {
			handleResultTab("", "Account");
			loadWorkFlows();
		}
		// 分配对象回传
		else if (requestCode == 2040 && resultCode == Activity.RESULT_OK) {
			String ids = data.getStringExtra("ids");
			boolean isSendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			String relationAssignEntities = data.getStringExtra("relationAssignEntities");
			// An empty id list skips the request.
			if (ids.length() > 0) {
				assignRecord(ids, isSendMessage, relationShareEntities, relationAssignEntities);
			}
		}
		// 共享对象
		else if (requestCode == 2220 && resultCode == Activity.RESULT_OK) {
			String ids = data.getStringExtra("ids");
			boolean isSendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			if (ids.length() > 0) {
				shareRecord(ids, isSendMessage, relationShareEntities);
			}
		} else if (requestCode == 9999 && resultCode == 3103) {
			boolean isUpdate = data.getBooleanExtra("isUpdate", false);
			if (isUpdate) {
				refreshPage();
			}
		} else if (requestCode == 3110 && resultCode == Activity.RESULT_OK) {
			auditResultLayout.removeAllViews();
			loadAuditHistories();
		} else if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
			// Reached when the flow record picker returns a chosen record; its id and step open
			// the edit page.
			String objectId = data.getStringExtra("objectId");
			String flowEntityName = data.getStringExtra("flowEntityName");
			String flowStepId = data.getStringExtra("flowStepId");
			openEditPage(flowEntityName, objectId, flowStepId);
		} else if (requestCode == 9998 ||
		requestCode == 9997 || 
		requestCode == 9996) {
			loadWorkFlows();
		}
	}
	
	/**
	 * Rebuilds the page that shows backTab: info reloads the detail page, a menu on tabs 1 to 3 is
	 * rebuilt in its slot by replacePage, and a page menu elsewhere replaces the more slot through
	 * switchToMenu. A name not among the page menus changes nothing. For example, with menuNames
	 * [Activity, Contact, Task], Contact gives slot 2, and a fifth menu Approval gives slot 4.
	 */
	private void handleResultTab(String menuName, String backTab) {
		// 在这里判断标签自己添加的，还是更多的
		if (!"info".equals(backTab)) {
			List<String> leftPageMenuList = new ArrayList<String>();
			Map<String, String> menuLabelMap = new HashMap<String, String>();
			for (Menu menu : pageMenus) {
				menuLabelMap.put(menu.getMenuName(), menu.getMenuLabel());
				// 没有显示在标签上的菜单
				if (!menuNames.contains(menu.getMenuName())) {
					leftPageMenuList.add(menu.getMenuName());
				}
			}
			// 替换需要替换的内容
			int whichPage = -1;
			if (menuNames.contains(backTab)) {
				// menuNames is in tab order, so index 0 becomes slot 1.
				whichPage = menuNames.indexOf(backTab) + 1;
			} else {
				if (leftPageMenuList.contains(backTab)) {
					whichPage = 4;
				}
			}
			if (whichPage != -1) {
				if (whichPage == 4) {
					currentPageIndex = whichPage;
					for (Menu menu : pageMenus) {
						if (backTab.equals(menu.getMenuName())) {
							switchToMenu(menu, menu.getMenuName());
							break;
						}
					}
				} else {
					replacePage(backTab, menuLabelMap, whichPage);
				}
				
			} else
				return;
		} else {
			loadPageViews(true);
		}
		
	}
	
	/**
	 * Builds a fresh view for the named menu in the given slot with the same builders as
	 * showBuiltinPage, using buildCustomView for unknown names. It then swaps the view into
	 * pageViews, relabels the tab from menuLabelMap and shows that slot.
	 */
	private void replacePage(String menuName, Map<String, String> menuLabelMap, int replacePageId) {
		// 重新生成对应页面
		if ("Contact".equals(menuName)) {
			if (replacePageId == 4) {
				pageFourView = buildContactView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildContactView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildContactView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildContactView(menuName);
			}
		} else if ("Activity".equals(menuName)) {
			if (replacePageId == 4) {
				pageFourView = buildActivityView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildActivityView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildActivityView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildActivityView(menuName);
			}
		} else if ("Task".equals(menuName)) {
			if (replacePageId == 4) {
				pageFourView = buildTaskView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildTaskView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildTaskView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildTaskView(menuName);
			}
		} else if ("Approval".equals(menuName)) {
			if (replacePageId == 4) {
				pageFourView = buildApprovalView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildApprovalView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildApprovalView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildApprovalView(menuName);
			}
		} else if (menuName.startsWith("Attachment_")) {
			if (replacePageId == 4) {
				pageFourView = buildAttachmentView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildAttachmentView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildAttachmentView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildAttachmentView(menuName);
			}
		} else if ("Account".equals(menuName)) {
			if (replacePageId == 4) {
				pageFourView = buildAccountView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildAccountView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildAccountView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildAccountView(menuName);
			}
		} else if ("ProgressAxis".equals(menuName)) {
			if (replacePageId == 4) {
				pageFourView = buildProgressAxisView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildProgressAxisView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildProgressAxisView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildProgressAxisView(menuName);
			}
		} else {
			if (replacePageId == 4) {
				pageFourView = buildCustomView(menuName);
			} else if (replacePageId == 3) {
				pageThreeView = buildCustomView(menuName);
			} else if (replacePageId == 2) {
				pageTwoView = buildCustomView(menuName);
			} else if (replacePageId == 1) {
				pageOneView = buildCustomView(menuName);
			}
		}
		// 替换原来的页面
		pageViews.remove(replacePageId);
		// The old entry was just removed, and the new view is inserted at the same index, so the
		// other slots stay where they were.
		if (replacePageId == 4) {
			fourthPageSelected = true;
			pageViewTypes.put(menuName, "fourPageView");
			pageViews.add(replacePageId, pageFourView);
			viewPager.setAdapter(new ViewPagerAdapter(pageViews));
			moreTitle.setText(menuLabelMap.get(menuName));
		} else if (replacePageId == 3) {
			pageViewTypes.put(menuName, "threePageView");
			pageViews.add(replacePageId, pageThreeView);
			viewPager.setAdapter(new ViewPagerAdapter(pageViews));
			fileTitle.setText(menuLabelMap.get(menuName));
		} else if (replacePageId == 2) {
			pageViewTypes.put(menuName, "twoPageView");
			pageViews.add(replacePageId, pageTwoView);
			viewPager.setAdapter(new ViewPagerAdapter(pageViews));
			contactsLabel.setText(menuLabelMap.get(menuName));
		} else if (replacePageId == 1) {
			pageViewTypes.put(menuName, "onePageView");
			pageViews.add(replacePageId, pageOneView);
			viewPager.setAdapter(new ViewPagerAdapter(pageViews));
			activitiesLabel.setText(menuLabelMap.get(menuName));
		}
		viewPager.setCurrentItem(replacePageId);
		
	}
	
	/**
	 * Releases the emoji manager for this activity and unregisters from EventBus, so no count
	 * events reach a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		EmojiManager.getInstance().release(this);
		super.onDestroy();
		// 销毁时注销Eventbus
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus calls this on the main thread for each CustomizableHomeNumber posted while
	 * registered; events are ignored while paused. When the event's entity sits in the more slot,
	 * its name is passed on so the more count is read for it instead of for the fourth menu.
	 */
	public void onEventMainThread(CustomizableHomeNumber customizableHomeNumber) {
		Log.i("TAG", "activiyIsShow----" + isActive);
		if (isActive) {
			String entityName = customizableHomeNumber.getEntityName();
			if (pageViewTypes.get(entityName).equals("fourPageView")) {
				queryRecordCounts(pageMenus, entityName, customizableHomeNumber);
			} else {
				queryRecordCounts(pageMenus, null, customizableHomeNumber);
			}
		}
	}
	
	/**
	 * Asks the server for the counts of all page menus at once, sending their names joined by
	 * commas, for example Contact,Activity,Task. On failure, updateRecordCount shows the count
	 * carried by the event instead.
	 */
	private void queryRecordCounts(final List<Menu> data, final String pageViewType, final CustomizableHomeNumber customizableHomeNumber) {
		StringBuffer recordCounts = new StringBuffer();
		int count = 0;
		for (Menu r : data) {
			if (count > 0) {
				recordCounts.append(",");
			}
			recordCounts.append(r.getMenuName());
			count++;
		}
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		params.put("recordCounts", recordCounts.toString());
		HttpUtils.post("mobileApp/queryRecordCount", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("queryRecordCount", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(GenericHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Map<String, Integer> counts = JsonUtils.fromJson(response, new TypeToken<Map<String, Integer>>() {
					});
					for (String key : counts.keySet()) {
						// The first three menus write their counts to tabs 1 to 3; a key matching
						// the fourth menu updates the more tab.
						if (pageMenus.size() >= 1 && key.equals(data.get(0).getMenuName())) {
							setCountText(activitiesNumber, counts.get(key));
						} else if (pageMenus.size() >= 2 && key.equals(data.get(1).getMenuName())) {
							setCountText(contactsNumber, counts.get(key));
						} else if (pageMenus.size() >= 3 && key.equals(data.get(2).getMenuName())) {
							setCountText(fileNumber, counts.get(key));
						} else if (pageMenus.size() >= 4 && key.equals(data.get(3).getMenuName())) {
							int valueOfFourthPage = counts.get(key);
							// When the event's entity holds the more slot, its own count replaces
							// the fourth menu's.
							if (pageViewType != null && !"".equals(pageViewType)) {
								valueOfFourthPage = counts.get(pageViewType);
							}
							// With exactly four menus the more tab always shows a number; with
							// more menus it shows one only while fourthPageSelected is set.
							if (pageMenus.size() == 4) {
								moreNumberIcon.setVisibility(View.GONE);
								moreNumber.setVisibility(View.VISIBLE);
								moreNumber.setText("" + valueOfFourthPage);
							} else {
								// 如果重置为更多页面，则只更改数量
								if (fourthPageSelected) {
									moreNumberIcon.setVisibility(View.GONE);
									moreNumber.setVisibility(View.VISIBLE);
									moreNumber.setText("" + valueOfFourthPage);
								}
							}
							
						}
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				updateRecordCount(customizableHomeNumber);
			}
		});
	}
	
	/**
	 * Writes the event's own count to the tab whose slot label the entity last received in
	 * pageViewTypes, following the same more-tab rule as queryRecordCounts.
	 */
	private void updateRecordCount(CustomizableHomeNumber customizableHomeNumber) {
		String entityName = customizableHomeNumber.getEntityName();
		if (pageViewTypes.get(entityName).equals("onePageView")) {
			setCountText(activitiesNumber, customizableHomeNumber.getDataNum());
		} else if (pageViewTypes.get(entityName).equals("twoPageView")) {
			setCountText(contactsNumber, customizableHomeNumber.getDataNum());
		} else if (pageViewTypes.get(entityName).equals("threePageView")) {
			setCountText(fileNumber, customizableHomeNumber.getDataNum());
		} else if (pageViewTypes.get(entityName).equals("fourPageView")) {
			if (pageMenus.size() <= 4) {
				moreNumberIcon.setVisibility(View.GONE);
				moreNumber.setVisibility(View.VISIBLE);
				moreNumber.setText("" + customizableHomeNumber.getDataNum());
			} else {
				// 如果重置为更多页面，则只更改数量
				if (fourthPageSelected) {
					moreNumberIcon.setVisibility(View.GONE);
					moreNumber.setVisibility(View.VISIBLE);
					moreNumber.setText("" + customizableHomeNumber.getDataNum());
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops count events from updating tabs while another screen is in front.
		isActive = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// Rebuilds the menu page that was showing, so it reflects changes made elsewhere. On the
		// first resume currentPageIndex is still 0, so pageMenus, which may not be loaded yet, is
		// not read.
		if (currentPageIndex > 0 && !TextUtils.isEmpty(selectedMenuName)) {
			for (Menu menu : pageMenus) {
				if (selectedMenuName.equals(menu.getMenuName())) {
					switchToMenu(menu, selectedMenuName);
					break;
				}
			}
		}
	}
	
	private void setCountText(TextView view, int number) {
		view.setText("" + number);
	}
	
	/**
	 * Reads a map from privilege code to granted flag for this record and sets the edit, delete,
	 * distribute and share flags used by showMoreMenu. Error or invalid responses leave the flags
	 * as they were.
	 */
	private void checkEntityPrivileges() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("objectId", entityId);
		HttpUtils.post("mobileApp/checkGenericEntityPrivilegeOn", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if (!JsonUtils.isValid(response)) {
					ToastUtils.show(GenericHomePageActivity.this, getString(R.string.request_data_wrong));
					return;
				}
				
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				}
				Map<Integer, Boolean> resultMap = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
				});
				for (Integer pCode : resultMap.keySet()) {
					// 权限码的末位区分编辑、删除、分配、共享
					switch (pCode % 10) {
						case 3:
							canEdit = resultMap.get(pCode);
							break;
						case 4:
							canDelete = resultMap.get(pCode);
							break;
						case 5:
							// Codes ending in 5 and 6 swap meaning for e__ entities; for example,
							// code 205 sets canDistribute for an e__ entity and canShare
							// otherwise.
							if (entityName.startsWith("e__")) {
								canDistribute = resultMap.get(pCode);
							} else {
								canShare = resultMap.get(pCode);
							}
							break;
						case 6:
							if (entityName.startsWith("e__")) {
								canShare = resultMap.get(pCode);
							} else {
								canDistribute = resultMap.get(pCode);
							}
							break;
						default:
							break;
					}
				}
				
			}
		});
	}
	
	/**
	 * Sends five create privilege codes as a JSON list and reads each answer at a fixed key. A
	 * flag is true only when the map holds Boolean true there, so a null map or a missing key
	 * leaves it false.
	 */
	private void checkCreatePrivileges() {
		// 通过权限检查获得则可点击
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.CREATE_TASK.getCode());
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		params.put("objectId", entityId);
		HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(GenericHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Map<Integer, Boolean> resultMap = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
					});
					canCreateContact = (resultMap != null) ? Boolean.TRUE.equals(resultMap.get(601)) : false;
					canCreateAccount = (resultMap != null) ? Boolean.TRUE.equals(resultMap.get(101)) : false;
					canCreateActivity = (resultMap != null) ? Boolean.TRUE.equals(resultMap.get(201)) : false;
					canCreateApproval = (resultMap != null) ? Boolean.TRUE.equals(resultMap.get(4401)) : false;
					canCreateTask = (resultMap != null) ? Boolean.TRUE.equals(resultMap.get(301)) : false;
				}
			}
		});
	}
	
	/**
	 * Assigns this record, sent as ids, to the selected users, sent as owningUser, along with the
	 * related entities to assign. On success it suppresses error toasts and refreshes the whole
	 * page.
	 */
	private void assignRecord(String ids, boolean isSendMessage, String relationShareEntities, String relationAssignEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", entityId);
		params.put("entity", entityName);
		params.put("owningUser", ids);
		params.put("sendMessage", Boolean.valueOf(isSendMessage));
		params.put("relationAssignEntities", relationAssignEntities);
		
		HttpUtils.post("mobileApp/assign", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, getString(R.string.no_assign_permissions));
				} else {
					Toast.makeText(GenericHomePageActivity.this, "当前" + entityLabel + "已分配完成!", Toast.LENGTH_SHORT).show();
					suppressErrorToast = true;
					refreshPage();
				}
			}
		});
	}
	
	/**
	 * Shares this record with the selected users. Success only shows a message, and the page is
	 * not reloaded.
	 */
	private void shareRecord(String ids, boolean isSendMessage, String relationShareEntities) {
		RequestParams params = new RequestParams();
		params.put("ids", entityId);
		params.put("entity", entityName);
		params.put("owningUser", ids);
		params.put("sendMessage", Boolean.valueOf(isSendMessage));
		params.put("relationShareEntities", relationShareEntities);
		HttpUtils.post("mobileApp/shareRecord", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("AsyncHttpClient", response);
				if (JsonUtils.isError(response)) {
					Toast.makeText(GenericHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GenericHomePageActivity.this, "共享记录成功", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Handles the first back press like the back image, choosing the result the same way. Repeats
	 * of a held key and all other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(reloadOnExit){
				if(!updatedRecord){
				Intent intent = new Intent();
				intent.putExtra("entityName", entityName);
				setResult(6606, intent);	
				}
				else{
					Intent intent = new Intent();
					intent.putExtra("entityId", updatedEntityId);
					intent.putExtra("entityData", updatedEntityData);
					setResult(3108, intent);
				}
			}
			finish();
			ActivityTransitions.exit(GenericHomePageActivity.this);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Starts several reloads that finish in any order: loadCustomMenu rebuilds the menus and then
	 * every page behind a loading dialog, showFirstPage rebuilds from the current menus,
	 * loadPageViews(true) replaces the detail page, and the create privileges are checked again.
	 * The home tab is selected because the adapter is replaced.
	 */
	private void refreshPage() {
		if (pageViews == null) {
			pageViews = new ArrayList<View>();
		}
		loadCustomMenu();
		checkCreatePrivileges();
		showFirstPage();
		loadPageViews(true);
		// 刷新时，因为重新加载了adapter，所以需要让homeTab为选择的状态
		onTabSelected(homeTab, false, 0);
	}
	
	/**
	 * Loads the high seas the user owns. highSeaNames is created only when at least one exists, so
	 * otherwise it stays null.
	 */
	private void loadHighSeas() {
		HttpUtils.post("mobileAccountPool/getOwnHighSeas", null, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				} else {
					highSeas = JsonUtils.fromJson(response, new TypeToken<List<HighSeasEntity>>() {
					});
					if (highSeas != null && highSeas.size() > 0) {
						highSeaNames = new ArrayList<>();
						for (HighSeasEntity entity : highSeas) {
							highSeaNames.add(entity.getHighSeaName());
						}
					}
				}
			}
		});
	}
	
	/**
	 * Runs an AccountPool action, chosen by URL, for the record. Converting to a customer closes
	 * this screen with result 6010, while pick-up and release refresh the page; every successful
	 * action shows the server's success text.
	 */
	private void requestAccountPool(final String url, final String id) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		HttpUtils.post(url, params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				} else {
					if ("mobileAccountPool/retweet".equals(url)) {
						setResult(6010);
						finish();
					} else {
						refreshPage();
					}
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getValue(response, "success"));
				}
			}
		});
	}
	
	/**
	 * Posts the chosen high sea under highSea together with the record id and shows the server's
	 * success text; the page is not reloaded.
	 */
	private void transferToHighSeas(String highSeaName, String entityId) {
		RequestParams params = new RequestParams();
		params.put("highSea", highSeaName);
		params.put("id", entityId);
		HttpUtils.post("mobileAccountPool/transAccoutPoolFromAccountPool", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
					return;
				} else {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getValue(response, "success"));
				}
			}
		});
	}
	
	/**
	 * Loads the progress axis, then loads the custom menu whether the request succeeded, returned
	 * an error or failed, so the axis is known before pageMenus is built. On an error or a
	 * failure, progressAxis stays unset and no ProgressAxis page is added.
	 */
	private void loadProgressAxis() {
		RequestParams params = new RequestParams();
		params.put("id", entityId);
		HttpUtils.post("mobileProgressAxis/getProgressAxis", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GenericHomePageActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					progressAxis = JsonUtils.fromJson(response, new TypeToken<ProgressAxisBean>() {
					});
				}
				loadCustomMenu();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				loadCustomMenu();
			}
		});
	}
}
