/*
 * Lets the user pick a contact or an account from lists the server pages out, and hands the chosen
 * ids and names back to the calling activity through setResult. Setup is a chain: onCreate builds
 * the contact page and loads it, the first successful contact response builds the account page,
 * and the first successful account response builds the ViewPager that holds both pages. The search
 * box, the side-bar letters, pull-to-refresh and load-more all post to the same queryListView
 * endpoint. Each either replaces or appends to contactData or accountData and pushes the result
 * into the existing adapter. filterMode and accountFilterMode decide whether paging reuses the
 * side-bar params or the normal list params.
 */
package com.lordetor.android.activity.crm.account;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.listview.SideBar;
import com.lordetor.android.activity.crm.listview.XExpandableListView;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.FieldComparator;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.crm.account.AccountExpandableAdapter;
import com.lordetor.android.adapter.crm.account.AccountRowClickListener;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;
import com.lordetor.android.widget.GoogleIconTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves two list callback interfaces: onRefresh and onLoadMore come from the contact XListView,
 * and onGroupRefresh and onGroupLoadMore come from the account XExpandableListView. Both lists
 * register this activity as their listener each time they are loaded.
 */
public class SelectContactOrAccountActivity extends BaseActivity implements XExpandableListView.ExpandableListPullListener, XListView.XListViewListener {

    /**
     * Sent as the entityName request value, and compared in searchByQuickCode to decide which list
     * a side-bar query belongs to.
     */
    private static String accountEntityName = "Account";
    private static String contactEntityName = "Contact";

    private ImageView backButton;
    private ImageView createButton;
    private ImageView searchButton;

    private TextView contactUnderline;
    private TextView accountUnderline;
    private TextView titleEntityName;
    private TextView fastPositionView;

    private RelativeLayout titleLayout;
    private RelativeLayout contactTab;
    private RelativeLayout accountTab;

    private LinearLayout footer;

    private View contactListLayout;
    private View accountListLayout;

    private ViewPager viewPager;

    private String currentEntityName = contactEntityName;
    /**
     * Read from the "selectfromActivity" extra. Item clicks return a result only when it equals
     * "TestActivity"; with any other value or null, tapping a row does nothing here.
     */
    private String selectFromActivity;

    /**
     * Page index, 0 for contacts and 1 for accounts, matching the order setupViewPager adds the
     * pages. It starts from the "pagerIndex" extra and is kept in step by both tab clicks and page
     * swipes.
     */
    private int currentTab = 0;

    /**
     * Default criteria for the first contact load; the field list below separates names with
     * "@@@".
     */
    private static String contactDefaultCriteria = "(1=1) order by contactName asc ";
    private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone";

    private XListView contactList;
    private DynamicListViewAdapter contactAdapter;

    /**
     * Sent as firstResult; load-more advances it by contactPageSize, so requests start at 0, 20,
     * 40 and so on, and refresh resets it to 0.
     */
    private int contactOffset = 0;
    private int contactPageSize = 20;

    private int accountOffset = 0;
    private int accountPageSize = 20;

    /**
     * Used to post refresh and load-more work 1000 ms after the pull gesture fires.
     */
    private Handler handler = new Handler();

    private Uri vcardUri = null;
    /**
     * Rows currently shown in the contact adapter. A reload or quick-code query replaces the list,
     * and load-more appends to it.
     */
    private List<Map<String, String>> contactData = new ArrayList<Map<String, String>>();
    /**
     * Reused across calls, so refresh and load-more resend whatever criteria the last
     * loadContactList call stored and only change firstResult.
     */
    private RequestParams contactParams = new RequestParams();
    private ClearEditText searchEdit;

    private List<View> pageViews = new ArrayList<View>();
    private static String accountDefaultCriteria = "(1=1) order by accountName asc";
    private static String accountFieldNames = "accountName";

    private AccountExpandableAdapter accountAdapter;
    private XExpandableListView accountList;

    private GradientDrawable leftLabelBackground;
    private GradientDrawable rightLabelBackground;

    /**
     * Maps an accountId to that account's contact rows. AccountGroupClickListener reads it to
     * decide whether a group can expand.
     */
    private Map<String, List<Map<String, String>>> accountContacts = new HashMap<String, List<Map<String, String>>>();

    private List<Map<String, String>> accountData = new ArrayList<Map<String, String>>();

