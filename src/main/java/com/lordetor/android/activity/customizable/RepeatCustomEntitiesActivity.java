/*
 * Lists records that the server reported as duplicates and lets the user either keep saving or
 * pick records to overwrite. The launching intent supplies the entity name, the duplicate-check
 * response as JSON, and whether the call comes from the combined account/contact add.
 * applyRepeatResult parses that response, enables or greys the two bottom buttons from its flags,
 * and fills the list through AllRepeatCustomInfoAdapter, whose selection callback keeps
 * selectedIds current. The screen ends with 4071 to continue, 4072 plus comma-joined ids to
 * overwrite, or no result when the user goes back.
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.crm.AllRepeatCustomInfoAdapter;
import com.lordetor.android.model.crm.AllRepeatCustomInfoBean;
import com.lordetor.android.model.crm.account.RepeatCustomResult;
import com.lordetor.android.utils.ActivityTransitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RepeatCustomEntitiesActivity extends BaseActivity {

    // 重复的标题头信息以及重复的数据信息
    private ListView listView;

    // 下方继续保存按钮
    private RelativeLayout continueSaveButton;
    // 下方覆盖按钮
    private RelativeLayout coverButton;

    // 继续保存按钮文字
    private TextView continueSaveText;
    // 覆盖按钮文字
    private TextView filterText;

    // 返回按钮
    private ImageView backImage;

    // 底部布局
    private LinearLayout bottomLayout;
    // 底部布局分隔线
    private TextView bottomSplit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_repeat_custom_activity);
        initViews();
        applyRepeatResult();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.customizable_repeat_activity_listview);
        continueSaveButton = (RelativeLayout) findViewById(R.id.customizable_repeat_activity_continue_save_btn);
        coverButton = (RelativeLayout) findViewById(R.id.customizable_repeat_activity_cover_btn);

        continueSaveText = (TextView) findViewById(R.id.customizable_repeat_activity_continue_save_btn_txt);
        filterText = (TextView) findViewById(R.id.customizable_repeat_activity_filter_btn_txt);

        backImage = (ImageView) findViewById(R.id.customizable_repeat_activity_back_img);

        bottomSplit = (TextView) findViewById(R.id.customizable_repeat_activity_bottom_btn_split);
        bottomLayout = (LinearLayout) findViewById(R.id.customizable_repeat_activity_bottom_ll);


        // Back uses its own listener instead of the shared onClick and sets no result code, so the
        // caller receives RESULT_CANCELED.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                ActivityTransitions.exit(RepeatCustomEntitiesActivity.this);
            }
        });

        // Both bottom buttons route through onClick below; a button disabled in applyRepeatResult
        // delivers no clicks.
        continueSaveButton.setOnClickListener(this);
        coverButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // 继续保存按钮
            case R.id.customizable_repeat_activity_continue_save_btn:
                // 4071 carries no data and tells the caller to keep saving as it is.
                setResult(4071);
                finish();
                ActivityTransitions.exit(this);
                break;
            // 覆盖按钮
            case R.id.customizable_repeat_activity_cover_btn:
                // An empty selection, or one the adapter has not yet reported, yields "", so a
                // toast is shown and the screen stays open.
                if (!TextUtils.isEmpty(getSelectedIds())) {
                    Intent intent = new Intent();
                    intent.putExtra("ids", getSelectedIds());
                    setResult(4072, intent);
                    finish();
                    ActivityTransitions.exit(this);

                } else {
                    Toast.makeText(RepeatCustomEntitiesActivity.this, "最少选择一条记录进行覆盖", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // 选择的记录id用逗号隔开
    private String getSelectedIds() {
        StringBuffer selectedIds = new StringBuffer();
        if (this.selectedIds != null) {
            for (int i = 0; i < this.selectedIds.size(); i++) {
                selectedIds.append(this.selectedIds.get(i)).append(",");
            }

            if (selectedIds.length() > 0) {
                selectedIds.delete(selectedIds.length() - 1, selectedIds.length());
            }
        }
        return selectedIds.toString();
    }

    // 重复结果处理数据返回页面重新布局
    private void applyRepeatResult() {
        Intent intent = getIntent();
        String entityName = intent.getStringExtra("entityName");
        String checkRepeatResponse = intent.getStringExtra("checkRepeatResponse");
        boolean isFromAccountContactComposite = intent.getBooleanExtra("isFromAccountContactComposite",false);
        Gson gson = new Gson();
        // Parses the response as a map of name to RepeatCustomResult and uses only the "repeat"
        // entry; a missing key gives null.
        Map<String, RepeatCustomResult> repeatInfoResult = gson.fromJson(checkRepeatResponse,
                new TypeToken<Map<String, RepeatCustomResult>>(){}.getType());
        RepeatCustomResult repeatCustomResult = repeatInfoResult.get("repeat");

        // 客户联系人复合添加重复检测特殊处理
        if (!isFromAccountContactComposite) {
            // Outside the composite add, forbidSave overrides the other flags: both buttons are
            // disabled and their text is set to #d8d8d8.
            if (repeatCustomResult.isForbidSave()) {// 是否禁止保存
                // 禁止保存
                continueSaveButton.setEnabled(false);
                coverButton.setEnabled(false);

                continueSaveText.setTextColor(Color.parseColor("#d8d8d8"));
                filterText.setTextColor(Color.parseColor("#d8d8d8"));

            } else {
                // Without forbidSave, create enables continue and cover enables overwrite. For
                // example cover=true with create=false disables continue, greys its text and
                // enables only the cover button.
                if(repeatCustomResult.isCover() && repeatCustomResult.isCreate()) {
                    // 覆盖,创建
                    continueSaveButton.setEnabled(true);
                    coverButton.setEnabled(true);

                } else if (repeatCustomResult.isCreate()){
                    // 空，创建
                    continueSaveButton.setEnabled(true);
                    coverButton.setEnabled(false);
                    filterText.setTextColor(Color.parseColor("#d8d8d8"));

                } else if (repeatCustomResult.isCover()) {
                    // 覆盖， 空
                    continueSaveButton.setEnabled(false);
                    continueSaveText.setTextColor(Color.parseColor("#d8d8d8"));
                    coverButton.setEnabled(true);

                } else {
                    // 都不可选
                    continueSaveButton.setEnabled(false);
                    coverButton.setEnabled(false);

                    continueSaveText.setTextColor(Color.parseColor("#d8d8d8"));
                    filterText.setTextColor(Color.parseColor("#d8d8d8"));
                }
            }
        } else {
            // In the composite add, forbidSave is not checked and isSave counts the same as
            // isCreate. For example save=true, create=false, cover=true enables both buttons.
            if (repeatCustomResult.isCover() && (repeatCustomResult.isSave() || repeatCustomResult.isCreate())) {
                // 覆盖,存在,创建
                continueSaveButton.setEnabled(true);
                coverButton.setEnabled(true);

            } else if (repeatCustomResult.isSave() || repeatCustomResult.isCreate()) {
                // 空，存在或创建
                continueSaveButton.setEnabled(true);
                coverButton.setEnabled(false);
                filterText.setTextColor(Color.parseColor("#d8d8d8"));

            } else if (repeatCustomResult.isCover()) {
                // 覆盖， 空
                continueSaveButton.setEnabled(false);
                continueSaveText.setTextColor(Color.parseColor("#d8d8d8"));
                coverButton.setEnabled(true);

            } else {
                // 都不可选
                continueSaveButton.setEnabled(false);
                coverButton.setEnabled(false);

                continueSaveText.setTextColor(Color.parseColor("#d8d8d8"));
                filterText.setTextColor(Color.parseColor("#d8d8d8"));
            }
        }

        // 获取重复信息的标题和data
        AllRepeatCustomInfoBean allRepeatCustomInfo = repeatCustomResult.getRem();
        // The key given to the adapter is "recordId" by default, and becomes "accountId" or
        // "contactId" only in the composite add for Account or Contact.
        String flag = "recordId";
        if (isFromAccountContactComposite && "Account".equals(entityName)) {
            flag = "accountId";
        } else if (isFromAccountContactComposite && "Contact".equals(entityName)) {
            flag = "contactId";
        }
        AllRepeatCustomInfoAdapter adapter = new AllRepeatCustomInfoAdapter(this,allRepeatCustomInfo.getTitle(),allRepeatCustomInfo.getData(),flag, new AllRepeatCustomInfoAdapter.SelectionListener() {

            @Override
            public void onSelectionChanged(List<String> selectedIds) {
                // Each callback points the field at the list the adapter passes, so getSelectedIds
                // reads whatever selection was reported last.
                RepeatCustomEntitiesActivity.this.selectedIds = new ArrayList<>();
                RepeatCustomEntitiesActivity.this.selectedIds = selectedIds;
            }

        });
        listView.setAdapter(adapter);
    }

    /**
     * Null until the adapter first reports a selection; getSelectedIds treats null as no
     * selection.
     */
    private List<String> selectedIds;
}
