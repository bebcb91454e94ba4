package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.download.FileDownloader;

/**
 * 位置组件：输入框显示地址，隐藏字段保存 地址$$纬度,经度；非自动定位时点击定位图标取当前位置
 */
public class LocationComponent extends TextComponent {

    private final TextView _inputSaveField;
    private final TextView _inputLatLngField;
    private final ImageView _locationUploadImg;

    public LocationComponent(Context context, String entityName, String fieldName, String displayLabel,
                             boolean autoLocation, Boolean readonly, Boolean required, String initialValue) {
        super(context, entityName, fieldName, displayLabel, readonly, required, initialValue);
        _inputSaveField = new TextView(context);
        _inputSaveField.setVisibility(View.GONE);
        _inputLatLngField = new TextView(context);
        _inputLatLngField.setVisibility(View.GONE);
        _locationUploadImg = new ImageView(context);
        _locationUploadImg.setImageResource(R.drawable.location_component_locate);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        _locationUploadImg.setLayoutParams(params);
        _locationUploadImg.setVisibility(readonly || autoLocation ? View.GONE : View.VISIBLE);
        _layout.addView(_inputSaveField);
        _layout.addView(_inputLatLngField);
        _layout.addView(_locationUploadImg);
    }

    /** 显示并保存地址（不带坐标） */
    public void setInputValue(String address) {
        _fieldInput.setText(address);
        _inputSaveField.setText(address);
    }

    /** 保存坐标 "纬度,经度"，保存值变为 地址$$坐标 */
    public void setInputLatLngValue(String latLng) {
        _inputLatLngField.setText(latLng);
        _inputSaveField.setText(_fieldInput.getText() + FileDownloader.LOCATION_SEPARATOR + latLng);
    }

    public TextView getInputSaveField() {
        return _inputSaveField;
    }

    public TextView getInputLatLngField() {
        return _inputLatLngField;
    }

    public ImageView getLocationUploadImg() {
        return _locationUploadImg;
    }

    public String getLocationEntity() {
        return _entityName;
    }

    @Override
    public String getValue() {
        return _inputSaveField.getText().toString();
    }

    @Override
    public void setValue(String value) {
        _inputSaveField.setText(value);
        setIsChangeValue(value != null && !value.equals(getInitialValue()));
    }
}
