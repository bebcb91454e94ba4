package com.lordetor.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;

/**
 * A text that shows its faces as pictures and marks in blue each "@name" of the people, roles and
 * departments it was shared with.
 */
public class AtAndFaceTextView extends TextView {

    public AtAndFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text, and the names it is shared with (sharingAt, joined by ","). */
    public void setContentText(String content, String sharingAt) {
        if (content == null) {
            setText("");
            return;
        }
        SpannableString text = EmojiManager.getInstance().toEmojiText(getContext(), content);
        for (String name : sharingAt == null ? new String[0] : sharingAt.split(",")) {
            String at = "@" + name.trim();
            for (int i = name.trim().isEmpty() ? -1 : content.indexOf(at); i >= 0; i = content.indexOf(at, i + 1)) {
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#FF1E88E5")), i, i + at.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(text);
    }
}
