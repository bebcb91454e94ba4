/*
 * Builds a form field that shows photos in a draggable grid with an add button, which is hidden
 * when the field is read-only. Photos enter only through addPhotoToContainer, which appends to
 * three shared collections: dataSourceList holds path and source-flag maps, photoBuffer holds
 * separator-joined paths, and photoList holds plain paths. Each call then attaches a fresh adapter
 * and fresh drag and delete listeners that keep those collections in step. getValue and getIdValue
 * read paths back from dataSourceList, whereas setValue only writes a hidden text view and the
 * change flag. The big-image listener splits photoBuffer to open a full-screen viewer at the
 * clicked photo.
 */
package com.lordetor.android.layout.components.customizable;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.event.EventBigImgsActivity;
import com.lordetor.android.adapter.crm.fresh.DragPhotoAdapter;
import com.lordetor.android.model.PictureUrl;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片输入域组件
 */
public class PictureComponent extends MobileBaseLayoutComponent {

    /* 上下文 */
    private Context _context;
    /**
     * Holds the moduleId passed to the constructor and is returned by getLookupEntity.
     */
    private String _lookupEntity;
    /* 展示图片容器 */
    protected PhotoDragGridView _photoContainer;
    /* 添加按钮 */
    private ImageView _photoAddImg;

    /* 进度条 */
    private ProgressBar _progressBar;

    /* pictureUrl对应的TextView */
    private TextView _pictureUrlField;

    /* 展示图片容器父类 */
    private HorizontalScrollView _scrollView;

    /* 添加按钮的父布局 */
    private LinearLayout _photoShowLay;

    /**
     * Photo paths, each followed by SEPARATOR. It is rebuilt in display order after a drag or
     * delete. The big-image listener splits it to find the clicked index.
     */
    private StringBuffer photoBuffer = new StringBuffer();

    /**
     * Plain photo paths in the order they were added. Deletes remove from it, but drags do not
     * reorder it.
     */
    private ArrayList<String> photoList = new ArrayList<String>();

    /**
     * One map per shown photo, with "photoPath" and "filePathFlag" keys. Its order is the grid
     * order and the order getValue returns.
     */
    private ArrayList<HashMap<String, String>> dataSourceList = new ArrayList<HashMap<String, String>>();

    /**
     * @param pictureUrls   pictureUrl值
     * @param longClickable 是否可长按
     * @param canEdit       列表里面是否可编辑
     * @param parent        Scrollview ParentView
     */
    public PictureComponent(Context context, String moduleId, String name, String label, List<PictureUrl> pictureUrls, boolean longClickable, boolean canEdit,
                            Boolean readonly, Boolean required, ScrollView parent, String layoutHint) {
        // initChildrenView must run before the addView calls, because it creates _photoShowLay and
        // the label view that they attach.
        super(context, moduleId, name, label, readonly, required, layoutHint);
        initChildrenView(context, moduleId, readonly, pictureUrls, longClickable, canEdit, parent);
        _layout.addView(_labelText);
        _layout.addView(_photoShowLay);
        // Only the add button is hidden here; delete and drag behaviour follow the adapter's
        // read-only flag and setIsAllowDrag.
        if (readonly) {
            // 状态设为只读
            _photoAddImg.setVisibility(View.GONE);
        }
        // The hidden text view only stores whatever setValue receives. Nothing in this class reads
        // it back into the grid.
        _pictureUrlField = new TextView(context);
        _pictureUrlField.setVisibility(View.GONE);
        _layout.addView(_pictureUrlField);

        photoList.clear();
        photoBuffer.delete(0, photoBuffer.length());
    }

