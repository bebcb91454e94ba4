package com.lordetor.android.utils.download;

/**
 * Told that a file was fetched from the server: its bytes and where it was saved.
 */
public interface DownloadSuccessCallback {

    void onSuccess(byte[] data, String filePath);
}
