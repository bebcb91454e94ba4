package com.lordetor.android.layout.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the settings screens.
 */
public class FlatSwitch extends Switch {

    public FlatSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
