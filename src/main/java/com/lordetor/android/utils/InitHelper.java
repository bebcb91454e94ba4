package com.lordetor.android.utils;

import java.io.File;

/**
 * Prepares what the app needs before its first screen: the folders below the storage root.
 */
public class InitHelper {

    public static void init() {
        for (String dir : new String[]{"tempPhoto", "tempVoice", "tempAttachment", "userDownload"}) {
            new File(StorageUtils.getRootPath(), dir).mkdirs();
        }
    }
}
