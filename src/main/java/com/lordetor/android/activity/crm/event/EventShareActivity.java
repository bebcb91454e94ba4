/*
 * Lets the user pick colleagues, roles and business units to share a record with, through three
 * tabs that swap a selection fragment into one container. Each tab change or search keystroke
 * builds a new fragment of the active type and passes it a query criteria string plus the current
 * id list as already selected. The public add and remove methods keep parallel id and name lists
 * in step. On save it either posts the selection to the share endpoint for event or approval
 * shares, or returns the lists to the caller with result code 1100.
 */
package com.lordetor.android.activity.crm.event;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactFragment;
import com.lordetor.android.activity.addressbook.SelectBusinessunitFragment;
import com.lordetor.android.activity.addressbook.SelectRoleFragment;
import com.lordetor.android.model.crm.account.BusinessBean;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.crm.account.RoleBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class EventShareActivity extends BaseFragmentActivity {

    // 分享给全公司时为“全公司”，否则为空
    private String shareAllFlag = "";

    /**
     * Query templates for String.format: each %% becomes a literal percent sign and %s takes the
     * trimmed search text with single quotes doubled, so typing ab on the department tab gives "
     * (name like '%ab%')  order by name ".
     */
    private String bizUnitSearchCriteria = " (name like '%%%s%%')  order by name ";
    private String roleSearchCriteria = " (name like '%%%s%%') AND isDisabled<>1 order by name ";
    /**
     * Has two %s slots, so the caller passes the search text twice, once for userName and once for
     * mobilePhone.
     */
    private String userSearchCriteria = " ( (userName like '%%%s%%') or (mobilePhone like '%%%s%%') ) AND isDisabled<>1 order by userName ";

    private TextView titleView;
    private Button saveButton;
    private ImageView backImageView;

    /**
     * 同事
     */
    private TextView companyView;

    /**
     * 部门
     */
    private TextView departmentView;

    /**
     * 角色
     */
    private TextView roleView;

    /**
     * 顶部搜索框
     */
    private ClearEditText searchEdit;

    /**
     * 手机，邮箱，消息 样式
     */
    private GradientDrawable smsBgDrawable;
    /**
     * The email shape styles the colleague tab, the sms shape the role tab and the msg shape the
     * department tab.
     */
    private GradientDrawable emailBgDrawable;
    private GradientDrawable msgBgDrawable;

    /**
     * 0 is colleagues, 1 is roles, 2 is departments; the int default of 0 matches the colleague
     * fragment shown at startup, so the first tap on the colleague tab does nothing.
     */
    private int tabIndex;
    /**
     * One of "user", "role" or "bizUnit"; it picks which fragment the search box rebuilds and is
     * returned to the caller as shareParam.
     */
    private String selectType;

    /**
     * Ids and names are kept as parallel lists: add methods append both together only for unseen
     * ids, and remove methods remove both.
     */
    private ArrayList<String> bizUnitIds;
    private ArrayList<String> bizUnitNames;
    private ArrayList<String> roleIds;
    private ArrayList<String> roleNames;
    private ArrayList<String> userIds;
    private ArrayList<String> userNames;

    /**
     * "EventShare" and "ApprovalShare" trigger a server share on save; any other value returns the
     * selection to the caller instead.
     */
    private String shareType;
    private String activityId;
    /**
     * Relative path handed to HttpUtils.post by shareToEntity.
     */
    private String shareUrl = "mobileApp/share";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_share_activity);
        // initViews must run first because the listeners read the views, selectType and lists it
        // sets up.
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        // 搜索框注册事件
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each text change creates a fresh fragment for the current tab and replaces the
                // old one, so the list is re-queried per keystroke; typing li on the colleague tab
                // gives " ( (userName like '%li%') or (mobilePhone like '%li%') ) AND
                // isDisabled<>1 order by userName ".
                if (selectType.equals("user")) {

                    SelectAddressBookContactFragment contactListFragment = new SelectAddressBookContactFragment();
                    replaceFragment(contactListFragment, String.format(userSearchCriteria,
                            s.toString().trim().replace("'", "''"), s.toString().trim().replace("'", "''")), userIds);

                } else if (selectType.equals("bizUnit")) {

                    SelectBusinessunitFragment businessListFragment = new SelectBusinessunitFragment();
                    replaceFragment(businessListFragment, String.format(bizUnitSearchCriteria, s.toString().trim().replace("'", "''")),
                            bizUnitIds);

                } else if (selectType.equals("role")) {

                    SelectRoleFragment roleFragment = new SelectRoleFragment();
                    replaceFragment(roleFragment, String.format(roleSearchCriteria, s.toString().trim().replace("'", "''")), roleIds);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Closing here sets no result, so the caller receives no selection.
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
                ActivityTransitions.exit(EventShareActivity.this);
            }
        });

        // 同事
        companyView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Re-tapping the active tab is ignored so its fragment and scroll position are
                // kept; switching loads every enabled user with (1=1) regardless of any text
                // already in the search box.
                if (tabIndex != 0) {
                    tabIndex = 0;
                    searchEdit.setHint("选择同事(按姓名或电话号码)");
                    selectType = "user";
                    initTabStyles();

                    SelectAddressBookContactFragment contactListFragment = new SelectAddressBookContactFragment();
                    String criteria = " (1=1) AND isDisabled<>1 order by userName ";
                    replaceFragment(contactListFragment, criteria, userIds);
                }
            }
        });

        // 角色
        roleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switching to roles loads every role sorted by name; the role search template
                // adds the isDisabled filter.
                if (tabIndex != 1) {
                    tabIndex = 1;
                    searchEdit.setHint("选择角色(按角色名)");
                    selectType = "role";
                    selectRoleTab();

                    SelectRoleFragment roleFragment = new SelectRoleFragment();
                    String criteria = " (1=1) order by name ";
                    replaceFragment(roleFragment, criteria, roleIds);
                }
            }
        });

        // 部门
        departmentView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switching to departments loads every business unit sorted by name.
                if (tabIndex != 2) {
                    tabIndex = 2;
                    searchEdit.setHint("选择部门(按部门名)");
                    selectType = "bizUnit";
                    selectDepartmentTab();

                    SelectBusinessunitFragment businessListFragment = new SelectBusinessunitFragment();
                    String criteria = " (1=1) order by name ";
                    replaceFragment(businessListFragment, criteria, bizUnitIds);
                }
            }
        });

        // Picks the save action from shareType: the two share types post to the server under
        // entity names Activity or Approval, anything else hands the selection back through the
        // result intent.
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {

                if (shareType.equals("EventShare")) {

                    shareToEntity("Activity");

                } else if (shareType.equals("ApprovalShare")) {

                    shareToEntity("Approval");

                } else {

                    // 将选择结果返回给调用方
                    Intent intent = new Intent();
                    // Returns all three id and name lists regardless of the active tab, so
                    // selections made on every tab are kept.
                    intent.putStringArrayListExtra("userIdsList", userIds);
                    intent.putStringArrayListExtra("displayNameList", userNames);
                    intent.putStringArrayListExtra("bizUnitIdsList", bizUnitIds);
                    intent.putStringArrayListExtra("bizUnitNameList", bizUnitNames);
                    intent.putStringArrayListExtra("roleIdsList", roleIds);
                    intent.putStringArrayListExtra("roleNameList", roleNames);
                    intent.putExtra("shareAllUser", shareAllFlag);

                    // shareParam is only the last active tab, not a record of which lists are
                    // non-empty.
                    intent.putExtra("shareParam", selectType);
                    EventShareActivity.this.setResult(1100, intent);
                }

                // Runs on every branch, so the activity closes even when shareToEntity only shows
                // the empty-selection toast; the post it starts completes asynchronously.
                finish();
                ActivityTransitions.exit(EventShareActivity.this);
            }
        });
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.event_share_title_tv);
        saveButton = (Button) findViewById(R.id.event_activity_save_btn);
        backImageView = (ImageView) findViewById(R.id.event_share_back_img);

        companyView = (TextView) findViewById(R.id.event_share_company);
        roleView = (TextView) findViewById(R.id.event_share_activity_role);
        searchEdit = (ClearEditText) findViewById(R.id.event_share_activity_search);
        departmentView = (TextView) findViewById(R.id.event_share_department);

        // Three shapes are loaded once and recolored by the tab style methods instead of being
        // loaded again on each switch.
        emailBgDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_email_bg_shape);
        smsBgDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_sms_bg_shape);
        msgBgDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_msg_bg_shape);

        initTabStyles();

        // Lists passed in the intent replace the empty defaults below, so a previous selection
        // shows as preselected.
        shareType = getIntent().getStringExtra("shareType");
        activityId = getIntent().getStringExtra("activityId");
        ArrayList<String> userIdsList = getIntent().getStringArrayListExtra("userIdsList");
        ArrayList<String> roleIdsList = getIntent().getStringArrayListExtra("roleIdsList");
        ArrayList<String> bizUnitIdsList = getIntent().getStringArrayListExtra("bizUnitIdsList");
        ArrayList<String> usersNameList = getIntent().getStringArrayListExtra("displayNameList");
        ArrayList<String> rolesNameList = getIntent().getStringArrayListExtra("roleNameList");
        ArrayList<String> bizUnitNameList = getIntent().getStringArrayListExtra("bizUnitNameList");
        String fromPageTitle = getIntent().getStringExtra("fromPageTitle");

        if (!TextUtils.isEmpty(fromPageTitle)) {
            titleView.setText(fromPageTitle);
        }

        // Empty lists are created first so every list is non-null even when the caller sends no
        // extras, which the size checks in shareToEntity rely on.
        userIds = new ArrayList<String>();
        userNames = new ArrayList<String>();
        roleIds = new ArrayList<String>();
        roleNames = new ArrayList<String>();
        bizUnitNames = new ArrayList<String>();
        bizUnitIds = new ArrayList<String>();

        if (userIdsList != null)
            userIds = userIdsList;

        if (roleIdsList != null)
            roleIds = roleIdsList;

        if (bizUnitIdsList != null)
            bizUnitIds = bizUnitIdsList;

        if (usersNameList != null)
            userNames = usersNameList;

        if (rolesNameList != null)
            roleNames = rolesNameList;

        if (bizUnitNameList != null)
            bizUnitNames = bizUnitNameList;

        // 默认选中同事
        searchEdit.setHint("选择同事(按姓名或电话号码)");
        selectType = "user";

        // The first fragment is added because the container starts empty; later switches go
        // through replaceFragment.
        SelectAddressBookContactFragment contactListFragment = new SelectAddressBookContactFragment();
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();

        Bundle bundle = new Bundle();
        // Same criteria and arguments as the colleague tab handler, so the default view matches
        // tapping that tab.
        String criteria = " (1=1) AND isDisabled<>1 order by userName ";
        bundle.putString("criteria", criteria);
        bundle.putStringArrayList("alreadySelected", userIds);
        bundle.putBoolean("isSkipPrivilege", true);
        contactListFragment.setArguments(bundle);
        fTransaction.add(R.id.event_content_frag, contactListFragment);
        fTransaction.commitAllowingStateLoss();
    }

    /**
     * Gives the fragment its criteria, the ids to mark as selected and isSkipPrivilege set to
     * true, then replaces whatever fragment is in the container; commitAllowingStateLoss lets the
     * commit proceed even after the state has been saved.
     */
    private void replaceFragment(Fragment fragment, String criteria, ArrayList<String> alreadySelected) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("criteria", criteria);
        bundle.putStringArrayList("alreadySelected", alreadySelected);
        bundle.putBoolean("isSkipPrivilege", true);
        fragment.setArguments(bundle);
        transaction.replace(R.id.event_content_frag, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Styles the colleague tab as active with a dark fill and white text, and the other two as
     * inactive; like the two methods below it sets all three tabs, so the result does not depend
     * on which tab was active before.
     */
    private void initTabStyles() {

        emailBgDrawable.setColor(getResources().getColor(R.color.second_dark_gray));
        companyView.setTextColor(Color.WHITE);
        companyView.setBackgroundDrawable(emailBgDrawable);

        msgBgDrawable.setColor(Color.WHITE);
        departmentView.setTextColor(getResources().getColor(R.color.dark_gray));
        departmentView.setBackgroundDrawable(msgBgDrawable);

        smsBgDrawable.setColor(Color.WHITE);
        roleView.setTextColor(getResources().getColor(R.color.dark_gray));
        roleView.setBackgroundDrawable(smsBgDrawable);
    }

    /**
     * Role tab active, colleague and department tabs inactive.
     */
    private void selectRoleTab() {

        smsBgDrawable.setColor(getResources().getColor(R.color.second_dark_gray));
        roleView.setTextColor(Color.WHITE);
        roleView.setBackgroundDrawable(smsBgDrawable);

        emailBgDrawable.setColor(Color.WHITE);
        companyView.setTextColor(getResources().getColor(R.color.dark_gray));
        companyView.setBackgroundDrawable(emailBgDrawable);

        msgBgDrawable.setColor(Color.WHITE);
        departmentView.setTextColor(getResources().getColor(R.color.dark_gray));
        departmentView.setBackgroundDrawable(msgBgDrawable);

    }

    /**
     * Department tab active, colleague and role tabs inactive.
     */
    private void selectDepartmentTab() {

        msgBgDrawable.setColor(getResources().getColor(R.color.second_dark_gray));
        departmentView.setTextColor(Color.WHITE);
        departmentView.setBackgroundDrawable(msgBgDrawable);

        emailBgDrawable.setColor(Color.WHITE);
        companyView.setTextColor(getResources().getColor(R.color.dark_gray));
        companyView.setBackgroundDrawable(emailBgDrawable);

        smsBgDrawable.setColor(Color.WHITE);
        roleView.setTextColor(getResources().getColor(R.color.dark_gray));
        roleView.setBackgroundDrawable(smsBgDrawable);

    }

    /**
     * 分享到指定实体
     */
    private void shareToEntity(String entityName) {
        // With no users, units or roles selected and share-all off, only a toast is shown and no
        // request is sent; a non-empty shareAllFlag alone is enough to proceed.
        if (userIds.size() == 0 && bizUnitIds.size() == 0 && roleIds.size() == 0 && shareAllFlag.equals("")) {
            ToastUtils.show(this, R.string.share_to_circle_activity_share_not_null);
        } else {
            RequestParams params = new RequestParams();
            params.add("entityName", entityName);
            params.add("entityId", activityId);
            // Each id list is serialized with JsonUtils.toJson and sent as one string parameter.
            params.add("sharedUserIds", userIds == null ? "" : JsonUtils.toJson(userIds));
            params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtils.toJson(bizUnitIds));
            params.add("sharedRoleIds", roleIds == null ? "" : JsonUtils.toJson(roleIds));
            params.add("shareAll", shareAllFlag);

            // Only success is handled here; no failure callback is overridden.
            HttpUtils.post(shareUrl, params, new TextResponseHandler() {

                @Override
                public void onSuccess(String response) {
                    // The success toast appears only when JsonUtils.isEmpty reports the response
                    // as non-empty.
                    if (!JsonUtils.isEmpty(response)) {
                        LogUtils.log("eventShareShow", response);
                        ToastUtils.show(EventShareActivity.this, "分享成功");
                    }
                }
            });
        }
    }

    /**
     * Parses a JSON array of contacts with Gson and appends each contact whose userId is not
     * already listed, adding its display name at the same time to keep the lists aligned; ids
     * repeated in the input are added once, and an empty array changes nothing.
     */
    public void addContactsFromJson(String json) {

        Gson gson = new Gson();
        List<ContactBean> contacts = gson.fromJson(json, new TypeToken<List<ContactBean>>() {
        }.getType());

        for (ContactBean c : contacts) {
            String userId = c.getUserId();
            if (!userIds.contains(userId)) {
                userIds.add(userId);
                userNames.add(c.getDisplayName());
            }
        }
    }

    /**
     * List.remove(Object) drops the first equal id and the first equal display name; a value not
     * present leaves its list unchanged.
     */
    public void removeUser(ContactBean contact) {
        String userId = contact.getUserId();
        userIds.remove(userId);
        userNames.remove(contact.getDisplayName());
    }

    /**
     * Removes the first equal unit id and the first equal unit name from the parallel lists.
     */
    public void removeBizUnit(BusinessBean bean) {
        String unitId = bean.getBusinessUnitId();
        bizUnitIds.remove(unitId);
        bizUnitNames.remove(bean.getName());
    }

    /**
     * Same merge as addContactsFromJson for business units, keyed by getBusinessUnitId.
     */
    public void addBizUnitsFromJson(String json) {

        Gson gson = new Gson();
        List<BusinessBean> businessBeans = gson.fromJson(json, new TypeToken<List<BusinessBean>>() {
        }.getType());

        for (BusinessBean c : businessBeans) {
            String unitId = c.getBusinessUnitId();
            if (!bizUnitIds.contains(unitId)) {
                bizUnitIds.add(unitId);
                bizUnitNames.add(c.getName());
            }
        }
    }

    /**
     * Removes the first equal role id and the first equal role name from the parallel lists.
     */
    public void removeRole(RoleBean role) {
        String roleId = role.getRoleId();
        roleIds.remove(roleId);
        roleNames.remove(role.getName());
    }

    /**
     * Same merge as addContactsFromJson for roles, keyed by getRoleId.
     */
    public void addRolesFromJson(String json) {

        Gson gson = new Gson();
        List<RoleBean> rolesList = gson.fromJson(json, new TypeToken<List<RoleBean>>() {
        }.getType());

        for (RoleBean c : rolesList) {
            String roleId = c.getRoleId();
            if (!roleIds.contains(roleId)) {
                roleIds.add(roleId);
                roleNames.add(c.getName());
            }
        }
    }

    // 分享到公司全部员工
    public void setShareAll(boolean isShared) {
        // The flag is sent as shareAll and returned as shareAllUser; the empty string means off,
        // and shareToEntity counts any other value as a valid selection.
        if (isShared) {
            this.shareAllFlag = "全公司";
        } else {
            this.shareAllFlag = "";
        }
    }


}
