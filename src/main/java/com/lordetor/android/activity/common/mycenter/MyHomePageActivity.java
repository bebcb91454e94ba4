package com.lordetor.android.activity.common.mycenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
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
 * the user's record.
 */
public class MyHomePageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_home_page_activity);
        findViewById(R.id.my_home_page_back_img).setOnClickListener(this);
        RequestParams params = new RequestParams();
        params.put("firstResult", 0);
        params.put("maxResults", 1);
        params.put("entityName", "User");
        params.put("fieldNames", "userName@@@businessUnitId@@@roleId@@@mobilePhone@@@email@@@myAvatar");
        params.put("criteria", String.format(" (userId='%s') ", String.valueOf(getIntent().getStringExtra("userId")).replace("'", "''")));
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                DynamicListViewJsonEntity users = JsonUtils.isError(content) ? null : JsonUtils.toDynamicListViewEntity(content);
                if (users == null || users.getData().isEmpty()) {
                    ToastUtils.show(MyHomePageActivity.this, R.string.request_data_non_existent);
                    return;
                }
                Map<String, String> user = users.getData().get(0);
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
        finish();
        ActivityTransitions.exit(this);
    }
}
