/*
 * Shows a two-tab company phone book. A ViewPager holds a list of users sorted by name, with a
 * letter side bar, and a list sorted by department; each tab has its own search box. Every load
 * goes through queryUsers, which posts a paged query of up to 500 rows. On reply it either builds
 * the tab's adapter (first load or new keyword), replaces the adapter's data (pull to refresh) or
 * appends to it (load more). The shared field currentPage decides which tab a refresh, load-more,
 * text change or item click acts on. Row taps open a user's home page, and the dial button and
 * long press open popup menus for calling, texting or exporting a contact.
 */
package com.lordetor.android.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.common.mycenter.MyHomePageActivity;
import com.lordetor.android.activity.crm.listview.SideBar;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.FieldComparator;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.SortLetterDrawer;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MaterialIcon;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.widget.ClearEditText;
import com.lordetor.android.widget.RoundedImageView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as the text watcher for both search boxes, the click and pull listener for both lists and
 * the row binder for both adapters. Each callback therefore uses currentPage, not its source, to
 * tell the tabs apart.
 */
public class AddressBookFragment extends Fragment implements
        TextWatcher, AdapterView.OnItemClickListener,
        XListView.XListViewListener, ItemBinder {

    private RelativeLayout pageOneLayout;
    private RelativeLayout pageTwoLayout;
    private TextView pageOneUnderline;
    private TextView pageTwoUnderline;

    private ViewPager viewPager;
    private List<View> pageViews;

    private XListView byNameList;
    private XListView byDepartmentList;

    private List<Map<String, String>> byNameData;
    private List<Map<String, String>> byDepartmentData;

    private TextView positionName;

    /**
     * Last search text per tab, reused by onRefresh and onLoadMore so paging keeps the current
     * filter; an empty keyword yields like '%%' in the criteria.
     */
    private String byNameKeyword = "";
    private String byDepartmentKeyword = "";

    /**
     * Row offset of the next page per tab, sent as firstResult. It steps by 500 on load more and
     * resets to 0 on refresh or a new search.
     */
    private int byNameOffset;
    private int byDepartmentOffset;


    /**
     * Index of the selected pager page, 0 for by-name and 1 for by-department, kept in step by
     * PageChangeListener.
     */
    private int currentPage = 0;

    private FragmentsStorageActivity activity;

    private ClearEditText byNameSearchEdit;
    private ClearEditText byDepartmentFilterEdit;

    private SideBar alphabeticBar; // 通讯录右边的字母表

    private ImageView backButton;
    
    private ImageView refreshButton;

    /**
     * Actions of the current long-press popup; its click handler looks the chosen label up here by
     * position.
     */
    private ArrayList<String> longClickActions;


    private DynamicListViewAdapter byNameAdapter;
    private DynamicListViewAdapter byDepartmentAdapter;

    /**
     * Numbers of the last dialed row, keyed as phoneCall<i> or phoneSms<i>, where i is the
     * number's index in the array splitPhones returns. Rebuilt on each dial tap together with
     * phoneActions.
     */
    private Map<String, String> phoneMap;

    /**
     * Popup labels for the last dialed row, in the order splitPhones adds them, so a popup
     * position maps back to a label.
     */
    private ArrayList<String> phoneActions;

    /**
     * Only moves the pager to a fixed page; the underline then follows through
     * PageChangeListener.onPageSelected.
     */
    public class TabClickListener implements View.OnClickListener {

        private int tabIndex = 0;

        public TabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(tabIndex);
        }

    }
    
    /**
     * Builds both pages once the host activity exists. This relies on onAttach and onCreateView
     * having already set activity, viewPager and the tab views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showPageOneTab();
        pageOneLayout.setOnClickListener(new TabClickListener(0));
        pageTwoLayout.setOnClickListener(new TabClickListener(1));
        pageViews = new ArrayList<View>();
        LayoutInflater mInflater = activity.getLayoutInflater();

        View byNamePage = mInflater.inflate(
                R.layout.address_book_byname_activity, null);
        byNameList = (XListView) byNamePage
                .findViewById(R.id.addbScros_activity_list_byname);
        alphabeticBar = (SideBar) byNamePage
                .findViewById(R.id.addbScros_activity_fast_scroller_byname);
        byNameSearchEdit = (ClearEditText) byNamePage
                .findViewById(R.id.addbScros_activity_search_edit_byname);
        // Both search boxes share this watcher, and onTextChanged picks the tab from currentPage.
        byNameSearchEdit.addTextChangedListener(this);
        byNameList.setPullLoadEnable(true);
        byNameList.setPullRefreshEnable(true);
        // Pull-down and pull-up on either list land in onRefresh and onLoadMore.
        byNameList.setXListViewListener(this);

        View byDepartmentPage = mInflater.inflate(
                R.layout.address_book_bydepartment_activity, null);
        byDepartmentList = (XListView) byDepartmentPage
                .findViewById(R.id.addbScros_activity_list_bydepartment);
        byDepartmentFilterEdit = (ClearEditText) byDepartmentPage
                .findViewById(R.id.addbScros_activity_filter_edit_bydepartment);
        byDepartmentFilterEdit.addTextChangedListener(this);
        byDepartmentList.setPullLoadEnable(true);
        byDepartmentList.setPullRefreshEnable(true);
        byDepartmentList.setXListViewListener(this);


        pageViews.add(byNamePage);
        pageViews.add(byDepartmentPage);

        // The pager gets the two inflated pages in tab order, so page 0 is by-name and page 1 is
        // by-department.
        viewPager.setAdapter(new PageAdapter(pageViews));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // One initial query per tab with an empty keyword. Each reply builds that tab's adapter
        // through bindByNameList or bindByDepartmentList, and the two requests may complete in
        // either order.
        queryUsers(true, false, "", 0);
        queryUsers(true, false, "", 1);

    }

    private void showPageTwoTab() {
        pageOneUnderline.setVisibility(View.INVISIBLE);
        pageTwoUnderline.setVisibility(View.VISIBLE);

    }

    private void showPageOneTab() {
        pageOneUnderline.setVisibility(View.VISIBLE);
        pageTwoUnderline.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onAttach(Activity acti) {
        // The host must be a FragmentsStorageActivity or the cast throws. The field is later the
        // context for toasts, inflating and intents.
        this.activity = (FragmentsStorageActivity) acti;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
        View crmView = inflater.inflate(R.layout.address_book_scros_activity, null);
        positionName = (TextView) crmView
                .findViewById(R.id.addbScros_activity_fast_position_name);
        backButton = (ImageView) crmView
                .findViewById(R.id.addbScros_activity_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole host activity, then applies the exit transition.
                getActivity().finish();
                ActivityTransitions.exit(getActivity());
            }
        });

        refreshButton = (ImageView) crmView
                .findViewById(R.id.addbScros_activity_btn_refresh);
        refreshButton.setImageDrawable(MaterialIcon.getDrawable(activity, "ic_cached", Color.parseColor("#ffffff"), 64));

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        pageOneLayout = (RelativeLayout) crmView
                .findViewById(R.id.addbScros_activity_tvOnePage_rl);
        pageTwoLayout = (RelativeLayout) crmView
                .findViewById(R.id.addbScros_activity_tvTwoPage_rl);

        pageOneUnderline = (TextView) crmView
                .findViewById(R.id.addbScros_activity_tvOnePage_underline);
        pageTwoUnderline = (TextView) crmView
                .findViewById(R.id.addbScros_activity_tvTwoPage_underline);

        viewPager = (ViewPager)crmView.findViewById(R.id.addbScros_activity_view_pager);

        return crmView;

    }

    /**
     * Serves the fixed list of page views, with each page view acting as its own key.
     * instantiateItem adds the view to the pager and returns it, isViewFromObject compares by
     * identity, and destroyItem removes the view again.
     */
    public class PageAdapter extends PagerAdapter {

        public List<View> pageViews;

        public PageAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(pageViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(pageViews.get(arg1), 0);
            return pageViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No state is saved, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The underline is toggled only when the selection moves from the other page.
            // currentPage is updated afterwards so the comparison sees the old page.
            switch (arg0) {
                case 0: // 按人员页面
                    if (currentPage == 1) showPageOneTab();
                    break;
                case 1:// 按部门页面
                    if (currentPage == 0) showPageTwoTab();
                    break;
            }
            currentPage = arg0;

        }

    }

    /**
     * Registers a handler for the row's dial button, keyed by its control name, on the given
     * adapter; both adapters get the same handler.
     */
    private void setItemControlListener(DynamicListViewAdapter adapter) {
        Map<String, ItemClickListener> itemCtrlMap = new HashMap<String, ItemClickListener>();
        itemCtrlMap.put("AddressBook$ivDial", new ItemClickListener() {
            @Override
            public void onItemClick(View v, Map<String, String> item) {
                String mobilePhoneCall, phoneCall;

                String mobilePhone = item.get("mobilePhone");
                // Spaces are stripped, so '138 0000 0000' becomes '13800000000' and can match the
                // mobile pattern in splitPhones.
                mobilePhoneCall = mobilePhone == null ? null : mobilePhone.replace(" ", "");

                String workPhone = item.get("workPhone");
                phoneCall = workPhone == null ? null : workPhone.replace(" ", "");
                // A null or empty value in both fields gives a toast and no menu.
                if ((mobilePhoneCall == null || "".equals(mobilePhoneCall)) && (phoneCall == null || "".equals(phoneCall))) {
                    ToastUtils.show(v.getContext(), R.string.contact_has_not_phone_number);
                } else {
                    // Fresh collections are needed on every tap, because splitPhones appends to
                    // these fields and showPhoneMenu reads them.
                    phoneMap = new HashMap<String, String>();
                    phoneActions = new ArrayList<String>();
                    String[] splitArr = splitPhones(mobilePhoneCall, phoneCall); // 有的字段包含多个用","
                    showPhoneMenu(phoneActions, splitArr, phoneMap, v);
                }
            }
        });

        adapter.setOnItemControlClickListenerMap(itemCtrlMap);
    }


    /**
     * Merges the work and mobile fields into one deduplicated array. For each entry it appends
     * popup labels to phoneActions and numbers to phoneMap, so both fields must be set before the
     * call.
     */
    private String[] splitPhones(String mobilePhoneCall, String phoneCall){
        String tagPhones = "";
        if (phoneCall!=null && !"".equals(phoneCall)){
            // ASCII and full-width commas, the enumeration comma, pipes, backslashes and slashes
            // all become ',', so the split below can separate several numbers in one field.
            String tagContactPhone = phoneCall.replaceAll("[,|，|、|\\\\|\\/]", ",");
            tagPhones += (""=="") ? tagContactPhone : "," + tagContactPhone;
        }
        if (mobilePhoneCall!=null && !"".equals(mobilePhoneCall)){
            String tagContactMobile = mobilePhoneCall.replaceAll("[,|，|、|\\\\|\\/]", ",");
            // Mobile numbers are appended after the work ones, with a ',' only when something is
            // already there.
            tagPhones += (tagPhones=="") ? tagContactMobile : "," + tagContactMobile;
        }
        String phoneStr = tagPhones.toString();
        // For work '12345/13800000000' and mobile '13800000000', the text is
        // '12345,13800000000,13800000000'. It splits into three entries, and the set reduces them
        // to two.
        List<String> phoneList = Arrays.asList(phoneStr.split(","));
        HashSet h = new HashSet(phoneList);
        // A HashSet gives no fixed order, so labels and keys follow this returned array. Callers
        // must use this same array to map indices back.
        String[] arrayUnrepeated = (String[]) h.toArray(new String[0]);
        for(int i=0;i<arrayUnrepeated.length;i++){
            // Eleven-digit numbers starting with 1 and then 3 to 9 get both a call and an SMS
            // label; anything else, such as '12345', only gets a call label.
            if (arrayUnrepeated[i].matches("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$")){
                phoneActions.add(arrayUnrepeated[i] + "  "+ "打电话");
                phoneActions.add(arrayUnrepeated[i] + "  "+ "发短信");
                // Index i ties each label to its entry; for entry 1 the keys are phoneCall1 and
                // phoneSms1.
                phoneMap.put("phoneCall"+i,arrayUnrepeated[i]);
                phoneMap.put("phoneSms"+i,arrayUnrepeated[i]);
            } else {
                phoneActions.add(arrayUnrepeated[i]+"  "+ "打电话");
                phoneMap.put("phoneCall"+i,arrayUnrepeated[i]);
            }

        }

        return arrayUnrepeated;

    }


    /**
     * Shows the labels as a popup anchored on the tapped control. The handler takes the chosen
     * label by position, finds the entry whose '<number>  打电话' or '<number>  发短信' label equals it,
     * and fires that action with the entry's number from phMap.
     */
    private void showPhoneMenu(final ArrayList<String> actions, final String[] splitArr, final Map<String, String> phMap, View item){
        QuickActionPopup.show(item.getContext(), item, actions, null,
                new com.popup.menu.listener.ItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {

                        String strAction = actions.get(position);
                        if (strAction.equals("mobilePhoneCall")){
                            launchPhoneAction("call", phMap.get("mobilePhoneCall"));
                        }else if (strAction.equals("mobilePhoneSms")){
                            launchPhoneAction("smsto",phMap.get("mobilePhoneSms"));
                        }else if (strAction.equals("phoneCall")) {
                            launchPhoneAction("call",phMap.get("phoneCall"));
                        }else if (strAction.equals("phoneSms")) {
                            launchPhoneAction("smsto",phMap.get("phoneSms"));
                        }else {
                            // 只处理所选号码对应的动作
                            for (int i = 0; i < splitArr.length; i++) {
                                if (strAction.equals(splitArr[i] + "  " + "发短信")) {
                                    launchPhoneAction("smsto", phMap.get("phoneSms" + i));
                                }else if (strAction.equals(splitArr[i] + "  " + "打电话")) {
                                    launchPhoneAction("call", phMap.get("phoneCall" + i));
                                }
                            }
                        }
                    }
                });
    }

    private void launchPhoneAction(String phoneAction, String phoneNum){
        // A number containing '****' gets a toast instead of an intent. Otherwise 'smsto' opens a
        // message to the number and 'call' uses ACTION_CALL, which dials without a confirmation
        // step and needs the call permission; any other action does nothing.
        if (phoneNum != null && phoneNum.contains("****")) {
            ToastUtils.show(activity, "电话号码已加密，无法操作！");
        } else if("smsto".equals(phoneAction)){
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + phoneNum));
            activity.startActivity(intent);

        }else if("call".equals(phoneAction)){
            Intent intent = new Intent(
                    Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
            activity.startActivity(intent);
        }
    }




    /**
     * Only a non-empty URL is loaded, and the default avatar drawable serves as both placeholder
     * and error image.
     */
    private void loadAvatar(String avatarImgUrl, ImageView imgView, String title) {
        LogUtils.log("avatarImgUrl.......", avatarImgUrl + "");
        if (avatarImgUrl != null && !"".equals(avatarImgUrl)) {
            // 更新tag值， 以便回调方法再判断
            imgView.setTag(avatarImgUrl);
            ImageLoader.loadImage(activity, imgView, avatarImgUrl,
                    Integer.valueOf(R.drawable.default_avatar),
                    Integer.valueOf(R.drawable.default_avatar));
        }
    }

    /**
     * 查询通讯录信息
     */
    private void queryUsers(boolean isFirstLoad, boolean loadMore,
                            String keyword, final int tabNo) {

        // Builds one paged request for a tab: up to 500 User rows with the listed fields from
        // firstResult, filtered by keyword on name or mobile and excluding disabled users.
        // isFirstLoad chooses between building a new adapter and reusing the existing one.
        // loadMore chooses between appending the next page and replacing the list.
        RequestParams params = new RequestParams();
        params.put("maxResults", 500);
        params.put("entityName", "User");
        params.put("phonebook", "true");
        params.put("fieldNames",
                "userName@@@mobilePhone@@@jobTitle@@@businessUnitId@@@workPhone@@@myAvatar@@@email");

        // 转义单引号, 避免关键字破坏查询条件
        String escapedKeyword = keyword.replace("'", "''");

        if (tabNo == 0) {// 按人员查询
            if (loadMore) {// 加载更多
                // Load more advances by one page, so after two load-mores from 0, firstResult is
                // 1000.
                byNameOffset+=500;
            } else {
                byNameOffset = 0;
            }
            params.put("firstResult", byNameOffset);

            // By-name results are ordered by userName; the by-department branch differs only in
            // its order clause.
            params.put("criteria",
                    "( userName like '%"
                            + escapedKeyword
                            + "%' or mobilePhone like '%"
                            + escapedKeyword
                            + "%' ) AND isDisabled<>1 order by userName ");

        } else {// 按部门查询
            if (loadMore) {// 加载更多
                byDepartmentOffset+=500;
            } else {
                byDepartmentOffset = 0;
            }
            params.put("firstResult", byDepartmentOffset);
            params.put("criteria",
                    "( userName like '%"
                            + escapedKeyword
                            + "%' or mobilePhone like '%"
                            + escapedKeyword
                            + "%' ) AND isDisabled<>1 order by &businessUnitId ");
        }

        // tabNo, loadMore and isFirstLoad are captured by the callback, so a late reply still acts
        // on the tab and mode it was sent for.
        HttpUtils.post("mobileApp/queryListView", params,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String arg0) {
                        LogUtils.log("AsyncHttpClient", arg0);
                        // An error reply stops the tab's loading indicators and leaves its data as
                        // it was.
                        if (JsonUtils.isError(arg0)) {
                            Toast.makeText(activity, "请求数据发生错误", Toast.LENGTH_SHORT).show();
                            finishListLoading(tabNo == 0 ? byNameList : byDepartmentList);
                        } else {
                            DynamicListViewJsonEntity dylvJson = JsonUtils.toDynamicListViewEntity(arg0);
                            if (tabNo == 0) {
                                // 处理下拉刷新和上拉刷新的ListView交互
                                finishListLoading(byNameList);

                                // After the indicators stop, a load-more reply is appended to
                                // byNameData and the whole list is re-sorted by userName. It is
                                // then handed to the existing adapter, and an empty page shows the
                                // no-more-data state.
                                if (loadMore) { // 加载更多
                                    if (dylvJson.getData().size() < 1) {
                                        ToastUtils.show(getActivity(), R.string.event_list_inform_more_data);
                                        byNameList.showNoMoreData();
                                    } else {
                                        byNameList.enableLoadMore();
                                    }
                                    byNameData.addAll(dylvJson.getData());
                                    Collections.sort(byNameData, new FieldComparator("userName"));
                                    byNameAdapter.setNewData(byNameData);
                                } else {
                                    // A refresh replaces byNameData and reuses byNameAdapter,
                                    // which only bindByNameList creates, so it relies on a first
                                    // load having bound the list. A first load builds the adapter
                                    // instead.
                                    if (!isFirstLoad) {
                                        ToastUtils.show(getActivity(), R.string.is_new_already);
                                        byNameData = dylvJson.getData();
                                        Collections.sort(byNameData, new FieldComparator("userName"));
                                        byNameAdapter.setNewData(byNameData);
                                    } else {
                                        bindByNameList(dylvJson);
                                    }
                                    // A full page of exactly 500 rows means more may follow, so
                                    // load more stays on, while 320 rows shows the no-more-data
                                    // state. A total that is an exact multiple of 500 still offers
                                    // one more, empty, load.
                                    if (dylvJson.getData().size() == 500) {
                                        byNameList.enableLoadMore();
                                    } else {
                                        byNameList.showNoMoreData();
                                    }
                                }
                            } else {
                                // 处理下拉刷新和上拉刷新的ListView交互
                                finishListLoading(byDepartmentList);

                                // Same handling as the by-name tab, but sorting by businessUnitId
                                // with the comparator's extra true argument.
                                if (loadMore) { // 加载更多
                                    if (dylvJson.getData().size() < 1) {
                                        ToastUtils.show(getActivity(), R.string.event_list_inform_more_data);
                                        byDepartmentList.showNoMoreData();
                                    } else {
                                        byDepartmentList.enableLoadMore();
                                    }

                                    byDepartmentData.addAll(dylvJson.getData());
                                    Collections.sort(byDepartmentData, new FieldComparator("businessUnitId",true));
                                    byDepartmentAdapter.setNewData(byDepartmentData);
                                } else {
                                    if (!isFirstLoad) {
                                        ToastUtils.show(getActivity(), R.string.is_new_already);
                                        byDepartmentData = dylvJson.getData();
                                        Collections.sort(byDepartmentData, new FieldComparator("businessUnitId",true));
                                        byDepartmentAdapter.setNewData(byDepartmentData);
                                    } else {

                                        bindByDepartmentList(dylvJson);
                                    }

                                    // The same 500-row rule decides whether load more stays
                                    // available for this tab.
                                    if (dylvJson.getData().size() == 500) {
                                        byDepartmentList.enableLoadMore();
                                    } else {
                                        byDepartmentList.showNoMoreData();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /** 绑定按人员查看列表信息 */
    private void bindByNameList(DynamicListViewJsonEntity dylvJson) {
        // Sorts the rows by userName and creates the by-name adapter over them, with userName as
        // the sort field. It then wires the letter display, the dial handler, the side bar and the
        // click and long-press listeners. This runs on every first load, so each new search gets a
        // fresh adapter.
        List<Map<String, String>> itemsList = dylvJson.getData();
        Collections.sort(itemsList, new FieldComparator("userName"));
        dylvJson.setData(itemsList);
        byNameAdapter = new DynamicListViewAdapter(activity,
                dylvJson, "AddressBook$", R.layout.address_book_list_item_view, "userName",
                "AddressBookUserName", this);
        // byNameData keeps the sorted rows so later load-more replies can append to them.
        byNameData = dylvJson.getData();

        DynamicListViewAdapter.DefaultLetterDisplayer sortLetsDisplayer = byNameAdapter.new DefaultLetterDisplayer();
        byNameAdapter.setSortLetterDisplayer(sortLetsDisplayer);

        setItemControlListener(byNameAdapter);
        byNameList
                .setAdapter(byNameAdapter);
        // The side bar shows the touched letter in positionName and scrolls to the first row for
        // it.
        alphabeticBar.setVisibility(View.VISIBLE);
        alphabeticBar.setTextView(positionName);
        alphabeticBar
                .setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // The adapter maps the letter's first char to a row. '#' always jumps to
                        // the top, and -1, meaning no row for that letter, leaves the list where
                        // it is.
                        int position = byNameAdapter
                                .getPositionForSection(s.charAt(0));
                        if (s.equals("#"))
                            position = 0;
                        if (position != -1)
                            byNameList.setSelection(position);
                    }
                });
        byNameList
                .setOnItemClickListener(AddressBookFragment.this);
        byNameList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one above adapter indices, so position 1 is item 0.
                final Map<String, String> item = byNameAdapter.getItem(position - 1);
                longClickActions = new ArrayList<String>();
                longClickActions.add("导出到手机");

                QuickActionPopup.show(view.getContext(), view, longClickActions, null, new com.popup.menu.listener.ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String strAction = longClickActions.get(position);
                        if (strAction.equals("导出到手机")) {
                            // Opens the system contact editor to insert a new contact prefilled
                            // with name, the mobile as phone, the work phone as secondary phone,
                            // and email.
                            Intent intent = new Intent(
                                    Intent.ACTION_INSERT,
                                    Uri.withAppendedPath(
                                            Uri.parse("content://com.android.contacts"),
                                            "contacts"));
                            intent.setType("vnd.android.cursor.dir/person");
                            intent.setType("vnd.android.cursor.dir/contact");
                            intent.setType("vnd.android.cursor.dir/raw_contact");
                            intent.putExtra("name", item.get("userName"));
                            intent.putExtra("phone", item.get("mobilePhone"));
                            intent.putExtra("secondary_phone", item.get("workPhone"));
                            intent.putExtra("email", item.get("email"));
                            startActivity(intent);
                        }
                    }
                });
                // Returning true consumes the long press so no normal click follows.
                return true;
            }
        });
    }

    /** 绑定按部门查看列表信息 */
    private void bindByDepartmentList(DynamicListViewJsonEntity dylvJson) {
        // Same setup as bindByNameList, but sorted and grouped by businessUnitId, with a
        // SortLetterDrawer and no side bar or long-press menu.
        List<Map<String, String>> itemsList = dylvJson.getData();
        Collections.sort(itemsList, new FieldComparator("businessUnitId",true));
        dylvJson.setData(itemsList);
        byDepartmentAdapter = new DynamicListViewAdapter(activity,
                dylvJson, "AddressBook$", R.layout.address_book_list_item_view, "businessUnitId",
                "AddressBook$tvBusinessUnitId", this);
        byDepartmentData = dylvJson.getData();
        SortLetterDrawer sLetterDrawer = new SortLetterDrawer();
        byDepartmentAdapter.setSortLetterDrawer(sLetterDrawer);
        DynamicListViewAdapter.DefaultLetterDisplayer sortLetsDisplayer = byDepartmentAdapter.new DefaultLetterDisplayer();
        byDepartmentAdapter.setSortLetterDisplayer(sortLetsDisplayer);
        setItemControlListener(byDepartmentAdapter);
        byDepartmentList
                .setAdapter(byDepartmentAdapter);
        byDepartmentList.setOnItemClickListener(AddressBookFragment.this);
    }

    /**
     * Pull-down reloads the selected tab from offset 0 with its kept keyword and replaces its
     * data.
     */
    @Override
    public void onRefresh() {// 下拉刷新
        if (currentPage == 0) {
            queryUsers(false, false, byNameKeyword, currentPage);
        } else {
            queryUsers(false, false, byDepartmentKeyword, currentPage);
        }
    }

    /**
     * Pull-up asks for the next 500 rows of the selected tab with its kept keyword.
     */
    @Override
    public void onLoadMore() {// 上拉加载
        if (currentPage == 0) {
            queryUsers(false, true, byNameKeyword, currentPage);
        } else {
            queryUsers(false, true, byDepartmentKeyword, currentPage);
        }
    }

    /**
     * 停止刷新xListView
     *
     */
    private void finishListLoading(XListView lv) {
        // Both indicators are stopped whichever one was running, and the refresh time label shows
        // the current time.
        lv.stopRefresh();
        lv.stopLoadMore();
        lv.setRefreshTime(DateUtils2.formatDateTime(new Date()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * Every edit resets the selected tab's offset, stores the keyword and runs a first-load query.
     * Each change therefore sends a request and rebuilds that tab's adapter.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String filter = s.toString();
        if (currentPage == 0) {
            byNameOffset = 0;
            byNameKeyword = filter;
            queryUsers(true, false, filter, 0);
        } else {
            byDepartmentOffset = 0;
            byDepartmentKeyword = filter;
            queryUsers(true, false, filter, 1);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Fills a row's department, separator and avatar for either adapter.
     */
    @Override
    public void bindView(int i, View view, ViewGroup parent,
                     Map<String, String> item) {
        RoundedImageView myAvatar = (RoundedImageView) view.findViewById(R.id.address_book_my_avatar);
        TextView businessUnit = (TextView) view.findViewById(R.id.address_book_business_unit);
        TextView line = (TextView) view.findViewById(R.id.AddressBook$tvLine);
        TextView jobTitle = (TextView) view.findViewById(R.id.AddressBook$tvJobTitle);

        String myAvatarVal = item.get("myAvatar");
        String userName = item.get("userName");
        String businessUnitIdName = item.get("businessUnitId");
        String jobTitleName = item.get("jobTitle");
        businessUnit.setText(businessUnitIdName);
        // The separator shows only when both department and job title are non-empty.
        if (!TextUtils.isEmpty(businessUnitIdName) && !TextUtils.isEmpty(jobTitleName)) {
            line.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.GONE);
        }
        // A blank avatar value sets the default image and the tag 'NoImage', replacing any URL tag
        // loadAvatar set earlier on this view.
        if (myAvatarVal == null || "".equals(myAvatarVal.trim())) {
            myAvatar.setTag("NoImage");
            myAvatar.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
        } else {
            // Otherwise the stored value is turned into a download URL by FileDownloader before
            // loading.
            loadAvatar(FileDownloader.getFileUrl(myAvatarVal),
                    myAvatar, userName);
        }
    }

    /**
     * Opens MyHomePageActivity for the tapped row of the selected tab, passing its userId and
     * userName. The position is shifted by one, as in the long-press handler.
     */
    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position,
                            long id) {
        DynamicListViewAdapter dlvAdapter;
        if (currentPage == 0) {
            dlvAdapter = byNameAdapter;
        } else {
            dlvAdapter = byDepartmentAdapter;
        }
        Map<String, String> item = dlvAdapter
                .getItem(position - 1);
        // 跳转到个人主页
        Intent intent = new Intent(activity,
                MyHomePageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("userId", item.get("userId"));
        bundle.putString("userName", item.get("userName"));
        intent.putExtras(bundle);
        startActivity(intent);
        dlvAdapter.notifyDataSetChanged();

    }


}
