/*
 * Shows the name and size of one attachment, given by the intent extras fileName, fileSize and
 * realUrl, and lets the user either save it or preview it. Saving goes through FileDownloader
 * under the storage id "userDownload" and drives a progress bar. Preview uses "tempAttachment",
 * reusing a cached copy where possible. getMimeType maps the file extension to a MIME type, and
 * that type decides two things: whether a cached file is fetched again, and whether the file opens
 * in FileShowActivity or in an external app through ACTION_VIEW.
 */
package com.lordetor.android.activity.rongcloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.common.FileShowActivity;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;

import java.io.File;

import org.apache.http.Header;

public class RongFileOperationsActivity extends BaseActivity{
	
	private ImageView returnButton;
	private TextView titleText;
	private LinearLayout downloadLayout;
	private LinearLayout previewLayout;
	private TextView fileNameText;
	private TextView fileSizeText;
	private String fileName;
	private String fileSize;
	private String realUrl;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rong_file_operation_activity);
		titleText = (TextView)findViewById(R.id.rong_file_operation_topbar_title);
		fileNameText = (TextView)findViewById(R.id.rong_file_operation_topbar_fileName);
		fileSizeText = (TextView)findViewById(R.id.rong_file_operation_topbar_fileSize);
		returnButton = (ImageView)findViewById(R.id.rong_file_operation_return);
		downloadLayout = (LinearLayout)findViewById(R.id.rong_file_operation_file_download);
		previewLayout = (LinearLayout)findViewById(R.id.rong_file_operation_filepreview);
		progressBar = (ProgressBar)findViewById(R.id.rong_file_operation_progressbar);
		// Must run after the views are bound, because it writes the extras straight into them.
		showFileInfo();
		downloadLayout.setOnClickListener(this);
		previewLayout.setOnClickListener(this);
		returnButton.setOnClickListener(this);
	}
	private void showFileInfo() {
		Intent intent = getIntent();
		fileName = intent.getStringExtra("fileName");
		fileSize = intent.getStringExtra("fileSize");
		realUrl = intent.getStringExtra("realUrl");
		titleText.setText(fileName);
		fileNameText.setText(fileName);
		fileSizeText.setText("("+fileSize+")");
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The three registered views are routed here by id; the return button closes without
		// touching the file.
		switch (v.getId()) {
		case R.id.rong_file_operation_return:
			this.finish();
			break;
		case R.id.rong_file_operation_file_download:
			downloadFile("userDownload", realUrl, false);
			break;
		case R.id.rong_file_operation_filepreview:
			openFile("tempAttachment", realUrl, false);
			break;
		default:
			break;
		}
	}
	/**
	 * 下载附件
	 */

	private void downloadFile(String storageId, String realUrl, Boolean encrypted) {
		// A file that is already cached under this storage id is not downloaded again; the screen
		// just reports it and closes.
		if (StorageUtils.getCachedFilePath(storageId, realUrl) != null) {
			Toast.makeText(RongFileOperationsActivity.this, "文件已经存在", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			DialogUtils.createLoadingDialog(RongFileOperationsActivity.this).show();
			FileDownloader.download(RongFileOperationsActivity.this, realUrl, storageId, null, new DownloadSuccessCallback() {
				@Override
				public void onSuccess(byte[] bytes, String attachmentPath) {
					// On success the screen closes; on failure it stays open, so the user can tap
					// download again.
					DialogUtils.dismissLoadingDialog();
					progressBar.setVisibility(View.GONE);
					Toast.makeText(RongFileOperationsActivity.this, "文件下载成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			}, new DownloadFailureCallback() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					DialogUtils.dismissLoadingDialog();
					progressBar.setVisibility(View.GONE);
					Toast.makeText(RongFileOperationsActivity.this, "文件下载失败-_-!", Toast.LENGTH_SHORT).show();
				}
			}, new UploadProgressListener() {
						
						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							// The multiplication is done in long, because bytesWritten * 100
							// overflows int past about 21 MB; 512 bytes of 2048 gives 512 * 100 /
							// 2048 = 25.
							int progress = (int) (bytesWritten * 100L / totalSize);
							updateProgress(progress, totalSize);
						}
					}, encrypted,null);
		}
	}
	/**
	 * Fixes the bar's scale at 0–100 and shows it only while progress is below totalSize.
	 */
	public void updateProgress(int progress, int totalSize) {
		if (progress < totalSize){
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}
	private void openFile(String storageId, String realUrl, Boolean encrypted) {
		// A null path means nothing is cached, so the file is fetched first and then opened.
		String attachmentPath = StorageUtils.getCachedFilePath(storageId, realUrl);
		if (attachmentPath == null) {
			// 若本地为空则先进行文件下载
			downloadAndOpen(storageId, realUrl, encrypted);
		} else {
			File attachmentFile = new File(attachmentPath);
			String attachmentMime = getMimeType(attachmentFile);
			// Cached PowerPoint, Excel, PDF and Word files are not opened from the cache but go
			// through downloadAndOpen again; all other cached types open at once.
			if ("application/vnd.ms-powerpoint".equals(attachmentMime) || "application/vnd.ms-excel".equals(attachmentMime)
					|| "application/pdf".equals(attachmentMime) || "application/msword".equals(attachmentMime)) {
				downloadAndOpen(storageId, realUrl, encrypted);
			} else {
				openWithApp(attachmentFile);
			}
		}
	}
	private void downloadAndOpen(String storageId, String realUrl, Boolean encrypted) {
		// The progress listener here is empty, so preview downloads show only the loading dialog
		// and not the bar.
		DialogUtils.createLoadingDialog(this).show();
		FileDownloader.download(this, realUrl, storageId, null, new DownloadSuccessCallback() {
			@Override
			public void onSuccess(byte[] bytes, String attachmentPath) {
				DialogUtils.dismissLoadingDialog();
				File file = new File(attachmentPath);
				openWithApp(file);
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.dismissLoadingDialog();
				Toast.makeText(RongFileOperationsActivity.this, "文件加载失败-_-!", Toast.LENGTH_SHORT).show();
			}
		}, new UploadProgressListener() {
					
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
					}
				}, encrypted,null);
	}
	public void openWithApp(File attachment) {
		Intent intent = new Intent();
		String attachmentMime = getMimeType(attachment);
		if ("application/vnd.ms-powerpoint".equals(attachmentMime) || "application/vnd.ms-excel".equals(attachmentMime)
				|| "application/pdf".equals(attachmentMime) || "application/msword".equals(attachmentMime)) {
			intent.setClass(RongFileOperationsActivity.this,FileShowActivity.class);
			intent.putExtra("crmParam", FileDownloader.crmParam);
			System.out.println("crmParam:"+ FileDownloader.crmParam);
		} else {
			// NEW_TASK lets the viewer app start in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// 通过设置intent的Action为android.intent.action.VIEW
			intent.setAction(Intent.ACTION_VIEW);
			// 通过Uri的方法获取数据源文件的Uri地址
			Uri data = Uri.fromFile(attachment);
			intent.setDataAndType(data, attachmentMime);
		}
		startActivity(intent);
	}
	/**
	 * The lint suppression covers toLowerCase being called without a Locale.
	 */
	@SuppressLint("DefaultLocale")
	private String getMimeType(File file) {
		String suffix = "";
		String name = file.getName();
		if (name.length() == 0 || !name.contains(".")) {
			return "*/*";
		} else {
			// Only the text after the last dot counts, lower-cased: "Report.PDF" gives "pdf" and
			// "application/pdf", "a.tar.gz" gives "gz", and a name ending in a dot gives an empty
			// suffix.
			suffix = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
			if (suffix.equals("wma") || suffix.equals("mp3") || suffix.equals("wav") || suffix.equals("aac") || suffix.equals("amr")) {
				return "audio/*";
			}
			if (suffix.equals("mp4") || suffix.equals("3gp") || suffix.equals("rmvb") || suffix.equals("rm") || suffix.equals("avi")) {
				return "video/*";
			}
			if (suffix.equals("jpg") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("gif")) {
				return "image/*";
			}
			if (suffix.equals("ppt") || suffix.equals("pptx")) {
				return "application/vnd.ms-powerpoint";
			}
			if (suffix.equals("xls") || suffix.equals("xlsx")) {
				return "application/vnd.ms-excel";
			}
			if (suffix.equals("pdf")) {
				return "application/pdf";
			}
			if (suffix.equals("doc") || suffix.equals("docx")) {
				return "application/msword";
			}
			if (suffix.equals("txt") || suffix.equals("html")) {
				return "text/plain";
			}
			return "*/*";
		}
	}
}
