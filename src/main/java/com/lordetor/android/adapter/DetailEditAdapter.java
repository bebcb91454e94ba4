package com.lordetor.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.crm.lookup.LookupEntityListActivity;
import com.lordetor.android.activity.crm.lookup.MultiLinkageLookupActivity;
import com.lordetor.android.layout.components.customizable.BooleanComponent;
import com.lordetor.android.layout.components.customizable.Cell;
import com.lordetor.android.layout.components.customizable.CustomizableLayoutSection;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.layout.components.customizable.PickListComponent;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.IdUtils;
import com.lordetor.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The detail rows of a master record's form, each a folding block of the detail entity's fields
 * under a "明细 n" header. A lookup of a row is picked with request code 7001, which the form hands
 * back here. Rows are read back one map each, as the server's createWithDetail and
 * updateWithDetail take them.
 */
public class DetailEditAdapter {

    private static final int LOOKUP_REQUEST = 7001;

    private final Activity activity;
    private final String pageStatus;
    private final String entityName;
    private final CustomizableLayoutJsonEntity layoutEntity;
    private final LinearLayout container;
    private final CustomizableLayoutActivity.ComponentFocusListener focusListener;
    private ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private final List<Row> rows = new ArrayList<Row>();

    /** One detail row: its record id (null for a new row), its block and its components. */
    private static class Row {
        String id;
        LinearLayout body;
        List<MobileBaseLayoutComponent> components = new ArrayList<MobileBaseLayoutComponent>();
    }

    public DetailEditAdapter(Activity activity, String pageStatus, String entityName, ArrayList<Map<String, String>> data,
                             CustomizableLayoutJsonEntity layoutEntity, LinearLayout container,
                             CustomizableLayoutActivity.ComponentFocusListener focusListener) {
        this.activity = activity;
        this.pageStatus = pageStatus;
        this.entityName = entityName;
        this.layoutEntity = layoutEntity;
        this.container = container;
        this.focusListener = focusListener;
        setRows(data);
        refresh();
    }

    /** The rows the server gives with the layout (dataList). */
    public DetailEditAdapter(Activity activity, String pageStatus, String entityName, CustomizableLayoutJsonEntity layoutEntity,
                             LinearLayout container, CustomizableLayoutActivity.ComponentFocusListener focusListener) {
        this(activity, pageStatus, entityName, layoutEntity.getDataList() == null ? null
                : new ArrayList<Map<String, String>>(layoutEntity.getDataList()), layoutEntity, container, focusListener);
    }

    public void setRows(ArrayList<Map<String, String>> data) {
        this.data = data == null ? new ArrayList<Map<String, String>>() : data;
    }

    /** Builds the blocks of the rows set, folded. */
    public void refresh() {
        container.removeAllViews();
        rows.clear();
        for (Map<String, String> values : data) {
            addRow(values, false);
        }
    }

    public void appendRows(ArrayList<Map<String, String>> newRows) {
        for (Map<String, String> values : newRows) {
            addRow(values, true);
        }
    }

    public void addEmptyRow() {
        addRow(new HashMap<String, String>(), true);
    }

    public void expandAll() {
        for (Row row : rows) {
            row.body.setVisibility(View.VISIBLE);
        }
    }

