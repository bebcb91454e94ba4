package com.lordetor.android.activity.common;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

/**
 * Shows an office or PDF document in the app: the page loads the document's address (the
 * "crmParam" extra), titled with its file name.
 */
public class FileShowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_show_activity);
        String address = getIntent().getStringExtra("crmParam");
        String key = Uri.parse(address).getQueryParameter("fileKey");
        String path = key != null ? key : Uri.parse(address).getPath();
        ((TextView) findViewById(R.id.file_show_activity_title)).setText(path == null ? "" : path.substring(path.lastIndexOf('/') + 1));
        findViewById(R.id.file_show_activity_back_btn).setOnClickListener(this);
        ((WebView) findViewById(R.id.file_show_activity_webview)).loadUrl(address);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
