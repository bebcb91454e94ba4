/*
 * Shows one contact record as a tabbed home page: page 0 of a ViewPager holds the read-only
 * contact layout, and up to four more pages hold lists of related records. A tab-4 popup can swap
 * any further menu into that last page. Loading is a chain: loadProgressAxis always ends in
 * loadCustomMenu, which fills pageMenus and calls loadCustomizableLayout. Its view callback starts
 * showPages, and placePageView builds one menu page after another until setupPagerAdapter installs
 * the pager and dismisses the loading dialog. Privilege checks, work flow steps and the audit flow
 * strip load alongside and set the fields that the popups and tab actions read. Screens opened for
 * a result come back through onActivityResult, which rebuilds a single tab or restarts the page,
 * and record counts arrive as EventBus events only while the activity is resumed.
 */
package com.lordetor.android.activity.crm.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;
import de.greenrobot.event.EventBus;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.MultiUpdateRecordListActivity;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventEditActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.activity.customizable.GenericAuditFlowListActivity;
import com.lordetor.android.activity.customizable.GenericCommentActivity;
import com.lordetor.android.adapter.crm.WorkFlowHorizontalAdapyer;
import com.lordetor.android.model.CustomizableHomeNumber;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.Menu;
import com.lordetor.android.model.RecordCustomMenuEntity;
import com.lordetor.android.model.RecordMenu;
import com.lordetor.android.model.SerializableMap;
import com.lordetor.android.model.crm.ProgressAxisBean;
import com.lordetor.android.model.crm.WorkFlowBean;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.HorizontalListView;
import com.lordetor.android.widget.MarqueeView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull-to-refresh and load-more from XListView arrive through the XListViewListener methods near
 * the end, which forward to the activity list builder kept in fileEventPage.
 */
public class ContactHomePageActivity extends BaseActivity implements XListView.XListViewListener{

	/**
	 * Serves a fixed list of page views. The activity never notifies this adapter of changes;
	 * whenever pageViews changes it installs a new adapter on the pager.
	 */
	class CustomizedPageAdapter extends PagerAdapter {
		/**
		 * Stays null when the constructor receives a null or empty list, because only a non-empty
		 * list is stored.
		 */
		List<View> views = null;

		public CustomizedPageAdapter(List<View> views) {
			if (views == null || views.size() == 0) {
				LogUtils.log("CustomizedPageAdapter", "Init error, no views!");
			} else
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
			// A slot whose page has not been built yet is still null, so a blank TextView is added
			// to the container to give the pager something to lay out.
			container.addView(views.get(position) == null ? new TextView(ContactHomePageActivity.this) : views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager treat every page as changed, so pages are
			// destroyed and instantiated again instead of reused from an earlier layout.
			return POSITION_NONE;
		}
	}