    /**
     * In String.format "%%" yields a literal "%", so the search text lands between SQL-style
     * wildcards. For example, text "li" gives " (contactName like '%li%') or (quickCode like
     * '%li%') order by contactName asc ".
     */
    private String contactQuickCodeTemplate = " (contactName like '%%%s%%') or (quickCode like '%%%s%%') order by contactName asc ";
    /**
     * Takes the search text three times, matching on full name, short name or quick code.
     */
    private String accountQuickCodeTemplate = " (accountName like '%%%s%%') or (shortName like '%%%s%%') or (quickCode like '%%%s%%') order by accountName asc ";
    private RequestParams accountParams = new RequestParams();
    /**
     * Kept apart from contactParams and accountParams so side-bar filtering pages with its own
     * criteria and offsets while the normal list params keep theirs.
     */
    private RequestParams quickCodeContactParams = new RequestParams();
    private RequestParams quickCodeAccountParams = new RequestParams();
    /**
     * Offsets for side-bar queries: reset to 0 on each letter and on refresh, and advanced by the
     * page size on load-more.
     */
    private int quickCodeContactOffset = 0;
    private int quickCodeContactPageSize = 20;
    private int quickCodeAccountOffset = 0;
    private int quickCodeAccountPageSize = 20;
    private SideBar accountSideBar;
    /**
     * Set to "quickCodeFilter" when a contact side-bar letter is touched and cleared by typing in
     * the search box. onRefresh and onLoadMore check it to pick quickCodeContactParams or
     * contactParams.
     */
    private String filterMode = "";
    /**
     * Same role as filterMode for the account list, checked by onGroupRefresh and onGroupLoadMore.
     */
    private String accountFilterMode = "";
    private SideBar contactSideBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_contact_list_activity);

        // The extra key is lowercase "selectfromActivity"; a caller must use exactly this key for
        // row taps to return a result.
        selectFromActivity = getIntent().getStringExtra("selectfromActivity");

        currentTab = getIntent().getIntExtra("pagerIndex", 0);

        // Must run first, because every later step dereferences the view fields it fills in.
        bindViews();

        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        leftLabelBackground = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_left_label_bg_shape);
        rightLabelBackground = (GradientDrawable) getResources().getDrawable(R.drawable.account_contact_list_activity_viewpager_title_right_label_bg_shape);

        // Only 0 and 1 are handled. Any other pagerIndex leaves the underlines, title and hint
        // untouched, and setupViewPager later passes that value on to setCurrentItem.
        if (currentTab == 0) {
            selectContactTab();
            currentEntityName = contactEntityName;
            titleEntityName.setText(R.string.contact);
            searchEdit.setHint("按联系人名称搜索");
        } else if (currentTab ==1) {
            selectAccountTab();
            currentEntityName = accountEntityName;
            titleEntityName.setText(R.string.account);
            searchEdit.setHint("按客户名称搜索");
        }

        // One listener serves both tabs and tells them apart by view identity.
        TabClickListener tabListener = new TabClickListener();
        contactTab.setOnClickListener(tabListener);
        accountTab.setOnClickListener(tabListener);

        // Load the contact list
        contactListLayout = getLayoutInflater().inflate(R.layout.account_contact_list_activity_contact_list_layout_view, null);
        // The layout is inflated without a parent; it becomes visible only once setupViewPager
        // adds it as page 0.
        contactList = (XListView) contactListLayout.findViewById(R.id.account_contact_list_activity_contact_listview);
        setupContactSideBar();
        // fromSearch=false makes a successful response go on to initAccountView, which starts the
        // account half of the setup chain.
        loadContactList(false, contactDefaultCriteria);
        setupSearch();
    }

    /**
     * Focuses the search box, asks the input method to show the keyboard, and wires the text
     * watcher that reruns both list queries on every edit.
     */
    private void setupSearch(){
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
        // Returning false lets the EditText still process the touch itself (cursor placement,
        // clear icon) after focus is forced.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                searchEdit.setFocusable(true);
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.requestFocus();
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Quotes are doubled so the search text stays inside the criteria literals
                String text = s.toString().replace("'", "''");
                // Clearing the mode and offset makes later refresh and load-more use
                // contactParams, which loadContactList fills with the new search criteria,
                // starting from the first page.
                filterMode = "";
                contactOffset = 0;
                // The same escaped text fills both placeholders of the contact template; the
                // account template below takes it three times.
                String  criteria = String.format(contactQuickCodeTemplate, text, text);
                loadContactList(true, criteria);
                accountFilterMode = "";
                accountOffset = 0;
                criteria = String.format(accountQuickCodeTemplate, text, text, text);
                // accountList stays null until the first contact load succeeds and initAccountView
                // runs, so typing before then searches contacts only. fromSearch=true keeps the
                // pager from being built a second time.
                if (accountList != null)
                    loadAccountList(true, criteria);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Handles title-bar clicks after the base class has seen them.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.account_contact_list_activity_title_layout_back_btn:
                // Leaves without calling setResult, so the caller receives Android's default
                // RESULT_CANCELED.
                finish();
                break;
            case R.id.account_contact_list_activity_title_layout_search_btn:
                // Only the title bar is hidden; bindViews makes the search button itself GONE, so
                // this case runs only if that button is shown again elsewhere.
                titleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Looks up the fixed views and switches the title bar into selection mode: the footer, create
     * and search buttons are hidden, and a fixed selection title replaces the entity title.
     */
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.account_contact_list_activity_title_layout_back_btn);
        footer = (LinearLayout) findViewById(R.id.account_contact_list_activity_footer);
        footer.setVisibility(View.GONE);

        titleEntityName = (TextView) findViewById(R.id.account_contact_list_activity_title_layout_entity_name);
        TextView selectEntityName = (TextView) findViewById(R.id.account_contact_list_activity_title_select_entity_name);
        titleEntityName.setVisibility(View.GONE);
        selectEntityName.setVisibility(View.VISIBLE);
        selectEntityName.setText("选择客户/联系人");

        titleLayout = (RelativeLayout) findViewById(R.id.account_contact_list_activity_title_layout);
        contactTab = (RelativeLayout) findViewById(R.id.account_contact_list_activity_viewpager_title_contact);
        accountTab = (RelativeLayout) findViewById(R.id.account_contact_list_activity_viewpager_title_account);

        contactUnderline = (TextView) findViewById(R.id.account_contact_list_activity_viewpager_title_contact_underline);
        accountUnderline = (TextView) findViewById(R.id.account_contact_list_activity_viewpager_title_account_underline);

        viewPager = (ViewPager) findViewById(R.id.account_contact_list_activity_viewpager);

        createButton = (ImageView) findViewById(R.id.account_contact_list_activity_title_layout_create_btn);
        createButton.setVisibility(View.GONE);

        // Looked up inside titleLayout rather than the whole window.
        searchButton = (ImageView) titleLayout.findViewById(R.id.account_contact_list_activity_title_layout_search_btn);

        searchButton.setVisibility(View.GONE);
        searchEdit = (ClearEditText) findViewById(R.id.account_contact_list_activity_search);

        searchEdit.setVisibility(View.VISIBLE);

        fastPositionView = (TextView) findViewById(R.id.account_contact_list_activity_fast_position_name);

    }

    /**
     * Stores paging and criteria in contactParams, posts the query, and on success replaces
     * contactData and installs a fresh DynamicListViewAdapter. fromSearch says whether this call
     * came from the text watcher (true) or from first setup (false).
     */
    private void loadContactList(final boolean fromSearch, String criteria) {

        // Paging flags and the listener are set on every call; repeating this is harmless and
        // keeps the first call from depending on anything done earlier.
        contactList.setPullRefreshEnable(true);
        contactList.setPullLoadEnable(true);
        contactList.setXListViewListener(this);

        // The values are stored in the shared contactParams under fixed keys, so later refresh and
        // load-more calls resend this criteria with only firstResult changed.
        contactParams.put("firstResult", String.valueOf(contactOffset));
        contactParams.put("maxResults", String.valueOf(contactPageSize));
        contactParams.put("entityName", contactEntityName);
        contactParams.put("fieldNames", contactFieldNames);

        contactParams.put("criteria", criteria);

        HttpUtils.post("mobileApp/queryListView", contactParams, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                } else {
                    LogUtils.log("contactListData", content);
                    DynamicListViewJsonEntity DynamicListViewJsonEntity = JsonUtils.toDynamicListViewEntity(content);
                    contactData = DynamicListViewJsonEntity.getData();
                    // A page shorter than the page size means the server has no more rows; for
                    // example, 13 rows against 20 makes the list show its no-more-data state.
                    if(contactData.size() < contactPageSize){
                        contactList.showNoMoreData();
                    }
                    Collections.sort(DynamicListViewJsonEntity.getData(), new FieldComparator("contactName"));
                    // A new adapter is built on each successful load, unlike the refresh and
                    // paging paths, which push data into the existing one with setNewData. It
                    // receives the sorted entity, the row layout and contactName as the name
                    // field.
                    contactAdapter = new DynamicListViewAdapter(SelectContactOrAccountActivity.this, DynamicListViewJsonEntity, "ContactDLV$", R.layout.account_contact_list_activity_contact_listview_item_view, "contactName", "ContactDLV$tvSortLetter");

                    contactAdapter.setOnItemClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View v, Map<String, String> data) {
                            // Only the "TestActivity" caller gets a result. In the row map
                            // "accountId-value" holds the account id and "accountId" holds its
                            // display text, so they are sent back as accountId and accountName.
                            if(selectFromActivity != null && "TestActivity".equals(selectFromActivity)) {
                                String contactId = data.get("contactId");
                                String contactName = data.get("contactName");
                                String accountId = data.get("accountId-value");
                                String accountName = data.get("accountId");
                                Intent intent = new Intent();
                                intent.putExtra("contactId", contactId);
                                intent.putExtra("contactName", contactName);
                                intent.putExtra("accountId", accountId);
                                intent.putExtra("accountName", accountName);
                                // "onlyContact" tells the caller that a contact was picked; the
                                // account click path sends "onlyAccount" instead.
                                intent.putExtra("pageStatus", "onlyContact");
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                    contactList.setAdapter(contactAdapter);
                    // Only the first setup load builds the account page. Search reloads skip it,
                    // because accountList and the pager already exist by then.
                    if (!fromSearch)
                        initAccountView();
                }
            }
        });
    }

    /**
     * Inflates the account page off-screen, attaches its side bar, and starts the default account
     * load, whose success builds the pager.
     */
    private void initAccountView() {
        accountListLayout = getLayoutInflater().inflate(R.layout.account_contact_list_activity_account_list_layout_view, null);

        accountList = (XExpandableListView) accountListLayout.findViewById(R.id.account_contact_list_activity_account_expandablelistview);

        setupAccountSideBar();

        loadAccountList(false, accountDefaultCriteria);
    }

    /**
     * Touching a side-bar letter switches the account list into quick-code mode and queries
     * accounts whose quickCode starts with that letter. The shared fastPositionView is handed to
     * the side bar as its letter display.
     */
    private void setupAccountSideBar(){
        accountSideBar = (SideBar) accountListLayout.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
        accountSideBar.setTextView(fastPositionView);
        accountSideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                accountFilterMode = "quickCodeFilter";
                searchByQuickCode(s, accountEntityName);
            }
        });
    }

    /**
     * Same as setupAccountSideBar but for contacts. It must run after contactListLayout is
     * inflated, because it looks the side bar up inside that layout.
     */
    private void setupContactSideBar(){
        contactSideBar = (SideBar) contactListLayout.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
        contactSideBar.setTextView(fastPositionView);
        contactSideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                filterMode = "quickCodeFilter";
                searchByQuickCode(s, contactEntityName);
            }
        });
    }

    /**
     * Configures the expandable list and posts the account query. On success it replaces
     * accountData and accountContacts together and installs a new AccountExpandableAdapter.
     * fromSearch=false also builds the pager.
     */
    private void loadAccountList(final boolean fromSearch, String criteria) {
        // Passing null removes the default expand arrow; the row's own contacts control toggles
        // expansion instead.
        accountList.setGroupIndicator(null);
        accountList.setChildDivider(getResources().getDrawable(R.drawable.expandableListViewChildDivider));
        accountList.setPullRefreshEnable(true);
        accountList.setPullLoadEnable(true);
        accountList.setXListViewListener(this);

        accountParams.put("firstResult", String.valueOf(accountOffset));
        accountParams.put("maxResults", String.valueOf(accountPageSize));
        accountParams.put("entityName", accountEntityName);
        accountParams.put("fieldNames", accountFieldNames);

        accountParams.put("criteria", criteria);

        HttpUtils.post("mobileApp/queryListView", accountParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                } else {
                    LogUtils.log("response", content);
                    DynamicAccountExpandableListViewJsonEntity DynamicListViewJsonEntity =
                            JsonUtils.toAccountListViewEntity(content);
                    accountData = DynamicListViewJsonEntity.getData();
                    if(accountData.size() < accountPageSize){
                        accountList.showNoMoreData();
                    }
                    // The response carries both the account rows and their contacts keyed by
                    // accountId; both fields are replaced so AccountGroupClickListener sees the
                    // same page the adapter shows.
                    accountContacts = DynamicListViewJsonEntity.getContacts();
                    // Sorting accountData in place matters: AccountGroupClickListener uses its
                    // indexOf as the group position, so it must be in the same order as the
                    // adapter's groups.
                    Collections.sort(DynamicListViewJsonEntity.getData(), new FieldComparator("accountName"));
                    ItemBinder itemBinder = new ItemBinder() {
                        @Override
                        public void bindView(int position, View view, ViewGroup viewGroup, Map<String, String> rowData) {
                            GoogleIconTextView contactLayout = (GoogleIconTextView) view.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
                        }
                    };
                    accountAdapter = new AccountExpandableAdapter(SelectContactOrAccountActivity.this,
                            DynamicListViewJsonEntity, "AccountDLV$",
                            R.layout.account_contact_list_activity_account_listview_item_view, "accountName", "AccountDLV$tvSortLetter");

                    // Keys are control ids inside a row. Tapping the contacts control of an
                    // account row runs AccountGroupClickListener for that row's data instead of
                    // the row click.
                    Map<String, ItemClickListener> listns = new HashMap<String, ItemClickListener>();
                    listns.put("AccountDLV$account_contact_list_activity_account_list_contacts",
                            new AccountGroupClickListener());
                    accountAdapter.setOnGetViewListener(itemBinder);
                    accountAdapter.setOnItemControlClickListenerMap(listns);
                    accountAdapter.setRowClickListener(new AccountRowClickListener());
                    accountAdapter.setOnItemClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View v, Map<String, String> data) {
                            // Returns only the account's id and name, with pageStatus
                            // "onlyAccount", and only for the "TestActivity" caller.
                            if(selectFromActivity != null && "TestActivity".equals(selectFromActivity)) {
                                Intent intent = new Intent();
                                intent.putExtra("accountId", data.get("accountId"));
                                intent.putExtra("accountName", data.get("accountName"));
                                intent.putExtra("pageStatus", "onlyAccount");
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                    accountList.setAdapter(accountAdapter);
                    // The pager is built once, after both page layouts exist and both first loads
                    // have succeeded.
                    if (!fromSearch)
                        setupViewPager();
                }
            }
        });
    }

    /**
     * Toggles an account's contact group when its contacts control is tapped. The group index
     * comes from accountData.indexOf on the tapped row map, and the contact count comes from
     * accountContacts for that accountId. For example, an account with 3 contacts toggles open or
     * closed, while one with 0 only shows a toast. It expects accountContacts to hold an entry for
     * every accountId in accountData.
     */
    class AccountGroupClickListener implements ItemClickListener {

        @Override
        public void onItemClick(View v, Map<String, String> data) {
            int groupPos = accountData.indexOf(data);
            int relContactCount = accountContacts.get(data.get("accountId")).size();
            if (relContactCount > 0) {
                if (accountList.isGroupExpanded(groupPos)) {
                    accountList.collapseGroup(groupPos);
                } else {
                    accountList.expandGroup(groupPos);
                }
            } else {
                ToastUtils.show(v.getContext(), R.string.account_has_not_contacts);
            }
        }
    }

    /**
     * Add order fixes page indices: contacts at 0 and accounts at 1, which is what currentTab and
     * onPageSelected assume. It runs only from the first account load, so the views are added to
     * pageViews once.
     */
    private void setupViewPager() {
        pageViews.add(contactListLayout);
        pageViews.add(accountListLayout);

        ViewListPagerAdapter pagerAdapter = new ViewListPagerAdapter(pageViews);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new PageChangeListener());

        // Opens on the page requested through pagerIndex.
        viewPager.setCurrentItem(currentTab);
    }

    /**
     * Builds a prefix query on quickCode for the touched side-bar letter and replaces the matching
     * list with the first page of results. The shared per-entity params are filled first and the
     * local quickCodeParams is pointed at them, so later refresh and load-more repeat the same
     * criteria. The "#" letter means a code starting with any digit from 0 to 9.
     */
    private void searchByQuickCode(String quickCode, final String entityName){
        RequestParams quickCodeParams = new RequestParams();
        if(entityName.equals(accountEntityName)){
            // Each letter starts again from the first page.
            quickCodeAccountOffset = 0;
            quickCodeAccountParams.put("firstResult", String.valueOf(quickCodeAccountOffset));
            quickCodeAccountParams.put("maxResults", String.valueOf(quickCodeAccountPageSize));
            quickCodeAccountParams.put("entityName", entityName);
            quickCodeAccountParams.put("fieldNames", accountFieldNames);

            if("#".equals(quickCode)){
                quickCodeAccountParams.put("criteria", "(quickCode like '0%' or quickCode like '1%' or quickCode like '2%' " +
                        "or quickCode like '3%' or quickCode like '4%' or quickCode like '5%' " +
                        "or quickCode like '6%' or quickCode like '7%' or quickCode like '8%' " +
                        "or quickCode like '9%') order by accountName asc");
            } else {
                // A letter such as "B" yields "(quickCode like 'B%') order by accountName asc".
                quickCodeAccountParams.put("criteria", "(quickCode like '" + quickCode + "%') order by accountName asc");
            }
            quickCodeParams = quickCodeAccountParams;
        } else {
            quickCodeContactOffset = 0;

            quickCodeContactParams.put("firstResult", String.valueOf(quickCodeContactOffset));
            quickCodeContactParams.put("maxResults", String.valueOf(quickCodeContactPageSize));
            quickCodeContactParams.put("entityName", entityName);
            quickCodeContactParams.put("fieldNames", contactFieldNames);

            if("#".equals(quickCode)){
                quickCodeContactParams.put("criteria", "(quickCode like '0%' or quickCode like '1%' or quickCode like '2%' " +
                        "or quickCode like '3%' or quickCode like '4%' or quickCode like '5%' " +
                        "or quickCode like '6%' or quickCode like '7%' or quickCode like '8%' " +
                        "or quickCode like '9%') order by contactName asc");
            } else {
                quickCodeContactParams.put("criteria", "(quickCode like '" + quickCode + "%') order by contactName asc");
            }
            quickCodeParams = quickCodeContactParams;
        }

        // The final entityName chooses which list the response updates. Both branches call
        // setNewData on an adapter built by an earlier successful load.
        HttpUtils.post("mobileApp/queryListView", quickCodeParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                } else {
                    LogUtils.log("contactListDataFromQuickCode", content);
                    if(entityName.equals(contactEntityName)){
                        DynamicListViewJsonEntity DynamicListViewJsonEntity =
                                JsonUtils.toDynamicListViewEntity(content);
                        // This local shadows the contactList field, which is why the view is
                        // reached below through SelectContactOrAccountActivity.this.
                        List<Map<String, String>> contactList = new ArrayList<Map<String, String>>();
                        contactList = DynamicListViewJsonEntity.getData();
                        contactData = contactList;
                        Collections.sort(DynamicListViewJsonEntity.getData(), new FieldComparator("contactName"));
                        if(contactData.size() < contactPageSize){
                            SelectContactOrAccountActivity.this.contactList.showNoMoreData();
                        }
                        // Reuses the existing adapter, so row click handlers set in
                        // loadContactList stay in place.
                        contactAdapter.setNewData(contactData);
                    } else {
                        DynamicAccountExpandableListViewJsonEntity DynamicListViewJsonEntity =
                                JsonUtils.toAccountListViewEntity(content);
                        // Also shadows the accountList view field for the rest of this branch.
                        List<Map<String, String>> accountList = new ArrayList<Map<String, String>>();
                        accountList = DynamicListViewJsonEntity.getData();
                        Collections.sort(DynamicListViewJsonEntity.getData(), new FieldComparator("accountName"));
                        Map<String, List<Map<String, String>>> accountContacts = new HashMap<>();
                        accountContacts = DynamicListViewJsonEntity.getContacts();
                        accountData = accountList;
                        // Replaces the shared map, so group toggles look up contacts from this
                        // result set.
                        SelectContactOrAccountActivity.this.accountContacts = accountContacts;
                        if(accountData.size() < accountPageSize){
                            SelectContactOrAccountActivity.this.accountList.showNoMoreData();
                        }
                        accountAdapter.setNewData(accountData, SelectContactOrAccountActivity.this.accountContacts);

                        // Collapses every group so expansion state left over from the previous
                        // rows does not carry over to whatever account now sits at the same
                        // position.
                        for(int groupPos = 0; groupPos < accountData.size(); groupPos++){
                            SelectContactOrAccountActivity.this.accountList.collapseGroup(groupPos);
                        }

                        // An empty result gets a toast; showNoMoreData is called again, as it
                        // already was above, since 0 is below the page size.
                        if(accountData.size() == 0){
                            ToastUtils.show(SelectContactOrAccountActivity.this, R.string.no_related_accounts_searched);
                            SelectContactOrAccountActivity.this.accountList.showNoMoreData();
                        }
                    }
                }
            }
        });
    }

    /**
     * Changes the page only when the tapped tab is not current. The pager's onPageSelected then
     * updates the underline, title and hint, so this listener does not touch them.
     */
    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(contactTab)) {
                if (currentTab != 0) {
                    currentTab = 0;
                    viewPager.setCurrentItem(currentTab);
                }
            } else if (v.equals(accountTab)) {
                if (currentTab != 1) {
                    currentTab = 1;
                    viewPager.setCurrentItem(currentTab);
                }
            }
        }
    }

    /**
     * For any request code that returns RESULT_OK, the method queries vcardUri, reads column 1 of
     * the first row as a file path, and opens VCardInfoActivity with it under the "path" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            ContentResolver cr = this.getContentResolver();
            Cursor cursor = cr.query(vcardUri, null, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(1);
            Intent intent = new Intent(this, VCardInfoActivity.class);
            intent.putExtra("path", path);
            startActivity(intent);
        }
    }

    /**
     * Pager change listener
     *
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Brings the tab underline, currentTab, title and search hint in line with the page now
         * shown. Updating currentTab here keeps TabClickListener's "already current" check correct
         * after a swipe.
         */
        @Override
        public void onPageSelected(int arg0) {
            switch (arg0) {
                case 0:
                    selectContactTab();
                    break;

                case 1:
                    selectAccountTab();
                    break;

                default:
                    break;
            }
            currentTab = arg0;
            // Any index other than 0 or 1 falls back to contacts.
            currentEntityName = currentTab == 0 ? contactEntityName :
                    (currentTab == 1 ? accountEntityName : contactEntityName);
            titleEntityName.setText(currentTab == 0 ? R.string.contact : R.string.account);
            searchEdit.setHint(currentTab == 0 ? "按联系人名称搜索" : "按客户名称搜索");
        }
    }

    /**
     * Pages a fixed list of pre-built views. instantiateItem returns the view itself as the page
     * key, which is why isViewFromObject can compare by identity.
     */
    class ViewListPagerAdapter extends PagerAdapter{
        List<View> views = null;
        public ViewListPagerAdapter(List<View> views){
            // A null or empty list is only logged, leaving views null.
            if (views != null && views.size() != 0) {
                this.views = views;
            } else {
                LogUtils.log("CustomizedPageAdapter", "Init error, no views!");
            }
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added before being returned; the pager expects the page to be attached
            // to the container by the time instantiateItem returns.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container so it can be added again later; a View can have
            // only one parent, and instantiateItem re-adds the same instance.
            container.removeView(views.get(position));
            super.destroyItem(container, position, object);
        }

    }

    /**
     * Shows the account underline and hides the contact one; selectContactTab does the reverse.
     */
    private void selectAccountTab() {
        contactUnderline.setVisibility(View.INVISIBLE);
        accountUnderline.setVisibility(View.VISIBLE);
    }

    private void selectContactTab() {
        contactUnderline.setVisibility(View.VISIBLE);
        accountUnderline.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads the first page of contacts one second after the pull, using the side-bar params when
     * filterMode is "quickCodeFilter" and the normal params otherwise. Both paths replace
     * contactData, sort it, push it into the existing adapter and stop the list indicators.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load-more is re-enabled first, because a fresh first page may have more pages
                // even if the previous data reached its end.
                contactList.enableLoadMore();

                if("quickCodeFilter".equals(filterMode)){
                    // firstResult is reset to 0 while the criteria stays as the last side-bar
                    // query left it.
                    quickCodeContactParams.remove("firstResult");
                    quickCodeContactOffset = 0;
                    quickCodeContactParams.put("firstResult", String.valueOf(quickCodeContactOffset));
                    HttpUtils.post("mobileApp/queryListView", quickCodeContactParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicListViewJsonEntity DynamicListViewJsonEntity = parseContactJson((new String(content)));
                                SelectContactOrAccountActivity.this.contactData = DynamicListViewJsonEntity.getData();
                                // Checks the new first page against the page size to set the
                                // no-more-data state again when needed.
                                if(contactData.size() < contactPageSize){
                                    System.out.println("contactListData1:"+ String.valueOf(SelectContactOrAccountActivity.this.contactData));
                                    contactList.showNoMoreData();
                                }
                                Collections.sort(SelectContactOrAccountActivity.this.contactData, new FieldComparator("contactName"));
                                contactAdapter.setNewData(SelectContactOrAccountActivity.this.contactData);
                                refreshContactDone();
                            }
                        }
                    });
                } else {
                    // The normal path resends whatever criteria loadContactList last stored, so
                    // after a search, refresh reloads the search results rather than the full
                    // list.
                    contactParams.remove("firstResult");
                    contactOffset = 0;
                    contactParams.put("firstResult", String.valueOf(contactOffset));
                    HttpUtils.post("mobileApp/queryListView", contactParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicListViewJsonEntity DynamicListViewJsonEntity = parseContactJson((new String(content)));
                                SelectContactOrAccountActivity.this.contactData = DynamicListViewJsonEntity.getData();
                                if(contactData.size() < contactPageSize){
                                    System.out.println("contactListData2:"+ String.valueOf(SelectContactOrAccountActivity.this.contactData));
                                    contactList.showNoMoreData();
                                }
                                Collections.sort(SelectContactOrAccountActivity.this.contactData, new FieldComparator("contactName"));
                                contactAdapter.setNewData(SelectContactOrAccountActivity.this.contactData);
                                refreshContactDone();
                            }
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Stops both the refresh and the load-more indicators and stamps the refresh time, so one
     * helper ends either kind of pull.
     */
    private void refreshContactDone() {
        contactList.stopRefresh();
        contactList.stopLoadMore();
        contactList.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }

    /**
     * Fetches the next page one second after the gesture and appends it to contactData. The offset
     * moves forward before the request, for example from 20 to 40, so the server returns rows
     * starting at 40.
     */
    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if("quickCodeFilter".equals(filterMode)){
                    quickCodeContactOffset += quickCodeContactPageSize;
                    quickCodeContactParams.remove("firstResult");
                    quickCodeContactParams.put("firstResult", String.valueOf(quickCodeContactOffset));

                    HttpUtils.post("mobileApp/queryListView", quickCodeContactParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicListViewJsonEntity DynamicListViewJsonEntity = parseContactJson(new String(content));
                                // Appends to the shared list and re-sorts the whole of it, so the
                                // rows stay in contactName order even if a page overlaps names
                                // already shown.
                                contactData.addAll(DynamicListViewJsonEntity.getData());
                                Collections.sort(SelectContactOrAccountActivity.this.contactData, new FieldComparator("contactName"));
                                // The end test uses only the new batch; for example, 7 new rows
                                // against a page size of 20 means this was the last page.
                                if(DynamicListViewJsonEntity.getData().size() < contactPageSize){
                                    System.out.println("contactListData3:"+ DynamicListViewJsonEntity.getData().size());
                                    contactList.showNoMoreData();
                                }
                                contactAdapter.setNewData(SelectContactOrAccountActivity.this.contactData);
                                refreshContactDone();
                            }
                        }
                    });
                } else {

                    contactOffset += contactPageSize;

                    contactParams.remove("firstResult");
                    contactParams.put("firstResult", String.valueOf(contactOffset));
                    HttpUtils.post("mobileApp/queryListView", contactParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicListViewJsonEntity DynamicListViewJsonEntity = parseContactJson(new String(content));
                                contactData.addAll(DynamicListViewJsonEntity.getData());
                                if(DynamicListViewJsonEntity.getData().size() < contactPageSize){
                                    System.out.println("contactListData4:"+ DynamicListViewJsonEntity.getData().size());
                                    contactList.showNoMoreData();
                                }
                                Collections.sort(SelectContactOrAccountActivity.this.contactData, new FieldComparator("contactName"));
                                contactAdapter.setNewData(SelectContactOrAccountActivity.this.contactData);
                                refreshContactDone();
                            }
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Account equivalent of onRefresh: after one second it reloads the first page with either the
     * side-bar or the normal account params. It replaces accountData, hands the response's contact
     * map to the adapter, and collapses all groups.
     */
    @Override
    public void onGroupRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                accountList.enableLoadMore();

                if("quickCodeFilter".equals(accountFilterMode)){
                    quickCodeAccountParams.remove("firstResult");
                    quickCodeAccountOffset = 0;
                    quickCodeAccountParams.put("firstResult", String.valueOf(quickCodeAccountOffset));
                    HttpUtils.post("mobileApp/queryListView", quickCodeAccountParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicAccountExpandableListViewJsonEntity DynamicListViewJsonEntity = parseAccountJson(new String(content));
                                // accountData is replaced; the adapter gets the contact map
                                // straight from this response instead of the accountContacts
                                // field.
                                SelectContactOrAccountActivity.this.accountData = DynamicListViewJsonEntity.getData();
                                if(accountData.size() < accountPageSize){
                                    System.out.println("accountListData1:"+ SelectContactOrAccountActivity.this.accountData.size());
                                    accountList.showNoMoreData();
                                }
                                Collections.sort(SelectContactOrAccountActivity.this.accountData, new FieldComparator("accountName"));
                                accountAdapter.setNewData(accountData, DynamicListViewJsonEntity.getContacts());

                                // Collapsing every position clears expansion state left over from
                                // rows that the new data has moved or replaced.
                                for(int groupPos = 0; groupPos < accountData.size(); groupPos++){
                                    accountList.collapseGroup(groupPos);
                                }

                                refreshAccountDone();
                            }
                        }
                    });
                } else {
                    accountParams.remove("firstResult");
                    accountOffset = 0;
                    accountParams.put("firstResult", String.valueOf(accountOffset));
                    HttpUtils.post("mobileApp/queryListView", accountParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicAccountExpandableListViewJsonEntity DynamicListViewJsonEntity = parseAccountJson(new String(content));
                                SelectContactOrAccountActivity.this.accountData = DynamicListViewJsonEntity.getData();
                                if(accountData.size() < accountPageSize){
                                    System.out.println("accountListData2:"+ SelectContactOrAccountActivity.this.accountData.size());
                                    accountList.showNoMoreData();
                                }
                                Collections.sort(SelectContactOrAccountActivity.this.accountData, new FieldComparator("accountName"));
                                accountAdapter.setNewData(accountData, DynamicListViewJsonEntity.getContacts());

                                for(int groupPos = 0; groupPos < accountData.size(); groupPos++){
                                    accountList.collapseGroup(groupPos);
                                }

                                refreshAccountDone();
                            }
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Account equivalent of onLoadMore: it advances the offset by one page, appends the new
     * accounts and merges their contacts into accountContacts. It then re-sorts and hands both to
     * the adapter.
     */
    @Override
    public void onGroupLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if("quickCodeFilter".equals(accountFilterMode)){
                    quickCodeAccountOffset += quickCodeAccountPageSize;
                    quickCodeAccountParams.remove("firstResult");
                    quickCodeAccountParams.put("firstResult",  String.valueOf(quickCodeAccountOffset));
                    HttpUtils.post("mobileApp/queryListView", quickCodeAccountParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicAccountExpandableListViewJsonEntity DynamicListViewJsonEntity = parseAccountJson(new String(content));
                                accountData.addAll(DynamicListViewJsonEntity.getData());
                                if(DynamicListViewJsonEntity.getData().size() < accountPageSize){
                                    System.out.println("accountListData3:"+ DynamicListViewJsonEntity.getData().size());
                                    accountList.showNoMoreData();
                                }
                                // putAll adds the new accounts' contact lists and overwrites any
                                // entry with the same accountId, so group toggles work for the
                                // newly loaded rows.
                                accountContacts.putAll(DynamicListViewJsonEntity.getContacts());
                                Collections.sort(SelectContactOrAccountActivity.this.accountData, new FieldComparator("accountName"));
                                accountAdapter.setNewData(accountData, accountContacts);
                                refreshAccountDone();
                            }
                        }
                    });
                } else {
                    // For example, the offset goes from 0 to 20, so the second account page starts
                    // at row 20.
                    accountOffset += accountPageSize;

                    accountParams.remove("firstResult");
                    accountParams.put("firstResult", String.valueOf(accountOffset));
                    HttpUtils.post("mobileApp/queryListView", accountParams, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            if (JsonUtils.isError(new String(content))) {
                                ToastUtils.show(SelectContactOrAccountActivity.this, R.string.backend_data_request_fail);
                            } else {
                                DynamicAccountExpandableListViewJsonEntity DynamicListViewJsonEntity = parseAccountJson(new String(content));
                                accountData.addAll(DynamicListViewJsonEntity.getData());
                                if(DynamicListViewJsonEntity.getData().size() < accountPageSize){
                                    System.out.println("accountListData4:"+ DynamicListViewJsonEntity.getData().size());
                                    accountList.showNoMoreData();
                                }
                                accountContacts.putAll(DynamicListViewJsonEntity.getContacts());
                                Collections.sort(SelectContactOrAccountActivity.this.accountData, new FieldComparator("accountName"));
                                accountAdapter.setNewData(accountData, accountContacts);
                                refreshAccountDone();
                            }
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Ends both account list indicators and records the refresh time, serving group refresh and
     * group load-more alike.
     */
    private void refreshAccountDone() {
        accountList.stopRefresh();
        accountList.stopLoadMore();
        accountList.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }

    /**
     * Deserializes a response into the contact entity with Gson, using a TypeToken for the target
     * type; malformed JSON makes Gson throw a JsonSyntaxException.
     */
    private DynamicListViewJsonEntity parseContactJson(String content) {
        Gson gson = new Gson();
        Type type = new TypeToken<DynamicListViewJsonEntity>() {}.getType();
        DynamicListViewJsonEntity entity = gson.fromJson(content, type);
        return entity;
    }

    /**
     * Same as parseContactJson but yields the account entity, which also carries the
     * accountId-to-contacts map read by the account paging paths.
     */
    private DynamicAccountExpandableListViewJsonEntity parseAccountJson(String content) {
        Gson gson = new Gson();
        Type type = new TypeToken<DynamicAccountExpandableListViewJsonEntity>() {}.getType();
        DynamicAccountExpandableListViewJsonEntity entity = gson.fromJson(content, type);
        return entity;
    }
}
