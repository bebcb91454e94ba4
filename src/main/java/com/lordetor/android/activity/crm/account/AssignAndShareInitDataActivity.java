package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picks the colleagues a record is assigned to (extra isAssignRelated: one new owner) or shared
 * with (several), and whether they are told by a message. Returns RESULT_OK with ids (the user ids
 * joined by ","), hasSendMessage, and no related entities to assign or share along with it.
 */
public class AssignAndShareInitDataActivity extends BaseActivity {

    private ListView userList;
    private CheckBox sendMessage;
    private final List<Map<String, String>> users = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assign_and_share_init_data_activity);
        boolean assign = getIntent().getBooleanExtra("isAssignRelated", false);
        ((TextView) findViewById(R.id.assign_and_share_title)).setText(assign ? R.string.home_page_distribution
                : R.string.home_page_share_to_other);
        userList = (ListView) findViewById(R.id.assign_and_share_listview);
        userList.setChoiceMode(assign ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        sendMessage = (CheckBox) findViewById(R.id.assign_and_share_send_message);
        findViewById(R.id.assign_and_share_back_img).setOnClickListener(this);
        findViewById(R.id.assign_and_share_done_btn).setOnClickListener(this);
        loadUsers(assign);
    }

    private void loadUsers(final boolean assign) {
        RequestParams params = new RequestParams();
        params.put("entityName", "User");
        params.put("fieldNames", "userName@@@mobilePhone@@@userId");
        params.put("criteria", " isDisabled<>1 order by userName ");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AssignAndShareInitDataActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }
                users.addAll(JsonUtils.toDynamicListViewEntity(response).getData());
                List<String> names = new ArrayList<String>();
                for (Map<String, String> user : users) {
                    names.add(user.get("userName"));
                }
                userList.setAdapter(new ArrayAdapter<String>(AssignAndShareInitDataActivity.this, assign
                        ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, names));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.assign_and_share_done_btn) {
            StringBuilder ids = new StringBuilder();
            SparseBooleanArray checked = userList.getCheckedItemPositions();
            for (int i = 0; i < users.size(); i++) {
                if (checked != null && checked.get(i)) {
                    ids.append(ids.length() == 0 ? "" : ",").append(users.get(i).get("userId"));
                }
            }
            if (ids.length() == 0) {
                ToastUtils.show(this, "请选择用户");
                return;
            }
            Intent result = new Intent();
            result.putExtra("ids", ids.toString());
            result.putExtra("hasSendMessage", sendMessage.isChecked());
            result.putExtra("relationShareEntities", "");
            result.putExtra("relationAssignEntities", "");
            setResult(RESULT_OK, result);
        }
        finish();
        ActivityTransitions.exit(this);
    }
}
