package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableEditListActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.layout.components.customizable.BooleanComponent;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.layout.components.customizable.PickListComponent;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the detail rows of a saved master record, one section a row: the rows handed in (or the
 * master's rows), more added with "添加明细", each removable before saving. Saving posts them
 * with the master (mobileApp/updateWithDetail) and returns 3104 with the rows and the master's id.
 */
public class GenericDetailEditListActivity extends CustomizableEditListActivity {

    private LinearLayout sectionsLayout;
    private String masterEntityName;
    private String masterIdName;
    private String masterIdValue;
    private ArrayList<Map<String, String>> rows;
    private boolean fillDefaults;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_single_detail_edit_activity);
        ((TextView) findViewById(R.id.generic_single_detail_edit_act_title_tv)).setText(R.string.recordforms_edit_detail);
        Button saveButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
        saveButton.setText(R.string.recordforms_save);
        saveButton.setOnClickListener(this);
        findViewById(R.id.generic_single_detail_edit_act_back_btn).setOnClickListener(this);
        Intent intent = getIntent();
        masterEntityName = intent.getStringExtra("masterEntityName");
        masterIdName = intent.getStringExtra("masterIdName");
        masterIdValue = intent.getStringExtra("masterIdValue");
        rows = (ArrayList<Map<String, String>>) intent.getSerializableExtra("dataList");
        fillDefaults = "true".equals(intent.getStringExtra("fillDefaultValueFlag"));
        setPageMode(intent.getStringExtra("pageStatus"));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        sectionsLayout = new LinearLayout(this);
        sectionsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(sectionsLayout);
        Button addButton = new Button(this);
        addButton.setText(R.string.add_detail);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSection(new HashMap<String, String>());
            }
        });
        content.addView(addButton);
        ((ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view)).addView(content);

        loadEditListLayout(intent.getStringExtra("entityName"), masterIdValue, null, new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                for (Map<String, String> row : rows == null ? getDataList() : rows) {
                    addSection(row);
                }
            }
        });
    }

    /** A section for the row, its fields filled from it (and from the layout's defaults where it has none). */
    private void addSection(Map<String, String> row) {
        Map<String, String> values = new HashMap<String, String>();
        if (fillDefaults) {
            fillDefaultValues(values);
        }
        values.putAll(row);
        final ViewGroup section = buildSectionListView();
        sectionIdValues.put(section.getId(), values.get(getIdFieldName()));
        Map<String, String> shown = new HashMap<String, String>();
        List<MobileBaseLayoutComponent> components = componentsBySection.get(section.getId());
        for (MobileBaseLayoutComponent component : components) {
            String name = component.getFieldName();
            boolean stored = component instanceof PickListComponent || component instanceof BooleanComponent;
            if (values.containsKey(stored ? name + "-value" : name)) {
                shown.put(name, values.get(stored ? name + "-value" : name));
            }
            if (component instanceof LookupComponent) {
                ((LookupComponent) component).setIdValue(values.get(name + "-value"));
                component.setValueForDisplay(values.get(name));
            }
        }
        fillComponentValues(section.getId(), shown);
        section.findViewById(R.id.customizable_edit_list_section_remove_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSection(section.getId());
                sectionsLayout.removeView(section);
            }
        });
        sectionsLayout.addView(section);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.generic_single_detail_edit_act_back_btn) {
            finish();
        } else if (view.getId() == R.id.generic_single_detail_edit_act_edit_and_save_btn && validateRequired()) {
            save();
        }
    }

    private void save() {
        final List<Map<String, String>> detailData = collectFormData(true);
        Map<String, String> master = new HashMap<String, String>();
        master.put(masterIdName, masterIdValue);
        RequestParams params = new RequestParams();
        params.put("entityName", masterEntityName);
        params.put("entityData", JsonUtils.toJson(master));
        params.put("detailData", JsonUtils.toJson(detailData));
        HttpUtils.post("mobileApp/updateWithDetail", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(GenericDetailEditListActivity.this, R.string.save_data_fail);
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(GenericDetailEditListActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    ToastUtils.show(GenericDetailEditListActivity.this, R.string.save_data_success);
                    Intent result = new Intent();
                    result.putExtra("dataList", new ArrayList<Map<String, String>>(detailData));
                    result.putExtra("masterIdValue", masterIdValue);
                    setResult(3104, result);
                    finish();
                }
            }
        });
    }
}
