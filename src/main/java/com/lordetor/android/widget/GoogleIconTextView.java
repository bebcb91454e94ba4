package com.lordetor.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that shows one Material icon, given by its code point in hex (e.g. "E313"), drawn
 * with the Material Icons font in the app's assets.
 */
public class GoogleIconTextView extends TextView {

    private static Typeface font;

    public GoogleIconTextView(Context context) {
        super(context);
        init(context);
    }

    public GoogleIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GoogleIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/MaterialIcons-Regular.ttf");
        }
        setTypeface(font);
    }

    public void setIconValue(String hexCode) {
        setText(new String(Character.toChars(Integer.parseInt(hexCode, 16))));
    }
}
