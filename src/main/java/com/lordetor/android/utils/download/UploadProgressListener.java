package com.lordetor.android.utils.download;

/**
 * Told how many bytes of a file have gone to or come from the server so far.
 */
public interface UploadProgressListener {

    void onProgress(int bytesWritten, int totalSize);
}
