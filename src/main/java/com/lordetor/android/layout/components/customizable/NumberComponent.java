/*
 * Numeric text field built on TextComponent that picks integer-only or decimal keyboard input from
 * the label and field name. Once setDataChangedListener is called, it triggers a compute callback
 * when focus leaves the field after an edit. The text watcher and the focus listener share
 * _dataChanged to know whether an edit happened while the field was focused.
 */
package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import com.lordetor.android.adapter.ComputeFieldCallback;

/**
 * 该组件为数字类型，封装了数字输入的样式，同时也根据字段的类型进行判断，如果字段名称或显示名称为"整数"则控制键盘输入数字；
 * 否则控制键盘输入浮点型数字
 */
public class NumberComponent extends TextComponent {
	private boolean _dataChanged = false;

	public NumberComponent(Context context, String entityName,
			String fieldName, String displayLabel, Boolean readonly,
			Boolean required, String initialValue) {
		super(context, entityName, fieldName, displayLabel, readonly, required,
				false, initialValue);
		// 动态设置输入的格式
		if (displayLabel.equalsIgnoreCase("整数")
				|| fieldName.equalsIgnoreCase("整数")) {
			_fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			_fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}

	/**
	 * 根据注册的listener来动态设置一些burden字段
	 */
	@Override
	public void setDataChangedListener(int editLayoutId,
			ComputeFieldCallback listener) {
		super.setDataChangedListener(editLayoutId, listener);
		setTextChangedListener();
		setOnFocusChangeListener(editLayoutId);
	}

	/**
	 * 当文本发生改变时设置_dataChanged为true
	 */
	private void setTextChangedListener() {
		// 如果输入发生变化则需要处理
		_fieldInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				_dataChanged = true;
				// 根据输入变化，设置是否发生了变化
				if (s.toString() != null
						&& !s.toString().equals(getInitialValue())) {
					setIsChangeValue(true);
				} else {
					setIsChangeValue(false);
				}
			}
		});
	}

	/**
	 * 设置由本组件触发的compute事件
	 */
	private void setOnFocusChangeListener(final int editLayoutId) {
		// 输入框Focus监听
		_fieldInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// got focus
				if (hasFocus) {
					// Because the marker is cleared on focus, text changed by setValue before the
					// user enters the field does not trigger compute on the next loss of focus.
					_dataChanged = false;
				} else {
					// 失去焦点时如果值发生了变化，就触发compute
					if (_dataChanged && getDataChangedListener() != null) {
						getDataChangedListener().compute(editLayoutId);
					}
				}
			}
		});
	}
}
