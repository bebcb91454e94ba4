package com.lordetor.android.widget.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.R;

import java.util.Locale;

/**
 * An attachment in a list of them: its file name and size, and a delete mark that sits two levels
 * below this view, as the lists' delete listeners expect (hidden unless asked for).
 */
public class AttachView extends LinearLayout {

    private String attachUrl;

    public AttachView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.attach_view, this, true);
    }

    /** The attachment's path on the device or key on the server; its last part is shown as the name. */
    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
        setFileName(attachUrl.substring(attachUrl.lastIndexOf('/') + 1));
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setFileName(String fileName) {
        ((TextView) findViewById(R.id.attach_view_name)).setText(fileName);
    }

    /** The icon of a file of this name's kind: a picture, a sound, or any other file. */
    public static int getFileIcon(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp)$")) {
            return R.drawable.iconfont_photo;
        }
        return name.matches(".*\\.(amr|mp3|wav|aac|m4a|3gp)$") ? R.drawable.iconfont_voice : R.drawable.iconfont_attachment;
    }

    /** Shows the icon before the file's name. */
    public void setFileIcon(int iconRes) {
        ((TextView) findViewById(R.id.attach_view_name)).setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }

    public void setFileSize(long bytes) {
        String size = bytes < 1024 ? bytes + "B" : bytes < 1024 * 1024 ? String.format(Locale.US, "%.1fKB", bytes / 1024.0)
                : String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024));
        ((TextView) findViewById(R.id.attach_view_size)).setText(size);
    }

    public void setDeleteVisible(boolean visible) {
        findViewById(R.id.attach_view_delete).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDeleteOnClickListener(OnClickListener listener) {
        findViewById(R.id.attach_view_delete).setOnClickListener(listener);
    }
}
