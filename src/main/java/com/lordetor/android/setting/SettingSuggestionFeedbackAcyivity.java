package com.lordetor.android.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.Collections;

/**
 * Feedback: the text the user writes is stored on the server as a Feedback record.
 */
public class SettingSuggestionFeedbackAcyivity extends BaseActivity {

    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_suggestion_feedback_activity);
        contentEdit = (EditText) findViewById(R.id.setting_feedback_activity_content_et);
        findViewById(R.id.setting_feedback_activity_back_img).setOnClickListener(this);
        findViewById(R.id.setting_feedback_activity_submit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.setting_feedback_activity_submit_btn) {
            finish();
            ActivityTransitions.exit(this);
            return;
        }
        String content = contentEdit.getText().toString().trim();
        if (content.isEmpty()) {
            ToastUtils.show(this, R.string.setting_feedback_activity_content_empty);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("entityName", "Feedback");
        params.put("entityData", JsonUtils.toJson(Collections.singletonMap("content", content)));
        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(SettingSuggestionFeedbackAcyivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    ToastUtils.show(SettingSuggestionFeedbackAcyivity.this, R.string.setting_feedback_activity_sent);
                    finish();
                }
            }
        });
    }
}
