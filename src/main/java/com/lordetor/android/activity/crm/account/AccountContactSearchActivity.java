/*
 * Provides a search screen that switches between contacts and accounts. It queries the server's
 * list-view endpoint with a criteria string and shows results either in a flat contact list or in
 * an expandable account list whose groups hold each account's contacts. Start-up chains two
 * requests with a no-match criteria, contacts first and then accounts, so both adapters exist
 * before the mode switch loads the search hint and the locally stored history of recently opened
 * records. Each edit of the search text asks the server to build criteria, falls back to a locally
 * built LIKE condition, and replaces the adapter data with the result. Opening a record writes it
 * to a per-company history table capped at ten rows. A contact's dial control offers call and SMS
 * actions for each of its numbers.
 */
package com.lordetor.android.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.listview.SideBar;
import com.lordetor.android.activity.crm.listview.XExpandableListView;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.FieldComparator;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.crm.account.AccountExpandableAdapter;
import com.lordetor.android.database.dao.history.AccountHistoryDb;
import com.lordetor.android.database.dao.history.ContactHistoryDb;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both list containers always exist. entityType decides which one is visible and which adapter the
 * search box feeds.
 */
public class AccountContactSearchActivity extends BaseActivity {

    private ClearEditText searchBox;
    /**
     * Holds "Contact" or "Account". Every branch in the class compares against these two literals,
     * so any other value makes the search, the selector and the start-up mode switch skip their
     * work.
     */
    private String entityType;

    private LinearLayout entitySelector;
    private TextView entityNameText;

    private FrameLayout contactContainer;
    private FrameLayout accountContainer;

    private XListView contactListView;
    private XExpandableListView accountListView;

    /**
     * Table names carry the company id with hyphens stripped, so each company keeps its own
     * history tables; an id "ab-cd" gives "AccountSearchHistoryabcd". The value is computed once,
     * when the activity instance is constructed.
     */
    private String accountHistoryTable = "AccountSearchHistory"
            + WiseApplication.getCompanyId().replace("-", "");
    private String contactHistoryTable = "ContactSearchHistory"
            + WiseApplication.getCompanyId().replace("-", "");

    /**
     * The parameter sets are reused across requests. Each query puts the same five keys every
     * time, so no value from an earlier request lingers.
     */
    private RequestParams contactQueryParams = new RequestParams();
    private RequestParams accountQueryParams = new RequestParams();
    /**
     * These are only read in this class, so every request asks for rows 0 to 49 and a search never
     * pages further. Pull-to-load is also disabled on both lists.
     */
    private int contactFirstResult = 0;
    private int contactMaxResults = 50;
    private int accountFirstResult = 0;
    private int accountMaxResults = 50;
    /**
     * Field lists are sent joined by "@@@". The contact rows come back with the name, the account
     * reference and two phone fields, which the dial control reads from the row map.
     */
    private static String accountFieldNames = "accountName";
    private static String contactFieldNames = "contactName@@@accountId@@@mobilePhone@@@phone";
    /**
     * Sort keys for FieldComparator, applied to every result list and history list before it
     * reaches an adapter.
     */
    private static String accountSortField = "accountName";
    private static String contactSortField = "contactName";

    /**
     * Current account rows, and their contacts keyed by account id. Both are replaced on every
     * account query or history load. They are read by the group binder, the group toggler and the
     * account click handler, so they have to match what accountAdapter holds.
     */
    private List<Map<String, String>> accountList = new ArrayList<Map<String, String>>();
    private Map<String, List<Map<String, String>>> accountContacts = new HashMap<String, List<Map<String, String>>>();
    private List<Map<String, String>> contactList = new ArrayList<Map<String, String>>();

    private DynamicListViewAdapter contactAdapter;
    private AccountExpandableAdapter accountAdapter;
    /**
     * A condition that matches no row. It is used to fetch empty result sets so the adapters can
     * be built, and later to empty the lists when the search text is cleared.
     */
    private static String noResultCriteria = "1=0";
    private Handler handler = new Handler();

    private List<Map<String, String>> recentAccountList = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> recentContactList = new ArrayList<Map<String, String>>();
    private Map<String, List<Map<String, String>>> recentAccountContacts = new HashMap<String, List<Map<String, String>>>();

    private ContactHistoryDb contactHistoryDb;
    private AccountHistoryDb accountHistoryDb;

    /**
     * Footers are inflated once and attached only while history rows are shown; tapping one wipes
     * that entity's history.
     */
    private View accountFooter;
    private View contactFooter;
    private TextView accountFooterText;
    private TextView contactFooterText;
    /**
     * Filled by collectPhoneNumbers and read by the popup menu. Both are recreated on every dial
     * tap so labels from a previous contact don't carry over.
     */
    private ArrayList<String> phoneActionLabels;
    private Map<String, String> phoneActionMap;

