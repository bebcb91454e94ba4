package com.lordetor.android.activity.rongcloud.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * Shows one of the app's own chat messages in a conversation as its text.
 */
public abstract class TextMessageTemplate<T extends JsonMessage> extends IContainerItemProvider.MessageProvider<T> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return new TextView(context);
    }

    @Override
    public void bindView(View view, int position, T content) {
        ((TextView) view).setText(content.getContent());
    }
}
