package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;

import org.apache.http.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder picker for a download: lists the folders below the app's storage root (userDownload
 * first); a tap fetches the file (extras "downloadFileUrl", "fileName", "fileType") into that one.
 */
public class FileFragmentDownloadFolderListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_fragment_download_folder_list_activity);
        final List<String> folders = new ArrayList<String>();
        folders.add("userDownload");
        File[] files = new File(StorageUtils.getRootPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory() && !folders.contains(file.getName())) {
                folders.add(file.getName());
            }
        }
        ListView list = (ListView) findViewById(R.id.file_fragment_download_folder_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                download(folders.get(position));
            }
        });
    }

    private void download(String folder) {
        FileDownloader.download(this, getIntent().getStringExtra("downloadFileUrl"), folder, getIntent().getStringExtra("fileName"),
                new DownloadSuccessCallback() {
                    @Override
                    public void onSuccess(byte[] data, String filePath) {
                        Toast.makeText(FileFragmentDownloadFolderListActivity.this, "文件下载成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, new DownloadFailureCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(FileFragmentDownloadFolderListActivity.this, "文件下载失败-_-!", Toast.LENGTH_SHORT).show();
                    }
                }, null, "photo".equals(getIntent().getStringExtra("fileType")), null);
    }
}
