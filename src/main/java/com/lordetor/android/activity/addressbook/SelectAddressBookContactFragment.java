/*
 * Loads up to 80 users from the server's list-view query and shows them as a selectable,
 * alphabet-indexed contact list inside an EventShareActivity. onCreateView reads the fragment
 * arguments, wires the "all users" checkbox and starts loadContacts. The async reply is turned
 * into ContactBean objects and passed to bindAdapter, which attaches the adapter and quick bar and
 * pre-checks users named in the arguments. Selection state lives in the adapter's static
 * isSelected map, keyed by list position, and each toggle is mirrored into the host activity
 * through removeUser, addContactsFromJson or setShareAll.
 */
package com.lordetor.android.activity.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.PinyinUtil;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectAddressBookContactFragment extends Fragment {

	private ListView listView;
	private List<ContactBean> contacts;
	private QuickAlphabeticBar quickBar;
    private List<Map<String, String>> rows;
	/**
	 * Contacts picked by item clicks in this fragment; users pre-checked from alreadySelected are
	 * not added here.
	 */
	private List<ContactBean> selectedContacts = new ArrayList<ContactBean>();
    private EventShareActivity shareActivity;
    private RelativeLayout allUserLayout;
    private ImageView allUserCheck;
    /**
     * Mirrors the all-users checkbox icon; it starts false to match the empty-square icon set in
     * onCreateView.
     */
    private boolean allUserSelected = false;
    private boolean skipPrivilege;
    /**
     * User ids from the arguments that should start checked; null when the caller did not pass the
     * key.
     */
    private ArrayList<String> alreadySelected;
	private SelectContactsToSendAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
        // The cast ties this fragment to an EventShareActivity host; any other activity throws
        // ClassCastException here.
        shareActivity = (EventShareActivity) activity;
        super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.select_contacts_to_send_frg,
				null);
		listView = (ListView) view.findViewById(R.id.select_contacts_tosend_activity_listview);
		// empty
		listView.setEmptyView(view.findViewById(R.id.emptyText));
		
	    quickBar = (QuickAlphabeticBar) view.findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
		
        // The arguments bundle is dereferenced at once, so the fragment must be created with
        // arguments.
        Bundle bundle = getArguments();
        String criteria = bundle.getString("criteria");
        this.alreadySelected = bundle.getStringArrayList("alreadySelected");
        this.skipPrivilege = bundle.getBoolean("isSkipPrivilege", false);
		LinearLayout allUserShow = (LinearLayout) view.findViewById(R.id.select_contacts_tosend_activity_all_user_lay);
        allUserLayout = (RelativeLayout) view.findViewById(R.id.select_contacts_tosend_activity_all_user_info_lay);
        allUserShow.setVisibility(View.VISIBLE);
        allUserCheck = (ImageView) view.findViewById(R.id.select_contacts_tosend_activity_all_user_check);
        IconDrawable usercheck = new IconDrawable(shareActivity, Iconify.IconValue.fa_square_o);
        usercheck.colorRes(R.color.dark_gray_noalpha).sizeDp(26).setAlpha(0xDE);
        allUserCheck.setImageDrawable(usercheck);
        allUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click swaps the icon and tells the activity, keeping the activity's
                // share-all flag in step with what the user sees.
                if (SelectAddressBookContactFragment.this.allUserSelected) {
                    IconDrawable usercheck = new IconDrawable(shareActivity, Iconify.IconValue.fa_square_o);
                    usercheck.colorRes(R.color.dark_gray_noalpha).sizeDp(26).setAlpha(0xDE);
                    allUserCheck.setImageDrawable(usercheck);
                    SelectAddressBookContactFragment.this.allUserSelected = false;
                    shareActivity.setShareAll(false);
                } else {
                    IconDrawable usercheck = new IconDrawable(shareActivity, Iconify.IconValue.fa_check_square_o);
                    usercheck.colorRes(R.color.dark_gray_noalpha).sizeDp(26).setAlpha(0xDE);
                    allUserCheck.setImageDrawable(usercheck);
                    SelectAddressBookContactFragment.this.allUserSelected = true;
                    shareActivity.setShareAll(true);
                }
            }
        });
        // The request is asynchronous, so the view is returned before any contacts arrive and the
        // list shows its empty view until bindAdapter runs.
        loadContacts(criteria);
		return view;
	}

	/**
	 * 将数据加载到contacts列表中
	 * 
	 * @return void
	 */
	private void loadContacts(String criteria) {
		// The window is fixed to the first 80 rows (firstResult 0, maxResults 80), so users beyond
		// that are never listed; fieldNames joins the four wanted columns with "@@@".
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "80");
		params.put("entityName", "User");
        params.put("fieldNames", "userName@@@mobilePhone@@@userId@@@myAvatar");
        params.put("criteria", criteria);
        // skipPrivilege is sent only when true; a false value is left out of the request.
        if (this.skipPrivilege) {
            params.put("skipPrivilege", this.skipPrivilege);
        }
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseContent) {
                LogUtils.log("AsyncHttpClient", responseContent);
				// The fragment may already be detached when the reply comes back; returning here
				// avoids a null activity for the Toast or the adapter.
				if (getActivity() == null) {
					return;
				}
				if (JsonUtils.isError(responseContent)) {
					Toast.makeText(getActivity(), "请求数据发生错误",
							Toast.LENGTH_SHORT).show();
				} else {
					DynamicListViewJsonEntity lj = JsonUtils.toDynamicListViewEntity(responseContent);
	            	rows = lj.getData();
					contacts = new ArrayList<ContactBean>();
                    // Every contact built below gets the same photoId of 0.
                    Long photoId = 0L;
					for (Map<String, String> user : rows) {
					    // Rows whose userId equals WiseApplication.getCompanyId() are dropped; a
					    // row with a null userId is kept, because equals with null returns false.
					    if (!WiseApplication.getCompanyId().equals(user.get("userId"))) {
    						ContactBean con = new ContactBean();
    						con.setHeadImg(user.get("myAvatar"));
                            con.setDisplayName(user.get("userName"));
                            con.setPhoneNum(user.get("mobilePhone"));
                            con.setUserId(user.get("userId"));
                            con.setPhotoId(photoId);
                            // The pinyin of the user name becomes the sort key behind the
                            // alphabetical index.
                            con.setSortKey(PinyinUtil.toPinyin(user.get("userName")));
                            contacts.add(con);
					    }
					}
					// When no contacts remain, no adapter is bound and the empty view stays
					// visible.
					if (contacts.size() > 0) {
						LogUtils.log("list", "" + contacts.toString());
						bindAdapter(contacts);
					}
				}
			}
		});
	}
	
	/**
	 * isSelected is the row's state before the click, so true unselects and false selects; contact
	 * and position must describe the same row.
	 */
	private void toggleContact(boolean isSelected, ContactBean contact,
			int position) {
		if (isSelected) {
			SelectContactsToSendAdapter.isSelected.put(position, false);
			selectedContacts.remove(contact);
            shareActivity.removeUser(contact);
		} else {
			SelectContactsToSendAdapter.isSelected.put(position, true);
            selectedContacts.add(contact);
            // Each add serializes the whole selectedContacts list; for example, after picking two
            // users the JSON holds both, not just the newest.
            String cletlist = new Gson().toJson(selectedContacts);
            shareActivity.addContactsFromJson(cletlist);
		}
	}
	
	/**
	 *  将表格适配器绑定到列表上
	 *
	 * @return void
	 * @param newList
	 */
	private void bindAdapter(List<ContactBean> newList) {
		adapter = new SelectContactsToSendAdapter(
				getActivity(), newList, quickBar);
		// 设置listView
		listView.setAdapter(adapter);
		// The quick bar is set up after the adapter is attached, because it is handed the list
		// view that now holds data.
		quickBar.init(getActivity());
		quickBar.setListView(listView);
		quickBar.setHight(quickBar.getHeight());
		quickBar.setVisibility(View.VISIBLE);
		
		// Each id is looked up in the adapter's static allNameIndex to find its row; ids it lacks
		// are skipped. Matched rows are marked only in isSelected and are not sent to the
		// activity.
		if (this.alreadySelected != null && this.alreadySelected.size() > 0) {
		    int index;
		    for (String userId : this.alreadySelected) {
		        if (SelectContactsToSendAdapter.allNameIndex.containsKey(userId)) {
		            index = SelectContactsToSendAdapter.allNameIndex.get(userId);
		            SelectContactsToSendAdapter.isSelected.put(index, true);
		        }
		    }
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                ContactBean contact = (ContactBean) adapter.getItem(position);
                // Reads the row's current state from the shared map before toggling it.
                boolean isSelected = SelectContactsToSendAdapter.isSelected.get(position);
                toggleContact(isSelected, contact, position);
                // Redraws the rows so each checkbox reflects the updated isSelected map.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
