package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a file of the device into a folder of the knowledge base (the "folderId" extra): the file
 * is picked in LocalFilesActivity, sent to the server and recorded as a Document of the folder (a
 * photo, a voice or another file); the caller then gets result 2007.
 */
public class FileFragmentFileListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        startActivityForResult(new Intent(this, LocalFilesActivity.class).putExtra("attachParam", "eventAttach"), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 1004) {
            finish();
            return;
        }
        final File file = new File(data.getStringExtra("filepath"));
        FileDownloader.upload(this, file.getPath(), new UploadSuccessListener() {
            @Override
            public void onSuccess(String fileName, String fileUrl) {
                saveDocument(file, fileUrl);
            }
        }, new DownloadFailureCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtils.show(FileFragmentFileListActivity.this, R.string.upload_fail);
                finish();
            }
        }, null, false, (int) file.length(), -1);
    }

    private void saveDocument(File file, String fileUrl) {
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        Map<String, String> document = new HashMap<String, String>();
        document.put("folderId", getIntent().getStringExtra("folderId"));
        document.put("documentFileName", file.getName());
        document.put("documentFileUrl", fileUrl);
        document.put("documentFileSize", String.valueOf(file.length()));
        document.put("documentType", extension.matches("jpg|jpeg|png|gif|bmp") ? "photo"
                : extension.matches("mp3|amr|wav|aac|wma") ? "voice" : "file");
        RequestParams params = new RequestParams();
        params.put("entityName", "Document");
        params.put("entityData", JsonUtils.toJson(document));
        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(FileFragmentFileListActivity.this, JsonUtils.getErrorMessage(content));
                } else {
                    ToastUtils.show(FileFragmentFileListActivity.this, R.string.upload_success);
                    setResult(2007);
                }
                finish();
            }
        });
    }
}
