/*
 * Abstract base for one field row in a dynamically built form: a horizontal, white, vertically
 * centred LinearLayout that subclasses fill with a label and their own input view. It keeps the
 * entity and field names, the label, the read-only and required flags, and an initial value used
 * to decide whether the current value has changed. buildFieldLabelTV creates the label TextView,
 * breaks long labels into rows of five characters and sizes it, then calls setInputStyle as a hook
 * on the row. Subclasses supply requestFocus, getValue, setValue and setHint, report edits through
 * setIsChangeValue, and may register a ComputeFieldCallback.
 */
package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.ComputeFieldCallback;
import com.lordetor.android.utils.DensityUtils;

/**
 * 动态生成的页面布局中一个组件的抽象基类
 */
public abstract class MobileBaseLayoutComponent {

	/**
	 * 在创建新的Entity时，基本都用这个
	 */
	public static final String PAGE_STATUS_NEWPAGE = "NEWPAGE";
	/**
	 * 在修改Entity时，基本都用这个
	 */
	public static final String PAGE_STATUS_EDITPAGE = "EDITPAGE";

	/**
	 * 只读页面
	 */
	public static final String PAGE_STATUS_READONLYPAGE = "READONLYPAGE";

	/**
	 * Add组件时左侧的LayoutParams
	 */
	public static final LinearLayout.LayoutParams LEFT_defaultLayoutParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4f);

	/**
	 * These LayoutParams are static, so one object is shared by every component that uses it;
	 * changing a field on it changes every row. Only the weight differs: 4 for labels, 2 or 2.5
	 * for inputs.
	 */
	public static final LinearLayout.LayoutParams LEFT_defaultLayoutParams_spinner = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4f);

	public static final LinearLayout.LayoutParams LEFT_defaultLayoutParams_for_editLayout = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4f);

	/**
	 * Add组件时右侧的LayoutParams
	 */
	public static final LinearLayout.LayoutParams RIGHT_defaultLayoutParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2f);

	/**
	 * Add组件时右侧的LayoutParams 带一个图标
	 */
	public static final LinearLayout.LayoutParams RIGHT_haveImgLayoutParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2.5f);

	/**
	 * Context引用
	 */
	public Context _context;

	/**
	 * 组件将被放入的LinearLayout
	 */
	protected LinearLayout _layout;

	/**
	 * 实体名称
	 */
	protected String _entityName;

	/**
	 * 字段名称
	 */
	protected String _fieldName;

	/**
	 * 字段标签
	 */
	protected String _fieldLabel;

	/**
	 * 左边字段描述标签的TextView
	 */
	protected TextView _labelText;

	/**
	 * 是否是只读，如果是只读就不能进行修改
	 */
	private Boolean _readonly;

	/**
	 * 是否是必须字段，必须字段需要特殊处理
	 */
	private Boolean _required = false;

	/**
	 * 用于显示的值
	 */
	private String _valueForDisplay = null;

	/**
	 * 需要Compute 字段的Listener
	 */
	private ComputeFieldCallback _dataChangedListener = null;
	/**
	 * 判断这个组件是否是DatePicker
	 */

	private boolean _isDatePicker = false;
	/**
	 * 当前的页面展示状态，是创建一个实体页面，还是编辑一个实体页面，还是最后只读一个实体页面，用于判断调节组件的长度
	 */
	private String _pageStatus = null;

	/**
	 * Baseline for change tracking that subclasses compare the current text against. The
	 * seven-argument constructor turns null into an empty string, but setInitialValue stores
	 * whatever it is given.
	 */
	private String _initialValue = "";

	/**
	 * Written by subclass text watchers and setValue; true when the text differs from
	 * _initialValue.
	 */
	private boolean _isChangeValue = false;

	/**
	 * 根据注册的listener来动态设置一些burden字段
	 */
	public void setDataChangedListener(int editLayoutId,
			ComputeFieldCallback listener) {
		// editLayoutId is not kept here; MoneyComponent and NumberComponent override this method
		// to capture it for their compute call.
		_dataChangedListener = listener;
	}

	/**
	 * 根据注册的listener来动态设置一些burden字段
	 */
	public ComputeFieldCallback getDataChangedListener() {
		return _dataChangedListener;
	}

	/**
	 * 获取焦点的接口
	 */
	public interface OnGetFocusListener {
		public abstract void onFocus(EditText editText, String screen);
	}

	/**
	 * 绑定获取焦点的监听，默认不绑定并返回false
	 */
	public boolean bindOnGetFocusListener(OnGetFocusListener listener) {
		return false;
	}

	/**
	 * Builds only the row container: _labelText stays null until a subclass calls
	 * buildFieldLabelTV, and this constructor leaves _initialValue as an empty string.
	 */
	public MobileBaseLayoutComponent(Context context, String entityName,
			String fieldName, String displayLabel, Boolean readonly,
			Boolean required) {
		_context = context;
		_layout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		_layout.setLayoutParams(layoutParams);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		// 设置整个layout组件的间隔
		_layout.setPadding(20, 0, 0, 0);
		_layout.setBackgroundColor(Color.WHITE);
		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_entityName = entityName;
		_fieldName = fieldName;
		_fieldLabel = displayLabel;
		_readonly = readonly;
		_required = required;
	}

	public MobileBaseLayoutComponent(Context context, String entityName,
			String fieldName, String displayLabel, Boolean readonly,
			Boolean required, String initialValue) {
		this(context, entityName, fieldName, displayLabel, readonly, required);
		_initialValue = initialValue == null ? "" : initialValue;
	}

	/**
	 * 设置请求焦点，具体实现由各个组件的子类实现
	 */
	public abstract void requestFocus();

	/**
	 * 获取当前组件的值，具体实现由各个组件的子类实现
	 */
	public abstract String getValue();

	/**
	 * 设置当前组件的值，具体实现由各个组件的子类实现
	 */
	public abstract void setValue(String value);

	/**
	 * 设置当前组件输入框的样式，默认不做处理，由子类按需重写
	 */
	protected void setInputStyle(Context context, LinearLayout inputLayout) {
	}

	/**
	 * 动态调整Spinner的高度，与其他组件高度大体一致
	 */
	protected void adjustSpinnerLayoutHeight(Context context, Spinner spinner) {
		// Requires the spinner to already have LayoutParams, because the object returned by
		// getLayoutParams is changed in place; the height is 40dp converted to pixels.
		ViewGroup.LayoutParams layoutParams = spinner.getLayoutParams();
		layoutParams.height = DensityUtils.dipToPx(context, 40);
		spinner.setLayoutParams(layoutParams);
	}

	/**
	 * 构建默认的字段标签显示TV
	 * 
	 * @param isDatePicker
	 *            时间组件是否是选择时间的
	 * @param pageStatus
	 *            当前Entity页面的显示状态
	 */
	protected void buildFieldLabelTV(Context context, boolean isDatePicker,
			String pageStatus) {
		// 设置是否是日期组件，以及当前的页面显示状态
		this._isDatePicker = isDatePicker;
		// These flags matter only for a read-only component: they decide below whether its label
		// keeps the editable weight 4 instead of 4.5.
		this._pageStatus = pageStatus;
		buildFieldLabelTV(context);
	}

	/**
	 * 构建默认字段标签显示TV
	 */
	protected void buildFieldLabelTV(Context context) {
		// 创建一个主要的field标签名
		_labelText = new TextView(context);
		// 折行缩进几个像素
		_labelText.setPadding(5, 0, 0, 0);
		_labelText.setSingleLine(false);
		// 垂直居中
		_labelText.setGravity(Gravity.CENTER_VERTICAL);
		// 左边Label标签的文字颜色
		_labelText.setTextColor(context.getResources().getColor(
				R.color.customizable_layout_label_color));
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// 默认的左边的LayoutParams参数
		_labelText.setLayoutParams(LEFT_defaultLayoutParams);
		StringBuilder showString = new StringBuilder(_fieldLabel);

		/* 判断是否需要展示多行 */
		if (_fieldLabel != null && !"".equals(_fieldLabel)) {
			int rowPerMaxNum = 5;
			int lineCount = 0;
			// Ceiling division: 7 or 10 characters give 2 lines and 11 give 3; each line reserves
			// 30dp of label height.
			if (_fieldLabel.length() % rowPerMaxNum == 0) {
				lineCount = (_fieldLabel.length() / rowPerMaxNum);
			} else {
				lineCount = (_fieldLabel.length() / rowPerMaxNum) + 1; // 多余的部分,多加一行
			}
			// 每一行占30dp，动态计算需要显示多少行
			int allHeightByPx = DensityUtils
					.dipToPx(context, (lineCount * 30));
			// 当前非只读时标签的比例
			if (!_readonly) {
				// Editable rows always use weight 4. Read-only rows use 4.5, except a date picker
				// on a new or edit page, which keeps 4 to match the editable layout.
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, allHeightByPx, 4f);
				_labelText.setLayoutParams(linearParams);
			} else { // 如果当前是查看页面
			// 当是日期组件并且状态是新建或者编辑页面，那么同编辑页面一样
				if (_isDatePicker && _pageStatus != null
						&& !"".equals(_pageStatus)
						&& !PAGE_STATUS_READONLYPAGE.equals(_pageStatus)) {
					LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, allHeightByPx, 4f);
					_labelText.setLayoutParams(linearParams);
				} else {
					LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, allHeightByPx, 4.5f);
					_labelText.setLayoutParams(linearParams);
				}
			}
			if (lineCount > 1) {// 表示需要折行了
				_labelText.setMaxLines(lineCount);
				// Breaks are inserted by hand after every fifth character. For three lines, index
				// 10 is inserted first so that index 5 still points into the original text, e.g.
				// "ABCDEFGHIJKL" becomes "ABCDE\r\nFGHIJ\r\nKL". Labels of 16 or more characters
				// get no inserted breaks, only the line limit.
				if (lineCount == 2) {
					showString.insert(5, "\r\n");
				} else if (lineCount == 3) {
					showString.insert(10, "\r\n");
					showString.insert(5, "\r\n");
				}
			}
		}
		// The label is not added to _layout here; each subclass adds it, as
		// LookupMultipleComponent does right after construction.
		_labelText.setText(showString);
		// 设置当前组件输入框的样式
		setInputStyle(context, _layout);
	}

	public void setValueForDisplay(String value) {
		_valueForDisplay = value;
	}

	public String getValueForDisplay() {
		return _valueForDisplay;
	}

	/**
	 * 获取必须字段
	 */
	public Boolean getRequired() {
		return _required;
	}

	/**
	 * 获取实体名称
	 */
	public String getEntityName() {
		return _entityName;
	}

	/**
	 * 获取字段名称
	 */
	public String getFieldName() {
		return _fieldName;
	}

	/**
	 * 获取组件显示名称
	 */
	public String getDisplayLable() {
		return _fieldLabel;
	}

	/**
	 * 获取组件布局视图
	 */
	public View getView() {
		return _layout;
	}

	/**
	 * 设置可见不可见
	 */
	public void setVisibility(int visibility) {
		// Hides or shows the label and the input together, since both live in _layout.
		_layout.setVisibility(visibility);
	}

	/**
	 * 获取组件是否可见、不可见状态
	 */
	public int getVisibility() {
		return _layout.getVisibility();
	}

	/**
	 * 设置Hint value
	 */
	public abstract void setHint(String string);

	public Boolean getReadonly() {
		return _readonly;
	}

	@Override
	public String toString() {
		return "MobileBaseLayoutComponent [_entityName=" + _entityName
				+ ", _fieldName=" + _fieldName + ", _fieldLabel=" + _fieldLabel
				+ ", _layout=" + _layout + ", _labelText=" + _labelText
				+ ", _readonly=" + _readonly + ", _required=" + _required
				+ ", _valueForDisplay=" + _valueForDisplay
				+ ", _dataChangedListener=" + _dataChangedListener + "]";
	}

	public void setLabelTextColor(int color) {
		this._labelText.setTextColor(color);
	}

	public void setInitialValue(String initialValue) {
		_initialValue = initialValue;
	}

	public String getInitialValue() {
		return _initialValue;
	}

	public void setIsChangeValue(boolean changed) {
		_isChangeValue = changed;
	}

	public boolean isChangeValue() {
		return _isChangeValue;
	}

}
