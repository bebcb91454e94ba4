package com.lordetor.android.activity.rongcloud.message.file;

import android.content.Intent;
import android.view.View;

import com.lordetor.android.activity.rongcloud.RongFileOperationsActivity;
import com.lordetor.android.activity.rongcloud.message.TextMessageTemplate;
import com.lordetor.android.utils.JsonUtils;

/** Shows a NewFileMessage in a conversation; a tap opens its file (fileName, fileSize, realUrl) to preview or download. */
public class NewFileTemplate extends TextMessageTemplate<NewFileMessage> {

    @Override
    public void bindView(View view, int position, NewFileMessage content) {
        super.bindView(view, position, content);
        view.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(), RongFileOperationsActivity.class)
                .putExtra("fileName", JsonUtils.getValue(content.getContent(), "fileName"))
                .putExtra("fileSize", JsonUtils.getValue(content.getContent(), "fileSize"))
                .putExtra("realUrl", JsonUtils.getValue(content.getContent(), "realUrl"))));
    }
}
