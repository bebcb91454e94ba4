/*
 * Builds a form field that shows a label, a dialog-style Spinner of pick-list options and, when
 * editable, an icon beside it. The eight-argument constructor fills the adapter and the
 * label-to-value map from the entries, and both getValue and setValue go through that map and
 * list. A placeholder option always sits at position 0 and stands for "no value". The selection
 * listener and setValue both update the change flag against getInitialValue(), so the form can
 * tell whether the user altered the field.
 */
package com.lordetor.android.layout.components.customizable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.widget.GoogleIconTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickListComponent extends MobileBaseLayoutComponent {
	/**
	 * 选项
	 */
	protected Spinner _spinner;
	/**
	 * Maps each option label to its entry value as a string, with the placeholder mapped to "-1".
	 * Labels are keys, so two entries sharing a label keep only the later value.
	 */
	protected Map<String, String> _propMap;
	protected Map<String, String> _idMap;
	protected ArrayAdapter<String> _optionSpinnerAdapter;
	/**
	 * 选项列表
	 */
	private List<PickListEntry> _listEntries;
	/**
	 * Kept so the anonymous selection listener can reach resources for the hint colour.
	 */
	protected Context _context;
	private GoogleIconTextView googleTv;

	/**
	 * 构造工厂
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            输入域名
	 * @param label
	 *            标签
	 * @param readonly
	 *            是否只读
	 * @param required
	 *            是否必输
	 * @param layoutHint
	 *            布局提示
	 */
	public PickListComponent(Context context, String name, String moduleId, String label, Boolean readonly,
			Boolean required, String layoutHint) {
		super(context, name, moduleId, label, readonly, required, layoutHint);
	}

	/**
	 * 构造工厂
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            输入域名
	 * @param label
	 *            标签
	 * @param entries
	 *            选项列表
	 * @param readonly
	 *            是否只读
	 * @param required
	 *            是否必输
	 * @param layoutHint
	 *            布局提示
	 */
	public PickListComponent(Context context, String name, String entity, String label, List<PickListEntry> entries,
			Boolean readonly, Boolean required, String layoutHint) {
		// Only this constructor builds the spinner, adapter, map and icon, since the shorter one
		// stops after super. _listEntries must be assigned before initChildrenView runs, because
		// that method iterates it.
		this(context, name, entity, label, readonly, required, layoutHint);
		_listEntries = entries;
		initChildrenView(context, readonly, label);
		_layout.addView(_labelText);
		_layout.addView(_spinner);
		// The icon view is attached only for editable fields; read-only fields still create it but
		// never show it.
		if (!readonly) {
			_layout.addView(googleTv);
		}
		adjustSpinnerLayoutHeight(context, _spinner);
	}

	/**
	 * 初始化子视图，标签较长时加高布局
	 */
	@SuppressLint("NewApi")
	private void initChildrenView(Context context, Boolean readonly, String label) {
		this._context = context;
		buildFieldLabelTV(context);
		googleTv = new GoogleIconTextView(context);
		googleTv.setIconValue("E313");
		LinearLayout.LayoutParams googleTvParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		googleTvParams.setMargins(10, 10, 10, 10);
		googleTv.setLayoutParams(googleTvParams);
		googleTv.setTextSize(22);
		googleTv.setTextColor(Color.parseColor("#8F8F8F"));
		// MODE_DIALOG makes the options open as a dialog list rather than a drop-down under the
		// field.
		_spinner = new Spinner(context, Spinner.MODE_DIALOG);// spinner布局
		_spinner.setLayoutParams(RIGHT_haveImgLayoutParams);
		_propMap = new HashMap<String, String>();
		_optionSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		_optionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		_spinner.setAdapter(_optionSpinnerAdapter);
		_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.i("TAG", "onItemSelected");
				TextView textView = (TextView) view;
				// Position 0 is always the placeholder, so it is drawn in the hint colour and
				// every real option is drawn in dark text.
				if (position != 0) {
					textView.setTextColor(Color.parseColor("#404040"));
				} else {
					textView.setTextColor(PickListComponent.this._context.getResources().getColor(
							R.color.customizable_layout_hint_color));
				}
				textView.setGravity(Gravity.CENTER_VERTICAL);
				String selItem = _optionSpinnerAdapter.getItem(position);
				// Sets the change flag from the chosen label. Picking the placeholder counts as a
				// change only when the initial value is non-empty and not the placeholder.
				// Otherwise the flag is set only when the label differs from the initial value.
				// For example, with initial value "Open", choosing "Open" clears the flag and
				// choosing "Closed" sets it.
				if (selItem != null) {
					if ("--未选择--".equals(selItem) && !"".equals(PickListComponent.this.getInitialValue())
							&& !"--未选择--".equals(PickListComponent.this.getInitialValue())) {
						PickListComponent.this.setIsChangeValue(true);
					} else {
						if ("".equals(selItem) || "--未选择--".equals(selItem)) {
							PickListComponent.this.setIsChangeValue(false);
						} else {
							if (selItem.equals(PickListComponent.this.getInitialValue())) {
								PickListComponent.this.setIsChangeValue(false);
							} else {
								PickListComponent.this.setIsChangeValue(true);
							}
						}
					}
				} else {
					PickListComponent.this.setIsChangeValue(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		_spinner.setSelection(0);
		_spinner.setBackgroundColor(0xFFFFFFFF);
		// The placeholder is added before any entry so it takes position 0, which the listener and
		// getValue rely on.
		_optionSpinnerAdapter.add("--未选择--");
		_propMap.put("--未选择--", "-1");
		for (PickListEntry pickListEntry : _listEntries) {
			_optionSpinnerAdapter.add(pickListEntry.getLabel());
			_propMap.put(pickListEntry.getLabel(), String.valueOf(pickListEntry.getValue()));
		}

		// Label height is one 30dp band per 5 characters, rounded up. Example: a 12-character
		// label gives 3 bands, so the row becomes 90dp. The row is only made taller when more
		// than one band is needed.
		int partValue = 0;
		// A null or empty label leaves the row at its default height.
		if (label != null && !"".equals(label)) {
			if (getReadonly()) {
				if ((label.length() % 5) == 0) {
					partValue = label.length() / 5;
				} else {
					partValue = (label.length() / 5) + 1;
				}

			} else {
				if ((label.length() % 5) == 0) {
					partValue = label.length() / 5;
				} else {
					partValue = (label.length() / 5) + 1;
				}
			}
			int pixels = DensityUtils.dipToPx(context, (30 * partValue));
			_spinner.setLayoutParams(RIGHT_haveImgLayoutParams);

			if (partValue > 1) {
				LinearLayout.LayoutParams LayoutParams_haveImg_Tall = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, pixels);
				_layout.setLayoutParams(LayoutParams_haveImg_Tall);
			}
		}

		if (readonly) {
			// 状态设为只读
			_spinner.setEnabled(false);
		} else {
			// 状态设为可用
			_spinner.setEnabled(true);
		}

	}

	public interface OnReselectClick {
		public void isReselect();
	}

	/**
	 * 请求获得焦点
	 */
	@Override
	public void requestFocus() {

	}

	/**
	 * 获取值
	 * 
	 * @return spinner的value/id
	 */
	@Override
	public String getValue() {
		// Reads the label at the selected position and looks up its value in _propMap. Selecting
		// an entry labelled "High" with value 3 returns "3", while the placeholder's "-1" comes
		// back as an empty string. It also pushes the label into the display value.
		String id = _propMap.get(_optionSpinnerAdapter.getItem(_spinner.getSelectedItemPosition()));
		setValueForDisplay(_optionSpinnerAdapter.getItem(_spinner
				.getSelectedItemPosition()));
		if ("-1".equals(id)) {
			return "";
		}
		return id;
	}

	/**
	 * 设置值
	 * 
	 * @param value
	 *            值 spinner的value/id
	 */
	@Override
	public void setValue(String value) {
		if (getReadonly()) {
			// 状态设为只读
			_spinner.setEnabled(false);
		} else {
			// 状态设为可用
			_spinner.setEnabled(true);
		}
		String selectedValue = value;
		// Null or empty input is treated as "-1". A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if (("".equals(value) || null == value)) {
			selectedValue = "-1";
		}
		// Selects the first entry whose value matches and shows its label. If nothing matches, the
		// selection and the change flag stay as they were.
		for (PickListEntry pickListEntry : _listEntries) {
			if (pickListEntry.getValue() == Integer.valueOf(selectedValue)) {
				_spinner.setSelection(_optionSpinnerAdapter.getPosition(pickListEntry.getLabel()));
				setValueForDisplay(pickListEntry.getLabel());
				// Here the change flag compares the raw value passed in, not a label, with the
				// initial value, and a null value clears it.
				if (value != null && !value.equals(getInitialValue())) {
					PickListComponent.this.setIsChangeValue(true);
				} else {
					PickListComponent.this.setIsChangeValue(false);
				}
				break;
			}
		}
	}

	@Override
	public void setHint(String layoutHint) {

	}

}