    /** False, with the field named in a toast and unfolded, when a required field of a row is empty. */
    public boolean validateRequired() {
        for (Row row : rows) {
            for (MobileBaseLayoutComponent component : row.components) {
                String value = component instanceof LookupComponent ? ((LookupComponent) component).getIdValue() : component.getValue();
                if (component.getRequired() && (value == null || value.trim().length() == 0)) {
                    row.body.setVisibility(View.VISIBLE);
                    ToastUtils.show(activity, component.getDisplayLable() + "不能为空");
                    focusListener.onComponentFocus(component);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One map a row: each field's value (a lookup's id, also under "field-value"), with its text
     * under "field-dValue" when withDisplay, and the row's record id under "id" when withIds.
     */
    public List<Map<String, String>> getDetailData(boolean withIds, boolean withDisplay) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Row row : rows) {
            Map<String, String> values = new HashMap<String, String>();
            for (MobileBaseLayoutComponent component : row.components) {
                String name = component.getFieldName();
                if (component instanceof LookupComponent) {
                    values.put(name, ((LookupComponent) component).getIdValue());
                    values.put(name + "-value", ((LookupComponent) component).getIdValue());
                } else {
                    values.put(name, component.getValue());
                }
                String display = component.getValueForDisplay();
                if (withDisplay && display != null && display.trim().length() > 0) {
                    values.put(name + "-dValue", display);
                }
            }
            if (withIds && row.id != null) {
                values.put("id", row.id);
            }
            result.add(values);
        }
        return result;
    }

    /** A record picked for a row's lookup (result 2001): the lookup and the fields it fills. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOOKUP_REQUEST || resultCode != 2001) {
            return;
        }
        int rowId = Integer.parseInt(data.getStringExtra("editLayoutId"));
        for (Row row : rows) {
            if (row.body.getId() != rowId) {
                continue;
            }
            Map<String, String> values = new HashMap<String, String>();
            Map<?, ?> backfill = (Map<?, ?>) data.getSerializableExtra("backfillData");
            if (backfill != null) {
                for (Map.Entry<?, ?> entry : backfill.entrySet()) {
                    values.put((String) entry.getKey(), (String) entry.getValue());
                }
            }
            values.put(data.getStringExtra("field"), data.getStringExtra("fieldValue"));
            values.put(data.getStringExtra("field") + "-value", data.getStringExtra("idValue"));
            for (MobileBaseLayoutComponent component : row.components) {
                String name = component.getFieldName();
                if (!values.containsKey(name)) {
                    continue;
                }
                if (component instanceof LookupComponent) {
                    component.setValue(values.get(name));
                    component.setValueForDisplay(values.get(name));
                    ((LookupComponent) component).setIdValue(values.get(name + "-value"));
                } else if (component instanceof PickListComponent || component instanceof BooleanComponent) {
                    component.setValue(values.get(name + "-value"));
                } else {
                    component.setValue(values.get(name));
                }
            }
        }
    }

    private void addRow(Map<String, String> values, boolean expanded) {
        final Row row = new Row();
        row.id = values.containsKey("id") ? values.get("id") : values.get(layoutEntity.getIdFieldName());
        TextView header = new TextView(activity);
        int padding = DensityUtils.dipToPx(activity, 10);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(0xFFF0F0F0);
        header.setText("明细 " + (rows.size() + 1));
        row.body = new LinearLayout(activity);
        row.body.setOrientation(LinearLayout.VERTICAL);
        row.body.setId(IdUtils.IdGenerator.nextId());
        row.body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.body.setVisibility(row.body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        for (CustomizableLayoutSection section : layoutEntity.getLayout().getSections()) {
            for (Cell cell : section.obtainCells()) {
                addComponent(row, cell, values);
            }
        }
        rows.add(row);
        container.addView(header);
        container.addView(row.body);
    }

    private void addComponent(Row row, Cell cell, Map<String, String> values) {
        CustomizableLayoutField field = CustomizableLayoutActivity.findField(layoutEntity.getFields(), cell);
        if (field == null) {
            return;
        }
        String name = field.getFieldName();
        String type = field.getFieldType();
        boolean readOnly = true;
        if ("NEWPAGE".equals(pageStatus)) {
            readOnly = !cell.isCanCreate() || cell.isCompute();
        } else if ("EDITPAGE".equals(pageStatus)) {
            readOnly = !cell.isCanUpdate() || cell.isCompute();
        }
        boolean required = cell.getReq() != null && cell.getReq().trim().length() > 0;
        String value = "PickList".equalsIgnoreCase(type) ? values.get(name + "-value") : values.get(name);
        if (values.containsKey(name + "-dValue") && !"PickList".equalsIgnoreCase(type)) {
            value = values.get(name + "-dValue");
        }
        MobileBaseLayoutComponent component = CustomizableLayoutActivity.createComponent(activity, field, cell, type, name,
                field.getDisplayLabel(), readOnly, required, value == null ? "" : value, null);
        if (component == null) {
            return;
        }
        CustomizableLayoutActivity.fillComponent(component, name, type, value == null ? "" : value, layoutEntity.getIdFieldName(), values);
        if (cell.isCompute()) {
            component.setHint("保存后自动生成");
        }
        if (component instanceof LookupComponent) {
            component.setValueForDisplay(value);
            if (!readOnly) {
                bindLookup(row, (LookupComponent) component, field);
            }
        }
        row.components.add(component);
        row.body.addView(component.getView());
    }

    private void bindLookup(final Row row, final LookupComponent component, final CustomizableLayoutField field) {
        component.getLookupBox().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean linkage = "Subject".equals(field.getLookupEntity()) || "Area".equals(field.getLookupEntity());
                    Intent intent = new Intent(activity, linkage ? MultiLinkageLookupActivity.class : LookupEntityListActivity.class);
                    intent.putExtra("field", field.getFieldName());
                    intent.putExtra("editLayoutId", String.valueOf(row.body.getId()));
                    intent.putExtra("lookupEntity", field.getLookupEntity());
                    intent.putExtra("lookupShowFields", field.getLookupShowFields());
                    intent.putExtra("fieldMapping", field.getFieldMapping() == null ? new HashMap<String, String>()
                            : new HashMap<String, String>(field.getFieldMapping()));
                    intent.putExtra("EntityName", entityName);
                    activity.startActivityForResult(intent, LOOKUP_REQUEST);
                }
                return false;
            }
        });
    }
}
