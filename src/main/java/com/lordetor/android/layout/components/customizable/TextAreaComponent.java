/*
 * Turns the single-line text field inherited from TextComponent into a multi-line text area by
 * overriding setInputStyle. The row height, line count and scrolling are sized from rows, and
 * read-only fields are locked against typing and the soft keyboard. A touch listener hands
 * vertical scrolling to the field while its text can still scroll, so an enclosing scroll view
 * does not take the gesture.
 */
package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;

import java.lang.reflect.Method;

/**
 * 文本框输入域组件
 */
public class TextAreaComponent extends TextComponent {

    public TextAreaComponent(Context context, String name, String moduleId, String label, Boolean readonly,
                             Boolean required, String layoutHint) {
        super(context, name, moduleId, label, readonly, required, layoutHint);
    }

    public TextAreaComponent(Context context, String name, String moduleId, String label, int rows, Boolean readonly,
                             Boolean required, String layoutHint) {
        super(context, name, moduleId, label, rows, readonly, required, layoutHint);
    }

    /**
     * 设置输入域样式
     *
     * @param context 上下文
     * @param field   域
     */
    @Override
    protected void setInputStyle(Context context, EditText field) {
        // Each row gets 30dp, so a field with rows of 4 is 120dp tall, and the label is given the
        // same height.
        int dp = rows * 30;
        int pixels = DensityUtils.dipToPx(context, dp);
        LinearLayout.LayoutParams LayoutParams_Img_Tall = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels);
        _layout.setLayoutParams(LayoutParams_Img_Tall);
        _labelText.setHeight(pixels);
        _fieldInput.setSingleLine(false);

        // Only editable fields get a multi-line text input type; read-only fields keep whatever
        // type TextComponent gave them.
        if (!getReadonly()) {
            _fieldInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        _fieldInput.setVerticalScrollBarEnabled(true);
        _fieldInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        _fieldInput.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        _fieldInput.setMaxLines(rows);
        // Editable fields use weight 2 and read-only fields use weight 2.5. Both params objects
        // are static, so every instance shares the same two objects.
        if (!getReadonly()) {
            _fieldInput.setLayoutParams(TextArea_RIGHT_defaultLayoutParams);
        } else {
            _fieldInput.setLayoutParams(TextArea_RIGHT_LayoutParams);
        }
        _fieldInput.setGravity(Gravity.CENTER_VERTICAL);
        _fieldInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
        _fieldInput.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
        // EditText可滑动
        _fieldInput.setTag("textarea_scroll");
        if (getRequired()) {
            _fieldInput.setHint(R.string.please_input_and_mandatory);
        } else {
            _fieldInput.setHint(R.string.please_input);
        }
        // Removing the key listener stops typing, while selection still allows copying. The window
        // token may not exist yet, so the reflective call is what keeps focus from opening the
        // keyboard. Any failure in that call is printed and otherwise ignored.
        if (getReadonly()) {
            _fieldInput.setKeyListener(null);
            _fieldInput.setTextIsSelectable(true);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_fieldInput.getWindowToken(), 0);
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(_fieldInput, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returning false lets the EditText carry on with its own long-press handling, such as
        // text selection.
        _fieldInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                _fieldInput.setVerticalScrollBarEnabled(false);
                // TextArea可长按复制
                _fieldInput.setTextIsSelectable(true);
                return false;
            }
        });
        _fieldInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts only on views tagged "textarea_scroll", the tag set above. While the text
                // can scroll, the parent is told not to intercept touches, and it is released
                // again on ACTION_UP. Returning false lets the EditText still handle the event
                // itself.
                if (view.getTag() != null && view.getTag() instanceof String) {
                    if ("textarea_scroll".equalsIgnoreCase((String) view.getTag())) {
                        if (canVerticalScroll(_fieldInput)) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            if ((event.getAction() == MotionEvent.ACTION_UP)) {
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * EditText竖直方向是否可以滚动
     *
     * @param editText 需要判断的EditText
     * @return true：可以滚动<br>
     * false：不可以滚动
     */
    private boolean canVerticalScroll(EditText editText) {
        // 滚动的距离
        int scrollY = editText.getScrollY();
        // 控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        // 控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        // 控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;
        // Compares content height with visible height. With 300px of text in 200px of space, the
        // difference is 100, and scrollY 0 returns true because 0 < 99. If the difference is 1, or
        // the text fits, scrollY 0 returns false.
        if (scrollDifference == 0) {
            return false;
        }
        return (scrollY > 0) || (scrollY < (scrollDifference - 1));
    }

    public static final LinearLayout.LayoutParams TextArea_RIGHT_defaultLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2);
    public static final LinearLayout.LayoutParams TextArea_RIGHT_LayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2.5f);
}
