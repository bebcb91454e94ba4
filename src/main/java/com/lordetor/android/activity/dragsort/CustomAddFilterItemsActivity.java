package com.lordetor.android.activity.dragsort;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.model.CustomizableLayoutField;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Chooses and orders the fields a list's filter shows: the shown fields ("searchFieldsList"), a
 * "未添加" bar, then the others ("noSearchFieldsList"). A tap moves a field across the bar, a drag
 * moves it where it is let go, a drag off the list moves it across too. Saving returns RESULT_OK
 * with the fields above the bar ("backFieldsList") and "isAccountPage" as it came.
 */
public class CustomAddFilterItemsActivity extends BaseActivity {

    private final ArrayList<CustomizableLayoutField> fields = new ArrayList<CustomizableLayoutField>();
    private ArrayAdapter<CustomizableLayoutField> adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.am_rate_drag);
        Bundle extras = getIntent().getExtras();
        fields.addAll((ArrayList<CustomizableLayoutField>) extras.getSerializable("searchFieldsList"));
        fields.add(null);
        fields.addAll((ArrayList<CustomizableLayoutField>) extras.getSerializable("noSearchFieldsList"));
        final boolean accountPage = extras.getBoolean("isAccountPage");

        DragSortListView list = (DragSortListView) findViewById(R.id.dslvList);
        adapter = new ArrayAdapter<CustomizableLayoutField>(this, android.R.layout.simple_list_item_1, fields) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
                CustomizableLayoutField field = getItem(position);
                row.setText(field == null ? getString(R.string.filter_items_not_added) : field.getDisplayLabel());
                row.setBackgroundColor(field == null ? 0xFFEEEEEE : 0xFFFFFFFF);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setDragEnabled(true);
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (fields.get(from) != null) {
                    fields.add(to, fields.remove(from));
                    adapter.notifyDataSetChanged();
                }
            }
        });
        list.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                moveAcross(which);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moveAcross(position);
            }
        });
        findViewById(R.id.custom_add_filter_items_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.custom_add_filter_items_activity_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("backFieldsList", new ArrayList<CustomizableLayoutField>(fields.subList(0, fields.indexOf(null))));
                result.putExtra("isAccountPage", accountPage);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    /** A shown field goes to the top of the others, another to the end of the shown ones. */
    private void moveAcross(int position) {
        CustomizableLayoutField field = fields.get(position);
        if (field != null) {
            boolean shown = position < fields.indexOf(null);
            fields.remove(position);
            fields.add(shown ? fields.indexOf(null) + 1 : fields.indexOf(null), field);
            adapter.notifyDataSetChanged();
        }
    }
}