    /**
     * 设置输入域样式
     *
     * @param context 上下文
     * @param field   域引用
     */
    @Override
    protected void setInputStyle(Context context, LinearLayout field) {
        // Editable rows get 180dp so there is room for the add button, and read-only rows get
        // 130dp. The label is set to the same height so it lines up with the photo area.
        int dp;
        if (!getReadonly()) {
            dp = 180;
            int pixels = DensityUtils.dipToPx(context, dp);
            LinearLayout.LayoutParams LayoutParams_Img_Tall = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels, 2);
            _layout.setLayoutParams(LayoutParams_Img_Tall);
            _labelText.setHeight(pixels);
        } else {
            int pixels = DensityUtils.dipToPx(context, 130);
            LinearLayout.LayoutParams LayoutParams_Img_Tall = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels, 2);
            _layout.setLayoutParams(LayoutParams_Img_Tall);
            _labelText.setHeight(pixels);

        }
    }

    private void initChildrenView(Context context, final String moduleId, Boolean readonly, List<PictureUrl> pictureUrls,
                                  boolean longClickable, boolean canEdit, ScrollView parent) {
        buildFieldLabelTV(context);
        _lookupEntity = moduleId;
        this._context = context;
        // Read-only and editable fields inflate different layouts. Both must contain the
        // container, add-button and progress-bar ids looked up below.
        if (this.getReadonly()) {
            _photoShowLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.picture_input_field_readonly_layout, null);
        } else {
            _photoShowLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.picture_input_field_layout, null);
        }
        _photoContainer = (PhotoDragGridView) _photoShowLay.findViewById(R.id.picture_input_field_layout_photo_container_layout);
        _photoAddImg = (ImageView) _photoShowLay.findViewById(R.id.picture_input_field_layout_photo_container_add);
        _progressBar = (ProgressBar) _photoShowLay.findViewById(R.id.picture_input_field_layout_progressbar);
        // Read-only fields take layout weight 1.5 and cannot be dragged; editable fields take
        // weight 2 and can be reordered.
        if (readonly) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f);
            _photoShowLay.setLayoutParams(params);
            _photoContainer.setIsAllowDrag(false);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2);
            _photoShowLay.setLayoutParams(params);
            _photoContainer.setIsAllowDrag(true);
        }
        _photoShowLay.setBackgroundColor(0xFFFFFFFF);
    }

    public PhotoDragGridView getDragPhotoLayout() {
        return _photoContainer;
    }

    public LinearLayout getPhotoShowLay() {
        return _photoShowLay;
    }

    public ImageView getPhotoAddImg() {
        return _photoAddImg;
    }

    public ProgressBar getProgressBar() {
        return _progressBar;
    }

    public TextView getPictureUrlField() {
        return _pictureUrlField;
    }

    public String getLookupEntity() {
        return _lookupEntity;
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
     * @return PictureUrl的Url
     */
    @Override
    public String getValue() {
        // Joins photo paths with SEPARATOR, with none after the last. Example: paths a and b
        // give "a" + separator + "b". An empty list gives "".
        StringBuffer stringBuffer = new StringBuffer();
        if (dataSourceList != null && dataSourceList.size() > 0) {
            for (int i = 0; i < dataSourceList.size(); i++) {
                Map<String, String> mapItem = new HashMap<String, String>();
                mapItem = dataSourceList.get(i);
                if ((i + 1) != dataSourceList.size()) {
                    stringBuffer.append(mapItem.get("photoPath")).append(FileDownloader.SEPARATOR);
                } else {
                    stringBuffer.append(mapItem.get("photoPath"));
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * 设置值
     *
     * @param value 值
     */
    @Override
    public void setValue(String value) {
        // Does not touch dataSourceList, so getValue still returns only the photos added through
        // addPhotoToContainer.
        _pictureUrlField.setText(value);
        if (value != null && !value.equals(getInitialValue())) {
            PictureComponent.this.setIsChangeValue(true);
        } else {
            PictureComponent.this.setIsChangeValue(false);
        }
    }

    /**
     * Builds the same separator-joined path string as getValue, reading photoPath from each map in
     * grid order.
     */
    public String getIdValue() {
        StringBuffer stringBuffer = new StringBuffer();
        if (dataSourceList != null && dataSourceList.size() > 0) {
            for (int i = 0; i < dataSourceList.size(); i++) {
                Map<String, String> mapItem = new HashMap<String, String>();
                mapItem = dataSourceList.get(i);
                if ((i + 1) != dataSourceList.size()) {
                    stringBuffer.append(mapItem.get("photoPath")).append(FileDownloader.SEPARATOR);
                } else {
                    stringBuffer.append(mapItem.get("photoPath"));
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * 设置值
     *
     * @param value 值
     */
    public void setIdValue(String value) {
        // 图片的显示
        addPhotoToContainer(_photoContainer, value, "fileUri");
    }

    /**
     * 设置提示
     */
    @Override
    public void setHint(String layoutHint) {

    }

    /**
     * Returns the buffer object current at call time. Drag and delete replace the field with a new
     * StringBuffer, so an earlier reference does not see those changes.
     */
    public StringBuffer getInitPhotoBuffer() {
        return photoBuffer;
    }

    public ArrayList<String> getInitPhotoList() {
        return photoList;
    }

    /**
     * Swaps in a new empty list, leaving photoBuffer and photoList as they are.
     */
    public void setClearDataSourceList() {
        dataSourceList = new ArrayList<HashMap<String, String>>();
    }

    /**
     * 添加网络图片到图片容器，没有则gone
     *
     * @param photoUrl       photoUrl
     * @param photoContainer photoContainer
     */
    public void addPhotoToContainer(final PhotoDragGridView photoContainer, String photoUrl, String filePathFlag) {

        // Each call appends one photo and then builds a new adapter over the whole list. Adding
        // two photos therefore sets the adapter twice, and the second adapter shows both.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("filePathFlag", filePathFlag);
        map.put("photoPath", photoUrl);
        dataSourceList.add(map);
        final DragPhotoAdapter mSimpleAdapter = new DragPhotoAdapter(_context, dataSourceList, "Photo", this.getReadonly());
        photoBuffer.append(photoUrl + FileDownloader.SEPARATOR);
        photoList.add(photoUrl);
        photoContainer.setVisibility(View.VISIBLE);
        photoContainer.setAdapter(mSimpleAdapter);
        photoContainer.setOnChangeListener(new PhotoDragGridView.OnChangeListener() {

            @Override
            public void onChange(int from, int to) {
                // Moves the item from "from" to "to" by adjacent swaps. For example, [a,b,c] with
                // from 0 and to 2 becomes [b,a,c] and then [b,c,a], and setting index 2 to the
                // saved item a keeps that result.
                HashMap<String, String> temp = dataSourceList.get(from);
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(dataSourceList, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(dataSourceList, i, i - 1);
                    }
                }
                dataSourceList.set(to, temp);
                // The buffer is rebuilt in the new grid order so the big-image viewer indexes
                // match what is shown.
                photoBuffer = new StringBuffer();
                for (HashMap<String, String> map : dataSourceList) {
                    photoBuffer.append(map.get("photoPath") + FileDownloader.SEPARATOR);
                }
                mSimpleAdapter.notifyDataSetChanged();
            }
        });
        mSimpleAdapter.setOnDeleteClickListener(new DragPhotoAdapter.OnDeleteClickListener() {

            @Override
            public void onClick(View view, final int position, final Map<String, String> data) {
                // Removes the same index from dataSourceList and photoList, and hides the grid
                // once photoList is empty. It then refreshes the adapter and rebuilds photoBuffer
                // from the remaining maps.
                dataSourceList.remove(position);
                photoList.remove(position);
                if (photoList.size() == 0) {
                    photoContainer.setVisibility(View.GONE);
                }
                mSimpleAdapter.refresh(dataSourceList);
                photoBuffer = new StringBuffer();
                for (HashMap<String, String> map : dataSourceList) {
                    photoBuffer.append(map.get("photoPath") + FileDownloader.SEPARATOR);
                }
            }
        });
    }


    /**
     * 所有的点击查看大图事件
     * 点击控件后，跳转到详情
     */
    class FlowContainerItemSeeBigImgsOnClickListener implements View.OnClickListener {

        private String photoPath;

        FlowContainerItemSeeBigImgsOnClickListener(String photoPath) {
            this.photoPath = photoPath;
        }

        @Override
        public void onClick(View v) {
            // Finds the photo by the file name after its last "/", using the last buffer entry
            // that ends with it, and defaults to 0 when nothing matches. For example, "x/p2.jpg"
            // against entries "u/p1.jpg" and "u/p2.jpg" gives index 1. String.split drops the
            // trailing empty piece left by the final separator.
            int clickIndex = 0;
            String photoPathItem = photoPath.substring(photoPath.lastIndexOf("/") + 1);
            String[] photoUrls = photoBuffer.toString().split(FileDownloader.SEPARATOR_REGEX);
            for (int i = 0; i < photoUrls.length; i++) {
                if (photoUrls[i].endsWith(photoPathItem)) {
                    clickIndex = i;
                }
            }
            Intent intent = new Intent(_context, EventBigImgsActivity.class);
            intent.putExtra("position", clickIndex);
            intent.putExtra("photoUrls", photoUrls);
            _context.startActivity(intent);
        }
    }

}
