/*
 * Lists feed entries by reusing the event list fragment with the entity name "Feed" and a fixed
 * systemTypeCode=6 criteria. The event-specific footer and finished-status filter are hidden.
 * After the activity is created it asks the server which of five feed privileges the user holds
 * and stores each one as a flag. Only the create flag is consulted here, and it gates the add
 * button's popup of feed kinds. The search button opens the shared search screen with the same
 * criteria. The host must be a MainWorkActivity, which onAttach casts and registers.
 */
package com.lordetor.android.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.dynamic.NewFreshActivity;
import com.lordetor.android.activity.crm.event.EventSearchActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.morewindow.MoreWindowItem;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedListFragment extends EventListInformationFragment {

	/**
	 * All five flags start false and stay false until the privilege reply arrives, so tapping add
	 * before then gets the no-privileges toast.
	 */
	private boolean canCreateFeed;
	private boolean canReadFeed;
	private boolean canWriteFeed;
	private boolean canDeleteFeed;
	private boolean canShareFeed;

	private MainWorkActivity mainWorkActivity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before the superclass setup runs, so the entity name is already in place if that
		// setup reads it.
		setEntityName("Feed");
		super.onActivityCreated(savedInstanceState);
		initFilterPopup();
	}

	private void initFilterPopup() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_FEED.getCode());
		pCodeList.add(Privileges.READ_FEED.getCode());
		pCodeList.add(Privileges.WRITE_FEED.getCode());
		pCodeList.add(Privileges.DELETE_FEED.getCode());
		pCodeList.add(Privileges.SHARE_FEED.getCode());

		RequestParams params = new RequestParams();
		// The five codes are sent as one JSON array string under pCodeList.
		params.put("pCodeList", JsonUtils.toJson(pCodeList));

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String resposeText) {
						LogUtils.log("AsyncHttpClient", resposeText);
						if (JsonUtils.isError(resposeText)) {
							Toast.makeText(mainWorkActivity,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							// The reply is parsed as a map from integer code to boolean, and each
							// flag is read by one of the fixed keys 401 to 405. A missing key, a
							// null value or a false value leaves that flag false.
							Map<Integer, Boolean> pCodeMap = JsonUtils.fromJson(
									resposeText,
									new TypeToken<Map<Integer, Boolean>>() {
									});
							canCreateFeed = Boolean.TRUE.equals(pCodeMap.get(401));
							canReadFeed = Boolean.TRUE.equals(pCodeMap.get(402));
							canWriteFeed = Boolean.TRUE.equals(pCodeMap.get(403));
							canDeleteFeed = Boolean.TRUE.equals(pCodeMap.get(404));
							canShareFeed = Boolean.TRUE.equals(pCodeMap.get(405));
						}
					}
				});
	}

	@Override
	protected void onInitView(View view, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		LinearLayout finishedStatusLayout = (LinearLayout) view
				.findViewById(R.id.event_list_information_finished_status_layout);
		finishedStatusLayout.setVisibility(View.GONE);

		LinearLayout footerContainer = (LinearLayout) view
				.findViewById(R.id.event_list_information_footer);
		View splitLine = view
				.findViewById(R.id.event_list_information_footer_split);
		footerContainer.setVisibility(View.GONE);
		splitLine.setVisibility(View.GONE);

		XListView mXListView = (XListView) view
				.findViewById(R.id.event_list_information_lv);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mXListView
				.getLayoutParams();
		// With the footer and its split line gone, the list's bottom margin is set to zero so the
		// list reaches the bottom of the layout.
		lp.bottomMargin = 0;
		mXListView.setLayoutParams(lp);

		setTitle(R.string.all_feed_title);
		checkLayout.setVisibility(View.INVISIBLE);
		// The search button passes the same criteria string, so search results stay limited to
		// this type.
		setBaseCriteria(" (systemTypeCode=6) ");
	}

	@Override
	protected void onViewsReady() {
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canCreateFeed) {
					ArrayList<MoreWindowItem> items = new ArrayList<MoreWindowItem>();
					// Each item's second argument is the id "0" to "6" that becomes the
					// dynamic_type extra for NewFreshActivity.
					items.add(new MoreWindowItem(false, "0", "分享", "E0AF"));
					items.add(new MoreWindowItem(false, "1", "问答", "E3B0"));
					items.add(new MoreWindowItem(false, "2", "投票", "E01D"));
					items.add(new MoreWindowItem(false, "3", "公告", "E8D7"));
					items.add(new MoreWindowItem(false, "4", "周报", "E8D7"));
					items.add(new MoreWindowItem(false, "5", "月报", "E8D7"));
					items.add(new MoreWindowItem(false, "6", "日报", "E8D7"));

					QuickActionPopup.show(getActivity(), v, items,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),
											NewFreshActivity.class);
									// The handler expects the clicked view's tag to be that id
									// string. For example, tapping the item with id "3" starts
									// NewFreshActivity with dynamic_type 3. A tag that is not a
									// numeric String throws here.
									intent.putExtra("dynamic_type",
											Integer.parseInt((String) v.getTag()));
									startActivity(intent);
								}

							});
				} else {
					ToastUtils.show(mainWorkActivity, R.string.no_privileges);
				}
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("searchTitleTV", "动态");
				intent.putExtra("defaultCriteria", " (systemTypeCode=6) ");
				intent.putExtra("type", "feed");
				intent.putExtra("entityName", "Fresh");
				intent.setClass(getActivity(), EventSearchActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		// The stored reference is used as the context for toasts.
		mainWorkActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().registerActivity(mainWorkActivity);
		super.onAttach(activity);
	}
}
