/*
 * Offers two ways to save a remote file whose URL, name and type come from the launching intent.
 * Tapping the save-to row downloads into the "userDownload" folder through FileDownloader. It
 * shows a loading dialog and a percentage progress bar, and closes the screen on success; if the
 * file is already cached, the screen just closes. Tapping the custom location text hands the same
 * URL, name and type to FileFragmentDownloadFolderListActivity and closes this screen.
 */
package com.lordetor.android.activity.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;

import org.apache.http.Header;

public class FileFragmentDownloadActivity extends BaseActivity{
	private RelativeLayout saveToLayout;
	private TextView customSaveToText;
	private ProgressBar progressBar;
	private String downloadFileUrl;
	private String downloadFileName;
	private String fileType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_fragment_download_activity);
		// The eight-digit colour is read with alpha first, so alpha 00 makes the title bar tint
		// fully transparent.
		titleBar.setTintColor(Color.parseColor("#00000000"));
		
		saveToLayout=(RelativeLayout)findViewById(R.id.file_fragment_download_activity_saveto);
		customSaveToText=(TextView) findViewById(R.id.file_fragment_download_activity_custom_saveto);
		progressBar=(ProgressBar)findViewById(R.id.file_fragment_download_activity_progressbar);
		
		Intent intent=getIntent();
		// The extras must be present. downloadFileUrl serves both as the download address and as
		// the cache key. "type" must be non-null, since the click handler calls equals on it.
		downloadFileUrl = intent.getExtras().getString("downloadFileUrl");
		downloadFileName = intent.getExtras().getString("downloadFileName");
		fileType = intent.getExtras().getString("type");
		
		saveToLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SdCardPath")
			@Override
			public void onClick(View v) {
				// Only the type "photo" passes true as the downloader flag; every other type
				// passes false.
				if(fileType.equals("photo")){
					downloadFile("userDownload", downloadFileUrl, true);
				}else{
					downloadFile("userDownload", downloadFileUrl, false);
				}
			}
		});
		
		customSaveToText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(FileFragmentDownloadActivity.this, FileFragmentDownloadFolderListActivity.class);
				intent.putExtra("downloadFileUrl", downloadFileUrl);
				intent.putExtra("fileName", downloadFileName);
				intent.putExtra("fileType", fileType);
				startActivity(intent);
				FileFragmentDownloadActivity.this.finish();
			}
		});
	}
	
	private void downloadFile(final String folder, final String fileKey, Boolean flag) {
        // A non-null cached path for this folder and key means the file is already stored, so the
        // screen closes without sending a request.
        if (StorageUtils.getCachedFilePath(folder, fileKey) != null) {
            Toast.makeText(this, "文件已经存在", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            DialogUtils.createLoadingDialog(this).show();
            FileDownloader.download(FileFragmentDownloadActivity.this, fileKey, folder, null,
                    new DownloadSuccessCallback() {
                        @Override
                        public void onSuccess(byte[] responseData, String savePath) {

                            DialogUtils.dismissLoadingDialog();
                            FileFragmentDownloadActivity.this.progressBar.setVisibility(View.GONE);
                            Toast.makeText(FileFragmentDownloadActivity.this, "文件下载成功", Toast.LENGTH_SHORT).show();
                            // The screen closes only on success; on failure it stays open, so the
                            // save row can be tapped again.
                            FileFragmentDownloadActivity.this.finish();
                        }
                    }, new DownloadFailureCallback() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            DialogUtils.dismissLoadingDialog();
                            FileFragmentDownloadActivity.this.progressBar.setVisibility(View.GONE);
                            Toast.makeText(FileFragmentDownloadActivity.this, "文件下载失败-_-!", Toast.LENGTH_SHORT).show();
                        }
                    }, new UploadProgressListener() {

                        @Override
                        public void onProgress(int length, int total) {
                            // length is the bytes received so far, scaled to a percent in int
                            // arithmetic. For example, 512 of 2048 gives 25. The product
                            // length*100 stays within int range only while length is below about
                            // 21.4 million.
                            int percent = length * 100 / total;
                            updateProgress(percent, total);
                        }
                    }, flag, null);
        }
    }
	
    public void updateProgress(int progress, int total) {
        // The guard compares the percent with the byte total passed alongside it. For 25 of a 2048
        // total, the bar is shown and set to 25 out of a maximum of 100.
        if (progress < total) {
            this.progressBar.setMax(100);
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setProgress(progress);
        }
    }
}
