package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadSuccessListener;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件组件：列出附件，本机文件加入时上传到服务器；值为各附件的服务器键，每个后跟 FileDownloader.SEPARATOR
 */
public class AttachmentComponent extends MobileBaseLayoutComponent {

    private final LinearLayout _attachContainer;
    private final TextView _attachmentAddImg;

    /** 已上传附件的键，每个后跟分隔符 */
    private final StringBuffer _attachmentBuffer = new StringBuffer();

    /** 加入的附件（本机路径或服务器键），按加入顺序 */
    private final List<String> _attachmentList = new ArrayList<String>();

    /** 附件所属记录的ID（草稿时为草稿中的值） */
    private String _recordId;

    public AttachmentComponent(Context context, String entityName, String fieldName, String displayLabel,
                               boolean allowUpload, Boolean readonly, Boolean required, ScrollView parent,
                               String initialValue) {
        super(context, entityName, fieldName, displayLabel, readonly, required, initialValue);
        buildFieldLabelTV(context);
        _attachContainer = new LinearLayout(context);
        _attachContainer.setOrientation(LinearLayout.VERTICAL);
        _attachContainer.setLayoutParams(RIGHT_defaultLayoutParams);
        _attachmentAddImg = new TextView(context);
        _attachmentAddImg.setText(R.string.attachment_component_add);
        _attachmentAddImg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        _attachmentAddImg.setTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
        _attachmentAddImg.setVisibility(readonly || !allowUpload ? View.GONE : View.VISIBLE);
        _attachContainer.addView(_attachmentAddImg);
        _layout.addView(_labelText);
        _layout.addView(_attachContainer);
    }

    /**
     * 加入一个附件：显示其名称和大小；本机文件（flag 为 "localFilePath"）先上传，上传成功后记下其键
     */
    public void addAttachToContainer(String path, String sizeBytes, String flag) {
        _attachmentList.add(path);
        TextView row = new TextView(_context);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(_context.getResources().getColor(R.color.customizable_layout_value_color));
        String name = path.substring(path.lastIndexOf('/') + 1);
        row.setText(sizeBytes == null || sizeBytes.isEmpty() ? name
                : name + " (" + Formatter.formatFileSize(_context, Long.parseLong(sizeBytes)) + ")");
        _attachContainer.addView(row, _attachContainer.getChildCount() - 1);
        if (!"localFilePath".equals(flag)) {
            _attachmentBuffer.append(path).append(FileDownloader.SEPARATOR);
            return;
        }
        FileDownloader.upload(_context, path, new UploadSuccessListener() {
            @Override
            public void onSuccess(String fileName, String fileUrl) {
                _attachmentBuffer.append(fileUrl).append(FileDownloader.SEPARATOR);
                setIsChangeValue(true);
            }
        }, new DownloadFailureCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtils.show(_context, R.string.upload_fail);
            }
        }, null, false, Integer.parseInt(sizeBytes), -1);
    }

    public StringBuffer getInitAttachmentBuffter() {
        return _attachmentBuffer;
    }

    public List<String> getInitAttachmentList() {
        return _attachmentList;
    }

    public View getAttachmentAddImg() {
        return _attachmentAddImg;
    }

    public String getLookupEntity() {
        return _entityName;
    }

    public void setIdValue(String recordId, boolean fromDraft) {
        _recordId = recordId;
    }

    @Override
    public void requestFocus() {
    }

    @Override
    public String getValue() {
        return _attachmentBuffer.toString();
    }

    /** 显示已保存的附件（以分隔符连接的服务器键） */
    @Override
    public void setValue(String value) {
        _attachContainer.removeViews(0, _attachContainer.getChildCount() - 1);
        _attachmentBuffer.setLength(0);
        _attachmentList.clear();
        for (String key : value == null ? new String[0] : value.split(FileDownloader.SEPARATOR_REGEX)) {
            if (!key.isEmpty()) {
                addAttachToContainer(key, null, "fileUri");
            }
        }
        setIsChangeValue(value != null && !value.equals(getInitialValue()));
    }

    @Override
    public void setHint(String hint) {
    }
}
