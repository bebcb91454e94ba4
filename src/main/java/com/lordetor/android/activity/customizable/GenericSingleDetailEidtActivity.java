/*
 * Edits one detail record and saves it through its main record. initViews reads the names and ids
 * from the intent, sets the page to EDITPAGE mode and asks loadEditLayout for the form. When the
 * form is ready, the callback builds a single section, hides its remove button, and copies the
 * record's values into each field component by type. The compute listener posts the section's
 * values to mobileApp/evalComputeField and writes the returned values back into that section.
 * Saving checks required fields, posts to mobileApp/updateWithDetail and, on success, returns 7003
 * with isUpdate true. Fields that fail validation come back through componentFocusListener to be
 * highlighted and scrolled into view.
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableEditListActivity;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.adapter.ComputeFieldCallback;
import com.lordetor.android.layout.components.customizable.AttachmentComponent;
import com.lordetor.android.layout.components.customizable.BooleanComponent;
import com.lordetor.android.layout.components.customizable.LocationComponent;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.layout.components.customizable.PickListComponent;
import com.lordetor.android.layout.components.customizable.PictureComponent;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑明细详情Activity
 */
public class GenericSingleDetailEidtActivity extends CustomizableEditListActivity {

    // 页面后退按钮
    private ImageView backButton;
    // 编辑/保存按钮
    private Button editSaveButton;
    // 滚动视图
    private ScrollView scrollView;

    // 明细实体名称
    private String detailEntityName;
    // 明细ID
    private String detailIdValue;

    // 主实体名称
    private String mainEntityName;
    // 主记录ID
    private String mainIdValue;

    // 当前有交点的字段组件
    private MobileBaseLayoutComponent focusedComponent;

