/*
 * Builds a form row for picking a related record: a label, a single-line search input, a hidden
 * TextView that holds the chosen record's ID and, when editable, a search icon. The base
 * constructor sets up the row and the flags. initChildrenView then creates and styles the views,
 * and the constructor adds them in order. A text watcher on the input clears the hidden ID when
 * the text is emptied and tracks whether the text differs from the initial value. setValue and
 * setIdValue fill the shown text and the ID separately.
 */
package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.SearchEditText;

/**
 * 查找关联实体型组件
 */
public class LookupMultipleComponent extends MobileBaseLayoutComponent {
	/**
	 * 输入框
	 */
	protected SearchEditText _fieldInput;

	/**
	 * 关联实体的Entity Name
	 */
	private String _lookupEntity;

	/**
	 * 需要关联显示的字段的field name
	 */
	private String _lookupShowFields;
	/**
	 * 隐藏的ID字段
	 */
	private TextView _lookupIdField;

	/**
	 * 关联的字段
	 */
	private String relationField;

	/**
	 * 关联显示的字段
	 */
	private String relationFieldShow;

	/**
	 * Created for every instance but added to the row only when the component is editable, so
	 * getSearchIcon still returns a view that is not attached in read-only mode.
	 */
	private GoogleIconTextView googleTv;

	/**
	 * 构造查找关联实体组件，只读时输入框不可获取焦点且不显示搜索图标
	 */
	public LookupMultipleComponent(Context context, String entityName,
			String fieldName, String displayLabel, String lookupEntity,
			String lookupShowFields, Boolean readonly, Boolean required,
			String initialValue) {
		super(context, entityName, fieldName, displayLabel, readonly, required,
				initialValue);
		// Must come after the super call: initChildrenView reads getRequired and getReadonly and
		// resizes the base _layout. It also creates _labelText, _fieldInput and googleTv, which
		// the addView calls below need.
		initChildrenView(context, readonly, lookupEntity, lookupShowFields,
				displayLabel);
		_layout.addView(_labelText);
		_layout.addView(_fieldInput);

		// The selected ID is kept as the text of a GONE TextView inside the row, so it takes no
		// space but can be read through getIdValue and is cleared by the text watcher.
		_lookupIdField = new TextView(context);
		_lookupIdField.setVisibility(View.GONE);

		_layout.addView(_lookupIdField);
		if (readonly) {
			_fieldInput.setFocusable(false);
		} else {
			_layout.addView(googleTv);
		}
	}

