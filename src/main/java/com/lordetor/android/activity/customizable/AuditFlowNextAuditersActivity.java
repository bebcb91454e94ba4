/*
 * Lets the user pick one or more next approvers from the active users and hands the choice back to
 * the calling page as JSON. onCreate wires the views and starts loadContacts, which posts one
 * query for users and, in its response handler, builds ContactBeans and preselects those whose ids
 * arrived in the "AuditersIdList" extra. showContacts then binds the adapter, the alphabet bar and
 * the row tap handler. A tap goes through toggleSelection, which keeps the adapter's static
 * isSelected map and selectedContacts in step. The done button returns selectedContacts, and the
 * back button closes the page without a result.
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.activity.rongcloud.adapter.RongContactsSendAdapter;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MaterialIcon;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.PinyinUtil;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: AuditFlowNextAuditersActivity
 * @Description: 选择下一审批人
 */

public class AuditFlowNextAuditersActivity extends BaseActivity {

    private QuickAlphabeticBar alphabetBar;
    private ListView listView;
    private RongContactsSendAdapter adapter;
    private TextView fastPositionText;
    /**
     * Null until the first successful response, then rebuilt from the returned rows.
     */
    private List<ContactBean> allContacts; //所有的联系人
    /**
     * Starts empty, gets the preselected approvers while loading, and is changed by
     * toggleSelection; its content is exactly what the done button returns.
     */
    private List<ContactBean> selectedContacts = new ArrayList<>();
    private ImageView backButton; //返回按钮
    private ImageView doneButton; //选择完毕
    private TextView titleText; //标题
    private TextView emptyText; //提示文本
    private List<Map<String, String>> userMaps;
    /**
     * Ids of approvers chosen earlier, read from the intent; used to preselect contacts and also
     * passed to the adapter.
     */
    private ArrayList<String> auditerIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rong_contacts_to_send_activity);
        listView = (ListView) findViewById(R.id.select_contacts_tosend_activity_listview);
        titleText = (TextView) findViewById(R.id.topbar_title);
        emptyText = (TextView) findViewById(R.id.emptyText);
        fastPositionText = (TextView) findViewById(R.id.select_contacts_tosend_activity_fast_position);
        alphabetBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        doneButton = (ImageView) findViewById(R.id.btn_done);
        backButton = (ImageView) findViewById(R.id.select_contacts_btn_return);
        emptyText = (TextView) findViewById(R.id.empty_text);
        emptyText.setVisibility(View.GONE);
        //加载审批人列表
        loadContacts();
        backButton.setOnClickListener(this);
        // Read after loadContacts has only sent the request; the response handler and showContacts
        // both read this field.
        auditerIds = getIntent().getStringArrayListExtra("AuditersIdList");
        doneButton.setImageDrawable(MaterialIcon.getDrawable(AuditFlowNextAuditersActivity.this, "ic_done", Color.WHITE, 64));
        titleText.setText("选择下一审批人");
        //点击完成把刚选择的人员返回给上一个页面
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection keeps the page open with a toast; otherwise the contacts go
                // back as one JSON array string under "SelectedNextAuditers" with RESULT_OK.
                if (selectedContacts.size() > 0) {
                    String selectedContactsJson = new Gson().toJson(selectedContacts);
                    Intent i = new Intent();
                    i.putExtra("SelectedNextAuditers", selectedContactsJson);
                    setResult(RESULT_OK, i);
                    AuditFlowNextAuditersActivity.this.finish();
                } else {
                    Toast.makeText(AuditFlowNextAuditersActivity.this, "请选择至少一个审批人", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Only the back button is registered with this listener, so any call closes the page; no
     * result is set, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        finish();
        ActivityTransitions.exit(this);
    }

    /*
     * 从后台获取用户列表
     */
    private void loadContacts() {

        // Both branches of the response handler dismiss this dialog.
        DialogUtils.createLoadingDialog(AuditFlowNextAuditersActivity.this).show();
        //实例化一个请求对象
        RequestParams params = new RequestParams();
        params.put("firstResult", "0");
        // Asks for up to 5000 users from row 0 in a single request; there is no paging here.
        params.put("maxResults", "5000");
        params.put("entityName", "User");
        // Field names are joined with "@@@"; each returned row is a map keyed by these names.
        params.put("fieldNames", "userName@@@userId@@@myAvatar");
        // Keeps users whose isDisabled is not 1 and orders them by userName, so rows arrive
        // already in name order.
        params.put("criteria", " (1=1) AND isDisabled<>1 order by userName ");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(AuditFlowNextAuditersActivity.this, "请求数据发生错误", Toast.LENGTH_SHORT).show();
                    DialogUtils.dismissLoadingDialog();
                } else {
                    DynamicListViewJsonEntity dv = JsonUtils.toDynamicListViewEntity(content);
                    userMaps = dv.getData();
                    allContacts = new ArrayList<ContactBean>();
                    // Every contact gets the same photo id, 0.
                    Long photoId = 0L;
                    for (Map<String, String> p : userMaps) {
                        ContactBean contact = new ContactBean();
                        contact.setHeadImg(p.get("myAvatar"));
                        contact.setDisplayName(p.get("userName"));
                        contact.setPhoneNum(p.get("mobilePhone"));
                        contact.setUserId(p.get("userId"));
                        contact.setPhotoId(photoId);
                        // The sort key is the uppercased pinyin form of userName.
                        contact.setSortKey(PinyinUtil.toPinyin(p.get("userName")).toUpperCase());
                        allContacts.add(contact);
                        // Contacts whose id came in the intent start out selected, so they are
                        // returned even if the user changes nothing.
                        if (auditerIds.contains(p.get("userId"))) {
                            selectedContacts.add(contact);
                        }
                    }
                    if (allContacts.size() > 0) {
                        LogUtils.log("list", "" + allContacts.toString());
                        showContacts(allContacts);
                    } else {
                        listView.setEmptyView(emptyText);
                    }
                    DialogUtils.dismissLoadingDialog();
                }
            }
        });
    }

    /**
     * 改变选择标记
     *
     * @param isSelected
     * @param contactsData
     * @param position
     */
    private void toggleSelection(boolean isSelected, ContactBean contactsData, int position) {
        // isSelected is the row's state before the tap; the map entry for that position and
        // selectedContacts are flipped together, so the marks shown and the result returned agree.
        if (isSelected) { // 取消选择
            RongContactsSendAdapter.isSelected.put(position, false);
            selectedContacts.remove(contactsData);
        } else { // 在源有数据基础上选中
            RongContactsSendAdapter.isSelected.put(position, true);
            selectedContacts.add(contactsData);
        }

    }


    /**
     * 将联系人放到ListView中
     *
     * @param list 数据源
     */
    private void showContacts(List<ContactBean> list) {
        // Marks the incoming approvers on the beans themselves as well.
        for (ContactBean b : allContacts) {
            if (auditerIds.contains(b.getUserId())) {
                b.setSelected(1);
            }
        }
        adapter = new RongContactsSendAdapter(this, list,
                alphabetBar, false, auditerIds, true);
        listView.setAdapter(adapter);
        // The bar is initialised and tied to the list only after the adapter is set.
        alphabetBar.init(AuditFlowNextAuditersActivity.this);
        alphabetBar.setListView(listView);
        alphabetBar.setHight(alphabetBar.getHeight());
        alphabetBar.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ContactBean contactsData = (ContactBean) adapter
                        .getItem(position);
                // Reads the row's current state from the adapter's static map, keyed by list
                // position, and unboxes it.
                boolean isSel = RongContactsSendAdapter.isSelected.get(position);
                toggleSelection(isSel, contactsData, position);
                // Redraws the rows so the changed selection mark shows.
                adapter.notifyDataSetChanged();
            }
        });
    }


}
