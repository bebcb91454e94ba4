/*
 * Multi-select field on top of TextComponent: the input cannot take focus and, when editable, a
 * tap opens a dialog with one checkbox per option label. Confirming joins the checked labels with
 * commas, passes them to setValue and colours the text as a value, or as a hint when only the
 * placeholder row was picked. When the list reports no checked positions, a toast is shown
 * instead.
 */
package com.lordetor.android.layout.components.customizable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选组件
 */
public class MultiOptionComponent extends TextComponent {

	private String[] optionArray;
	/**
	 * Rebuilt with all entries false each time the dialog opens, so earlier choices are not
	 * pre-checked.
	 */
	private boolean[] checkedArray;
	/**
	 * Taken from the dialog after create() and before show(), so the OK handler can read which
	 * rows are checked.
	 */
	private ListView multiOptionLV;

	public MultiOptionComponent(Context context, String entityName,
			String fieldName, String displayLabel, Boolean readonly,
			Boolean required, String initialValue) {
		super(context, entityName, fieldName, displayLabel, readonly, required,
				initialValue);
	}

	public MultiOptionComponent(final Context context, String entityName,
			String fieldName, String displayLabel,
			final List<Option> optionItems, Boolean readonly, Boolean required,
			String initialValue) {
		this(context, entityName, fieldName, displayLabel, readonly, required,
				initialValue);
		_fieldInput.setFocusable(false);
		if (!readonly) {
			_fieldInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionItemsDialog(context, optionItems);
				}
			});
		}
	}

	/**
	 * 选择选项弹出框
	 */
	private void showOptionItemsDialog(final Context context,
			List<Option> optionItems) {
		if (optionItems.size() > 0) {
			List<String> arrayList = new ArrayList<String>();
			checkedArray = new boolean[optionItems.size()];
			int i = 0;
			for (Option option : optionItems) {
				arrayList.add(option.getLabel());
				checkedArray[i] = false;
				i++;
			}
			optionArray = arrayList.toArray(new String[0]);
		} else {
			// With no options the dialog still shows one placeholder row; the OK handler compares
			// the result with this same text to pick the hint colour.
			optionArray = new String[] { "--没有可选项--" };
			checkedArray = new boolean[] { false };
		}

		AlertDialog multiOptionDialog = new AlertDialog.Builder(context)
				.setTitle("请选择：")
				.setMultiChoiceItems(optionArray, checkedArray,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {

							}
						})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selectedStrings = "";
						// Example: checking rows 0 and 2 of A, B, C builds "A,C," and the trailing
						// comma is cut below, giving "A,C".
						for (int i = 0; i < optionArray.length; i++) {
							if (multiOptionLV.getCheckedItemPositions().get(i)) {
								selectedStrings += multiOptionLV.getAdapter()
										.getItem(i) + ",";
							}
						}
						if (multiOptionLV.getCheckedItemPositions().size() > 0) {
							// 去掉最后一个逗号
							if (selectedStrings.length() > 0) {
								selectedStrings = selectedStrings.substring(0,
										selectedStrings.length() - 1);
							}

							if (!"--没有可选项--".equals(selectedStrings)) {
								_fieldInput
										.setTextColor(context
												.getResources()
												.getColor(
														R.color.customizable_layout_value_color));
							} else {
								_fieldInput
										.setTextColor(context
												.getResources()
												.getColor(
														R.color.customizable_layout_hint_color));
							}
							setValue(selectedStrings);
						} else if (multiOptionLV.getCheckedItemPositions()
								.size() <= 0) {
							ToastUtils.show(context, "您未选择任何选项");
						}
					}
				}).setNegativeButton("取消", null).create();
		multiOptionLV = multiOptionDialog.getListView();
		multiOptionDialog.show();
	}

}