    // 有交点字段滚动到可见区域顶部
    private CustomizableLayoutActivity.ComponentFocusListener componentFocusListener = new CustomizableLayoutActivity.ComponentFocusListener() {
        // Validation failures are routed here (see setValidationListener below) and then handed to
        // focusComponent.
        @Override
        public void onComponentFocus(MobileBaseLayoutComponent lookupComponent) {
            focusComponent(lookupComponent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_single_detail_edit_activity);
        initViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        editSaveButton.setOnClickListener(this);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.generic_single_detail_edit_act_back_btn);
        editSaveButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
        scrollView = (ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view);

        detailEntityName = getIntent().getStringExtra("detailEntityName");
        detailIdValue = getIntent().getStringExtra("detailIdValue");
        mainEntityName = getIntent().getStringExtra("mainEntityName");
        mainIdValue = getIntent().getStringExtra("mainIdValue");

        // Set before loadEditLayout is called below.
        setPageMode("EDITPAGE");
        ViewCallback callback = new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                View sectionView = buildSectionListView();
                // INVISIBLE hides the remove button but keeps its space in the layout, so the
                // single record cannot be removed from this screen.
                sectionView.findViewById(R.id.customizable_edit_list_section_remove_btn).setVisibility(View.INVISIBLE);
                scrollView.addView(sectionView);

                // The form edits a single record, taken as the first entry of the data list loaded
                // with the layout.
                Map<String, String> detailRecord = getDataList().get(0);

                // Components are grouped by section view id, so this lookup only works after
                // buildSectionListView has created the section.
                List<MobileBaseLayoutComponent> componentList = componentsBySection.get(sectionView.getId());

                // set component values
                for (MobileBaseLayoutComponent cmp : componentList) {
                    // Lookup fields use two keys: the shown text under the field name and the id
                    // under fieldName + "-value". For a field "owner", "owner" gives the label and
                    // "owner-value" gives the id.
                    if (cmp instanceof LookupComponent) {
                        ((LookupComponent) cmp).setValue(detailRecord.get(cmp.getFieldName()));
                        ((LookupComponent) cmp).setIdValue(detailRecord.get(cmp.getFieldName() + "-value"));
                        cmp.setValueForDisplay(detailRecord.get(cmp.getFieldName()));

                    } else if (cmp instanceof PickListComponent || cmp instanceof BooleanComponent) {
                        // Picklists and booleans take their stored code from "-value" and the text
                        // shown to the user from the plain field name.
                        cmp.setValue(detailRecord.get(cmp.getFieldName() + "-value"));
                        cmp.setValueForDisplay(detailRecord.get(cmp.getFieldName()));

                    } else if (cmp instanceof PictureComponent) {
                        String pics = detailRecord.get(cmp.getFieldName());
                        // A null or empty picture value is skipped, so the component keeps its
                        // defaults.
                        if (pics != null && !"".equals(pics)) {
                            ((PictureComponent) cmp).setValue(pics);
                            String[] picIdArr = pics.split(FileDownloader.SEPARATOR_REGEX);
                            // setIdValue is called once per id, so a value holding two ids joined
                            // by SEPARATOR gives two calls.
                            for (int i = 0; i < picIdArr.length; i++) {
                                ((PictureComponent) cmp).setIdValue(picIdArr[i]);
                            }
                        }
                    } else if (cmp instanceof LocationComponent) {
                        // A null location is skipped. Otherwise only the first piece split on
                        // LOCATION_SPLIT_REGEX goes into the input box, while the whole string
                        // becomes the value.
                        if (detailRecord.get(cmp.getFieldName()) != null) {
                            String[] value = detailRecord.get(cmp.getFieldName()).split(FileDownloader.LOCATION_SPLIT_REGEX);
                            ((LocationComponent)cmp).setInputValue(value[0]);
                            ((LocationComponent)cmp).setValue(detailRecord.get(cmp.getFieldName()));
                        }
                    } else if (cmp instanceof AttachmentComponent) {
                        String fileIds = detailRecord.get(cmp.getFieldName());
                        // Besides the file ids, the attachment gets the record's own id, read
                        // under getIdFieldName(), and is given false as the second argument.
                        String idValue = detailRecord.get(getIdFieldName());

                        if (fileIds != null && !"".equals(fileIds)) {
                            ((AttachmentComponent) cmp).setValue(fileIds);
                            ((AttachmentComponent) cmp).setIdValue(idValue, false);
                        }
                    } else {
                        // All other fields take the raw value under the field name; a missing key
                        // gives null.
                        cmp.setValue(detailRecord.get(cmp.getFieldName()));
                    }
                }
            }
        };

        // 加载明细记录的编辑布局
        loadEditLayout(detailEntityName, detailIdValue, createComputeFieldListener(), callback);

        // Routes validation focus events from the base class to componentFocusListener.
        setValidationListener(componentFocusListener);
    }

    /**
     * 字段值改变监听器
     */
    private ComputeFieldCallback createComputeFieldListener() {
        // Runs per section: it collects that section's computed field names and sends nothing when
        // the list is empty. The request uses getEntityName() and the values gathered by
        // collectEditableValues for those fields.
        return new ComputeFieldCallback() {
            @Override
            public void compute(final int sectionViewId) {
                List<String> fieldNames = getComputedFieldNames(sectionViewId);

                if (fieldNames.size() > 0) {
                    Map<String, String> computeFieldsMap = collectEditableValues(sectionViewId, fieldNames);
                    RequestParams p = new RequestParams();
                    p.put("entityName", getEntityName());
                    p.put("entityData", JsonUtils.toJson(computeFieldsMap));
                    p.put("computeFields", JsonUtils.toJson(fieldNames));

                    HttpUtils.post("mobileApp/evalComputeField", p, new TextResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            LogUtils.log("computeFields", response);

                            // The reply is applied only when JsonUtils finds it valid and not an
                            // error; any other reply is only logged, and the user sees nothing.
                            if (JsonUtils.isValid(response) && !JsonUtils.isError(response)) {
                                Map<String, String> data = JsonUtils.toMap(response);
                                // sectionViewId is final, so the asynchronous handler fills the
                                // same section that triggered the computation.
                                fillComponentValues(sectionViewId, data);
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.generic_single_detail_edit_act_back_btn:
                // Finishes without setResult, so the caller sees no 7003 and does not reload.
                finish();
                break;
            case R.id.generic_single_detail_edit_act_edit_and_save_btn:
                saveDetail();
                break;
        }
    }

    /**
     * 保存明细编辑记录
     */
    private void saveDetail() {
        // When required fields are missing nothing is posted, and the base class reports the
        // failing field through the validation listener.
        if (validateRequired()) {
            RequestParams reqParams = new RequestParams();
            reqParams.put("entityName", mainEntityName);

            // 关联主表的参数
            Map<String, String> mainEntityData = new HashMap<String, String>();
            // entityData only links to the main record. If mainIdFieldName is "parentId" and
            // mainIdValue is "42", it becomes {"parentId":"42"}.
            mainEntityData.put(getIntent().getStringExtra("mainIdFieldName"), mainIdValue);
            reqParams.put("entityData", JsonUtils.toJson(mainEntityData));

            // 收集明细表单数据
            List<Map<String, String>> entityDataList = collectFormData(true);
            // collectFormData returns one map per record; the single map here gets the edited
            // record's id under "id" before it is serialised.
            entityDataList.get(0).put("id", detailIdValue);
            reqParams.put("detailData", JsonUtils.toJson(entityDataList));

            HttpUtils.post("mobileApp/updateWithDetail", reqParams, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Three outcomes: an invalid reply shows the generic failure text, an error
                    // reply shows the server's message, and only a clean reply finishes the
                    // screen.
                    if (!JsonUtils.isValid(response)) {
                        ToastUtils.show(GenericSingleDetailEidtActivity.this, R.string.save_data_fail);
                    } else {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.show(GenericSingleDetailEidtActivity.this, JsonUtils.getErrorMessage(response));
                        } else {
                            ToastUtils.show(GenericSingleDetailEidtActivity.this, R.string.save_data_success);
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("isUpdate", true);
                            // 7003 is the code GenericSingleDetailActivity checks for its request
                            // 7002 before reloading.
                            setResult(7003, returnIntent);
                            finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * 字段获取焦点后标红并滚动到可见区域顶部
     */
    private void focusComponent(final MobileBaseLayoutComponent component) {
        // Posted to the scroll view's queue, so it runs on the UI thread after work already queued
        // there, such as pending layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // The old label's colour is restored only when a different component gains focus;
                // focusing the same one again keeps it red.
                if (focusedComponent != null && focusedComponent != component) {
                    focusedComponent.setLabelTextColor(getResources().getColor(R.color.customizable_layout_label_color));
                }

                focusedComponent = component;
                component.setLabelTextColor(Color.RED);
                component.requestFocus();
                // 获取元素位置
                final int[] A = new int[2];
                int[] B = new int[2];
                component.getView().getLocationOnScreen(A);
                scrollView.getLocationInWindow(B);
                // Scrolls by the difference between the component's top on screen and the scroll
                // view's top in the window. With the field at 900 and the scroll view at 200, it
                // scrolls down 700 pixels, bringing the field to the top of the visible area.
                scrollView.smoothScrollBy(0, A[1] - B[1]);
            }
        });
    }

}
