package com.lordetor.android.utils.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends files to the CRM server and fetches them back. The server keeps each file under a key
 * ("id/file name") that records store; lists of keys are joined by SEPARATOR, and a location is
 * stored as the address, LOCATION_SEPARATOR, then "lat,lng".
 */
public class FileDownloader {

    public static final String SEPARATOR = "|||";
    public static final String SEPARATOR_REGEX = "\\|\\|\\|";
    public static final String LOCATION_SEPARATOR = "$$";
    public static final String LOCATION_SPLIT_REGEX = "\\$\\$";

    /** The address of the file fetched last, for the document viewer. */
    public static String crmParam;

    private static final AsyncHttpClient client = HttpUtils.newClient();

    /**
     * Sends the file at path to the server, with the seconds of a voice note (limit; -1 for other
     * files); the listener gets the key the server keeps it under.
     */
    public static void upload(Context context, String path, final UploadSuccessListener success,
                              final DownloadFailureCallback failure, final UploadProgressListener progress,
                              boolean isImage, int fileLength, int limit) {
        RequestParams params = new RequestParams();
        params.put("messageTime", limit);
        try {
            params.put("file", new File(path));
        } catch (FileNotFoundException e) {
            failure.onFailure(0, null, null, e);
            return;
        }
        HttpUtils.post("mobileApp/uploadFile", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    failure.onFailure(200, null, content.getBytes(), new IOException(JsonUtils.getErrorMessage(content)));
                } else {
                    success.onSuccess(JsonUtils.getValue(content, "fileName"), JsonUtils.getValue(content, "fileUrl"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                failure.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progress != null) {
                    progress.onProgress((int) bytesWritten, (int) totalSize);
                }
            }
        });
    }

    /**
     * Fetches the file that url (a key or an address) names into the folder of that name below the
     * app's storage root, saved as fileName or, when that is null, under the file's own name.
     */
    public static void download(Context context, String url, String folder, String fileName,
                                final DownloadSuccessCallback success, final DownloadFailureCallback failure,
                                final UploadProgressListener progress, boolean isPhoto, RequestParams params) {
        crmParam = getFileUrl(url);
        final File target = StorageUtils.getCacheFile(folder, fileName != null ? fileName : url);
        client.get(context, crmParam, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(responseBody);
                } catch (IOException e) {
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }
                success.onSuccess(responseBody, target.getPath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (failure != null) {
                    failure.onFailure(statusCode, headers, responseBody, error);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progress != null) {
                    progress.onProgress((int) bytesWritten, (int) totalSize);
                }
            }
        });
    }

    /** The address the server serves a file's key from; an address is returned as it is. */
    public static String getFileUrl(String key) {
        if (key.startsWith("http://") || key.startsWith("https://")) {
            return key;
        }
        String base = WiseApplication.getServerUrl();
        try {
            return base + (base.endsWith("/") ? "" : "/") + "mobileApp/downloadFile?fileKey=" + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address of an image at the given size; the server serves each image in one size. */
    public static String buildImageUrl(String token, String companyName, String key, String size) {
        return getFileUrl(key);
    }

    /** What names an image view's picture while it loads: the picture's address. */
    public static String getCacheKey(String key) {
        return getFileUrl(key);
    }

    /** The addresses of a list of keys joined by SEPARATOR. */
    public static String[] processUrls(String keys) {
        String[] urls = keys.split(SEPARATOR_REGEX);
        for (int i = 0; i < urls.length; i++) {
            urls[i] = getFileUrl(urls[i]);
        }
        return urls;
    }

    /** Opens the file in the app that shows its kind. */
    public static void openFile(String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFileUrl(key)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WiseApplication.getInstance().startActivity(intent);
    }
}
