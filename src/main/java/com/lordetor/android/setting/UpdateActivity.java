package com.lordetor.android.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.DeviceUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.math.BigDecimal;

/**
 * Check for update: asks the server for the organization's newest build; a newer one than this app
 * is offered for download, otherwise the app is up to date.
 */
public class UpdateActivity extends BaseActivity {

    private TextView resultText;
    private View downloadButton;
    private String downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
        resultText = (TextView) findViewById(R.id.update_activity_result_tv);
        downloadButton = findViewById(R.id.update_activity_download_btn);
        findViewById(R.id.update_activity_back_img).setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        HttpUtils.post("mobileApp/getLatestAPK", null, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(UpdateActivity.this, JsonUtils.getErrorMessage(content));
                } else if (new BigDecimal(JsonUtils.getValue(content, "android_build_id"))
                        .compareTo(new BigDecimal(DeviceUtils.getBuildId(UpdateActivity.this))) > 0) {
                    resultText.setText(getString(R.string.update_activity_new_version, JsonUtils.getValue(content, "android_verison")));
                    downloadUrl = WiseApplication.getServerUrl() + JsonUtils.getValue(content, "android_build_url").replace("/dl/", "");
                    downloadButton.setVisibility(View.VISIBLE);
                } else {
                    resultText.setText(R.string.update_activity_up_to_date);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_activity_download_btn) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        } else {
            finish();
        }
    }
}
