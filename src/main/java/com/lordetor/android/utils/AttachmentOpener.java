package com.lordetor.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens a downloaded attachment in the app that shows its kind of file.
 */
public class AttachmentOpener {

    private final Context context;

    public AttachmentOpener(Context context) {
        this.context = context;
    }

    /** Opens the file at the path; with hasWaitingDialog the loading dialog shown meanwhile closes first. */
    public void open(Context context, String path, boolean hasWaitingDialog) {
        if (hasWaitingDialog) {
            DialogUtils.dismissLoadingDialog();
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(this.context, "没有可以打开此文件的应用");
        }
    }
}
