package com.lordetor.android.layout.components.customizable;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordetor.android.R;
import com.lordetor.android.utils.DateUtils2;

import java.util.Calendar;

/**
 * 日期组件：点击选择日期（精度到时或更细时再选择时间），按字段精度显示
 */
public class DatePickerComponent extends MobileBaseLayoutComponent {

    private final TextView _dateText;

    /** 1 年, 2 月, 3 日, 4 时, 5 分, 6 秒 */
    private final int _length;

    public DatePickerComponent(Context context, String entityName, String fieldName, String displayLabel,
                               int length, String dateType, Boolean readonly, Boolean required,
                               String initialValue, String pageStatus) {
        super(context, entityName, fieldName, displayLabel, readonly, required, initialValue);
        _length = length >= 1 && length <= 6 ? length : "datetime".equalsIgnoreCase(dateType) ? 6 : 3;
        buildFieldLabelTV(context, true, pageStatus);
        _dateText = new TextView(context);
        _dateText.setLayoutParams(RIGHT_defaultLayoutParams);
        _dateText.setGravity(Gravity.CENTER_VERTICAL);
        _dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        _dateText.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
        _dateText.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
        _dateText.setHint(required ? R.string.please_select_and_mandatory : R.string.please_select);
        if (!readonly) {
            _dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate();
                }
            });
        }
        _layout.addView(_labelText);
        _layout.addView(_dateText);
    }

    private void pickDate() {
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                if (_length < 4) {
                    setValue(DateUtils2.formatAt(calendar.getTime(), _length));
                    return;
                }
                new TimePickerDialog(_context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        setValue(DateUtils2.formatAt(calendar.getTime(), _length));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** 显示的日期文字 */
    public String getShowDateValue() {
        return _dateText.getText().toString();
    }

    @Override
    public void requestFocus() {
    }

    @Override
    public String getValue() {
        return getShowDateValue();
    }

    @Override
    public void setValue(String value) {
        _dateText.setText(value);
        setIsChangeValue(value != null && !value.equals(getInitialValue()));
    }

    @Override
    public void setHint(String hint) {
        _dateText.setHint(hint);
    }
}