    /**
     * Views and history databases are set up before entityType is resolved, because the visibility
     * switch below needs entityNameText and both containers. List contents arrive later, after the
     * chained start-up requests succeed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_contact_search_activity_layout);
        initHistoryDatabases();
        initViews();
        initEntitySelector();
        initSearchBox();
        // criteria is always noResultCriteria here, so the first contact request returns an empty
        // list whose purpose is to build the adapter.
        String criteria = noResultCriteria;
        Intent intent = getIntent();
        String entity = intent.getStringExtra("entity");
        // A missing or empty "entity" extra defaults to contact search.
        if (entity != null && !entity.equals("")) {
            entityType = entity;
        } else {
            entityType = "Contact";
        }
        // Visibility is set now so the right container shows while the requests run; the mode
        // switch at the end of the chain sets it again.
        if (entityType.equals("Contact")) {
            entityNameText.setText(R.string.contact);
            contactContainer.setVisibility(View.VISIBLE);
            accountContainer.setVisibility(View.INVISIBLE);
        } else if (entityType.equals("Account")) {
            entityNameText.setText(R.string.account);
            accountContainer.setVisibility(View.VISIBLE);
            contactContainer.setVisibility(View.INVISIBLE);
        }
        // Starts the chain queryContacts, then queryAccounts, then switchToContactMode or
        // switchToAccountMode. History appears only after both responses succeed, and an error
        // response at either step stops the chain with a toast.
        queryContacts(criteria);
        // This hint request runs alongside the chain and is sent again by the mode switch once the
        // chain finishes.
        loadDefaultSearchHint();
    }

    /**
     * Asks the server for the default search fields of the current entity and turns their labels
     * into the search box hint. An error response shows the server's message. A null or empty
     * field list leaves the existing hint in place.
     */
    private void loadDefaultSearchHint() {
        RequestParams params = new RequestParams();
        params.put("entityName", entityType);
        HttpUtils
                .post("mobileApp/getDefaultSearchFields", params,
                        new TextResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.isError(response)) {
                                    ToastUtils.show(AccountContactSearchActivity.this,
                                            JsonUtils.getErrorMessage(response));
                                    return;
                                }
                                List<Map<String, String>> defaultSearchFields = JsonUtils
                                        .fromJson(response,
                                                new TypeToken<List<Map<String, String>>>() {
                                                });
                                if (defaultSearchFields != null
                                        && defaultSearchFields.size() > 0) {
                                    int index = 0;
                                    String hint = "搜索 ";
                                    // Labels are joined with "/" after the fixed prefix, so labels
                                    // "Name" and "Phone" give the hint "搜索 Name/Phone".
                                    for (Map<String, String> searchField : defaultSearchFields) {
                                        if (index != 0) {
                                            hint = hint + "/"
                                                    + searchField.get("label");
                                        } else {
                                            hint = hint
                                                    + searchField.get("label");
                                        }
                                        index = index + 1;
                                    }
                                    searchBox.setHint(hint);
                                }
                            }
                        });
    }

    /**
     * Binds the search box, the back arrow, both list containers and the history footers. It only
     * wires views; no data is loaded here.
     */
    private void initViews() {
        searchBox = (ClearEditText) findViewById(R.id.account_contact_search_activity_layout_searchbox);
        ImageView backImg = (ImageView) findViewById(R.id.account_contact_search_activity_back_img);
        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                ActivityTransitions.exit(AccountContactSearchActivity.this);
            }
        });
        contactContainer = (FrameLayout) findViewById(
                R.id.account_contact_search_activity_contact_search_list);
        accountContainer = (FrameLayout) findViewById(
                R.id.account_contact_search_activity_account_search_list);
        // The containers reuse a list layout that carries a letter side bar; removing the side bar
        // from each container leaves a plain list.
        SideBar contactSidebar = (SideBar) contactContainer
                .findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
        SideBar accountSidebar = (SideBar) accountContainer
                .findViewById(R.id.account_contact_list_activity_account_list_sidebar);
        contactContainer.removeView(contactSidebar);
        accountContainer.removeView(accountSidebar);
        contactListView = (XListView) contactContainer
                .findViewById(R.id.account_contact_list_activity_contact_listview);
        // Pull-to-refresh and pull-to-load are off because each query fetches one fixed page of at
        // most 50 rows.
        contactListView.setPullRefreshEnable(false);
        contactListView.setPullLoadEnable(false);

        accountListView = (XExpandableListView) accountContainer
                .findViewById(R.id.account_contact_list_activity_account_expandablelistview);
        // The default group indicator is removed. Groups are opened and closed through the
        // contacts icon handler, AccountGroupToggler.
        accountListView.setGroupIndicator(null);
        accountListView.setPullRefreshEnable(false);
        accountListView.setPullLoadEnable(false);

        // account listview底部说明
        accountFooter = getLayoutInflater().inflate(
                R.layout.event_search_listview_footerview, null);
        // The footer is inflated without a parent. It is attached to the list only in
        // loadAccountHistory.
        accountFooterText = (TextView) accountFooter
                .findViewById(R.id.event_search_listview_footer_view);
        // Listeners go on both the footer and its text view, so a tap anywhere on the footer
        // clears the account history.
        accountFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory(true);
            }
        });
        accountFooterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory(true);
            }
        });
        // contact listview底部说明
        contactFooter = getLayoutInflater().inflate(
                R.layout.event_search_listview_footerview, null);
        contactFooterText = (TextView) contactFooter
                .findViewById(R.id.event_search_listview_footer_view);
        // Same wiring for the contact footer; false selects the contact table and list in
        // clearSearchHistory.
        contactFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory(false);
            }
        });
        contactFooterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory(false);
            }
        });
    }

    /**
     * Deletes every row of the chosen history table, gives the adapter fresh empty collections and
     * detaches the footer. The footer click handlers are its only callers, and a footer is added
     * only when the adapter is non-null, so the adapter exists whenever this runs.
     */
    private void clearSearchHistory(boolean isAccountList) {
        if (isAccountList) {
            accountHistoryDb.execSql("delete from " + accountHistoryTable);
            accountList = new ArrayList<Map<String, String>>();
            accountContacts = new HashMap<String, List<Map<String, String>>>();
            // accountList and accountContacts are replaced with new objects rather than cleared,
            // so the toggler and the binder see the same empty state as the adapter.
            accountAdapter.setNewData(accountList, accountContacts);
            accountListView.removeFooterView(accountFooter);
        } else {
            contactHistoryDb.execSql("delete from " + contactHistoryTable);
            contactList = new ArrayList<Map<String, String>>();
            contactAdapter.setNewData(contactList);
            contactListView.removeFooterView(contactFooter);
        }
    }

    /**
     * Opened first in onCreate because the click handlers and the history loaders use both
     * databases.
     */
    private void initHistoryDatabases() {
        accountHistoryDb = new AccountHistoryDb(this);
        contactHistoryDb = new ContactHistoryDb(this);
    }

    /**
     * Tapping the selector flips between the two modes through EntitySelectorClickListener.
     */
    private void initEntitySelector() {
        entitySelector = (LinearLayout) findViewById(
                R.id.account_contact_search_activity_entity_selector);
        entityNameText = (TextView) findViewById(
                R.id.account_contact_search_activity_entity_selector_name);
        entitySelector.setOnClickListener(new EntitySelectorClickListener());
    }

    /**
     * Loads contacts for the criteria. On success it builds a new contact adapter with dial
     * actions and a click handler, attaches it to the list, and then starts the account query. It
     * is called only from onCreate; later searches go through filterContacts, which reuses this
     * adapter.
     */
    private void queryContacts(String criteria) {
        contactQueryParams.put("firstResult",
                String.valueOf(contactFirstResult));
        contactQueryParams.put("maxResults", String.valueOf(contactMaxResults));
        contactQueryParams.put("entityName", "Contact");
        contactQueryParams.put("fieldNames", contactFieldNames);
        contactQueryParams.put("criteria", criteria);
        HttpUtils.post("mobileApp/queryListView", contactQueryParams,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.show
                                    (AccountContactSearchActivity.this,
                                            R.string.backend_data_request_fail);
                        } else {
                            // Rows are parsed and sorted by contactName before the adapter is
                            // built from the pack.
                            DynamicListViewJsonEntity contactPack = JsonUtils
                                    .toDynamicListViewEntity(response);

                            Collections.sort(contactPack.getData(),
                                    new FieldComparator(contactSortField));
                            contactAdapter = new DynamicListViewAdapter
                                                    (AccountContactSearchActivity.this,
                                                      contactPack, "ContactDLV$",
                                                      R.layout.account_contact_list_activity_contact_listview_item_view,
                                                      null, "ContactDLV$tvSortLetter");
                            // Dial actions are registered before the adapter is set on the list.
                            setupContactActions(contactAdapter);
                            contactAdapter.setOnItemClickListener(new ItemClickListener() {
                                @Override
                                public void onItemClick(View view, Map<String, String> data) {
                                    // In the row map, "accountId" holds the account's display text
                                    // and "accountId-value" holds its id. That is why the extras
                                    // take accountName from "accountId" and accountId from
                                    // "accountId-value".
                                    String contactId = data.get("contactId");
                                    String contactName = data.get("contactName");
                                    String accountId = data.get("accountId-value");
                                    String accountName = data.get("accountId");
                                    // 把此次查看的联系人从缓存中删除
                                    String existJsonData = contactHistoryDb
                                            .getJson(contactId);
                                    // An empty result or the literal text "null" counts as no
                                    // stored record. A real record is deleted by passing its JSON,
                                    // so the insert below moves this contact to the newest
                                    // position instead of duplicating it.
                                    if (!TextUtils.isEmpty(existJsonData)
                                            && !"null".equals(existJsonData)) {
                                        contactHistoryDb.delete(existJsonData);
                                    }

                                    // 判断最近查看的联系人数量，如果已有10个，则删除最早的一个联系人
                                    int historyCount = contactHistoryDb
                                            .count();
                                    // The row with the smallest id is treated as the oldest. With
                                    // 10 stored rows, one is deleted and the insert brings the
                                    // count back to 10, so the table stays at ten.
                                    if (historyCount >= 10) {
                                        contactHistoryDb
                                                .execSql("delete from "
                                                        + contactHistoryTable
                                                        + " where id = (select min(id) from "
                                                        + contactHistoryTable
                                                        + ")");
                                    }

                                    // 保存最近查看的联系人
                                    contactHistoryDb.insert(contactId,
                                            JsonUtils.toJson(data));

                                    // The contact opens in ContactHomePageActivity with
                                    // "READONLYPAGE" as its page status. The history write happens
                                    // before navigation.
                                    Intent intent = new Intent(
                                            AccountContactSearchActivity.this,
                                            ContactHomePageActivity.class);
                                    intent.putExtra("contactId", contactId);
                                    intent.putExtra("contactName", contactName);
                                    intent.putExtra("accountId", accountId);
                                    intent.putExtra("accountName", accountName);
                                    intent.putExtra("pageStatus", "READONLYPAGE");
                                    startActivity(intent);
                                }
                            });
                            contactListView.setAdapter(contactAdapter);
                            // The account query starts only after the contact adapter exists,
                            // which keeps start-up strictly ordered.
                            queryAccounts(noResultCriteria);
                        }
                    }
                });

    }

    /**
     * Builds the account adapter the same way. It parses the response, stores rows and contacts in
     * the shared fields, sorts, and attaches a binder, the contacts toggle and the click handler.
     * It then switches to the starting mode, which loads history into the now-ready adapters.
     */
    private void queryAccounts(String criteria) {
        accountQueryParams.put("firstResult",
                String.valueOf(accountFirstResult));
        accountQueryParams.put("maxResults", String.valueOf(accountMaxResults));
        accountQueryParams.put("entityName", "Account");
        accountQueryParams.put("fieldNames", accountFieldNames);
        accountQueryParams.put("criteria", criteria);
        HttpUtils
                .post("mobileApp/queryListView", accountQueryParams,
                        new TextResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.isError(response)) {
                                    ToastUtils
                                            .show
                                                    (AccountContactSearchActivity.this,
                                                            R.string.backend_data_request_fail);
                                } else {
                                    LogUtils.log("response", response);

                                    DynamicAccountExpandableListViewJsonEntity accountPack = JsonUtils
                                            .toAccountListViewEntity(response);

                                    accountList = accountPack.getData();
                                    accountContacts = accountPack.getContacts();
                                    Collections.sort(accountPack.getData(),
                                            new FieldComparator(
                                                    accountSortField));
                                    // Runs for each group row. It hides the contacts icon and
                                    // count when the account's contact list is empty and shows
                                    // them otherwise, including when the map has no entry for the
                                    // id. The lookup reads accountContacts at bind time, so it
                                    // follows whichever data set was stored last.
                                    ItemBinder binder = new ItemBinder() {

                                        @Override
                                        public void bindView(int position,
                                                        View view,
                                                        ViewGroup parent,
                                                        Map<String, String> data) {

                                            GoogleIconTextView icon = (GoogleIconTextView) view
                                                    .findViewById(
                                                            R.id.AccountDLV$account_contact_list_activity_account_list_contacts);
                                            TextView contactNumText = (TextView) view
                                                    .findViewById(
                                                            R.id.AccountDLV$tvContactNum);

                                            List<Map<String, String>> contactList = new ArrayList<Map<String, String>>();
                                            contactList = accountContacts
                                                    .get(data.get("accountId"));
                                            if (contactList != null && contactList.size() <= 0) {
                                                icon.setVisibility(View.INVISIBLE);
                                                contactNumText
                                                        .setVisibility(View.INVISIBLE);
                                            } else {
                                                icon.setVisibility(View.VISIBLE);
                                                contactNumText
                                                        .setVisibility(View.VISIBLE);
                                            }
                                        }

                                    };
                                    accountAdapter = new AccountExpandableAdapter(
                                            AccountContactSearchActivity.this,
                                            accountPack,
                                            "AccountDLV$",
                                            R.layout.account_contact_list_activity_account_listview_item_view,
                                            null, "AccountDLV$tvSortLetter");
                                    // Control listeners are keyed by the view id string of the
                                    // contacts icon, so only taps on that icon reach
                                    // AccountGroupToggler.
                                    Map<String, ItemClickListener> accountActionListenerMap = new HashMap<String, ItemClickListener>();
                                    accountActionListenerMap
                                            .put("AccountDLV$account_contact_list_activity_account_list_contacts",
                                                    new AccountGroupToggler());
                                    accountAdapter.setOnGetViewListener(binder);
                                    accountAdapter
                                            .setOnItemControlClickListenerMap(accountActionListenerMap);
                                    // Account click: the same history bookkeeping as for contacts,
                                    // then AccountHomePageActivity opens read-only with the
                                    // account id and name.
                                    accountAdapter
                                            .setOnItemClickListener
                                                    (new ItemClickListener() {

                                                        @Override
                                                        public void onItemClick(View view,
                                                                        Map<String, String> data) {
                                                            String accountId = data
                                                                    .get("accountId");
                                                            String accountName = data
                                                                    .get("accountName");
                                                            // 把此次查看的客户从缓存中删除
                                                            String existJsonData = accountHistoryDb
                                                                    .getJson(accountId);
                                                            // Any stored record for this account is deleted by
                                                            // its id, so the insert below moves it to the newest
                                                            // position.
                                                            if (existJsonData != null) {
                                                                accountHistoryDb
                                                                        .delete(accountId);
                                                            }

                                                            // 判断最近查看的客户数量，如果已有10个，则删除最早的一个客户
                                                            int historyCount = accountHistoryDb
                                                                    .count();
                                                            // The same ten-row cap as contact history is applied
                                                            // before the insert. The insert stores the account
                                                            // row and its contact list as JSON, so
                                                            // loadAccountHistory can rebuild the groups without
                                                            // a query.
                                                            if (historyCount >= 10) {
                                                                accountHistoryDb
                                                                        .execSql("delete from "
                                                                                + accountHistoryTable
                                                                                + " where id = (select min(id) from "
                                                                                + accountHistoryTable
                                                                                + ")");
                                                            }
                                                            // 保存最近查看的客户
                                                            accountHistoryDb
                                                                    .insert(accountId,
                                                                            JsonUtils
                                                                                    .toJson(data),
                                                                            JsonUtils
                                                                                    .toJson((Object) accountContacts
                                                                                            .get
                                                                                                    (accountId)));
                                                            Intent intent = new Intent(
                                                                    AccountContactSearchActivity.this,
                                                                    AccountHomePageActivity.class);
                                                            intent.putExtra(
                                                                    "accountId",
                                                                    data.get
                                                                            ("accountId"));
                                                            intent.putExtra(
                                                                    "accountName",
                                                                    accountName);
                                                            intent.putExtra(
                                                                    "pageStatus",
                                                                    "READONLYPAGE");
                                                            startActivity(intent);
                                                        }

                                                    });

                                    // The mode switch runs here, after both adapters exist,
                                    // because both history loaders skip their work when the
                                    // adapter is null.
                                    accountListView.setAdapter(accountAdapter);
                                    if (entityType.equals("Contact")) {
                                        switchToContactMode();
                                    } else if (entityType.equals("Account")) {
                                        switchToAccountMode();
                                    }
                                }
                            }

                        });
    }

    /**
     * Focuses the box and opens the keyboard as soon as the screen is built, and triggers a search
     * on every text change. searchBox is looked up again with the same id used in initViews.
     */
    private void initSearchBox() {
        searchBox = (ClearEditText) findViewById(
                R.id.account_contact_search_activity_layout_searchbox);

        searchBox.setFocusableInTouchMode(true);
        searchBox.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) searchBox
                .getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(searchBox, 0);

        // Focus is forced on each touch. Returning false leaves the touch to the widget's own
        // handling, so the cursor still moves normally.
        searchBox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                searchBox.setFocusable(true);
                searchBox.setFocusableInTouchMode(true);
                searchBox.requestFocus();
                return false;
            }

        });

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                        int count) {
                // onTextChanged fires for every edit, including deletions, so every keystroke
                // sends its own requests.
                onSearchTextChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                            int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Removes the history footers, because any edit replaces the shown history with search
     * results. Empty text sends the no-match criteria, which leaves the visible list empty;
     * history is not reloaded.
     */
    private void onSearchTextChanged(String text) {
        String criteria = noResultCriteria;
        contactListView.removeFooterView(contactFooter);
        accountListView.removeFooterView(accountFooter);
        if (TextUtils.isEmpty(text)) {
            if (entityType.equals("Contact")) {
                filterContacts(noResultCriteria);
            } else if (entityType.equals("Account")) {
                filterAccounts(noResultCriteria);
            }
        } else {
            // Single quotes are doubled so the text can sit inside the quoted LIKE patterns;
            // "O'Neil" becomes "O''Neil".
            String quoted = text.replace("'", "''");
            if (entityType.equals("Contact")) {
                // Each %% in the format yields a literal % wildcard. For "ab" the contact fallback
                // reads "contactName like '%ab%' or quickCode like '%ab%' or mobilePhone like
                // '%ab%' or phone like '%ab%'". It is used only when the server cannot supply
                // criteria.
                criteria = String
                        .format("contactName like '%%%s%%' or quickCode like '%%%s%%' or mobilePhone like '%%%s%%' or phone like '%%%s%%'",
                                quoted,
                                quoted,
                                quoted,
                                quoted);
                searchWithCriteria(text, criteria);

            } else if (entityType.equals("Account")) {
                // The account fallback also matches shortName and phone, and the trailing clause
                // keeps only accounts whose owningHighSea is null.
                criteria = String
                        .format("(accountName like '%%%s%%' or quickCode like '%%%s%%' or shortName like '%%%s%%' or phone like '%%%s%%') and owningHighSea { is null }",
                                quoted,
                                quoted,
                                quoted,
                                quoted);
                searchWithCriteria(text, criteria);
            }

        }
    }

    /**
     * Sends the raw text to the server to build the default criteria, then runs the filter. It
     * uses the response's "success" value when the response is valid, not an error and non-empty;
     * otherwise it uses fallbackCriteria. entityType is read when the response arrives, not when
     * the text was typed.
     */
    private void searchWithCriteria(final String searchText,
                                      final String fallbackCriteria) {
        RequestParams criteriaParams = new RequestParams();
        criteriaParams.put("entityName", entityType);
        criteriaParams.put("q", searchText);
        HttpUtils.post("mobileApp/buildDefaultSearchCriteria", criteriaParams,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String criteriaResponse) {
                        String criteriaJson;
                        if (!JsonUtils.isValid(criteriaResponse)
                                || JsonUtils.isError(criteriaResponse)) {
                            criteriaJson = fallbackCriteria;
                        } else {
                            Map<String, String> criteriaMap = JsonUtils
                                    .fromJson(criteriaResponse,
                                            new TypeToken<Map<String, String>>() {
                                            });
                            criteriaJson = criteriaMap.get("success");
                            if (TextUtils.isEmpty(criteriaJson)) {
                                criteriaJson = fallbackCriteria;
                            }
                        }
                        if (entityType.equals("Contact")) {
                            filterContacts(criteriaJson);
                        } else if (entityType.equals("Account")) {
                            // Criteria for accounts are wrapped in parentheses before the
                            // owningHighSea clause is appended, so an "or" inside them cannot
                            // bypass that restriction; "a or b" becomes "(a or b) and
                            // owningHighSea { is null }".
                            filterAccounts("(" + criteriaJson
                                    + ") and owningHighSea { is null }");
                        }
                    }
                });
    }

    /**
     * Sends the same request shape as queryContacts but only replaces the adapter's rows. If the
     * adapter was never built, a successful response is dropped.
     */
    private void filterContacts(String criteria) {
        contactQueryParams.put("firstResult",
                String.valueOf(contactFirstResult));
        contactQueryParams.put("maxResults", String.valueOf(contactMaxResults));
        contactQueryParams.put("entityName", "Contact");
        contactQueryParams.put("fieldNames", contactFieldNames);
        contactQueryParams.put("criteria", criteria);
        HttpUtils.post("mobileApp/queryListView", contactQueryParams,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.show(AccountContactSearchActivity.this,
                                    R.string.backend_data_request_fail);
                        } else {
                            DynamicListViewJsonEntity contactPack = JsonUtils
                                    .toDynamicListViewEntity(response);
                            Collections.sort(contactPack.getData(),
                                    new FieldComparator(contactSortField));
                            if (contactAdapter != null) {
                                contactAdapter.setNewData(contactPack.getData());
                            }
                        }
                    }
                });

    }

    /**
     * Replaces account rows and contacts in both the shared fields and the adapter. If the adapter
     * does not exist yet, a non-error response is discarded silently, while an error response
     * still shows a toast.
     */
    private void filterAccounts(String criteria) {
        accountQueryParams.put("firstResult",
                String.valueOf(accountFirstResult));
        accountQueryParams.put("maxResults", String.valueOf(accountMaxResults));
        accountQueryParams.put("entityName", "Account");
        accountQueryParams.put("fieldNames", accountFieldNames);
        accountQueryParams.put("criteria", criteria);
        HttpUtils
                .post("mobileApp/queryListView", accountQueryParams,
                        new TextResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.isError(response)) {
                                    ToastUtils
                                            .show
                                                    (AccountContactSearchActivity.this,
                                                            R.string.backend_data_request_fail);
                                } else if (accountAdapter != null) {
                                    LogUtils.log("response", response);

                                    DynamicAccountExpandableListViewJsonEntity accountPack = JsonUtils
                                            .toAccountListViewEntity(response);

                                    // The fields are updated together with the adapter because the
                                    // toggler looks up positions in accountList and the binder
                                    // reads accountContacts.
                                    accountList = accountPack.getData();
                                    accountContacts = accountPack.getContacts();
                                    Collections.sort(accountPack.getData(),
                                            new FieldComparator(
                                                    accountSortField));
                                    accountAdapter
                                            .setNewData
                                                    (accountPack.getData(),
                                                            accountPack.getContacts());
                                    // Group positions now point at new rows, so every group is
                                    // collapsed; otherwise a group expanded for an old account
                                    // would stay open at the same position.
                                    for (int i = 0; i < accountPack.getData()
                                            .size(); i++) {
                                        accountListView.collapseGroup(i);
                                    }
                                    // An empty account result shows a toast; filterContacts shows
                                    // none for an empty contact result.
                                    if (accountPack.getData().size() == 0) {
                                        ToastUtils
                                                .show
                                                        (AccountContactSearchActivity.this,
                                                                R.string.no_related_accounts_searched);
                                    }
                                }
                            }

                        });
    }

    /**
     * Sets contact mode, refreshes the hint for the new entity, and shows contact history in place
     * of the current results.
     */
    private void switchToContactMode() {
        entityType = "Contact";
        entityNameText.setText(R.string.contact);
        contactContainer.setVisibility(View.VISIBLE);
        accountContainer.setVisibility(View.INVISIBLE);
        // loadDefaultSearchHint reads entityType, so it has to run after the assignment above.
        loadDefaultSearchHint();
        loadContactHistory();

    }

    private void switchToAccountMode() {
        entityType = "Account";
        entityNameText.setText(R.string.account);
        accountContainer.setVisibility(View.VISIBLE);
        contactContainer.setVisibility(View.INVISIBLE);
        loadDefaultSearchHint();
        loadAccountHistory();
    }

    /**
     * Reads every stored contact JSON, turns each into a row map, sorts the rows by name and shows
     * them with the clear-history footer. With no history, or no adapter yet, the list keeps its
     * current rows.
     */
    private void loadContactHistory() {
        List<String> contactHistoryJson = contactHistoryDb.queryAll();
        List<Map<String, String>> contactHistoryList = new ArrayList<Map<String, String>>();
        for (String contactMapJson : contactHistoryJson) {
            contactHistoryList.add(JsonUtils.toMap(contactMapJson));
        }
        if (contactHistoryList != null && contactHistoryList.size() > 0 && contactAdapter != null) {
            // The footer is removed before it is added, so repeated mode switches do not attach it
            // twice.
            contactListView.removeFooterView(contactFooter);
            contactListView.addFooterView(contactFooter, null, true);
            Collections.sort(contactHistoryList, new FieldComparator(contactSortField));
            contactAdapter.setNewData(contactHistoryList);
        }

    }

    /**
     * queryAll returns three parallel lists: account JSON at index 0, contact-list JSON at index 1
     * and account ids at index 2. The second loop walks lists 1 and 2 with the one counter i, so
     * entry i of list 1 becomes the contacts of id i; list 2 must be at least as long as list 1.
     * The shared fields and the adapter switch to this data only when at least one account is
     * stored and the adapter exists.
     */
    private void loadAccountHistory() {
        int i = 0;
        List<List<String>> accountHistoryJson = accountHistoryDb.queryAll();
        List<Map<String, String>> historyAccountList = new ArrayList<Map<String, String>>();
        Map<String, List<Map<String, String>>> historyAccountContacts = new HashMap<String, List<Map<String, String>>>();
        for (String accountMapJson : accountHistoryJson.get(0)) {
            historyAccountList.add(JsonUtils.toMap(accountMapJson));
        }
        for (String contactListJson : accountHistoryJson.get(1)) {
            List<Map<String, String>> historyAccountContactList = parseContactList(contactListJson);
            historyAccountContacts.put(accountHistoryJson.get(2).get(i),
                    historyAccountContactList);
            i++;
        }
        if (historyAccountList != null && historyAccountList.size() > 0 && accountAdapter != null) {
            accountListView.removeFooterView(accountFooter);
            accountListView.addFooterView(accountFooter, null, true);
            accountList = historyAccountList;
            accountContacts = historyAccountContacts;
            // 把第一个缓存中的东西放到adapter中
            Collections.sort(accountList, new FieldComparator(accountSortField));
            if (accountList != null && accountContacts != null)
                accountAdapter.setNewData(accountList, accountContacts);
        }
    }

    /**
     * Gson returns null for empty input or the JSON literal null, so a stored account can map to a
     * null contact list. The toggler treats a null list as an account without contacts.
     */
    private List<Map<String, String>> parseContactList(String contactListJson) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map<String, String>>>() {
        }.getType();
        List<Map<String, String>> contacts = gson.fromJson(contactListJson,
                type);
        return contacts;
    }

    /**
     * Same exit path as the back arrow. The public signature with a View parameter is the one a
     * layout onClick attribute expects.
     */
    public void back(View view) {
        finish();
        ActivityTransitions.exit(this);
    }

    /**
     * Toggles between the two modes and confirms with a toast. With any other entityType it does
     * nothing.
     */
    class EntitySelectorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (entityType.equals("Contact")) {
                switchToAccountMode();
                ToastUtils.show(AccountContactSearchActivity.this,
                        R.string.switch_to_account_search);
            } else if (entityType.equals("Account")) {
                switchToContactMode();
                ToastUtils.show(AccountContactSearchActivity.this,
                        R.string.switch_to_contact_search);
            }
        }
    }

    /**
     * Handles taps on an account's contacts icon. The group position comes from indexOf on
     * accountList, which compares maps by content, so accountList must hold the adapter's rows in
     * the adapter's order. If the account has no contacts, a toast is shown instead of toggling.
     */
    class AccountGroupToggler implements ItemClickListener {
        @Override
        public void onItemClick(View v, Map<String, String> data) {
            int position = accountList.indexOf(data);
            List<Map<String, String>> contacts = accountContacts.get(data.get("accountId"));
            if (contacts != null && contacts.size() > 0) {
                if (accountListView.isGroupExpanded(position))
                    accountListView.collapseGroup
                            (position);
                else
                    accountListView.expandGroup
                            (position);
            } else {
                ToastUtils.show
                        (v.getContext(),
                                R.string.account_has_not_contacts);
            }
        }
    }

    /**
     * Attaches the dial handler to each contact row's phone control. The handler strips spaces
     * from mobilePhone, phone and homePhone, shows a toast when all three are empty, and otherwise
     * opens a popup of call and SMS actions.
     */
    private void setupContactActions(DynamicListViewAdapter contactAdapter) {
        Map<String, ItemClickListener> onItemControlClickListenerMap = new HashMap<String, ItemClickListener>();
        onItemControlClickListenerMap.put("ContactDLV$ivDial",
                new ItemClickListener() {

                    @Override
                    public void onItemClick(View view,
                                    Map<String, String> data) {
                        String mobilePhone = "";
                        String phone = "";
                        String homePhone = "";
                        if (data.containsKey("mobilePhone")) {
                            mobilePhone = data.get(
                                    "mobilePhone").replace(" ",
                                    "");
                        }
                        if (data.containsKey("phone")) {
                            phone = data.get("phone")
                                    .replace(" ", "");
                        }
                        if (data.containsKey("homePhone")) {
                            homePhone = data.get(
                                    "homePhone").replace(" ",
                                    "");
                        }
                        LogUtils.log("phone", mobilePhone
                                + "=>" + phone
                                + "=>" + homePhone);
                        if ((mobilePhone == null || "".equals
                                (mobilePhone))
                                && (homePhone == null || "".equals
                                (homePhone))
                                && (phone == null || "".equals(phone))) {
                            ToastUtils
                                    .show(view.getContext(),
                                            R.string.contact_has_not_phone_number);
                        } else {
                            // phones是存放联系人电话号码的数组
                            phoneActionMap = new HashMap<String, String>();
                            phoneActionLabels = new ArrayList<String>();
                            // The two shared collections are recreated just before
                            // collectPhoneNumbers fills them, so the menu lists only this
                            // contact's numbers.
                            String[] phones = collectPhoneNumbers(mobilePhone, phone, homePhone);
                            showPhoneActionMenu(phoneActionLabels,
                                    phones, phoneActionMap, view);
                        }
                    }

                });
        contactAdapter
                .setOnItemControlClickListenerMap(onItemControlClickListenerMap);
    }

    /**
     * Merges homePhone, phone and mobilePhone, in that order, into one comma-separated string,
     * splits it, and adds labels and action keys to the shared fields. Every entry gets a call
     * label; 11-digit numbers starting with 13 to 19 also get an SMS label. Keys carry the entry's
     * index in the split array.
     */
    private String[] collectPhoneNumbers(String mobilePhone, String phone, String homePhone) {
        StringBuilder phoneBuilder = new StringBuilder();
        // Comma, full-width comma, enumeration comma, backslash, slash and "|" (literal inside a
        // character class) all become commas, so a single field can hold several numbers.
        if (homePhone != null && !"".equals(homePhone)) {
            String temp = homePhone.replaceAll(
                    "[,|，|、|\\\\|\\/]", ",");
            // The comma prefix is added only when something was appended before, so the first
            // non-empty field starts the list without a leading comma.
            if (phoneBuilder.length() != 0) {
                temp = "," + temp;
            }
            phoneBuilder.append(temp);
        }
        if (phone != null && !"".equals(phone)) {
            String temp = phone.replaceAll(
                    "[,|，|、|\\\\|\\/]", ",");
            if (phoneBuilder.length() != 0) {
                temp = "," + temp;
            }
            phoneBuilder.append(temp);
        }
        if (mobilePhone != null && !"".equals(mobilePhone)) {
            String temp = mobilePhone.replaceAll(
                    "[,|，|、|\\\\|\\/]", ",");
            if (phoneBuilder.length() != 0) {
                temp = "," + temp;
            }
            phoneBuilder.append(temp);
        }
        String phones = phoneBuilder.toString();
        // With phone "01012345678/01087654321" and mobilePhone "13800000000", the joined string is
        // "01012345678,01087654321,13800000000" and the split gives three entries.
        final String[] phoneNums = phones.split(",");
        for (int i = 0; i < phoneNums.length; i++) {
            // In that example, entries 0 and 1 get only call labels and the keys phoneCall0 and
            // phoneCall1. Entry 2 gets call and SMS labels with phoneCall2 and phoneSms2, so the
            // menu shows four labels in total.
            if (phoneNums[i]
                    .matches("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$")) {
                phoneActionLabels.add(phoneNums[i] + "  打电话");
                phoneActionLabels.add(phoneNums[i] + "  发短信");
                phoneActionMap.put("phoneCall" + i, phoneNums[i]);
                phoneActionMap.put("phoneSms" + i, phoneNums[i]);
            } else {
                phoneActionLabels.add(phoneNums[i] + "  打电话");
                phoneActionMap.put("phoneCall" + i, phoneNums[i]);
            }
        }
        return phoneNums;
    }

    /**
     * Shows the labels in a quick-action popup anchored to the tapped control. The chosen label is
     * mapped back to a number, which goes to handlePhoneAction with "call" or "smsto".
     */
    private void showPhoneActionMenu(final ArrayList<String> labels,
                                       final String[] phoneNums, final Map<String, String> actionMap,
                                       View view) {
        QuickActionPopup
                .show(view.getContext(),
                        view,
                        labels,
                        null,
                        new com.popup.menu.listener.ItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                      View view, int position, long id) {
                                String item = labels.get(position);
                                if (item.equals("mobilePhoneCall")) {
                                    handlePhoneAction("call",
                                            actionMap
                                                    .get("mobilePhoneCall"));
                                } else if (item.equals("mobilePhoneSms")) {
                                    handlePhoneAction("smsto",
                                            actionMap
                                                    .get("mobilePhoneSms"));
                                } else if (item.equals("homePhoneCall")) {
                                    handlePhoneAction("call",
                                            actionMap.get("homePhoneCall"));
                                } else if (item.equals("homePhoneSms")) {
                                    handlePhoneAction("smsto",
                                            actionMap.get("homePhoneSms"));
                                } else if (item.equals("phoneCall")) {
                                    handlePhoneAction("call",
                                            actionMap.get("phoneCall"));
                                } else if (item.equals("phoneSms")) {
                                    handlePhoneAction("smsto",
                                            actionMap.get("phoneSms"));
                                } else {
                                    // 只对所选的号码执行操作
                                    for (int i = 0; i < phoneNums.length; i++) {
                                        // A label is matched by rebuilding "number + suffix" for
                                        // each index, and the action key uses that same index. In
                                        // the example above, "13800000000  发短信" resolves through
                                        // phoneSms2.
                                        if (item.equals(phoneNums[i] + "  发短信")) {
                                            handlePhoneAction(
                                                    "smsto",
                                                    actionMap.get("phoneSms"
                                                            + i));
                                        } else if (item.equals(phoneNums[i] + "  打电话")) {
                                            handlePhoneAction(
                                                    "call",
                                                    actionMap.get("phoneCall"
                                                            + i));
                                        }
                                    }
                                }
                            }
                        });
    }

    /**
     * Starts an SMS compose screen for "smsto" or a direct call for "call", and ignores any other
     * action. A number containing "****" is masked, so it only produces a toast. ACTION_CALL
     * places the call without the dialer step, which Android allows only when the app holds the
     * CALL_PHONE permission.
     */
    private void handlePhoneAction(String intentAction, String tel) {
        if (tel != null && tel.contains("****")) {
            ToastUtils.show(AccountContactSearchActivity.this, "电话号码已加密，无法操作！");
        } else if ("smsto".equals(intentAction)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                    + tel));
            this.startActivity(intent);
        } else if ("call".equals(intentAction)) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + tel));
            this.startActivity(intent);
        }
    }
}