	/**
	 * 初始化视图
	 */
	private void initChildrenView(Context context, Boolean readonly,
			String lookupEntity, String lookupShowFields, String displayLabel) {
		// Builds _labelText from the label stored by the base constructor; the displayLabel
		// argument is used below only to size the input.
		buildFieldLabelTV(context);
		// 初始化图标
		googleTv = new GoogleIconTextView(context);
		_lookupEntity = lookupEntity;
		_lookupShowFields = lookupShowFields;
		// Inflated with a null parent, so the root's layout attributes are not applied and the
		// params set on the next line take effect; the cast requires the layout's root to be a
		// SearchEditText.
		_fieldInput = (SearchEditText) LayoutInflater.from(context).inflate(
				R.layout.lookup_input_field_layout, null);
		_fieldInput.setLayoutParams(RIGHT_haveImgLayoutParams);
		if (getRequired()) {
			_fieldInput.setHint(R.string.please_select_and_mandatory);
		} else {
			_fieldInput.setHint(R.string.please_select);
		}

		_fieldInput.setSingleLine();
		_fieldInput.setEllipsize(TruncateAt.END);
		_fieldInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		_fieldInput.setBackgroundColor(Color.WHITE);
		_fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		_fieldInput.setTextColor(context.getResources().getColor(
				R.color.customizable_layout_value_color));
		_fieldInput.setHintTextColor(context.getResources().getColor(
				R.color.customizable_layout_hint_color));
		googleTv.setIconValue("E8B6");
		LayoutParams layoutParams1 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(10, 10, 10, 10);
		googleTv.setLayoutParams(layoutParams1);
		googleTv.setTextSize(22);
		googleTv.setTextColor(Color.parseColor("#8F8F8F"));

		/* 判断是否需要展示多行 */
		if (displayLabel != null && !"".equals(displayLabel)) {
			// lineCount is the label length divided by the characters per row, rounded up. For a
			// 12-character label: read-only and editable (5 per row) both give 3 lines, 90dp.
			int rowPerMaxNum = 0;
			int lineCount = 0;
			if (getReadonly()) { // 查看模式
				rowPerMaxNum = 5;
				if (displayLabel.length() % rowPerMaxNum == 0) {
					lineCount = (displayLabel.length() / rowPerMaxNum);
				} else {
					lineCount = (displayLabel.length() / rowPerMaxNum) + 1; // 多余的部分,多加一行
				}
			} else {
				rowPerMaxNum = 5;
				if (displayLabel.length() % rowPerMaxNum == 0) {
					lineCount = (displayLabel.length() / rowPerMaxNum);
				} else {
					lineCount = (displayLabel.length() / rowPerMaxNum) + 1; // 多余的部分,多加一行
				}
			}
			// 每一行占30dp，动态计算需要显示多少行
			int allHeightByPx = DensityUtils
					.dipToPx(context, (lineCount * 30));
			_fieldInput.setLayoutParams(RIGHT_haveImgLayoutParams);
			// Only for labels over five characters: the row gets a fixed height of lineCount*30dp
			// (90dp for 11 to 15 characters), and the input switches to full-height params with
			// weight 2 and vertically centred text.
			if (lineCount > 1) {// 表示需要折行了
			// 动态设置输入框高度
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, allHeightByPx);
				_layout.setLayoutParams(linearParams);
				LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						2);
				_fieldInput.setLayoutParams(linearParams2);
				_fieldInput.setMaxLines(lineCount);
				_fieldInput.setGravity(Gravity.CENTER_VERTICAL);
			}
		}
		// 输入框监听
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
				// 如果没有输入任何东西，就把它的ID置为空
				if (s.toString().equals("")) {
					_lookupIdField.setText("");
				}
				// 当输入两个文字的时候就开始搜索
				_fieldInput.setThreshold(2);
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
	 * 查找关联的实体组件不支持该方法
	 */
	@Override
	public void requestFocus() {
	}

	/**
	 * 获取输入框的值
	 */
	@Override
	public String getValue() {
		return _fieldInput.getText().toString();
	}

	/**
	 * 设置输入框的值
	 */
	@Override
	public void setValue(String value) {
		// 在设置值时，不让searchbox有自动联想功能
		_fieldInput.setThreshold(1000);
		_fieldInput.setText(value);
		// 根据设置的值判断是否发生了变化
		if (value != null && !value.equals(getInitialValue())) {
			setIsChangeValue(true);
		} else {
			setIsChangeValue(false);
		}
	}

	/**
	 * 获取ID值
	 */
	public String getIdValue() {
		return _lookupIdField.getText().toString();
	}

	/**
	 * 设置ID值
	 */
	public void setIdValue(String idValue) {
		// Only stores the ID and leaves the shown text alone; to change both, setValue and
		// setIdValue must each be called.
		_lookupIdField.setText(idValue);
	}

	/**
	 * 获取关联字段实体名称
	 */
	public String getLookupEntity() {
		return _lookupEntity;
	}

	public String getLookupShowFields() {
		return _lookupShowFields;
	}

	public SearchEditText getLookupBox() {
		return _fieldInput;
	}

	public TextView getLookupIdTextView() {
		return _lookupIdField;
	}

	public void setDrawableOnClickListener(SearchEditText.DrawableClickListener onClickListener) {
		// Passes the handler for taps on the input's drawable to SearchEditText; this component
		// attaches none itself.
		_fieldInput.setDrawableClickListener(onClickListener);
	}

	@Override
	public void setHint(String string) {
		_fieldInput.setHint(string);
	}

	public String getRelationField() {
		return relationField;
	}

	public void setRelationField(String relationField) {
		this.relationField = relationField;
	}

	public String getRelationFieldShow() {
		return relationFieldShow;
	}

	public void setRelationFieldShow(String relationFieldShow) {
		this.relationFieldShow = relationFieldShow;
	}

	public GoogleIconTextView getSearchIcon() {
		return googleTv;
	}

}
