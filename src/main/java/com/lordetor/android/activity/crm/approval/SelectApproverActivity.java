package com.lordetor.android.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.adapter.crm.account.SelectContactsToSendAdapter;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.PinyinUtil;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Picks one colleague (an approver, a reviewer, whose sign-ins to show): a tap on a user returns
 * RESULT_OK with "list", the chosen user in a JSON list of ContactBean.
 */
public class SelectApproverActivity extends BaseActivity {

    private ListView listView;
    private QuickAlphabeticBar quickBar;
    private SelectContactsToSendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts_to_send_frg);
        listView = (ListView) findViewById(R.id.select_contacts_tosend_activity_listview);
        listView.setEmptyView(findViewById(R.id.emptyText));
        quickBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            List<ContactBean> chosen = Collections.singletonList((ContactBean) adapter.getItem(position));
            setResult(RESULT_OK, new Intent().putExtra("list", new Gson().toJson(chosen)));
            finish();
        });
        RequestParams params = new RequestParams();
        params.put("firstResult", "0");
        params.put("maxResults", "500");
        params.put("entityName", "User");
        params.put("fieldNames", "userName@@@mobilePhone@@@userId@@@myAvatar");
        params.put("criteria", "isDisabled<>1 order by userName");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(SelectApproverActivity.this, R.string.request_data_wrong);
                    return;
                }
                List<ContactBean> contacts = new ArrayList<ContactBean>();
                for (Map<String, String> user : JsonUtils.toDynamicListViewEntity(content).getData()) {
                    ContactBean contact = new ContactBean();
                    contact.setUserId(user.get("userId"));
                    contact.setDisplayName(user.get("userName"));
                    contact.setPhoneNum(user.get("mobilePhone"));
                    contact.setHeadImg(user.get("myAvatar"));
                    contact.setSortKey(PinyinUtil.toPinyin(user.get("userName")).toUpperCase());
                    contacts.add(contact);
                }
                adapter = new SelectContactsToSendAdapter(SelectApproverActivity.this, contacts, quickBar);
                listView.setAdapter(adapter);
                quickBar.init(SelectApproverActivity.this);
                quickBar.setListView(listView);
                quickBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
