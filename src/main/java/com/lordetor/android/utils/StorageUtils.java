package com.lordetor.android.utils;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files: the cache folders (tempPhoto, tempVoice, tempAttachment) and the
 * user's downloads (userDownload) lie below one root folder. A file fetched from the server into a
 * folder is saved there under its own name (the text after the last "/" of its key).
 */
public class StorageUtils {

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/lordetor";
    }

    /** Where the server's file of this key is saved in the folder. */
    public static File getCacheFile(String folder, String key) {
        return new File(new File(getRootPath(), folder), key.substring(key.lastIndexOf('/') + 1));
    }

    /** The saved copy of the server's file of this key in the folder, or null when there is none. */
    public static String getCachedFilePath(String folder, String key) {
        File file = getCacheFile(folder, key);
        return file.exists() ? file.getPath() : null;
    }
}