	/**
	 * Keeps the tab highlight and lastMenuName in step with the page the user swipes to. onResume
	 * reads lastMenuName to rebuild that page.
	 */
	class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pageIndex) {
			// Page indexes follow pageViews: 0 is the contact detail layout, and 1 to 4 are the
			// menu tabs in the order setupPagerAdapter added them.
			switch (pageIndex) {
			case 0:
				// Passing null labels leaves every tab label grey, because highlightTabs first
				// resets all of them and only then colours the views it is given.
				highlightTabs(null,null, null, R.drawable.account_home_page_activity_contact_wb);
				break;
			case 1:
				highlightTabs(activitiesLabel,activitiesNumber, null, R.drawable.account_home_page_activity_contact_active_wb);
				// Each tab button carries the menu name as its tag, set in setupPagerAdapter, so
				// lastMenuName records which menu the page is showing.
				lastMenuName =  (String) activitiesButton.getTag();
				break;
			case 2:
				highlightTabs(contactsLabel,contactsNumber, null, R.drawable.account_home_page_activity_account_wb);
				lastMenuName =  (String) contactsButton.getTag();
				break;
			case 3:
				highlightTabs(fileLabel,fileNumber, null, R.drawable.account_home_page_activity_contact_file_wb);
				lastMenuName =  (String) fileButton.getTag();
				break;
			case 4:
				// While tab 4 still shows the default label 更多 (more than four menus and none
				// picked yet), the icon view is highlighted in place of the number text.
				if("更多".equals(moreLabel.getText())){
					highlightTabs(moreLabel,moreNumberIcon, null, R.drawable.account_home_page_activity_contact_share_wb);
				}else{
					highlightTabs(moreLabel,moreNumber, null, R.drawable.account_home_page_activity_contact_share_wb);
				}
				// With exactly four menus, tab 4 always belongs to pageMenus[3]. With more menus,
				// a lastMenuName left over from tabs 1 to 3 is cleared, so onResume cannot rebuild
				// page 4 with a fixed tab's content, while a menu picked from the more popup is
				// kept.
				if(pageMenus.size() == 4){
					lastMenuName = pageMenus.get(3).getMenuName();
				}else if(selectedMenuNames.contains(lastMenuName)){
					lastMenuName = null;
				}
				break;
			default:
				break;
			}
			// currentPage is the slot that switchPage compares against and that onResume and
			// switchToMenuPage write into.
			currentPage = pageIndex;
		}

	}

	/**
	 * Maps each tab button to its pager index. Only the more button passes showMenu=true, which
	 * lets switchPage open the menu picker when there are more than four menus.
	 */
	class TabClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			// The details tab does not touch lastMenuName, so leaving details and coming back
			// keeps the last menu that was recorded.
			if (view.equals(homeButton)) {
				switchPage(view,false,0);
			} else if (view.equals(activitiesButton)) {
				// refreshType chooses the builder that onRefresh and onLoadMore forward to. It is
				// set only for tabs 1 and 3.
				refreshType = "eventList";
				switchPage(view,false,1);
				lastMenuName = (String) view.getTag();
			} else if (view.equals(contactsButton)) {
				switchPage(view,false,2);
				lastMenuName = (String) view.getTag();
			} else if (view.equals(fileButton)) {
				refreshType = "fileList";
				switchPage(view,false,3);
				lastMenuName = (String) view.getTag();
			} else if (view.equals(moreButton)) {
				switchPage(view,true,4);
			}
		}
	}
	
	/**
	 * Entity names sent to the server and compared with menu names when a page builder is chosen.
	 */
	private static String accountEntityName = "Account";
	private static String contactEntityName = "Contact";
	private static String activityEntityName = "Activity";
	
	/**
	 * viewPager holds pageViews, with slot 0 for details and slots 1 to 4 for the menus.
	 */
	private ViewPager viewPager;
	private ImageView backImage,topMoreImage;//编辑联系人,更多操作联系人
	
	private LinearLayout pageTitleLayout;
	/**
	 * Despite their names, activitiesLabel/Number belong to tab 1, contactsLabel/Number to tab 2,
	 * fileLabel/Number to tab 3 and moreLabel/Number to tab 4. setupPagerAdapter fills them from
	 * pageMenus in that order.
	 */
	private TextView contactsLabel, activitiesLabel, fileLabel, moreLabel,contactsNumber, activitiesNumber, fileNumber, moreNumber,titleText;
	/**
	 * Shown on tab 4 in place of a count when there are more than four menus and no extra menu has
	 * been opened there.
	 */
	private GoogleIconTextView moreNumberIcon;
	
	private RelativeLayout contactsButton, activitiesButton, homeButton, fileButton, moreButton,newButton ;//新建联系人按钮,关联项按钮
	
	/**
	 * Built page views for pager slots 1 to 4, plus the contact layout for slot 0. The account
	 * builders also write secondPageView whatever slot the account page ends up in.
	 */
	private View firstPageView, secondPageView, thirdPageView, fourthPageView, contactLayoutView;
	
	/**
	 * Filled from the layout entities' data maps. The top more button reads contactData to prefill
	 * the device contact insert screen.
	 */
	private JSONObject contactData,accountData;
	
	/**
	 * Index in pageViews of the page on screen; 0 means the details page.
	 */
	private int currentPage;

	/**
	 * Rebuilt in full by setupPagerAdapter. setPageContent and switchToMenuPage replace single
	 * slots in place, so the list size stays the same.
	 */
	private List<View> pageViews = new ArrayList<View>();

	/**
	 * The ids and accountName come from the launching intent, contactName from the custom menu's
	 * show label, and refreshType is also changed by tab clicks.
	 */
	private String contactId, accountId, accountName,contactName, refreshType;

	private DynamicListViewJsonEntity dynamicListEntity;

	/**
	 * Keeps the most recent activity list builder so onRefresh and onLoadMore reach the list
	 * currently built.
	 */
	private ActivityListBuilder fileEventPage;
	private AttachmentListBuilder genericPage;
	private ApprovalListBuilder approvalPage;

	/**
	 * All privilege flags start false and become true only when the matching checkPrivileges
	 * response grants them, so actions tried before those responses arrive show the no-privileges
	 * toast.
	 */
	private boolean canCreateContact,canReadContact, canWriteContact, canDeleteContact, canShareContact,canAssignContact,canCreateAccount, canReadAccount,canWriteAccount;
	private boolean canDeleteAccount, canShareAccount,canAssignAccount,canImportAccount,canCreateActivity,canReadActivity,canWriteActivity,canDeleteActivity,canShareActivity,canCreateTask,canCreateApproval,canReadApproval,canWriteApproval,canDeleteApproval,canShareApproval,canAssignApproval;
	/**
	 * Server-defined entries for the new-record popup. When the list is empty, showNewMenu uses a
	 * built-in fallback list.
	 */
	private List<RecordMenu> recordMenus;
	/**
	 * showMenus is every menu the server returned. pageMenus is the subset shown as pager pages,
	 * minus the contact detail menu and plus a progress axis entry when one exists.
	 */
	private List<Menu> showMenus,pageMenus;
	/**
	 * relateItemsMap maps a related label to an entity name. showMenuCriteria maps a menu name to
	 * a format string that takes the contact id. pageViewTypes maps a menu name to the slot tag
	 * "onePageView" to "fourPageView" used for counts.
	 */
	private Map<String, String> relateItemsMap, showMenuCriteria, pageViewTypes;
	/**
	 * For each entity name, the field names that reference a contact or an account. Used to
	 * prefill new records with this contact and its account.
	 */
	private Map<String, List<String>> referenceFieldNames,accountReferenceFieldNames;
	/**
	 * Names of the menus on tabs 1 to 3, in tab order, so indexOf(name)+1 is the pager slot. Menus
	 * outside this list are reachable only through tab 4.
	 */
	private List<String> selectedMenuNames;
	private int pageSize = 20;
	/**
	 * morePageShown turns true once a chosen menu fills page 4, which allows a count on tab 4 when
	 * there are more than four menus. resumed gates EventBus counts. layoutNeedsRefresh suppresses
	 * layout error toasts while the page reloads after an assignment.
	 */
	private boolean morePageShown = false, resumed, layoutNeedsRefresh;
	private LinearLayout menusLayout;
	private RelativeLayout oneMenuLayout, twoMenuLayout, threeMenuLayout, fourMenuLayout;
	/**
	 * Menu name of the last page shown on tabs 1 to 4. onResume rebuilds that page when the user
	 * returns.
	 */
	private String lastMenuName;
	/**
	 * Set from the layout entity. When true, showMoreMenu adds a comment item at the top.
	 */
	private boolean useComment = false;
	/**
	 * Kept as fields so each popup's item click indexes into the same list the popup displayed.
	 */
	private ArrayList<String> moreMenuItems,pageSwitchLabels;
	/**
	 * Read from the layout entity. When true, the audit history strip is loaded.
	 */
	private boolean useAuditFlow=false;
	private boolean auditFlowVisible;
	/**
	 * Container inside the most recently built audit strip view. It is cleared before the strip is
	 * loaded again.
	 */
	private LinearLayout auditResultLayout;//审核流程
	private RelativeLayout auditFlowLayout;
	private MarqueeView auditFlowMarquee;
	
	
	private RelativeLayout workFlowLayout;
	private HorizontalListView workFlowListView;
	
	
	/**
	 * Raw JSON of the last audit history response. onAuditFlowClick parses it again to decide
	 * between submitting and viewing history.
	 */
	private String auditFlowResponse;
	/**
	 * Flow names in the iteration order of approvalFlowMap (flow id to name). A picked name is
	 * mapped back to its id.
	 */
	private ArrayList<String> approvalOptionNames;
	private HashMap<String, String > approvalFlowMap;

	/**
	 * The loading dialog shown here is dismissed only in setupPagerAdapter, at the end of the
	 * page-building chain. The work flow and the three privilege requests run independently of
	 * that chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_home_page_activity_layout_view);
		DialogUtils.createLoadingDialog(this).show();
		// Registers for CustomizableHomeNumber events handled in onEventMainThread; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		contactId = getIntent().getStringExtra("contactId");
		accountId = getIntent().getStringExtra("accountId");
		accountName = getIntent().getStringExtra("accountName");
		refreshType = getIntent().getStringExtra("refreshType");
		bindViews();
		bindClickListeners();
		// Must start the menu chain: its success and failure callbacks both call loadCustomMenu,
		// so progressAxisBean is settled before pageMenus decides whether to add a progress axis
		// tab.
		loadProgressAxis();
		loadWorkFlow();
		loadContactPrivileges();
		loadActivityPrivileges();
		loadApprovalPrivileges();
	}

	/**
	 * Fetches this contact's menu set. A deleted record closes the page. Otherwise it stores the
	 * menus and maps, sets the title, builds pageMenus and moves on to the layout.
	 */
	private void loadCustomMenu(){
		RequestParams params = new RequestParams();
		params.put("entityName", contactEntityName);
		params.put("entityId", contactId);
		HttpUtils.post("mobileApp/getCustomMenu",params,new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				LogUtils.log("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				}else{
					RecordCustomMenuEntity customMenuEntity = JsonUtils.fromJson(content, new TypeToken<RecordCustomMenuEntity>(){});
					// A record flagged as deleted shows a toast and finishes, so none of the page
					// building runs.
					if (customMenuEntity.isDeleted()) {
						Toast.makeText(ContactHomePageActivity.this, ContactHomePageActivity.this.getResources().getString(R.string.current_record_is_delete), Toast.LENGTH_LONG).show();
						finish();
					}else {
						relateItemsMap = customMenuEntity.getRelateItemsMap();
						recordMenus = customMenuEntity.getRecordMenu();
						showMenus = customMenuEntity.getShowMenu();
						showMenuCriteria = customMenuEntity.getShowMenuCriteria();
						referenceFieldNames = customMenuEntity.getReferenceFieldNameMap();
						accountReferenceFieldNames = customMenuEntity.getAccountReferenceFieldNameMap();
						contactName = customMenuEntity.getShowLabel();
						titleText.setText(contactName);
						
						pageMenus = new ArrayList<Menu>();
						selectedMenuNames = new ArrayList<String>();
						pageViewTypes = new HashMap<String, String>();
						// Drops the menu named Contact with label 资料, because the details already
						// sit on page 0. Example: [Contact/资料, Activity, Task] yields pageMenus
						// [Activity, Task].
						for (Menu menu : showMenus) {
							if ("Contact".equals(menu.getMenuName()) && "资料".equals(menu.getMenuLabel())) {
								// 详细信息不放在tab里面显示
							}else {
								pageMenus.add(menu);
							}
						}
						// The progress axis tab is added only when the bean has at least one
						// point. It is appended last, so it lands on tab 4 or in the more list
						// depending on how many menus came before it.
						if(progressAxisBean != null && progressAxisBean.getPoints() != null && progressAxisBean.getPoints().size() >0){
							Menu progressAxis = new Menu("ProgressAxis", "进度轴", "");
							pageMenus.add(progressAxis);
						}
						// The layout is requested only after pageMenus exists, because the
						// layout's view callback starts showPages, which reads it.
						loadCustomizableLayout();
					}
				}
			}
		});
	}
	
	/**
	 * Must run before bindClickListeners and before any network callback, since both use these
	 * view fields.
	 */
	private void bindViews() {
		backImage = (ImageView) findViewById(R.id.contact_home_page_back_img);
		topMoreImage = (ImageView) findViewById(R.id.contact_home_page_top_more);
		pageTitleLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_viewpager_title);
		homeButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_home_btn);
		titleText = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_name);
		contactsButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_contacts_btn);
		activitiesButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_activities_btn);
		fileButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_file_btn);
		moreButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_account_more_btn);
		contactsLabel = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_label);
		activitiesLabel = (TextView) findViewById(R.id.contact_home_page_activity_account_activities_label);
		fileLabel = (TextView) findViewById(R.id.contact_home_page_activity_file_label);
		moreLabel = (TextView) findViewById(R.id.contact_home_page_activity_more_label);
		viewPager = (ViewPager) findViewById(R.id.contact_home_page_activity_viewPager);
		
		contactsNumber = (TextView) findViewById(R.id.contact_home_page_activity_account_contacts_number);
		activitiesNumber = (TextView) findViewById(R.id.contact_home_page_activity_account_activities_number);
		fileNumber = (TextView) findViewById(R.id.contact_home_page_activity_file_number);
		moreNumber = (TextView) findViewById(R.id.contact_home_page_activity_more_number);
		moreNumberIcon = (GoogleIconTextView) findViewById(R.id.contact_home_page_activity_more_number_gtv);
		

		newButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_new_btn);
		moreMenuButton = (RelativeLayout) findViewById(R.id.contact_home_page_activity_more_btn);
		
		menusLayout = (LinearLayout) findViewById(R.id.contact_home_page_activity_menus_lay);
		oneMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_one_menu_lay);
		twoMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_two_menu_lay);
		threeMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_third_menu_lay);
		fourMenuLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_four_menu_lay);
		
		auditFlowLayout =(RelativeLayout) findViewById(R.id.contact_home_page_activity_audit_flow_layout);
		auditFlowMarquee =(MarqueeView) findViewById(R.id.contact_home_page_activity_audit_flow_marquee_view);
		
		workFlowLayout = (RelativeLayout) findViewById(R.id.contact_home_page_activity_work_flow_layout);
		workFlowListView = (HorizontalListView) findViewById(R.id.contact_home_page_activity_work_flow_layout_horizontal_listview);
	}

	/**
	 * The top-bar button that opens showMoreMenu, separate from moreButton, which is tab 4.
	 */
	private RelativeLayout moreMenuButton;
	/**
	 * The top bar, new button and audit layout share one ContactClickListener that dispatches by
	 * view id, while each tab button gets its own TabClickListener.
	 */
	private void bindClickListeners() {
		ContactClickListener clickListener = new ContactClickListener();
		newButton.setOnClickListener(clickListener);
		moreMenuButton.setOnClickListener(clickListener);
		backImage.setOnClickListener(clickListener);
		topMoreImage.setOnClickListener(clickListener);
		moreButton.setOnClickListener(new TabClickListener());
		homeButton.setOnClickListener(new TabClickListener());
		contactsButton.setOnClickListener(new TabClickListener());
		activitiesButton.setOnClickListener(new TabClickListener());
		fileButton.setOnClickListener(new TabClickListener());
		auditFlowLayout.setOnClickListener(clickListener);
		// The marquee reacts at ACTION_DOWN and returns false, so the touch is not consumed and
		// the marquee keeps handling its own touch stream.
		auditFlowMarquee.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onAuditFlowClick(v);
				}
				return false;
			}
		});
	}
	
	/**
	 * Dispatches top-bar and audit strip clicks by view id. Ids not listed fall through to the
	 * empty default.
	 */
	class ContactClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Collects name, mobile, home phone and email from contactData into an insert intent
			// for the device contacts app. Any key that is absent stays an empty string.
			case R.id.contact_home_page_top_more:
				String name="",phone="",email="",secPhone="";
				try {
					if(contactData.has("contactName")){
						name = contactData.getString("contactName");
					}
					
					if(contactData.has("mobilePhone")){
						phone = contactData.getString("mobilePhone");
					}
					if(contactData.has("homePhone")){
						secPhone = contactData.getString("homePhone");
					}
					if(contactData.has("email")){
						email = contactData.getString("email");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intentAdd = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
				// Intent.setType replaces any type set earlier, so only the last call decides the
				// type the intent carries.
				intentAdd.setType("vnd.android.cursor.dir/person");  
				intentAdd.setType("vnd.android.cursor.dir/contact");  
				intentAdd.setType("vnd.android.cursor.dir/raw_contact");  
				
				intentAdd.putExtra(Insert.NAME, name);  
				intentAdd.putExtra(Insert.PHONE, phone);  
				intentAdd.putExtra(Insert.SECONDARY_PHONE, secPhone);//再次添加一个电话号码  
				intentAdd.putExtra(Insert.EMAIL, email);  
				
				startActivity(intentAdd);
				break;
			
			case R.id.contact_home_page_back_img:
				// The exit transition runs after finish so the closing animation applies to this
				// activity.
				finish();
				ActivityTransitions.exit(ContactHomePageActivity.this);
				break;
			case R.id.contact_home_page_activity_new_btn:
				showNewMenu(v);
				break;
			case R.id.contact_home_page_activity_more_btn:
				showMoreMenu(v);
				break;
			case R.id.contact_home_page_activity_audit_flow_layout:
				onAuditFlowClick(v);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loads the work flow steps for this contact. A non-empty list shows the horizontal strip, and
	 * an empty list hides it. It runs again whenever an edit or step screen returns.
	 */
	private void loadWorkFlow() {
		RequestParams params = new RequestParams();
		params.put("id", contactId);
		HttpUtils.post("mobileWorkFlow/getWorkFlow",  params,  new TextResponseHandler() {

			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					List<WorkFlowBean> workFlowBeans = JsonUtils.fromJson(content, new TypeToken<List<WorkFlowBean>>(){});
					if(workFlowBeans!=null&&workFlowBeans.size()>0){
						workFlowLayout.setVisibility(View.VISIBLE);
						final WorkFlowHorizontalAdapyer  adapter = new WorkFlowHorizontalAdapyer(ContactHomePageActivity.this,workFlowBeans);
						workFlowListView.setAdapter(adapter);
						workFlowListView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								WorkFlowBean bean = adapter.getItem(position);
								// Local order check before asking the server. State 1 means the
								// step is done. Any later step needs the previous one in a state
								// other than 0, and the first step is always allowed. Example:
								// states [1,0,0]: tapping index 2 finds previous state 0 and shows
								// a toast, while tapping index 1 finds previous state 1 and runs
								// the step.
								if(bean.getState() == 1) {
									ToastUtils.show(ContactHomePageActivity.this,"该步骤已完成");
								} else if (position > 0) {
									WorkFlowBean previousBean = adapter.getItem(position - 1);
									if(previousBean.getState() == 0) {
										ToastUtils.show(ContactHomePageActivity.this,"请先完成上一步");
									} else {
										runFlowStep(bean);
									}
								} else {
									runFlowStep(bean);
								}
							}
						});
					} else {
						workFlowLayout.setVisibility(View.GONE);
					}
					
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}
	/**
	 * Asks the server whether the step may run now. A canNotOperate message is shown as sent,
	 * success "false" is treated as an earlier step still open, and any other reply opens the
	 * step's page.
	 */
	private void runFlowStep(final WorkFlowBean bean) {
		final String stepId = bean.getFlowStepId();
		RequestParams params = new RequestParams();
		params.put("relatedId", contactId);
		params.put("flowStepId", stepId);
		HttpUtils.post("mobileWorkFlow/checkFlowOrder",  params,  new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					// The keys are checked in order, so a reply carrying both canNotOperate and
					// success shows the canNotOperate text.
					if (JsonUtils.hasKey(content, "canNotOperate")) {
						ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getValue(content, "canNotOperate"));
					} else if (JsonUtils.hasKey(content, "success") && "false".equals(JsonUtils.getValue(content, "success"))) {
						ToastUtils.show(ContactHomePageActivity.this, "请先完成上一步");
					} else {
						openFlowStepPage(bean);
					}
				}
			} 
		});
	}
	
	/**
	 * 打开相应类型的实体页面, 流程编辑
	 * @param bean
	 */
	private void openFlowStepPage(final WorkFlowBean bean) {
		// actionType 0 creates a new record prefilled with a reference to this contact. Any other
		// type asks the server which existing record to update. Every page started here carries
		// flowStepId and workFlowRelativeId.
		int actionType = bean.getActionType();
		final String entityName = bean.getEntityName();
		String entityLabel = bean.getEntityLabel();
		final String stepId = bean.getFlowStepId();
		if (actionType == 0) {
			// Holds contactId in every field of the target entity that references a contact; see
			// buildEntityData.
			SerializableMap entityData = buildEntityData(entityName);
			if ("Account".equals(entityName)) {
				// Account steps use the combined account and contact create screen, with this
				// contact as relativeId and linked-account prefill flags set.
				Intent intent = new Intent(this, AccountContactCompositeCreateActivity.class);
				intent.putExtra("pageStatus","NEWPAGE");
				intent.putExtra("initFormWithDataFlag", "true");
				intent.putExtra("initFormLinkedAccountFlag","true");
				intent.putExtra("relativeId", contactId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", entityData);
				intent.putExtra("flowStepId",stepId);
				intent.putExtra("workFlowRelativeId",contactId);
				
				intent.putExtras(bundle);
				startActivityForResult(intent, 2017);
				// 设置打开页面动画效果
				ActivityTransitions.enter(this);
			} else if ("Contact".equals(entityName)) {
				Intent intent = new Intent(this, ContactDetailActivity.class);
				intent.putExtra("accountId", contactId);
				intent.putExtra("pageStatus","NEWPAGE");
				intent.putExtra("pageEdit", "contactNewEdit");
				intent.putExtra("flowStepId",stepId);
				intent.putExtra("workFlowRelativeId",contactId);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData", entityData);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2060);
				ActivityTransitions.enter(this);
				
			} else {
				Intent intent = new Intent(this,GenericActivity.class);
				intent.putExtra("entityName", entityName);
				intent.putExtra("relativeId", contactId);
				intent.putExtra("flowStepId",stepId);
				intent.putExtra("workFlowRelativeId",contactId);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("entityData", entityData);
				intent.putExtras(bundle);
				intent.putExtra("pageStatus","NEWPAGE");
				startActivityForResult(intent, 9999);
			}
		} else {
			// The server answers with exactly one recognised key: notFound shows its message,
			// updateRelative or one gives a single record id to edit, and multi lists several
			// records to choose from. A reply with none of these keys does nothing.
			RequestParams params = new RequestParams();
			params.put("entityName", entityName);
			params.put("relativeId", contactId);
			params.put("flowStepId", stepId);
			HttpUtils.post("mobileWorkFlow/getUpdateRecord", params, new TextResponseHandler() {
				
				@Override
				public void onSuccess(String content) {
					if (JsonUtils.isError(content)) {
						ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
					} else {
						if (JsonUtils.hasKey(content, "notFound")) {
							ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getValue(content, "notFound"));
						} else if (JsonUtils.hasKey(content, "updateRelative")) {
							String objectId = JsonUtils.getValue(content, "updateRelative");
							openEditPage(entityName, objectId, stepId);
						} else if (JsonUtils.hasKey(content, "one")) {
							String objectId = JsonUtils.getValue(content, "one");
							openEditPage(entityName, objectId, stepId);
						} else if (JsonUtils.hasKey(content, "multi")) {
							showMultiUpdateRecords(stepId, entityName);
						}
					}
				} // end on success
			});
		}
	}
	
	/**
	 * Fetches the candidate records and passes the raw response to the list screen. A choice
	 * returns with request 9999, and onActivityResult then opens the edit page for that record.
	 */
	private void showMultiUpdateRecords(final String stepId, final String entityName) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("relativeId", contactId);
		params.put("flowStepId", stepId);
		HttpUtils.post("mobileWorkFlow/showUpdateRecordList", params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					Intent intent = new Intent(ContactHomePageActivity.this,MultiUpdateRecordListActivity.class);
					intent.putExtra("flowEntityName", entityName);
					intent.putExtra("flowStepId", stepId);
					intent.putExtra("responseData", content);
					startActivityForResult(intent, 9999);
				}
			}
		});
	}
	
	/**
	 * For each field of the entity that references a contact, puts the contact id under both the
	 * field name and fieldName-value. Example: referenceFieldNames {"Order": ["contactId"]} with
	 * contactId "c1" gives {"contactId-value": "c1", "contactId": "c1"}. An empty or null id, or
	 * an entity with no entry, gives an empty map.
	 */
	private SerializableMap buildEntityData(String entityName) {
		Map<String, String> mapData = new HashMap<String, String>();
		if (!"".equals(contactId) && contactId != null && referenceFieldNames.containsKey(entityName))
			for (String fieldName : referenceFieldNames.get(entityName)) {
				mapData.put(fieldName + "-value", contactId);
				mapData.put(fieldName, contactId);
			}

		
		SerializableMap entityData = new SerializableMap();
		entityData.setMap(mapData);
		return entityData;
	}
	
	/**
	 * Opens the editor that fits the entity. Request codes 9996, 9997 and 9998 make
	 * onActivityResult reload the work flow when the editor returns.
	 */
	private void openEditPage(String entityName, String objectId, String stepId){
		if ("Account".equals(entityName)) {
			Intent intent = new Intent(this,AccountDetailActivity.class);
			intent.putExtra("pageStatus","EDITPAGE");
			intent.putExtra("accountId", objectId);
			intent.putExtra("pageEdit", "homePageEdit");
			intent.putExtra("flowStepId", stepId);
			intent.putExtra("workFlowRelativeId", contactId);
			startActivityForResult(intent, 9996);
		} else if ("Contact".equals(entityName)) {
			Intent intent = new Intent(this,ContactDetailActivity.class);
			intent.putExtra("pageStatus","EDITPAGE");
			intent.putExtra("contactId",objectId);
			intent.putExtra("pageEdit", "contactPageEdit");
			intent.putExtra("flowStepId", stepId);
			intent.putExtra("workFlowRelativeId", contactId);
			startActivityForResult(intent, 9997);
		} else {
			Intent intent = new Intent(this, GenericActivity.class);
			intent.putExtra("entityName",entityName);
			intent.putExtra("entityId", objectId);
			intent.putExtra("flowStepId", stepId);
			intent.putExtra("workFlowRelativeId", contactId);
			intent.putExtra("pageStatus","EDITPAGE");
			startActivityForResult(intent, 9998);
		}
	}
	
	/**
	 * Sends the activity and task privilege codes as a JSON array. The reply is read as a map from
	 * code to boolean.
	 */
	private void loadActivityPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.READ_ACTIVITY.getCode());
		pCodeList.add(Privileges.WRITE_ACTIVITY.getCode());
		pCodeList.add(Privileges.DELETE_ACTIVITY.getCode());
		pCodeList.add(Privileges.SHARE_ACTIVITY.getCode());
		pCodeList.add(Privileges.CREATE_TASK.getCode());
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges",params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.log("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);
					// 设置权限
					Map<Integer, Boolean> privileges = JsonUtils.fromJson(content, new TypeToken<Map<Integer, Boolean>>(){} );
					// Boolean.TRUE.equals turns a missing or null entry into false, so any code
					// the server leaves out denies that action.
					canCreateActivity = Boolean.TRUE.equals(privileges.get(201));
					canReadActivity = Boolean.TRUE.equals(privileges.get(202));
					canWriteActivity = Boolean.TRUE.equals(privileges.get(203));
					canDeleteActivity = Boolean.TRUE.equals(privileges.get(204));
					canShareActivity = Boolean.TRUE.equals(privileges.get(205));
					canCreateTask = Boolean.TRUE.equals(privileges.get(301));
				}
			}
		});
	}
	
	private void loadApprovalPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
		pCodeList.add(Privileges.READ_APPROVAL.getCode());
		pCodeList.add(Privileges.WRITE_APPROVAL.getCode());
		pCodeList.add(Privileges.DELETE_APPROVAL.getCode());
		pCodeList.add(Privileges.SHARE_APPROVAL.getCode());
		pCodeList.add(Privileges.ASSIGN_APPROVAL.getCode());
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges",params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.log("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);
					// 设置权限
					Map<Integer, Boolean> privileges = JsonUtils.fromJson(content, new TypeToken<Map<Integer, Boolean>>(){} );
					// Same pattern for approvals: a code that is absent or not true leaves the
					// flag false, and openApprovalPage then refuses.
					canCreateApproval = Boolean.TRUE.equals(privileges.get(4401));
					canReadApproval = Boolean.TRUE.equals(privileges.get(4402));
					canWriteApproval = Boolean.TRUE.equals(privileges.get(4403));
					canDeleteApproval = Boolean.TRUE.equals(privileges.get(4404));
					canShareApproval = Boolean.TRUE.equals(privileges.get(4405));
					canAssignApproval = Boolean.TRUE.equals(privileges.get(4406));
				}
			}
		});
	}

	private void loadContactPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());
		pCodeList.add(Privileges.READ_CONTACT.getCode());
		pCodeList.add(Privileges.WRITE_CONTACT.getCode());
		pCodeList.add(Privileges.DELETE_CONTACT.getCode());
		pCodeList.add(Privileges.SHARE_CONTACT.getCode());
		pCodeList.add(Privileges.ASSIGN_CONTACT.getCode());
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
		pCodeList.add(Privileges.READ_ACCOUNT.getCode());
		pCodeList.add(Privileges.WRITE_ACCOUNT.getCode());
		pCodeList.add(Privileges.DELETE_ACCOUNT.getCode());
		pCodeList.add(Privileges.SHARE_ACCOUNT.getCode());
		pCodeList.add(Privileges.ASSIGN_ACCOUNT.getCode());
		pCodeList.add(Privileges.IMPORT_ACCOUNT.getCode());
		
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		// Unlike the activity and approval checks, this one sends objectId, so the contact and
		// account flags are evaluated for this particular record.
		params.put("objectId", contactId);
				HttpUtils.post("mobileApp/checkPrivileges",params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.log("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					// Only the contact flags are read elsewhere in this page (assign, share,
					// write, delete); the account flags are filled from the same reply.
					Map<Integer, Boolean> privileges = JsonUtils.fromJson(content, new TypeToken<Map<Integer, Boolean>>(){} );
					// 设置权限
					canCreateContact = Boolean.TRUE.equals(privileges.get(601));
					canReadContact = Boolean.TRUE.equals(privileges.get(602));
					canWriteContact = Boolean.TRUE.equals(privileges.get(603));
					canDeleteContact = Boolean.TRUE.equals(privileges.get(604));
					canShareContact = Boolean.TRUE.equals(privileges.get(605));
					canAssignContact = Boolean.TRUE.equals(privileges.get(606));
					canCreateAccount = Boolean.TRUE.equals(privileges.get(101));
					canReadAccount = Boolean.TRUE.equals(privileges.get(102));
					canWriteAccount = Boolean.TRUE.equals(privileges.get(103));
					canDeleteAccount = Boolean.TRUE.equals(privileges.get(104));
					canShareAccount = Boolean.TRUE.equals(privileges.get(105));
					canAssignAccount = Boolean.TRUE.equals(privileges.get(106));
					canImportAccount = Boolean.TRUE.equals(privileges.get(107));
				}
			}
		});
	}

	/**
	 * Requests the read-only contact layout with three callbacks. The view becomes page 0 and
	 * starts showPages, the entity sets the comment and audit options and contactData, and errors
	 * show a toast unless the page is reloading after an assignment.
	 */
	private void loadCustomizableLayout() {
		CustomizableLayoutActivity.showReadOnlyPage(this, contactEntityName,contactId, new ViewCallback() {

			@Override
			public void onViewReady(View view) {
				// Clearing the flag when a view arrives turns error toasts back on once the
				// post-assignment reload has produced a layout.
				layoutNeedsRefresh = false;
				contactLayoutView = view;
				showPages();
			}
		}, new CustomizableLayoutActivity.JsonEntityCallback() {
			
			@Override
			public void onEntityLoaded(CustomizableLayoutJsonEntity entity) {
				try {
					// Audit flow loading depends on this entity flag, so the strip never appears
					// for layouts that do not use audit flows.
					useComment = entity.getUseComment();
					useAuditFlow = entity.getUseAuditFlow();
					if(useAuditFlow) {
						loadAuditFlow();
					}
					Map<String, String> dataMap = entity.getData();
					// The data map is turned into JSON text and then into a JSONObject so the top
					// more button can call has and getString on it.
					contactData = new JSONObject(JsonUtils.toJson(dataMap));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null, new CustomizableLayoutActivity.ErrorCallback() {
			
			@Override
			public void onError(String content) {
				if(!layoutNeedsRefresh) {				
					ToastUtils.show(ContactHomePageActivity.this, content);
				}
			}
		});
	}
	
	/**
	 * 有菜单时依次加载各菜单页，否则直接装配ViewPager
	 */
	protected void showPages() {
		// With no menus the pager gets only the details page; otherwise the first menu page starts
		// the chain in placePageView.
		if(pageMenus.size() > 0){
			menusLayout.setVisibility(View.VISIBLE);
			showFirstPage();
		} else {
			setupPagerAdapter();
		}
	}
	
	/**
	 * Each showXPage passes a 1-based slot number matching its pageMenus index plus one, so slot 1
	 * is pageMenus[0].
	 */
	private void showFirstPage() {
		showMenuPage(pageMenus.get(0), "onePageView", 1);
	}
	
	
	protected void showSecondPage() {
		showMenuPage(pageMenus.get(1), "twoPageView", 2);
	}

	protected void showThirdPage() {
		showMenuPage(pageMenus.get(2), "threePageView", 3);
	}

	protected void showFourthPage() {
		showMenuPage(pageMenus.get(3), "fourPageView", 4);
	}
	
	/**
	 * The slot tag is stored before the page is built so count events can map the menu name to a
	 * tab. Names starting with e__ go straight to a dynamic record list; all others are dispatched
	 * by name.
	 */
	private void showMenuPage(Menu menu, String pageType, int pageIndex) {
		pageViewTypes.put(menu.getMenuName(), pageType);
		if(menu.getMenuName().startsWith("e__")) {
			showDynamicMenuPage(menu.getMenuName(), pageIndex);
		} else {
			showMenuByName(menu.getMenuName(), pageIndex);
		}
	}
	
	private void showDynamicMenuPage(String entityName, final int pageIndex) {
		// The menu's criteria template receives the contact id in its %s. A template of
		// "ownerId='%s'" with id c1 gives "ownerId='c1'".
		String criteria = String.format(showMenuCriteria.get(entityName), contactId);
		RecordListViewBuilder b = new RecordListViewBuilder(this,criteria,entityName,null);
		// The page arrives through the builder's view callback, so the next page in the chain
		// waits until this list's view is ready.
		b.setViewCallback(new ViewCallback() {
			@Override
			public void onViewReady(View view) {
				placePageView(pageIndex, view);
			}
		});
	}
	
	/**
	 * Stores the finished page in its slot field and then builds the next menu page, or installs
	 * the pager when no menus remain. Example with two menus: slot 1 sees size 2 > 1 and builds
	 * slot 2; slot 2 sees 2 > 2 false and calls setupPagerAdapter. Slot 4 always ends the chain,
	 * so menus past the fourth are built only when picked from tab 4.
	 */
	private void placePageView(int pageIndex, View view) {
		if(pageIndex == 1) {
			firstPageView = view;
			if(pageMenus.size() > 1){
				showSecondPage();
			}else{
				setupPagerAdapter();
			}
		} else if(pageIndex == 2) {
			secondPageView = view;
			if(pageMenus.size() > 2){				
				showThirdPage();
			}else{
				setupPagerAdapter();
			}
		} else if(pageIndex == 3) {
			thirdPageView = view;
			if(pageMenus.size() > 3){				
				showFourthPage();
			}else{
				setupPagerAdapter();
			}
		} else if(pageIndex == 4) {
			fourthPageView = view;
			setupPagerAdapter();
		}
	}
	
	/**
	 * Fixed names get their own builders and are placed at once. Account loads asynchronously and
	 * places itself, and any other name becomes a dynamic record list.
	 */
	private void showMenuByName(String entityName, int pageIndex) {
		if(activityEntityName.equals(entityName)) {
			placePageView(pageIndex, buildActivityPage(entityName));
		} else if("Task".equals(entityName)) {
			placePageView(pageIndex, buildTaskPage(entityName));
		} else if("Approval".equals(entityName)) {
			placePageView(pageIndex, buildApprovalPage(entityName));
		} else if("Attachment".equals(entityName)) {
			// The Attachment menu uses buildAuditFlowPage, which lists attachments of this
			// contact's activities and approvals.
			placePageView(pageIndex, buildAuditFlowPage(entityName));
		} else if("Account".equals(entityName)) {
			buildAccountPageView(pageIndex);
		} else if("ProgressAxis".equals(entityName)) {
			placePageView(pageIndex, buildProgressAxisPage(entityName));
		}  else {
			showDynamicMenuPage(entityName, pageIndex);
		}
	}
	/**
	 * Synchronous variant used when a page is rebuilt. It returns an empty LinearLayout at once
	 * and adds the account layout into it when the view callback fires. Without an account id it
	 * returns a no-data tip page.
	 */
	private View buildAccountPage() {
		if ( accountId ==null || accountId.equals("")) {
			secondPageView = this.getLayoutInflater().inflate(R.layout.page_no_data_tips, null);
			TextView noDataText = (TextView) secondPageView.findViewById(R.id.page_no_data_remind);
			noDataText.setText(R.string.account_no_data_remind);
			secondPageView.setBackgroundResource(R.drawable.common_content_layout_bg);
			} else {
			// The wrapper lets the caller put a page into the pager before the account layout has
			// loaded.
			final LinearLayout accountPage = new LinearLayout(this);
			CustomizableLayoutActivity.showReadOnlyPage(this, accountEntityName,accountId, new ViewCallback() {

			@Override
			public void onViewReady(View view) {
				layoutNeedsRefresh = false;
				accountPage.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				Log.i("TAG", "handleLayout---" +view);

			}
		}, new CustomizableLayoutActivity.JsonEntityCallback() {
			
			@Override
			public void onEntityLoaded(CustomizableLayoutJsonEntity entity) {
				try {
					Map<String, String> dataMap = entity.getData();
					accountData = new JSONObject(JsonUtils.toJson(dataMap));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null, new CustomizableLayoutActivity.ErrorCallback() {
			
			@Override
			public void onError(String content) {
				if(!layoutNeedsRefresh) {				
					ToastUtils.show(ContactHomePageActivity.this, content);
				}
			}
		});
		return accountPage;
		}
		return secondPageView;
	}
	
	
	/**
	 * Asynchronous variant used during the first load. It calls placePageView only once the
	 * account view exists, keeping the page chain going. With no account id it places the no-data
	 * tip page at once.
	 */
	private View buildAccountPageView(final int pageIndex) {
		if ( accountId ==null || accountId.equals("")) {
			secondPageView = this.getLayoutInflater().inflate(R.layout.page_no_data_tips, null);
			TextView noDataText = (TextView) secondPageView.findViewById(R.id.page_no_data_remind);
			noDataText.setText(R.string.account_no_data_remind);
			secondPageView.setBackgroundResource(R.drawable.common_content_layout_bg);
			placePageView(pageIndex, secondPageView);
			} else {
			CustomizableLayoutActivity.showReadOnlyPage(this, accountEntityName, accountId, new ViewCallback() {

			@Override
			public void onViewReady(View view) {
				layoutNeedsRefresh = false;
				secondPageView = view;
				Log.i("TAG", "handleLayout---" + view);
				// secondPageView is used as a holder here; placePageView then stores the view into
				// the field for the real slot.
				placePageView(pageIndex, secondPageView);

			}
		}, new CustomizableLayoutActivity.JsonEntityCallback() {
			
			@Override
			public void onEntityLoaded(CustomizableLayoutJsonEntity entity) {
				try {
					Map<String, String> dataMap = entity.getData();
					accountData = new JSONObject(JsonUtils.toJson(dataMap));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null, new CustomizableLayoutActivity.ErrorCallback() {
			
			@Override
			public void onError(String content) {
				if(!layoutNeedsRefresh) {				
					ToastUtils.show(ContactHomePageActivity.this, content);
				}
			}
		});
		}
		
		return secondPageView;
	}
	

	/**
	 * Same criteria as showDynamicMenuPage, but the view is built synchronously, for pages
	 * replaced after the first load.
	 */
	private View buildDynamicPage(String entityName) {
		String criteria = String.format(showMenuCriteria.get(entityName), contactId);
		RecordListViewBuilder b = new RecordListViewBuilder(this, criteria, entityName, null);
		return b.build();
	}

	/**
	 * Builds the axis from progressAxisBean, which loadProgressAxis set before any menu existed.
	 */
	private View buildProgressAxisPage(String entityName) {
		ProgressAxisView progressAxisView = new ProgressAxisView(this, "", entityName, viewPager);
		progressAxisView.setProgressAxis(progressAxisBean);
		
		return progressAxisView.build();
	}
	
	/**
	 * Selects attachments whose objectId is an activity or an approval linked to this contact,
	 * inserting the contact id into both %s places.
	 */
	private View buildAuditFlowPage(String entityName) {
		String criteria = String.format(" (exists Activity[activityId=^.objectId and contactId='%s'])  "
				+ " or (exists Approval[approvalId=^.objectId and contactId='%s'])", contactId, contactId);
		genericPage = new AttachmentListBuilder(this, criteria, entityName);
		return genericPage.build();
	}

	/**
	 * Approvals of this contact, newest first.
	 */
	private View buildApprovalPage(String entityName) {
		String criteria = String.format(" contactId='%s' order by createdOn desc ", contactId);
		approvalPage = new ApprovalListBuilder(this, criteria, entityName);
		return approvalPage.build();
	}

	/**
	 * %1$s reuses the contact id in both places, matching activities where the contact is the
	 * contactId or the relateId. System type codes 3 to 6 are left out, and the list is newest
	 * first.
	 */
	private View buildActivityPage(String entityName) {
		String criteria = String.format("(1=1) and (contactId='%1$s' or relateId='%1$s') "
				+ "and  {(systemTypeCode not in (3,4,5,6) )} "
				+ " order by createdOn desc ", contactId);
		fileEventPage = new ActivityListBuilder(this,criteria,entityName);
		return fileEventPage.build();
	}

	/**
	 * Only systemTypeCode 4 appears here, the same code onActivityResult routes to the Task page.
	 */
	private View buildTaskPage(String entityName) {
		String criteria = String.format("(1=1) and (contactId='%1$s' or relateId='%1$s') "
				+ "and systemTypeCode=4 " + " order by createdOn desc ", contactId);
		return new TaskListBuilder(this, criteria, entityName).build();
	}

	/**
	 * Rebuilds pageViews from scratch: slot 0 is the details page, then one slot per menu up to
	 * four. Tabs 1 to 3 get the menu's label and name tag, and tab 4 gets a label only when there
	 * are exactly four menus. Example with six menus: tabs 1 to 3 show menus 0 to 2, slot 4 shows
	 * menu 3's page, and menus 4 and 5 are reached through the tab-4 popup.
	 */
	private void setupPagerAdapter() {
		pageViews.clear();
		pageViews.add(contactLayoutView);
		
		if(pageMenus.size() > 0){
			menusLayout.setVisibility(View.VISIBLE);
			// The loop index is 1-based to match the slot numbers; case 4 also covers menu counts
			// above four, and larger indexes fall through to default.
			for (int i = 1; i <= pageMenus.size(); i++) {
				switch (i) {
				case 1:
					oneMenuLayout.setVisibility(View.VISIBLE);
					activitiesLabel.setText(pageMenus.get(0).getMenuLabel());
					activitiesButton.setTag(pageMenus.get(0).getMenuName());
					selectedMenuNames.add(pageMenus.get(0).getMenuName());
					pageViews.add(firstPageView);
					break;
				case 2:
					twoMenuLayout.setVisibility(View.VISIBLE);
					contactsLabel.setText(pageMenus.get(1).getMenuLabel());
					contactsButton.setTag(pageMenus.get(1).getMenuName());
					selectedMenuNames.add(pageMenus.get(1).getMenuName());
					pageViews.add(secondPageView);
					break;
				case 3:
					threeMenuLayout.setVisibility(View.VISIBLE);
					fileLabel.setText(pageMenus.get(2).getMenuLabel());
					fileButton.setTag(pageMenus.get(2).getMenuName());
					selectedMenuNames.add(pageMenus.get(2).getMenuName());
					pageViews.add(thirdPageView);
					break;
				case 4:
					fourMenuLayout.setVisibility(View.VISIBLE);
					// With more than four menus, tab 4 keeps its existing text even though slot 4
					// shows pageMenus[3]'s page.
					if(pageMenus.size() == 4){						
						moreLabel.setText(pageMenus.get(3).getMenuLabel());
					}
					pageViews.add(fourthPageView);
					break;
				default:
					break;
				}
			}
		}
		// A new adapter is installed and the page listener reattached every time the list is
		// rebuilt.
		viewPager.setAdapter(new CustomizedPageAdapter(pageViews));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// 有的时候会传递进第几页需要显示，就跳转到那一页去
		if (getIntent().hasExtra("currentViewPagerIndex")) {
			// An intent extra can open the page on a given slot instead of the details page.
			viewPager.setCurrentItem(getIntent().getIntExtra("currentViewPagerIndex", 0));
		} else {
			viewPager.setCurrentItem(0);
		}
		// This is where the loading dialog from onCreate goes away, so a stalled request anywhere
		// in the chain leaves it on screen.
		DialogUtils.dismissLoadingDialog();
	}

	/**
	 * Resets every tab label, number and the more icon to grey, non-bold text, then shows up to
	 * two given views in blue bold. Passing null for both leaves all tabs plain.
	 */
	private void highlightTabs(TextView textOne, TextView textTwo, ImageView imageView, Integer drawableId) {
		
			// The title bar background is set again on every call, whichever tab is chosen.
			pageTitleLayout.setBackgroundResource(R.color.dark_gray_bg);
			contactsLabel.setTextColor(Color.parseColor("#717F95"));
			contactsLabel.getPaint().setFakeBoldText(false);
			contactsNumber.setTextColor(Color.parseColor("#717F95"));
			contactsNumber.getPaint().setFakeBoldText(false);
			
			activitiesLabel.setTextColor(Color.parseColor("#717F95"));
			activitiesLabel.getPaint().setFakeBoldText(false);
			activitiesNumber.setTextColor(Color.parseColor("#717F95"));
			activitiesNumber.getPaint().setFakeBoldText(false);
			
			fileLabel.setTextColor(Color.parseColor("#717F95"));
			fileLabel.getPaint().setFakeBoldText(false);
			fileNumber.setTextColor(Color.parseColor("#717F95"));
			fileNumber.getPaint().setFakeBoldText(false);
			
			moreLabel.setTextColor(Color.parseColor("#717F95"));
			moreLabel.getPaint().setFakeBoldText(false);
			moreNumber.setTextColor(Color.parseColor("#717F95"));
			moreNumber.getPaint().setFakeBoldText(false);
			moreNumberIcon.setTextColor(Color.parseColor("#717F95"));
			moreNumberIcon.getPaint().setFakeBoldText(false);

		if(textOne != null) {
			textOne.setTextColor(Color.parseColor("#4FC1E9"));
			textOne.getPaint().setFakeBoldText(true);
		}
		if(textTwo != null) {
			textTwo.setTextColor(Color.parseColor("#4FC1E9"));
			textTwo.getPaint().setFakeBoldText(true);
		}
	}
	
	/**
	 * Normal tabs clear morePageShown and move the pager only when the target differs from
	 * currentPage. The more tab acts the same way with four or fewer menus; with more it opens the
	 * menu picker instead of moving.
	 */
	private void switchPage(View view,boolean showMenu,int pageIndex){
		if (!showMenu) {
			// 尽头防用户点击更多时，再点击其它时，重新显示更多页面
			morePageShown = false;
			if (currentPage != pageIndex) {
				currentPage = pageIndex;
				viewPager.setCurrentItem(currentPage);
				// With more than four menus, leaving tab 4 puts back the icon and the 更多 label, so
				// tab 4 does not keep showing the name of a menu picked earlier.
				if(pageMenus.size() > 4){
					moreNumberIcon.setVisibility(View.VISIBLE);
					moreNumber.setVisibility(View.GONE);
					moreLabel.setText("更多");
				}
			}
		} else {
			if(pageMenus.size() <= 4){
				morePageShown = false;
				if (currentPage != pageIndex) {
					currentPage = pageIndex;
					viewPager.setCurrentItem(currentPage);
				}
			}else{
				showPageSwitchMenu(view);
			}
		}
	}
	/**
	 * Builds the items of the new-record popup. Server menus are used when present; otherwise a
	 * fallback list has splitter rows (parent=true) that group activity types, approval types and
	 * related entities.
	 */
	private void showNewMenu(View view) {
		List<RecordMenu> items = new ArrayList<RecordMenu>();
		if(recordMenus.size() > 0){
			items.addAll(recordMenus);
		}else{
			// Splitter rows carry parent id 0 and the parent flag; the child rows name their group
			// through the parent id "fresh", "approval" or "korrelat".
			items.add(new RecordMenu("freshSplitter","0",true));
			items.add(new RecordMenu(getString(R.string.phone_text), "fresh", false));
			items.add(new RecordMenu(getString(R.string.visit_text), "fresh", false));
			items.add(new RecordMenu(getString(R.string.online), "fresh", false));
			items.add(new RecordMenu(getString(R.string.email), "fresh", false));
			items.add(new RecordMenu(getString(R.string.other_text), "fresh", false));
			items.add(new RecordMenu("approvalSplitter","0",true));
			items.add(new RecordMenu(getString(R.string.home_page_normal_approval), "approval", false));
			items.add(new RecordMenu(getString(R.string.home_page_expense_approval), "approval", false));
			items.add(new RecordMenu(getString(R.string.home_page_quote_approval), "approval", false));
			items.add(new RecordMenu(getString(R.string.home_page_offer_approval), "approval", false));
			items.add(new RecordMenu("otherSplitter","0",true));
			// One item per related entity label, whose entity name openNewRecord later looks up in
			// relateItemsMap.
			for (String relatedEntityName : relateItemsMap.keySet()) {
				items.add(new RecordMenu(relatedEntityName, "korrelat", false));
			}
		}
		QuickActionPopup.showRecordMenu(view.getContext(), view, items, new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clicked view's tag is the item label and is matched against the localized
				// strings. Each activity label maps to a fixed systemTypeCode for
				// queryAndOpenEvent, and only the task entry passes isTask=true.
				if (view.getTag().equals(getString(R.string.phone_text))) {
					queryAndOpenEvent(1, getString(R.string.phone_text), "", false);
				} else if (view.getTag().equals(getString(R.string.visit_text))) {
					queryAndOpenEvent(2, getString(R.string.visit_text), "", false);
				} else if (view.getTag().equals(getString(R.string.task))) {
					queryAndOpenEvent(4, getString(R.string.task), "", true);
				} else if (view.getTag().equals(getString(R.string.other_text))) {
					queryAndOpenEvent(7, getString(R.string.other_text), "", false);
				} else if (view.getTag().equals(getString(R.string.online))) {
					queryAndOpenEvent(8, getString(R.string.online), "", false);
				} else if (view.getTag().equals(getString(R.string.email))) {
					queryAndOpenEvent(9, getString(R.string.email), "", false);
				} else if (view.getTag().equals(getString(R.string.home_page_normal_approval))) {
					// Approval items pass fixed approvalType numbers 1, 5, 6 and 7 to
					// openApprovalPage.
					openApprovalPage(1);
				} else if (view.getTag().equals(getString(R.string.home_page_expense_approval))) {
					openApprovalPage(5);
				} else if (view.getTag().equals(getString(R.string.home_page_quote_approval))) {
					openApprovalPage(6);
				} else if (view.getTag().equals(getString(R.string.home_page_offer_approval))) {
					openApprovalPage(7);
				} else {
					// Server-defined children under "fresh" whose label matches open an event with
					// their own type code and are checked against the task privilege.
					for (RecordMenu recordMenu : recordMenus) {
						if(!recordMenu.isParent() && view.getTag().equals(recordMenu.getMenuLabel()) && ("fresh".equals(recordMenu.getParentId()))){
							queryAndOpenEvent(recordMenu.getEventTypeCode(), recordMenu.getMenuLabel(), "",true);
						}
					}
				}
				
				// Related-entity creation runs after the event chain. Server children under
				// "korrelat" open by menu id, fallback items by relateItemsMap lookup, and entries
				// labelled as the contact itself are skipped.
				if(recordMenus.size() > 0){
					for (RecordMenu recordMenu : recordMenus) {
						if(!recordMenu.isParent()&&"korrelat".equals(recordMenu.getParentId()) && !recordMenu.getMenuLabel().equals(getString(R.string.contact_text))) {
							if (view.getTag().equals(recordMenu.getMenuLabel()))
								openNewRecord(recordMenu.getMenuId());
						}
					}
				}else{
					for (String relatedEntityName : relateItemsMap.keySet()) {
						if (!relatedEntityName.equals(getString(R.string.contact_text))) {
							if (view.getTag().equals(relatedEntityName))
								openNewRecord(relateItemsMap.get(relatedEntityName));
						}
					}
				}
			}
		});
	}
	
	/**
	 * Prefills a new related record. fieldName-value carries the id and the plain fieldName
	 * carries the display name. Example: accountReferenceFieldNames {"Deal": ["acct"]} with
	 * account a1 "Acme" gives {"acct-value": "a1", "acct": "Acme"}.
	 */
	private void openNewRecord(String entityName) {
		Map<String, String> mapData = new HashMap<String, String>();
		if (!"".equals(accountId) && accountId != null && accountReferenceFieldNames.containsKey(entityName))
			for (String fieldName : accountReferenceFieldNames.get(entityName)){
				mapData.put(fieldName + "-value", accountId);
				mapData.put(fieldName, accountName);
			}
		// Contact fields are written after account fields, so a field listed for both ends up
		// holding the contact.
		if (!"".equals(contactId) && contactId != null && referenceFieldNames.containsKey(entityName))
			for (String fieldName : referenceFieldNames.get(entityName)){
				mapData.put(fieldName + "-value", contactId);
				mapData.put(fieldName, contactName);
			}
		
		SerializableMap entityData = new SerializableMap();
		entityData.setMap(mapData);
		
		// Request 9999 with RESULT_OK brings this back through onActivityResult as a work-flow
		// edit, using the objectId and flowStepId the child returns.
		Intent intent = new Intent(this, GenericActivity.class);
		intent.putExtra("entityName", entityName);
		intent.putExtra("relativeId", contactId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("entityData", entityData);
		intent.putExtras(bundle);
		intent.putExtra("pageStatus","NEWPAGE");
		
		startActivityForResult(intent, 9999);
	}
	
	/**
	 * Checks the privilege first: tasks need canCreateTask and other types need canCreateActivity.
	 * It then asks the server for an open to-do. When one exists and the type is not 4, a dialog
	 * offers to finish it; otherwise the new event screen opens directly.
	 */
	private void queryAndOpenEvent(final int eventTypeCode,final String name, final String address,final boolean isTask) {
		// Without the privilege no request is sent and a toast is shown.
		if((canCreateActivity&&!isTask)||(isTask&&canCreateTask)){			
			RequestParams params = new RequestParams();
			params.put("accountId", contactId);
			params.put("userId", WiseApplication.getCompanyId());
			HttpUtils.post("mobileApp/queryToDoEvent", params, new TextResponseHandler() {
				@Override
				public void onSuccess(String content) {
					Log.i("TAG", content);
					if (JsonUtils.isError(content)) {
						Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
					}else{
						Gson gson = new Gson();
						Type type = new TypeToken<Map<String,String>>(){}.getType();
						Map<String, String> objMap = gson.fromJson(content, type);
						// An empty or missing activityId means there is no pending to-do, so the
						// new event screen opens at once.
						final String activityId = objMap.get("activityId");

						// Type 4 never triggers the prompt, so creating a task always goes
						// straight to the event screen.
						if (!TextUtils.isEmpty(activityId) && eventTypeCode != 4) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ContactHomePageActivity.this);
							builder.setTitle("提示");
							builder.setMessage("检测到您在该客户下有待办记录，是否结束该条待办记录？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent editIntent = new Intent(ContactHomePageActivity.this, EventEditActivity.class);
									editIntent.putExtra("activityId", activityId);
									// finished "0" and isHomePager are flags for the edit screen.
									// This path is started without a request code, so nothing is
									// refreshed when it returns.
									editIntent.putExtra("finished", "0");
									editIntent.putExtra("isHomePager", true);
									startActivity(editIntent);
								}
							});
							builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The neutral button skips the pending to-do and opens the new
									// event screen with the same extras as the direct path.
									Intent intent = new Intent(ContactHomePageActivity.this, EventActivity.class);
									intent.putExtra("systemTypeCode", eventTypeCode);
									intent.putExtra("pageTransParam", "homePage");
									intent.putExtra("accountId", accountId);
									intent.putExtra("contactId", contactId);
									intent.putExtra("accountName",accountName);
									intent.putExtra("contactName",contactName);
									intent.putExtra("menuLabel", name);
									if (address != "") 
										intent.putExtra("address", address);
									// The event type code doubles as the request code.
									// onActivityResult keys on result code 1010 and the returned
									// systemTypeCode, not on this request code.
									startActivityForResult(intent, eventTypeCode);
									ActivityTransitions.enter(ContactHomePageActivity.this);
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
								Intent intent = new Intent(ContactHomePageActivity.this, EventActivity.class);
								intent.putExtra("systemTypeCode", eventTypeCode);
								intent.putExtra("pageTransParam", "homePage");
								intent.putExtra("accountId", accountId);
								intent.putExtra("contactId", contactId);
								intent.putExtra("accountName",accountName);
								intent.putExtra("contactName",contactName);
								intent.putExtra("menuLabel", name);
								if (address != "") 
									intent.putExtra("address", address);
								startActivityForResult(intent, eventTypeCode);
								ActivityTransitions.enter(ContactHomePageActivity.this);
						}
					}
				}
			});
		}else{
			ToastUtils.show(this, R.string.no_privileges);
		}
	}
	/**
	 * Opens a new approval of the given type after the privilege check. The type number is also
	 * the request code, and result code 4010 refreshes the Approval page.
	 */
	private void openApprovalPage(int optionItem) {
		if(canCreateApproval){
			Intent intent = new Intent(this, NewApprovalActivity.class);
			intent.putExtra("approvalType", optionItem);
			intent.putExtra("pageTransParam", "homePage");
			intent.putExtra("accountId", accountId);
			intent.putExtra("contactId", contactId);
			intent.putExtra("accountName",accountName);
			intent.putExtra("contactName",contactName);
			startActivityForResult(intent, optionItem);
			ActivityTransitions.enter(this);
		}else{
			ToastUtils.show(this, R.string.no_privileges);
		}
	}

	/**
	 * Builds the top more popup list on each open: optional comment plus separator, edit, delete,
	 * separator, then assign and share when permitted. Item clicks compare the label text, not the
	 * position, to pick the action.
	 */
	private void showMoreMenu(View v) {
		moreMenuItems = new ArrayList<String>();
		if (useComment) {
			moreMenuItems.add(getString(R.string.comment));
			moreMenuItems.add("------");
		}
		moreMenuItems.add(getString(R.string.edit_record));
		moreMenuItems.add(getString(R.string.event_view_graph_activity_edit_delete));
		// Both items were just added, so the separator is always appended here.
		if(!(moreMenuItems.contains(getString(R.string.edit_record))) && !(moreMenuItems.contains(getString(R.string.event_view_graph_activity_edit_delete)))){
		}else{
			moreMenuItems.add("------");
		}
		// Assign and share appear only with the matching contact privilege; the click handler
		// checks the flag again before acting.
		if(canAssignContact){
			moreMenuItems.add(getString(R.string.home_page_distribution));
		}
		if(canShareContact){
			moreMenuItems.add(getString(R.string.home_page_share_to_other));
		}
		
		QuickActionPopup.show(v.getContext(), v, moreMenuItems, null,  new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes moreMenuItems, which is the list shown, so labels and
				// actions stay aligned even when optional items are left out.
				String item = moreMenuItems.get(position);
				if(item.equals(getString(R.string.contact_page_goto_account))){
					if(accountId != null  && !"".equals(accountId) ){
						Intent intent = new Intent(ContactHomePageActivity.this, AccountHomePageActivity.class);
						intent.putExtra("accountId", accountId);
						intent.putExtra("accountName",accountName);
						intent.putExtra("pageStatus","READONLYPAGE");
						startActivity(intent);
					}else{
						ToastUtils.show(ContactHomePageActivity.this, "没有所属客户");
					}
				}
				// Editing uses request 2070; onActivityResult then restarts the page and reloads
				// the work flow.
				if(item.equals(getString(R.string.edit_record))){
					if(canWriteContact){
						Intent intent = new Intent(ContactHomePageActivity.this, ContactDetailActivity.class);
						intent.putExtra("pageStatus", "EDITPAGE");
						intent.putExtra("contactId", contactId);
						intent.putExtra("pageEdit", "contactPageEdit");
						startActivityForResult(intent, 2070);
					}else{
						ToastUtils.show(ContactHomePageActivity.this, R.string.no_privileges);
					}
				}
				if(item.equals(getString(R.string.event_view_graph_activity_edit_delete))){
					if(canDeleteContact){
						confirmDelete();
					}else{
						ToastUtils.show(ContactHomePageActivity.this, R.string.no_privileges);
					}
				}
				// Assign uses request 2030 and sets isAssignRelated, while share uses 2220.
				// onActivityResult reads the chosen user ids and calls assignRecord or
				// shareRecord.
				if (item.equals(getString(R.string.home_page_distribution))) {
					if(canAssignContact){						
						Intent intent = new Intent(ContactHomePageActivity.this, AssignAndShareInitDataActivity.class);
						intent.putExtra("entityName", contactEntityName);
						// 用来区分是分配还是共享，因为二者传递的参数不同。
						intent.putExtra("isAssignRelated", true);
						startActivityForResult(intent, 2030);
					}else{
						ToastUtils.show(ContactHomePageActivity.this, R.string.no_privileges);
					}
				} else if (item.equals(getString(R.string.home_page_share_to_other))) {
					if(canShareContact){						
						Intent intent = new Intent(ContactHomePageActivity.this, AssignAndShareInitDataActivity.class);
						intent.putExtra("entityName", contactEntityName);
						startActivityForResult(intent, 2220);
					}else{
						ToastUtils.show(ContactHomePageActivity.this, R.string.no_privileges);
					}
				}else  if(item.equals(getString(R.string.comment))){//查看点评
					Intent intent = new Intent(ContactHomePageActivity.this,GenericCommentActivity.class);
					intent.putExtra("objectId", contactId);
					intent.putExtra("entityName", contactEntityName);
					intent.putExtra("replyId","");
					intent.putExtra("noComment","no");
					intent.putExtra("shareFlag", canShareContact);
					startActivity(intent);
					// 设置打开页面动画效果
					ActivityTransitions.enter(ContactHomePageActivity.this);
				} 
			}
		});
	}
	
	/**
	 * The branches are checked in order and the first match wins. Result code 1010 comes first for
	 * any request code, then the specific request and result pairs. Example: the event screen
	 * returns 1010 with systemTypeCode 8, which goes to handleResultPage("eventList", "Activity")
	 * and rebuilds the Activity tab.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == 1010) {// 1010-> activity 成功的code
			int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
			// Types 1, 2, 7, 8 and 9 map to the Activity page and 4 to the Task page. Any other
			// type, including a missing one (-1), restarts the whole page.
			if (systemTypeCode != -1	&& (systemTypeCode == 1 || systemTypeCode == 2 || systemTypeCode == 7 || systemTypeCode == 8 || systemTypeCode == 9)) {
				handleResultPage("eventList",activityEntityName);
			}else if(systemTypeCode != -1&&systemTypeCode == 4){
				handleResultPage("", "Task");
			}else{
				handleResultPage("", "info");
			}
		} else if(requestCode == 2030 && resultCode == RESULT_OK){
			String owningUser = data.getStringExtra("ids");
			
			boolean sendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			String relationAssignEntities = data.getStringExtra("relationAssignEntities");
			// An empty ids string means no user was chosen, so no request is sent.
			if(owningUser.length()>0)
				assignRecord(owningUser,sendMessage,relationShareEntities,relationAssignEntities);
		}else if(requestCode == 2220 && resultCode == RESULT_OK){
			String owningUser = data.getStringExtra("ids");
			boolean sendMessage = data.getBooleanExtra("hasSendMessage", false);
			String relationShareEntities = data.getStringExtra("relationShareEntities");
			if(owningUser.length()>0)
				shareRecord(owningUser,sendMessage,relationShareEntities);
		}else if(requestCode == 2070){
			handleResultPage("", "info");
			loadWorkFlow();
		}else if(resultCode == 4010 ){
			handleResultPage("", "Approval");
		}else if(resultCode == 3107){
			handleResultPage("", data.getStringExtra("entityName"));
			loadWorkFlow();
		}else if(resultCode == 4020){
			handleResultPage("", "Account");
			loadWorkFlow();
		} else if(requestCode == 3110 && resultCode == RESULT_OK) {
			auditResultLayout.removeAllViews();
			loadAuditFlow();
		}  else if(requestCode == 9999 && resultCode == RESULT_OK) {
			String objectId = data.getStringExtra("objectId");
			String flowStepId = data.getStringExtra("flowStepId");
			String entityName = data.getStringExtra("flowEntityName");
			openEditPage(entityName, objectId, flowStepId);
		} else if(requestCode == 9998 || requestCode == 9997 || requestCode == 9996) {
			loadWorkFlow();
		}
	}

	/**
	 * 处理编辑、新建页面返回之后显示的内容
	 * @param eventType
	 * @param menuName
	 */
	private void handleResultPage(String eventType, String menuName) {
		// "info" restarts the activity with the same ids to reload everything. Any other name
		// rebuilds only the page that shows that menu.
		if(!"info".equals(menuName)){
			
			// Slot -1 means the menu is not a page of this record, and no page is changed.
			int pageIndex = -1;
			List<String> moreMenuNames = new ArrayList<String>();
			Map<String, String> menuLabels = new HashMap<String, String>();
			for (Menu menu : pageMenus) {
				menuLabels.put(menu.getMenuName(), menu.getMenuLabel());
				if (!selectedMenuNames.contains(menu.getMenuName())) {
					moreMenuNames.add(menu.getMenuName());
				}
			}
			// Menus on tabs 1 to 3 map to their index plus one, and every other page menu maps to
			// slot 4. Example: selectedMenuNames [Activity, Task, Approval] with menuName Task
			// gives slot 2.
			if(selectedMenuNames.contains(menuName)){ //显示在list
				pageIndex = selectedMenuNames.indexOf(menuName)+1;
			}else if(moreMenuNames.contains(menuName)){ //显示在更多
				pageIndex = 4;
			}
			if(pageIndex != -1){				
				setPageContent(menuName,menuLabels,pageIndex);
			}
		}else{
			// The new instance is started before finish so the page is replaced, not just closed;
			// the back stack holds only the fresh copy.
			Intent intent = new Intent(this,ContactHomePageActivity.class);
			intent.putExtra("accountId", accountId);
			intent.putExtra("accountName",accountName);
			intent.putExtra("contactId", contactId);
			intent.putExtra("contactName", contactName);
			startActivity(intent);
			finish();
		}
	}

	private void setPageContent(String menuName,Map<String, String> menuLabels,int pageIndex) {
		// Uses the same builder choice as the first load, but synchronously, and stores the page
		// in the field for the target slot.
		if(activityEntityName.equals(menuName)){
			if(pageIndex == 4){
				fourthPageView = buildActivityPage(menuName);
			}else if(pageIndex == 3){
				thirdPageView = buildActivityPage(menuName);
			}else if(pageIndex == 2){
				secondPageView = buildActivityPage(menuName);
			}else if(pageIndex == 1){
				firstPageView = buildActivityPage(menuName);
			}
		}else if("Task".equals(menuName)){
			if(pageIndex == 4){
				fourthPageView = buildTaskPage(menuName);
			}else if(pageIndex == 3){
				thirdPageView = buildTaskPage(menuName);
			}else if(pageIndex == 2){
				secondPageView = buildTaskPage(menuName);
			}else if(pageIndex == 1){
				firstPageView = buildTaskPage(menuName);
			}
		}else if("Approval".equals(menuName)){
			if(pageIndex == 4){
				fourthPageView = buildApprovalPage(menuName);
			}else if(pageIndex == 3){
				thirdPageView = buildApprovalPage(menuName);
			}else if(pageIndex == 2){
				secondPageView = buildApprovalPage(menuName);
			}else if(pageIndex == 1){
				firstPageView = buildApprovalPage(menuName);
			}
		}else if("Attachment".equals(menuName)){
			if(pageIndex == 4){
				fourthPageView = buildAuditFlowPage(menuName);
			}else if(pageIndex == 3){
				thirdPageView = buildAuditFlowPage(menuName);
			}else if(pageIndex == 2){
				secondPageView = buildAuditFlowPage(menuName);
			}else if(pageIndex == 1){
				firstPageView = buildAuditFlowPage(menuName);
			}
		}else if("Account".equals(menuName)){
			if(pageIndex == 4){
				fourthPageView = buildAccountPage();
			}else if(pageIndex == 3){
				thirdPageView = buildAccountPage();
			}else if(pageIndex == 2){
				secondPageView = buildAccountPage();
			}else if(pageIndex == 1){
				firstPageView = buildAccountPage();
			}
		}else if("ProgressAxis".equals(menuName)) {
			if(pageIndex == 4){
				fourthPageView = buildProgressAxisPage(menuName);
			}else if(pageIndex == 3){
				thirdPageView = buildProgressAxisPage(menuName);
			}else if(pageIndex == 2){
				secondPageView = buildProgressAxisPage(menuName);
			}else if(pageIndex == 1){
				firstPageView = buildProgressAxisPage(menuName);
			}
		} else{
			if(pageIndex == 4){
				fourthPageView = buildDynamicPage(menuName);
			}else if(pageIndex == 3){
				thirdPageView = buildDynamicPage(menuName);
			}else if(pageIndex == 2){
				secondPageView = buildDynamicPage(menuName);
			}else if(pageIndex == 1){
				firstPageView = buildDynamicPage(menuName);
			}
		}
		// Removing then inserting at the same index keeps pageViews the same size. The slot must
		// already exist, which holds for any slot from 1 up to the number of menus built.
		pageViews.remove(pageIndex);
		// Slot 4 sets morePageShown so tab 4 may show this menu's count. Each slot also records
		// its tag for counters, installs a new adapter and relabels its tab.
		if(pageIndex == 4){
			morePageShown = true;
			pageViewTypes.put(menuName, "fourPageView");
			pageViews.add(pageIndex, fourthPageView);
			viewPager.setAdapter(new CustomizedPageAdapter(pageViews));
			moreLabel.setText(menuLabels.get(menuName));
		}else if(pageIndex == 3){
			pageViewTypes.put(menuName, "threePageView");
			pageViews.add(pageIndex, thirdPageView);
			viewPager.setAdapter(new CustomizedPageAdapter(pageViews));
			fileLabel.setText(menuLabels.get(menuName));
		}else if(pageIndex == 2){
			pageViewTypes.put(menuName, "twoPageView");
			pageViews.add(pageIndex, secondPageView);
			viewPager.setAdapter(new CustomizedPageAdapter(pageViews));
			contactsLabel.setText(menuLabels.get(menuName));
		}else if(pageIndex == 1){
			pageViewTypes.put(menuName, "onePageView");
			pageViews.add(pageIndex, firstPageView);
			viewPager.setAdapter(new CustomizedPageAdapter(pageViews));
			activitiesLabel.setText(menuLabels.get(menuName));
		}
		// The rebuilt page is brought on screen.
		viewPager.setCurrentItem(pageIndex);
	}
	
	/**
	 * Closes the page; the View parameter matches the signature of layout onClick handlers.
	 */
	public void back(View view) {
		finish();
	}
	
	/**
	 * Releases the emoji manager before the superclass teardown and unregisters from EventBus
	 * afterwards.
	 */
	@Override
	protected void onDestroy() {
		EmojiManager.getInstance().release(this);
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus calls methods named onEventMainThread on the main thread. Events are ignored while
	 * the activity is paused.
	 */
	public void onEventMainThread(CustomizableHomeNumber customizableHomeNumber) {
		if(resumed) {
			String entityName = customizableHomeNumber.getEntityName();
			// When the event's menu is on page 4, its name is passed so tab 4 shows that menu's
			// count; otherwise null makes tab 4 use pageMenus[3]'s count.
			if(pageViewTypes.get(entityName).equals("fourPageView")) {
				queryRecordCounts(pageMenus, entityName, customizableHomeNumber);
			} else {
				queryRecordCounts(pageMenus, null,customizableHomeNumber);
			}
		}
	}

	/**
	 * Fallback used when the count query fails: it writes the event's own number to whichever tab
	 * pageViewTypes assigns to the event's menu.
	 */
	private void updateCounter(CustomizableHomeNumber customizableHomeNumber) {
		String entityName = customizableHomeNumber.getEntityName();
		if(pageViewTypes.get(entityName).equals("onePageView")) {
			setCountText(activitiesNumber, customizableHomeNumber.getDataNum());
		} else if(pageViewTypes.get(entityName).equals("twoPageView")) {
			setCountText(contactsNumber, customizableHomeNumber.getDataNum());
		} else if(pageViewTypes.get(entityName).equals("threePageView")) {
			setCountText(fileNumber, customizableHomeNumber.getDataNum());
		} else if(pageViewTypes.get(entityName).equals("fourPageView")) {
			// Tab 4 shows a number only when there are four menus or fewer, or when a picked menu
			// is displayed there; otherwise the icon stays.
			if(pageMenus.size() <= 4){
				moreNumberIcon.setVisibility(View.GONE);
				moreNumber.setVisibility(View.VISIBLE);
				moreNumber.setText("" + customizableHomeNumber.getDataNum());
			} else {
				if(morePageShown) {
					moreNumberIcon.setVisibility(View.GONE);
					moreNumber.setVisibility(View.VISIBLE);
					moreNumber.setText("" + customizableHomeNumber.getDataNum());
				} 
			}
		}
	}
	
	/**
	 * The pageMenus parameter shadows the field, but both call sites pass the field, so the names
	 * sent and the tab mapping use the same list.
	 */
	private void queryRecordCounts(final List<Menu> pageMenus,final String showMenu,final CustomizableHomeNumber customizableHomeNumber) {
		// Joins menu names with commas and no trailing comma: [Activity, Task] gives
		// "Activity,Task".
		StringBuffer buf = new StringBuffer();
		int count = 0;
		for (Menu menu : pageMenus) { 
			if(count > 0) {
				buf.append(",");
			}
			buf.append(menu.getMenuName());
			count++;
		}
		RequestParams params = new RequestParams();
		params.put("id", contactId);
		params.put("recordCounts", buf.toString());
		// The reply maps each menu name to a count. Each key is compared with the first four menus
		// in order, and the first match decides which tab's number it sets.
		HttpUtils.post("mobileApp/queryRecordCount",params, new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				LogUtils.log("queryRecordCount", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Map<String, Integer> counts = JsonUtils.fromJson(content, new TypeToken<Map<String, Integer>>(){});
					int menuCount = ContactHomePageActivity.this.pageMenus.size();
					Iterator<String> it = counts.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						if(menuCount >= 1 && key.equals(pageMenus.get(0).getMenuName())){
							setCountText(activitiesNumber, counts.get(key));
						} else if(menuCount >= 2 && key.equals(pageMenus.get(1).getMenuName())) {
							setCountText(contactsNumber,counts.get(key));
						} else if(menuCount >= 3 && key.equals(pageMenus.get(2).getMenuName())) {
							setCountText(fileNumber,counts.get(key));
						} else if(menuCount >= 4 && key.equals(pageMenus.get(3).getMenuName())) {
							int moreCount = counts.get(key);
							// A non-empty showMenu makes tab 4 show the count of the menu actually
							// displayed there instead of pageMenus[3]'s count.
							if(showMenu != null && !"".equals(showMenu) ){
								moreCount = counts.get(showMenu);
							}
							// With exactly four menus the number always replaces the icon; with
							// more, only after a menu has been picked for page 4.
							if(menuCount == 4){
								moreNumberIcon.setVisibility(View.GONE);
								moreNumber.setVisibility(View.VISIBLE);
								moreNumber.setText(moreCount + "");
							} else { //大于4个三级菜单可以切换
								if(morePageShown) {
									moreNumberIcon.setVisibility(View.GONE);
									moreNumber.setVisibility(View.VISIBLE);
									moreNumber.setText(moreCount + "");
								}
							}
						}
					}
				}
			}
			
			// On network failure, the event's own count is used through updateCounter.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				updateCounter(customizableHomeNumber);
			}
		});
		
	}
	
	/**
	 * Clearing resumed stops count events from updating tabs while another screen is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	/**
	 * Returning to the page rebuilds the page named by lastMenuName in the current slot, so its
	 * list reflects changes made elsewhere.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// currentPage starts at 0, so the first onResume, before the menus exist, never reaches
		// the loop over pageMenus.
		if(currentPage > 0 && !TextUtils.isEmpty(lastMenuName)) {
			for (Menu menu : pageMenus) {
				if(lastMenuName.equals(menu.getMenuName())) {
					switchToMenuPage(menu, lastMenuName);
					break;
				}
			}
			
		}
		
	}

	/**
	 * The count goes through string concatenation because setText with a bare int would be taken
	 * as a string resource id.
	 */
	private void setCountText(TextView numberText, int count) {
		numberText.setText(""+count);
	}
	
	/**
	 * Opens the contact editor without a request code, so nothing is refreshed when it returns.
	 */
	public void edit(View view) {
		Intent intent = new Intent(this,ContactDetailActivity.class);
		intent.putExtra("pageStatus","EDITPAGE");
		intent.putExtra("contactId", contactId);
		startActivity(intent);
	}
	
	//删除联系人提示
	private void confirmDelete() {
		// Only the dialog's positive action sends the delete request.
		DialogUtils.createConfirmDialog(this, "确定要删除当前联系人？", null, new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteContact();
			}
		}).show();
	}
	
	/**
	 * Sends the contact id, entity, new owner ids, the message flag and the related entities to
	 * reassign. On success, the layout error toasts are muted and menus, layout, pages and all
	 * three privilege sets are loaded again.
	 */
	private void assignRecord(String owningUser,boolean sendMessage,String relationShareEntities,String relationAssignEntities){
		RequestParams params = new RequestParams();
		params.put("ids", contactId);
		params.put("entity", contactEntityName);
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(sendMessage));
		params.put("relationAssignEntities", relationAssignEntities);
		HttpUtils.post("mobileApp/assign", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.info("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.no_assign_permissions), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.current_contact_assign_success), Toast.LENGTH_SHORT).show();
					// The flag must be set before refreshAll so errors from the reloaded layouts
					// stay silent until a new view arrives.
					layoutNeedsRefresh = true;
					refreshAll();
				}
			}
		});
	}
	/**
	 * Shares the contact with the chosen users. A successful share only shows a toast; no page is
	 * reloaded.
	 */
	private void shareRecord(String owningUser,boolean sendMessage,String relationShareEntities){
		RequestParams params = new RequestParams();
		params.put("ids", contactId);
		params.put("entity", contactEntityName);
		params.put("owningUser", owningUser);
		params.put("sendMessage", Boolean.valueOf(sendMessage));
		params.put("relationShareEntities", relationShareEntities);
		HttpUtils.post("mobileApp/shareRecord", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.info("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ContactHomePageActivity.this, "共享记录成功", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * Deletes this contact by id. On success it returns result code 2013 to the caller and closes
	 * through onBackPressed.
	 */
	private void deleteContact() {
		RequestParams params = new RequestParams();
		params.put("entityId", contactId);
		HttpUtils.post("mobileApp/delete", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.info("AsyncHttpClient", content);
				if (JsonUtils.isError(content)) {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ContactHomePageActivity.this, getString(R.string.current_contact_delete_success), Toast.LENGTH_SHORT).show();
					Intent i = new Intent();
					// The result is set before onBackPressed closes the activity, so the caller
					// receives 2013.
					ContactHomePageActivity.this.setResult(2013, i);
					onBackPressed();
					ActivityTransitions.exit(ContactHomePageActivity.this);
				}
			}
		});
	}

	/**
	 * Both refresh types forward to fileEventPage, the list built by buildActivityPage.
	 */
	@Override
	public void onRefresh() {
		if (refreshType.equals("fileList")) {
			fileEventPage.onRefresh();
		} else if(refreshType.equals("eventList")){	
			fileEventPage.onRefresh();
		}
	}

	/**
	 * Load-more uses the same refreshType routing as onRefresh.
	 */
	@Override
	public void onLoadMore() {
		if(refreshType.equals("fileList")){
			fileEventPage.onLoadMore();
		}else if(refreshType.equals("eventList")){
			fileEventPage.onLoadMore();
		}
	}
	/**
	 * Lists the labels of every page menu not on tabs 1 to 3, which includes pageMenus[3]. A
	 * picked label is matched back by label, so of two menus sharing a label, the first in
	 * pageMenus is opened.
	 */
	private void showPageSwitchMenu(View v) {

		pageSwitchLabels = new ArrayList<String>();
		for (Menu menu : pageMenus) {
			if(!selectedMenuNames.contains(menu.getMenuName())){
				pageSwitchLabels.add(menu.getMenuLabel());
			}
		}
		QuickActionPopup.show(v.getContext(), v, pageSwitchLabels, null,  new ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String label = pageSwitchLabels.get(position);
				// currentPage is set to 4 before switchToMenuPage, because that method writes the
				// new page into the currentPage slot.
				currentPage = 4;
				for (Menu menu : pageMenus) {
					if (label.equals(menu.getMenuLabel())) {
						lastMenuName = menu.getMenuName();
						switchToMenuPage(menu, lastMenuName);
						break;
					}
				}
			}
		});
	}

	/**
	 * Builds a fresh page for the menu named by menuType and stores it in fourthPageView whatever
	 * the slot. It records the slot tag, swaps the page into pageViews[currentPage], installs a
	 * new adapter and shows that slot.
	 */
	private void switchToMenuPage(Menu menu, String menuType) {
		if(accountEntityName.equals(menuType)) {
			fourthPageView = buildAccountPage();
		} else if(activityEntityName.equals(menuType)) {
			fourthPageView = buildActivityPage(menu.getMenuName());
		} else if("Task".equals(menuType)) {
			fourthPageView = buildTaskPage(menu.getMenuName());
		} else if("Approval".equals(menuType)) {
			fourthPageView = buildApprovalPage(menu.getMenuName());
		} else if ("Attachment".equals(menuType)) {
			fourthPageView = buildAuditFlowPage(menu.getMenuName());
		} else if("ProgressAxis".equals(menuType)) {
			fourthPageView = buildProgressAxisPage(menu.getMenuName());
		} else {
			fourthPageView = buildDynamicPage(menu.getMenuName());
		}
		// Slot 0 has no case, so no tag is recorded for it; callers reach this only with
		// currentPage above 0.
		switch(currentPage) {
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
		} 
		// Setting morePageShown lets count updates show a number on tab 4 for the menu now
		// displayed.
		morePageShown = true;
		pageViews.remove(currentPage);
		pageViews.add(currentPage, fourthPageView);
		viewPager.setAdapter(new CustomizedPageAdapter(pageViews));
		if(currentPage == 4){
			moreLabel.setText(menu.getMenuLabel());
		}
		viewPager.setCurrentItem(currentPage);
	}
	
	/**
	 * Starts again from loadCustomMenu, which rebuilds menus, layout and pages, and requests all
	 * three privilege sets again.
	 */
	private void refreshAll() {
		loadCustomMenu();
		loadContactPrivileges();
		loadActivityPrivileges();
		loadApprovalPrivileges();
	}
	
	/**
	 * Fetches the audit history. The raw reply is kept for onAuditFlowClick, a strip view is built
	 * from the last history entry, or a default view when there is none, and the strip is shown
	 * only when a view was built.
	 */
	private void loadAuditFlow() {
		RequestParams params = new RequestParams();
		params.put("id", contactId);
		HttpUtils.post("mobileAudit/getAuditHistories",  params,  new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					try {
						// Stored before parsing, so a click finds the latest reply even if
						// building the view fails afterwards.
						auditFlowResponse = content;
						JSONObject data = new JSONObject(content);
						List<JSONObject> recordHistories = JsonUtils.toJsonObjectList(data.getJSONArray("histories"));
						// The last entry in histories is taken as the current state of the audit.
						if(recordHistories != null && recordHistories.size() > 0) {
							JSONObject lastHistory = recordHistories.get(recordHistories.size() - 1);
							View view = buildAuditFlowView(lastHistory,data);
							if(view != null) {								
								auditFlowLayout.setVisibility(View.VISIBLE);
								auditFlowMarquee.setViewMargin(1);
								auditFlowMarquee.addMarqueeView(view);
							}
						} else {
							// With no history, the view is built from nulls, which gives the
							// not-yet-submitted display.
							View view = buildAuditFlowView(null,null);
							if(view != null) {								
								auditFlowLayout.setVisibility(View.VISIBLE);
								auditFlowMarquee.setViewMargin(1);
								auditFlowMarquee.addMarqueeView(view);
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
	 * Turns the latest history entry into a one-line strip. It shows the previous auditor and
	 * state plus the next step when one is pending, otherwise only the record's final or
	 * unsubmitted state. Any exception is printed and the view built so far, possibly null, is
	 * returned.
	 */
	private View buildAuditFlowView(JSONObject lastHistory,JSONObject data) {
		// Defaults to 4 so a record with no history shows the not-yet-submitted display.
		int recordCurrState = 4;
		String previousAuditerName = "";
		String nextAuditersName = "";
		RelativeLayout.LayoutParams params = null;
		View view = null;
		try {
			if(lastHistory != null && data != null) {
				recordCurrState = data.getInt("recordCurrState");
				if(!lastHistory.isNull("auditer")) {
					previousAuditerName = lastHistory.getJSONObject("auditer").getString("userName");
				}
				// Next auditor names are joined with commas and the trailing one is cut off: users
				// u1 and u2 give "u1,u2," and then "u1,u2".
				if(!lastHistory.isNull("nextAuditers")){					
					List<JSONObject> nextAuditers = JsonUtils.toJsonObjectList(lastHistory.getJSONArray("nextAuditers"));
					for (JSONObject jsonObject : nextAuditers) {
						nextAuditersName += jsonObject.get("userName") + ",";
					}
					if (nextAuditersName.length() > 0) {
						nextAuditersName = nextAuditersName.substring(0, nextAuditersName.length() - 1);
					}
				}
			}
			// auditResultLayout is replaced by the container of each newly built view, so later
			// clears act on the newest strip.
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			view = LayoutInflater.from(this).inflate(R.layout.custom_audit_flow_result_layout, null);
			auditResultLayout = (LinearLayout) view.findViewById(R.id.custom_audit_flow_result_layout);
			LinearLayout previousStepLayout = (LinearLayout)view.findViewById(R.id.custom_audit_flow_previous_step_layout);
			TextView previousStepText = (TextView)view.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
			TextView previousStepAuditersName = (TextView)view.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
			TextView previousStepState = (TextView)view.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
			TextView flowStepName = (TextView)view.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
			TextView auditersName = (TextView)view.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
			TextView nextStepState = (TextView)view.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
			TextView textOne = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_one_text);
			TextView textTwo = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_two_text);
			
			// Limits the step and auditor names to 60 and 70 dp so the strip stays on one line.
			flowStepName.setMaxWidth(DensityUtils.dipToPx(this, 60.0F));
			auditersName.setMaxWidth(DensityUtils.dipToPx(this, 70.0F));
			// The two-part display needs a record state of 0, 1, -2 or 3 and at least one next
			// auditor; every other combination falls to the single-status branch.
			if((recordCurrState == 0 || recordCurrState == 1 || recordCurrState == -2 || recordCurrState == 3) && (nextAuditersName != null && !"".equals(nextAuditersName))) {
				auditFlowVisible = true;
				previousStepLayout.setVisibility(View.VISIBLE);
				previousStepAuditersName.setText(previousAuditerName);
				setAuditStateBackground(lastHistory.getInt("auditState"),previousStepState);
				previousStepState.setText(lastHistory.getString("auditStateLabel"));
				flowStepName.setText(lastHistory.getString("nextStepName"));
				auditersName.setText(nextAuditersName);
				nextStepState.setText("待审核");
			} else {
				// The single-status branch hides the previous step and the step name and changes
				// the joining text to " 由 ".
				auditFlowVisible = false;
				previousStepLayout.setVisibility(View.GONE);
				flowStepName.setVisibility(View.GONE);
				textOne.setVisibility(View.GONE);
				textTwo.setText(" 由 ");
				// State 4 shows the owning-user text with the waiting-to-submit background; other
				// states show the previous auditor with the last entry's state and label.
				if(recordCurrState == 4) {
					auditersName.setText("所属用户");
					nextStepState.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
					nextStepState.setText("待提交");
				} else {
					auditersName.setText(previousAuditerName);
					setAuditStateBackground(lastHistory.getInt("auditState"),nextStepState);
					nextStepState.setText(lastHistory.getString("auditStateLabel"));
				}
			}
			view.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Picks the background for an audit state. A state not listed keeps its current background,
	 * while padding of 2 dp, converted to pixels, is applied in every case.
	 */
	private void setAuditStateBackground(int auditState, TextView textView) {
		switch (auditState) {
		case -2://待审批
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
			break;
		case -1://驳回
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
			break;
		case 0://提交
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
			break;
		case 1://同意
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
			break;
		case 2://撤销
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
			break;
		case 3:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
			break;
		case 4://待提交
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
			break;
		case 5:
			textView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		}
		int padding = DensityUtils.dipToPx(this, 2.0F);
		textView.setPadding(padding, padding, padding, padding);
	}
	
	/**
	 * Not yet submitted means state 4, or no state, no step and no first history entry; in that
	 * case the user picks a flow to submit. Otherwise the history screen opens with request 3110,
	 * and an OK result reloads the strip.
	 */
	private void onAuditFlowClick(View view) {
		try {
			JSONObject data = new JSONObject(auditFlowResponse);
			JSONArray histories = data.getJSONArray("histories");
			// isNull is checked before getInt so a null state goes to the second test and does not
			// throw.
			if((!data.isNull("recordCurrState") && data.getInt("recordCurrState") == 4) 
					|| (data.isNull("recordCurrState") && data.isNull("recordCurrStep") && (histories.isNull(0) || histories.length() < 0))){
				loadAuditFlowOptions(view);
			} else {
				Intent intent = new Intent(this, GenericAuditFlowListActivity.class);
				intent.putExtra("recordId", contactId);
				intent.putExtra("entityName", contactEntityName);
				intent.putExtra("auditFlowResponse", auditFlowResponse);
				startActivityForResult(intent, 3110);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the flows that can be used for this record as a map from flow id to name, shows the
	 * names in a popup and submits the one picked.
	 */
	private void loadAuditFlowOptions(final View view) {
		RequestParams params = new RequestParams();
		params.put("entity", contactEntityName);
		params.put("recordId", contactId);
		HttpUtils.post("mobileAudit/getAutitFlows",  params,  new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					approvalFlowMap = JsonUtils.fromJson(content, new TypeToken<HashMap<String,String>>(){});
					if(approvalFlowMap != null && approvalFlowMap.size() >= 0) {
						approvalOptionNames = new ArrayList<String>();
						// Names are added in key iteration order, the same order the popup shows
						// them.
						for (Iterator<String> iterator = approvalFlowMap.keySet().iterator(); iterator.hasNext();) {
							String flowId = iterator.next();
							approvalOptionNames.add(approvalFlowMap.get(flowId));
						}
						QuickActionPopup.show(view.getContext(), view, approvalOptionNames,"请选择审核流程",new ItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The name is matched back to its id by scanning the map; if two
								// flows share a name, the id from the last match is the one sent.
								String flowName = approvalOptionNames.get(position);
								RequestParams params = new RequestParams();
								params.put("recordId", contactId);
								for (Iterator<String> iterator = approvalFlowMap.keySet().iterator(); iterator.hasNext();) {
									String flowId = iterator.next();
									if(flowName.equals(approvalFlowMap.get(flowId))) {
										params.put("flowId", flowId);
									}
								}
								submitAuditFlow(params);
							}
						});
					} else {
						ToastUtils.show(ContactHomePageActivity.this, "未获取到可使用的审核流程");
					}
				}
			} 
		});
	}
	/**
	 * Submits the record to the chosen flow. On success the strip is cleared and the history
	 * loaded again, so the new state shows.
	 */
	private void submitAuditFlow(RequestParams params) {
		HttpUtils.post("mobileAudit/submit",  params,  new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					ToastUtils.show(ContactHomePageActivity.this, "审核流程提交成功");
					auditResultLayout.removeAllViews();
					loadAuditFlow();
				}
			} 
		});
	}
	
	/**
	 * Stays null when the request fails or the server returns an error, and loadCustomMenu then
	 * adds no progress axis tab.
	 */
	private ProgressAxisBean progressAxisBean;
	/**
	 * Runs first in the load chain; both of its callbacks continue the chain by calling
	 * loadCustomMenu.
	 */
	private void loadProgressAxis(){
		RequestParams params = new RequestParams();
		params.put("id", contactId);
		HttpUtils.post("mobileProgressAxis/getProgressAxis",  params,  new TextResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(ContactHomePageActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					progressAxisBean = JsonUtils.fromJson(content,  new TypeToken<ProgressAxisBean>(){});
				}
				// Called after both outcomes so an error reply still lets the menus and pages
				// load, just without the progress axis.
				loadCustomMenu();//进度轴渲染
			}
			// A network failure also continues the chain, with progressAxisBean left unchanged.
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				loadCustomMenu();//进度轴渲染
			}
		});
	}
	
}
