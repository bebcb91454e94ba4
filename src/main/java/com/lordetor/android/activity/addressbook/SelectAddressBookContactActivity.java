/*
 * Lets the user pick users from a server-side, paged list of enabled users and returns the
 * selection to the calling activity. onCreate reads selectParam, fromType, noticeRange and
 * selectfromActivity from the intent. Typing in the filter, pulling to refresh and pulling to load
 * more each reset or advance firstResult and then call loadContacts, whose response goes through
 * showContacts into the adapter. Taps go through the item listener to toggleContact or
 * selectSingleContact, which keep selectedContacts and the adapter's static isSelected position
 * map in step. The selection is returned as JSON under "list", either from the done button or, for
 * the approver flow, straight after a tap.
 */
package com.lordetor.android.activity.addressbook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MaterialIcon;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.PinyinUtil;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SelectAddressBookContactActivity extends BaseActivity implements XListView.XListViewListener {
	
	private ImageView doneButton;
	private ImageView returnButton;
	private TextView  titleText;
	private XListView listView;
	private QuickAlphabeticBar quickBar;
	/**
	 * Contacts chosen so far, kept across pages and filter changes; showContacts reuses these same
	 * objects so that remove() in the toggle methods finds them.
	 */
	private List<ContactBean> selectedContacts = new ArrayList<ContactBean>();
    private ClearEditText filterEdit;
    private String selectParam;
    private String fromType;
    private String noticeRange;
    private String keyword = "";
    /**
     * Every row loaded for the current keyword: a first-page load replaces it and load more
     * extends it.
     */
    private List<Map<String, String>> pageData;
    /**
     * Offset of the next page asked from the server; it moves in steps of 20 to match maxResults.
     */
    private int firstResult;
    private TextView fastPositionText;
    private SelectContactsToSendAdapter adapter;
    private Button selectAllButton;
    private Button deselectAllButton;
    private TextView emptyText;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts_to_send_activity);
        listView = (XListView) findViewById(R.id.select_contacts_tosend_activity_listview);
        titleText = (TextView) findViewById(R.id.topbar_title);
        // empty
        listView.setEmptyView(findViewById(R.id.emptyText));
        fastPositionText = (TextView) findViewById(R.id.select_contacts_tosend_activity_fast_position);
    	quickBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
    	doneButton = (ImageView) findViewById(R.id.btn_done);
        returnButton = (ImageView) findViewById(R.id.select_contacts_btn_return);
        selectAllButton = (Button) findViewById(R.id.select_contacts_tosend_activity_select_all);
        deselectAllButton = (Button) findViewById(R.id.select_contacts_tosend_activity_deselect_all);
        emptyText = (TextView) findViewById(R.id.empty_text);
        
        selectAllButton.setVisibility(View.GONE);
        deselectAllButton.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        // Pull-down calls onRefresh and pull-up calls onLoadMore on this activity.
        listView.setXListViewListener(this);

    	// Back taps land in this activity's onClick, which finishes with the exit transition.
    	returnButton.setOnClickListener(this);
        selectParam = getIntent().getStringExtra("selectParam");
        fromType = getIntent().getStringExtra("fromType");
        noticeRange = getIntent().getStringExtra("noticeRange");
        filterEdit = (ClearEditText) findViewById(R.id.select_contacts_tosend_activity_filter_edit_bydepartment);
        filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			    // Every change in the filter restarts from the first page, and the load is quiet,
			    // so no "already newest" toast appears on each keystroke.
			    firstResult = 0;
				keyword = s.toString();
				loadContacts(false, true, keyword);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        // The initial load uses an empty keyword, which matches every enabled user.
        loadContacts(false, true, keyword);
        
    	doneButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_done", Color.parseColor("#ffffff"), 64));
        
        // selectParam is dereferenced without a null check, so the launching intent must supply
        // it; values other than these three leave the title as the layout sets it.
        if (selectParam.equals("MultiSelect") || selectParam.equals("IsAssignSelect")) {
        	titleText.setText("选择人员");
        } else if (selectParam.equals("SingleSelection")) {
        	titleText.setText("选择负责人");
        }

        // Without a selectfromActivity extra, the done button gets no listener here.
        if (getIntent().getStringExtra("selectfromActivity") != null) {

            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only these two callers get a result from the done button; for any other
                    // value the tap does nothing here.
                    if ("EventActivity".equals(getIntent().getStringExtra("selectfromActivity"))
                            || "FreshActivity".equals(getIntent().getStringExtra("selectfromActivity"))) {
                        Gson gson = new Gson();
                        String cletlist = gson.toJson(SelectAddressBookContactActivity.this.selectedContacts);
                        Intent contacts = new Intent();
                        contacts.putExtra("list", cletlist);
                        // -1 is Activity.RESULT_OK; the caller reads the selection from the "list"
                        // extra as a JSON array of ContactBean.
                        SelectAddressBookContactActivity.this.setResult(-1, contacts);
                        SelectAddressBookContactActivity.this.finish();
                    }
                }
            });
        }
	};
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		finish();
        ActivityTransitions.exit(this);
	}

    /**
     * Fetches one page of up to 20 users whose name or mobile number contains the keyword, leaving
     * out disabled users and sorting by userName. loadMore appends the page to pageData, otherwise
     * the page replaces it; quiet suppresses the "already newest" toast on a first-page load.
     */
    private void loadContacts(final boolean loadMore, final boolean quiet, String keyword) {
        RequestParams params = new RequestParams();
        params.put("firstResult", firstResult);
        params.put("maxResults", 20);
        params.put("entityName", "User");
        // Requested columns are joined with @@@; showContacts reads these four keys from each row.
        params.put("fieldNames", "userName@@@mobilePhone@@@userId@@@myAvatar");
        // quotes are doubled so the keyword stays inside the string literal of the criteria
        String escapedKeyword = keyword.replace("'", "''");
        params.put("criteria", "( userName like '%" + escapedKeyword + "%' or mobilePhone like '%" + escapedKeyword
                + "%' ) AND isDisabled<>1 order by userName ");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String responseContent) {
                LogUtils.log("AsyncHttpClient", responseContent);
                if (JsonUtils.isError(responseContent)) {
                    Toast.makeText(SelectAddressBookContactActivity.this, "请求数据发生错误", Toast.LENGTH_SHORT).show();
                    // Loading indicators are stopped on error too, and the shown list stays as it
                    // was.
                    finishListLoading();
                } else {
                    DynamicListViewJsonEntity lj = JsonUtils.toDynamicListViewEntity(responseContent);
                    finishListLoading();
                    if (loadMore) {
                        // On load more, an empty page means the end was reached; any non-empty
                        // page keeps load more enabled.
                        if (lj.getData().size() < 1) {
                            ToastUtils.show(SelectAddressBookContactActivity.this, R.string.event_list_inform_more_data);
                            listView.showNoMoreData();
                        } else {
                            listView.enableLoadMore();
                        }
                        if (pageData == null) {
                            pageData = new ArrayList<Map<String, String>>();
                        }
                        pageData.addAll(lj.getData());
                    } else {
                        if (!quiet) {
                            ToastUtils.show(SelectAddressBookContactActivity.this, R.string.is_new_already);
                        }
                        // Only a full first page may have more behind it: 20 rows enable load
                        // more, while 7 rows show no-more-data.
                        if (lj.getData().size() == 20) {
                            listView.enableLoadMore();
                        } else {
                            listView.showNoMoreData();
                        }
                        pageData = lj.getData();
                    }
                    showContacts(pageData);
                }
            }
        });
    }
	/**
	 * Turns server rows into ContactBeans, reusing already selected beans so that a selection
	 * survives paging and filtering.
	 */
	private void showContacts(List<Map<String, String>> contacts) {
		List<ContactBean> contactslist = new ArrayList<ContactBean>();
        Long photoId = 0L;
        for (Map<String, String> user : contacts) {
            // reuse an already selected contact so its selection is kept
            int users = 0;
        	for (ContactBean contact : selectedContacts) {
	            if (contact.getUserId().equals(user.get("userId"))) {
	            	contact.setSelected(1);
	            	contactslist.add(contact);
	            	users = 1;
	            	break;
	            }
	        }
        	if (users == 0) {
        		    ContactBean con = new ContactBean();
        		    con.setHeadImg(user.get("myAvatar"));
                    con.setDisplayName(user.get("userName"));
                    con.setPhoneNum(user.get("mobilePhone"));
                    con.setUserId(user.get("userId"));
                    con.setPhotoId(photoId);
                    // The sort key is the pinyin of userName in upper case.
                    con.setSortKey(PinyinUtil.toPinyin(user.get("userName")).toUpperCase());
                    contactslist.add(con);
        	}
        }
        // The adapter is only created once there is something to show, so an empty first result
        // leaves the empty view. After that, every result replaces the adapter's data, even an
        // empty one from a filter.
        if (contactslist.size() > 0 || adapter != null) {
            if (adapter == null) {
    		    setupAdapter(contactslist);
            } else {
                adapter.notifyDataChanged(contactslist);
            }
        }
	}

	/**
	 * Multi-select toggle. isSelected is the tapped row's current state, so true deselects and
	 * false selects, and both the static position map and selectedContacts are updated.
	 */
	private void toggleContact(boolean isSelected, ContactBean contact,
			int position) {
		if (isSelected) {
			SelectContactsToSendAdapter.isSelected.put(position, false);
			selectedContacts.remove(contact);
		} else {
			SelectContactsToSendAdapter.isSelected.put(position, true);
			selectedContacts.add(contact);
		}
	}

	/**
	 * Single-select. Choosing a row first clears every marked position in the adapter and empties
	 * selectedContacts, so exactly the tapped contact stays chosen; tapping the chosen row clears
	 * it.
	 */
	private void selectSingleContact(boolean isSelected, ContactBean contact,
			int position) {
		if (isSelected) {
			SelectContactsToSendAdapter.isSelected.put(position, false);
			selectedContacts.remove(contact);
		} else {
			if (selectedContacts.size() > 0) {
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					// Relies on isSelected holding an entry for every index below getCount(); a
					// missing key would fail on unboxing.
					if (SelectContactsToSendAdapter.isSelected.get(i)) {
						SelectContactsToSendAdapter.isSelected.put(i, false);
						ContactBean cb = (ContactBean) adapter.getItem(i);
						selectedContacts.remove(cb);
					}
				}
				// Also drops contacts selected on rows no longer shown, for example under another
				// filter, whose positions the loop could not reach.
				selectedContacts.clear();
			}
			SelectContactsToSendAdapter.isSelected.put(position, true);
			selectedContacts.add(contact);
		}
	}

	/**
	 * Built once; later loads go through adapter.notifyDataChanged instead. The quick bar is tied
	 * to the list and made visible only here.
	 */
	private void setupAdapter(List<ContactBean> validList) {
		adapter = new SelectContactsToSendAdapter(
				SelectAddressBookContactActivity.this, validList, quickBar);
		listView.setAdapter(adapter);
		quickBar.init(SelectAddressBookContactActivity.this);
		quickBar.setListView(listView);
		quickBar.setHight(quickBar.getHeight());
		quickBar.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

                // Converts the list position to an adapter index by subtracting one, so position 1
                // is adapter item 0; the same index keys the isSelected map.
                ContactBean contact = (ContactBean) adapter.getItem(position - 1);
                boolean isSelected = SelectContactsToSendAdapter.isSelected.get(position - 1);
                if ("SingleSelection".equals(selectParam) || "IsAssignSelect".equals(selectParam)) {
                    selectSingleContact(isSelected, contact, position - 1);
                } else if ("FreshActivity".equals(getIntent().getStringExtra("selectfromActivity"))
                        && "MultiSelect".equals(selectParam)) {
                    // With fromType noticeReturnRange and a non-empty noticeRange, only users
                    // whose userId appears as a substring of noticeRange can be chosen.
                    if ("noticeReturnRange".equals(fromType) && !TextUtils.isEmpty(noticeRange)
                            && noticeRange.indexOf(contact.getUserId()) < 0) {
                        ToastUtils.show(SelectAddressBookContactActivity.this, "无法选择公告范围之外的用户");
                        return;
                    }
                    toggleContact(isSelected, contact, position - 1);
                } else if ("MultiSelect".equals(selectParam)) {
                    // Blocks a contact whose userId equals WiseApplication.getCompanyId().
                    if (contact.getUserId().equals(WiseApplication.getCompanyId())) {
                        ToastUtils.show(SelectAddressBookContactActivity.this, "不能选择自己");
                        return;
                    }
                    toggleContact(isSelected, contact, position - 1);
                }
                // Redraws the rows so the check marks follow the isSelected map; a selectParam
                // outside the handled values changes nothing but still redraws.
                adapter.notifyDataSetChanged();

                // 如果是从下步审批人页面跳转过来的，选择后直接返回
                if ("SendToNextApproverActivity".equals(getIntent().getStringExtra("selectfromActivity"))) {
                    Gson gson = new Gson();
                    String cletlist = gson.toJson(SelectAddressBookContactActivity.this.selectedContacts);
                    Intent contacts = new Intent();
                    contacts.putExtra("list", cletlist);
                    SelectAddressBookContactActivity.this.setResult(-1, contacts);
                    SelectAddressBookContactActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts from the first page and, because it is not quiet, shows the
        // "already newest" toast.
        firstResult = 0;
        loadContacts(false, false, keyword);
    }

    @Override
    public void onLoadMore() {
        // Advances to the next page before loading, for example from 0 to 20 for the second page;
        // the response is appended.
        firstResult += 20;
        loadContacts(true, false, keyword);
    }

    /**
     * Stops both indicators whatever started the load, and stamps the refresh time.
     */
    private void finishListLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }
}
