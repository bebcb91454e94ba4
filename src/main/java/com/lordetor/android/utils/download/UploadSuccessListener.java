package com.lordetor.android.utils.download;

/**
 * Told that the server keeps a file sent to it: the file's name and the key it is kept under.
 */
public interface UploadSuccessListener {

    void onSuccess(String fileName, String fileUrl);
}
