package io.rong.imkit.widget.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for RongCloud's chat item providers (the IM kit is not served by any registry): a
 * template makes the view of one message type in a conversation and fills it.
 */
public interface IContainerItemProvider {

    abstract class MessageProvider<T extends MessageContent> implements IContainerItemProvider {

        public abstract View newView(Context context, ViewGroup group);

        public abstract void bindView(View view, int position, T content);
    }
}
