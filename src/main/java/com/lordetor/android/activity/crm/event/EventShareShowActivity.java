/*
 * Shares a record with colleagues or departments, showing each pick as a removable tag in a flow
 * layout. Picks come from separate picker activities. Both are started with request code 1018 and
 * told apart by result code: RESULT_OK for contacts, 1009 for departments. Only one mode is active
 * at a time. Switching modes clears the other mode's lists and every tag view. The id and name
 * lists stay index-aligned with the tag views so a tag's position can be used to delete its
 * entries. On save the picks are either posted to the server or returned to the caller, depending
 * on shareType.
 */
package com.lordetor.android.activity.crm.event;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactActivity;
import com.lordetor.android.activity.addressbook.SelectBusinessunitActivitiy;
import com.lordetor.android.model.crm.account.BusinessBean;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class EventShareShowActivity extends BaseActivity {

    private Button saveButton;
    private FlowLayout tagContainer;

    /**
     * 后退按钮
     */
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
     * endTimeBgDrawable always backs the colleague tab and startTimeBgDrawable the department tab.
     */
    private GradientDrawable endTimeBgDrawable;
    private GradientDrawable startTimeBgDrawable;

    private ArrayList<String> userIds;
    private ArrayList<String> userNames;
    private ArrayList<String> bizUnitIds;
    private ArrayList<String> bizUnitNames;

    private String shareMode; // "user" or "bizUnit"，分享到个人或者部门

    /**
     * "EventShare" starts with empty lists and posts on save; "NewEventShare" restores the
     * caller's earlier picks and returns them on save.
     */
    private String shareType;
    /**
     * Fixed entity name sent by submitShare.
     */
    private String entityName = "Activity";
    private String activityId;
    private String shareUrl = "mobileApp/share";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_share_show_activity);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        // The activity itself is the listener for all four views; onClick dispatches by view id.
        backImageView.setOnClickListener(this);
        companyView.setOnClickListener(this);
        departmentView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void initViews() {

        saveButton = (Button) findViewById(R.id.event_activity_save_btn);
        tagContainer = (FlowLayout) findViewById(R.id.event_share_show_activity_container_layout);
        backImageView = (ImageView) findViewById(R.id.event_share_show_back_img);
        companyView = (TextView) findViewById(R.id.event_share_show_company);
        departmentView = (TextView) findViewById(R.id.event_share_show_department);

        endTimeBgDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_email_bg_shape);
        startTimeBgDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_msg_bg_shape);

        IconDrawable iconDrawable = new IconDrawable(EventShareShowActivity.this, Iconify.IconValue.fa_long_arrow_left);
        iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32).setAlpha(222);
        backImageView.setImageDrawable(iconDrawable);

        // The colleague tab is styled first as the default; restoreSelections may then switch the
        // styling to the department tab.
        selectCompanyTab();
        loadIntentData();
    }

    private void loadIntentData() {
        userIds = getIntent().getStringArrayListExtra("userIdsList");
        userNames = getIntent().getStringArrayListExtra("displayNameList");
        bizUnitIds = getIntent().getStringArrayListExtra("bizUnitIdsList");
        bizUnitNames = getIntent().getStringArrayListExtra("bizUnitNameList");
        shareMode = getIntent().getStringExtra("shareParam");
        shareType = getIntent().getStringExtra("shareType");
        activityId = getIntent().getStringExtra("activityId");

        // For any shareType other than these two, the lists stay exactly as read from the intent,
        // possibly null.
        if (shareType.equals("EventShare")) {

            resetLists();

        } else if (shareType.equals("NewEventShare")) {

            restoreSelections();
        }
    }

    /**
     * Fresh empty lists that onActivityResult and TagRemoveListener can append to and remove from.
     */
    private void resetLists() {

        userIds = new ArrayList<String>();
        userNames = new ArrayList<String>();
        bizUnitNames = new ArrayList<String>();
        bizUnitIds = new ArrayList<String>();
    }

    private void submitShare(){

        // Requires at least one user or department id; an empty selection only shows a toast, and
        // onClick still closes the screen.
        if (userIds.size() == 0 && bizUnitIds.size() == 0) {
            ToastUtils.show(this, R.string.share_to_circle_activity_share_not_null);
        } else {
            RequestParams params = new RequestParams();
            params.add("entityName", entityName);
            params.add("entityId", activityId);
            params.add("sharedUserIds", userIds == null ? "" : JsonUtils.toJson(userIds));
            params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtils.toJson(bizUnitIds));

            // The response handler only logs a non-empty response; nothing on screen changes.
            HttpUtils.post(shareUrl, params, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (!JsonUtils.isEmpty(response)) {
                        LogUtils.log("eventShareShow", response);
                    }
                }
            });
        }

    }

    private void restoreSelections() {

        // With no prior mode the lists are reset; otherwise the lists of the other mode are
        // emptied and one tag is rebuilt per stored name, in list order, which keeps tag positions
        // aligned with list indexes.
        if (shareMode != null) {

            if (shareMode.equals("user")) {

                selectCompanyTab();
                bizUnitNames = new ArrayList<String>();
                bizUnitIds = new ArrayList<String>();

                if (userNames != null) {

                    for (String n : userNames) {
                        addTagView(tagContainer, n);
                    }
                }

            } else {

                selectDepartmentTab();
                userIds = new ArrayList<String>();
                userNames = new ArrayList<String>();

                if (bizUnitNames != null) {

                    for (String n : bizUnitNames) {
                        addTagView(tagContainer, n);
                    }
                }
            }
        } else {

            resetLists();
        }
    }

    @Override
    public void onClick(View v) {

        // BaseActivity's onClick runs first for every click, before the id switch.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.event_activity_save_btn:

                // Any shareType other than "EventShare" returns the picks with result code 1100
                // plus the current shareMode.
                if (shareType.equals("EventShare")) {

                    submitShare();

                } else {
                    // 将选择结果返回给调用方
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("userIdsList", userIds);
                    intent.putStringArrayListExtra("displayNameList", userNames);
                    intent.putStringArrayListExtra("bizUnitIdsList", bizUnitIds);
                    intent.putStringArrayListExtra("bizUnitNameList", bizUnitNames);
                    intent.putExtra("shareParam", shareMode);
                    EventShareShowActivity.this.setResult(1100, intent);
                }

                // The lists are released before finish on both save paths; the result intent
                // already holds its own references.
                userIds = null;
                userNames = null;
                bizUnitNames = null;
                bizUnitIds = null;
                finish();
                ActivityTransitions.exit(EventShareShowActivity.this);
                break;
            case R.id.event_share_show_back_img:
                finish();
                ActivityTransitions.exit(EventShareShowActivity.this);
                break;
            case R.id.event_share_show_company: // 同事

                selectCompanyTab();
                // Opens the contact picker in multi-select mode; it returns through
                // onActivityResult with RESULT_OK.
                Intent userIntent = new Intent(EventShareShowActivity.this, SelectAddressBookContactActivity.class);
                userIntent.putExtra("selectfromActivity", "EventActivity");
                userIntent.putExtra("selectParam", "MultiSelect");
                startActivityForResult(userIntent, 1018);
                ActivityTransitions.enter(EventShareShowActivity.this);
                break;
            case R.id.event_share_show_department: // 部门

                selectDepartmentTab();
                Intent unitIntent = new Intent(EventShareShowActivity.this, SelectBusinessunitActivitiy.class);
                unitIntent.putExtra("selectBussinessActivity", "EventActivity");
                // The department picker uses the same request code 1018 and is recognised by
                // result code 1009 instead.
                startActivityForResult(unitIntent, 1018);
                ActivityTransitions.enter(EventShareShowActivity.this);


                break;
            default:
                break;
        }
    }

    /**
     * Tags are inserted before the container's last child, so that child stays last; e.g. with two
     * tags plus the last child, a new tag lands at index 2. The clear steps in onActivityResult
     * likewise keep that child.
     */
    private void addTagView(FlowLayout container, String name) {

        View tagItem = getLayoutInflater().inflate(R.layout.select_tag_activity_tag_item, null);
        TextView tagTextView = (TextView) tagItem.findViewById(R.id.tag_content);
        ImageView deleteImageView = (ImageView) tagItem.findViewById(R.id.delete_tag_btn);

        tagTextView.setText(name);
        // Each delete button gets its own listener, which finds its tag through the view tree
        // rather than storing an index.
        deleteImageView.setOnClickListener(new TagRemoveListener());

        // 插入到最后一个子view之前
        container.addView(tagItem, container.getChildCount() - 1);

    }

    /**
     * Shows the colleague tab as active: dark background with white text, and the department tab
     * white with dark gray text.
     */
    private void selectCompanyTab() {

        // 同事的背景颜色
        endTimeBgDrawable.setColor(getResources().getColor(R.color.second_dark_gray));
        companyView.setTextColor(Color.WHITE);
        companyView.setBackgroundDrawable(endTimeBgDrawable);

        // 部门的背景颜色
        startTimeBgDrawable.setColor(Color.WHITE);
        departmentView.setTextColor(getResources().getColor(R.color.dark_gray));
        departmentView.setBackgroundDrawable(startTimeBgDrawable);
    }

    /**
     * Inverse of selectCompanyTab.
     */
    private void selectDepartmentTab() {

        // 部门的背景颜色
        startTimeBgDrawable.setColor(getResources().getColor(R.color.second_dark_gray));
        departmentView.setTextColor(Color.WHITE);
        departmentView.setBackgroundDrawable(startTimeBgDrawable);

        // 同事的背景颜色
        endTimeBgDrawable.setColor(Color.WHITE);
        companyView.setTextColor(getResources().getColor(R.color.dark_gray));
        companyView.setBackgroundDrawable(endTimeBgDrawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Arriving contacts while in department mode first drops every tag view except the last
        // child and empties both department lists, so only one mode's picks are ever shown.
        if (requestCode == 1018 && resultCode == RESULT_OK) { // 同事选择回来
            if (shareMode != null && !shareMode.equals("user")) {
                tagContainer.removeViews(0, tagContainer.getChildCount() - 1);
                bizUnitIds.clear();
                bizUnitNames.clear();
            }
            // Set before the merge so TagRemoveListener reads the new mode for these tags.
            shareMode = "user";
            String json = data.getStringExtra("list");
            Gson gson = new Gson();
            List<ContactBean> list = gson.fromJson(json, new TypeToken<List<ContactBean>>() {
            }.getType());

            // Only unseen user ids are added; each new id adds its name and a tag together, so
            // list index i matches tag index i.
            for (ContactBean c : list) {
                String userId = c.getUserId();
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                    userNames.add(c.getDisplayName());
                    addTagView(tagContainer, c.getDisplayName());
                }
            }
        }

        if (requestCode == 1018 && resultCode == 1009) { // 部门选择回来

            // A department result in user mode clears the user picks and their tags the same way,
            // so the two modes never mix.
            if (shareMode != null && shareMode.equals("user")) {
                tagContainer.removeViews(0, tagContainer.getChildCount() - 1);
                userIds.clear();
                userNames.clear();
            }
            shareMode = "bizUnit";

            String json = data.getStringExtra("list");
            Gson gson = new Gson();
            List<BusinessBean> list = gson.fromJson(json, new TypeToken<List<BusinessBean>>() {
            }.getType());

            // Same de-duplicating merge as the contact branch, keyed on business unit id.
            for (BusinessBean database : list) {
                String unitId = database.getBusinessUnitId();
                if (!bizUnitIds.contains(unitId)) {
                    bizUnitIds.add(unitId);
                    bizUnitNames.add(database.getName());
                    addTagView(tagContainer, database.getName());
                }
            }
        }
    }

    // 删除对应的tag view
    class TagRemoveListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            // 删除
            View wholeView = (View) v.getParent().getParent();
            // The delete button sits two levels under the tag root, so its grandparent is the tag;
            // that tag's position in the container is also the entry's index in the active lists.
            int idx = tagContainer.indexOfChild(wholeView);
            tagContainer.removeViewAt(idx);

            // The entry removed comes from whichever mode is active; the size check skips list
            // removal when that mode's list is empty.
            if (shareMode.equals("user")) {
                if (userIds.size() > 0) {
                    userIds.remove(idx);
                    userNames.remove(idx);
                }
            } else {
                if (bizUnitIds.size() > 0) {
                    bizUnitIds.remove(idx);
                    bizUnitNames.remove(idx);
                }

            }
        }
    }

}
