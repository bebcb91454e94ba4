package com.lordetor.android.activity.common.mycenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.EditPersonalInformationActivity;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.image.ImageLoader;

import java.util.Map;

/**
 * A colleague's page (extra "userId"): avatar, name, department, role, mobile phone and email from
 * the user's record. On the user's own page, edit opens the personal information, shown again here
 * once saved.
 */
public class MyHomePageActivity extends BaseActivity {

    private Map<String, String> user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_home_page_activity);
        findViewById(R.id.my_home_page_back_img).setOnClickListener(this);
        View edit = findViewById(R.id.my_home_page_edit_btn);
        edit.setOnClickListener(this);
        edit.setVisibility(String.valueOf(getIntent().getStringExtra("userId")).equals(WiseApplication.getCompanyId()) ? View.VISIBLE : View.GONE);
        load();
    }

    private void load() {
        RequestParams params = new RequestParams();
        params.put("firstResult", 0);
        params.put("maxResults", 1);
        params.put("entityName", "User");
        params.put("fieldNames", "userName@@@businessUnitId@@@roleId@@@mobilePhone@@@email@@@myAvatar"
                + "@@@gender@@@birthday@@@QQ@@@weibo@@@workPhone@@@description");
        params.put("criteria", String.format(" (userId='%s') ", String.valueOf(getIntent().getStringExtra("userId")).replace("'", "''")));
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                DynamicListViewJsonEntity users = JsonUtils.isError(content) ? null : JsonUtils.toDynamicListViewEntity(content);
                if (users == null || users.getData().isEmpty()) {
                    ToastUtils.show(MyHomePageActivity.this, R.string.request_data_non_existent);
                    return;
                }
                user = users.getData().get(0);
                ((TextView) findViewById(R.id.my_home_page_name_tv)).setText(user.get("userName"));
                ((TextView) findViewById(R.id.my_home_page_department_tv)).setText(user.get("businessUnitId"));
                ((TextView) findViewById(R.id.my_home_page_role_tv)).setText(user.get("roleId"));
                ((TextView) findViewById(R.id.my_home_page_phone_tv)).setText(user.get("mobilePhone"));
                ((TextView) findViewById(R.id.my_home_page_email_tv)).setText(user.get("email"));
                if (!user.get("myAvatar").isEmpty()) {
                    ImageLoader.loadImage(MyHomePageActivity.this, (ImageView) findViewById(R.id.my_home_page_head_img),
                            user.get("myAvatar"), R.drawable.default_avatar, R.drawable.default_avatar);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.my_home_page_edit_btn && user != null) {
            Intent intent = new Intent(this, EditPersonalInformationActivity.class);
            intent.putExtra("name", user.get("userName"));
            intent.putExtra("gender", user.get("gender"));
            intent.putExtra("birthday", user.get("birthday"));
            intent.putExtra("qq", user.get("QQ"));
            intent.putExtra("weibo", user.get("weibo"));
            intent.putExtra("department", user.get("businessUnitId"));
            intent.putExtra("position", user.get("roleId"));
            intent.putExtra("phone", user.get("workPhone"));
            intent.putExtra("email", user.get("email"));
            intent.putExtra("self_introduction", user.get("description"));
            intent.putExtra("mobile_phone", user.get("mobilePhone"));
            intent.putExtra("head_portraitBtn", user.get("myAvatar"));
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.my_home_page_back_img) {
            finish();
            ActivityTransitions.exit(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            load();
        }
    }
}
