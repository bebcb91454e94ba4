/*
 * Browses external storage as a list and either returns a picked file's path or uploads the picked
 * file, depending on the "attachParam" extra. Rows come from listDirectory, which rebuilds the
 * parallel fileNames and filePaths lists, so a tapped position indexes both. In "eventAttach"
 * mode, picking a file ends the screen through returnPath. In "viewGraphAttach" mode,
 * FileDownloader.upload sends the file and its progress drives the bar. On success,
 * uploadAttachment records the file on the server and finishes with result code 1005. Tapping a
 * folder opens it in either mode, and any other mode ignores taps.
 */
package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.LocalFileAdapter;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class LocalFilesActivity extends BaseActivity {
    private ImageView backButton;
    private ListView fileListView;
    /**
     * Parallel lists: index i of each describes row i, including the leading "back" row.
     */
    private List<String> fileNames = null;
    private List<String> filePaths = null;
    private String selectedPath;
    private String uploadedUrl;
    /**
     * Read once from the launching intent. createdBy and activityId fill the attachment record.
     */
    private String attachMode, activityId, createdBy;
    private ProgressBar uploadProgress;
    /**
     * listDirectory compares paths to this one in File-normalized form, so the trailing "/" is ignored.
     */
    private final String rootPath = Environment.getExternalStorageDirectory()
            + "/";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_file_activity);

        uploadProgress = (ProgressBar) findViewById(R.id.file_upload_progressbar);
        backButton = (ImageView) findViewById(R.id.local_file_activity_back_btn);
        fileListView = (ListView) findViewById(R.id.local_file_lv);
        attachMode = getIntent().getStringExtra("attachParam");
        activityId = getIntent().getStringExtra("activityId");
        createdBy = getIntent().getStringExtra("createdBy");
        initViews();
        listDirectory(rootPath);
    }

    private void initViews() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the screen, and the exit animation is applied afterwards.
                onBackPressed();
                ActivityTransitions.exit(LocalFilesActivity.this);
            }
        });
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the row position. It indexes filePaths because the adapter was built
                // from these same lists.
                final File file = new File(filePaths.get(arg2));
                if (attachMode.equals("eventAttach")) {
                    handleFile(file);
                } else if (attachMode.equals("viewGraphAttach")) {
                    if (file.isDirectory()) {
                        // If opening the folder throws, the parent folder is listed instead.
                        try {
                            listDirectory(file.getPath());
                        } catch (Exception e) {
                            listDirectory(file.getParent());
                        }
                    } else {
                        // Name and size are captured before the upload starts, so the success
                        // callback can send them with the returned url.
                        selectedPath = file.getPath();
                        final long fileSize = new File(selectedPath).length();
                        final String fileName = new File(selectedPath).getName();
                        FileDownloader.upload(LocalFilesActivity.this, selectedPath,
                                new UploadSuccessListener() {
                                    @Override
                                    public void onSuccess(String attachName, String url) {
                                        uploadedUrl = url;
                                        uploadAttachment(uploadedUrl, fileName, fileSize);
                                    }
                                }, new DownloadFailureCallback() {
                                    @Override
                                    public void onFailure(
                                            int statusCode,
                                            Header[] headers,
                                            byte[] responseBody,
                                            Throwable error) {
                                        uploadProgress.setVisibility(View.GONE);
                                        ToastUtils.show(LocalFilesActivity.this, getString(R.string.upload_fail));
                                    }
                                }, new UploadProgressListener() {
                                    @Override
                                    public void onProgress(int progress, int total) {
                                        // Converts bytes sent to a whole percent with integer
                                        // division; for example, 512 of 2048 gives 25.
                                        int per = progress * 100 / total;
                                        updateProgress(per, total);
                                    }
                                }, false, Long.valueOf(fileSize).intValue(), -1);
                    }
                }

            }

        });
    }

    /**
     * The bar's maximum is fixed at 100, so progress is a percentage. The bar is made visible on
     * its first update.
     */
    public void updateProgress(int progress, int total) {
        if (progress < total) {
            uploadProgress.setMax(100);
            uploadProgress.setVisibility(View.VISIBLE);
            uploadProgress.setProgress(progress);
        }
    }

    /**
     * Posts an "Attachment" entity whose data is the JSON map below. It links the uploaded url,
     * file name and byte size to activityId.
     */
    private void uploadAttachment(String url, String name, long fileSize) {
        RequestParams params = new RequestParams();
        params.add("entityName", "Attachment");
        Map<String, String> attachMap = new HashMap<String, String>();
        // createdOn is the current time as formatted by DateUtils2.
        attachMap.put("createdOn", DateUtils2.format(DateUtils.now()));
        attachMap.put("createdBy", createdBy);
        attachMap.put("objectId", activityId);
        attachMap.put("attachmentFileSize", String.valueOf(fileSize));
        attachMap.put("attachmentFileUrl", url);
        attachMap.put("attachmentFileName", name);
        params.add("entityData", JsonUtils.toJson(attachMap));
        HttpUtils.post("mobileApp/createRelatedActivity", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String result) {
                Toast.makeText(LocalFilesActivity.this, "上传成功", Toast.LENGTH_SHORT)
                        .show();
                // The caller receives result code 1005 with systemType 1014 and the activityId.
                // The exit animation runs after finish.
                Intent intent = new Intent();
                intent.putExtra("systemType", 1014);
                intent.putExtra("activityId", activityId);
                setResult(1005, intent);
                finish();
                ActivityTransitions.exit(LocalFilesActivity.this);
            }
        });
    }

    /**
     * A folder is opened in place, and a file ends the screen with its path.
     */
    private void handleFile(File file) {
        if (file.isDirectory()) {
            try {
                listDirectory(file.getPath());
            } catch (Exception e) {
                listDirectory(file.getParent());
            }
        } else {
            selectedPath = file.getPath();
            returnPath();
        }
    }

    /**
     * The caller gets result code 1004, not RESULT_OK, with the path under "filepath".
     * onBackPressed finishes the activity and delivers it.
     */
    private void returnPath() {
        Intent intent = new Intent();
        intent.putExtra("filepath", selectedPath);
        setResult(1004, intent);
        onBackPressed();
    }

    private void listDirectory(String fileLocatePath) {
        fileNames = new ArrayList<String>();
        filePaths = new ArrayList<String>();

        File file = new File(fileLocatePath);

        // Every folder except rootPath itself gets a leading "back" row that points to
        // its parent, so row 0 is that row there.
        if (!new File(rootPath).getPath().equals(file.getPath())) {
            fileNames.add("back");
            filePaths.add(file.getParent());
        }
        // The lists are rebuilt from scratch on each call, in the order listFiles returns.
        for (File f : file.listFiles()) {
            fileNames.add(f.getName());
            filePaths.add(f.getPath());
        }

        fileListView.setAdapter(new LocalFileAdapter(LocalFilesActivity.this,
                fileNames, filePaths));
    }
}
