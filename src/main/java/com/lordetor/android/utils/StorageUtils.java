package com.lordetor.android.utils;

import android.os.Environment;

/**
 * Where the app keeps its files: the cache folders (tempPhoto, tempVoice, tempAttachment) and the
 * user's downloads (userDownload) lie below one root folder.
 */
public class StorageUtils {

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/lordetor";
    }
}
