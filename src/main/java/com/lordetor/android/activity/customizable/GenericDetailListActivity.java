package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;

/**
 * The detail rows of a master record as the server lists them; a row opens its own page. Unless
 * read-only, 编辑 opens the rows for editing (request 2101); once they are saved (3104) this
 * screen closes with 3103, the rows and the master's id.
 */
public class GenericDetailListActivity extends CustomizableLayoutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_single_detail_edit_activity);
        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.generic_single_detail_edit_act_title_tv)).setText(R.string.recordforms_detail_row);
        findViewById(R.id.generic_single_detail_edit_act_back_btn).setOnClickListener(this);
        Button editButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
        editButton.setText(R.string.recordforms_edit);
        editButton.setVisibility(intent.getBooleanExtra("readonly", false) ? View.GONE : View.VISIBLE);
        editButton.setOnClickListener(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ((ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view)).addView(content);
        String masterIdValue = intent.getStringExtra("masterIdValue");
        loadDetailList(this, content, intent.getStringExtra("masterEntityName"), masterIdValue,
                intent.getStringExtra("masterIdName"), intent.getStringExtra("entityName"), masterIdValue, false);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.generic_single_detail_edit_act_back_btn) {
            finish();
        } else if (view.getId() == R.id.generic_single_detail_edit_act_edit_and_save_btn) {
            Intent edit = new Intent(getIntent());
            edit.setClass(this, GenericDetailEditListActivity.class);
            edit.putExtra("pageStatus", "EDITPAGE");
            startActivityForResult(edit, 2101);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2101 && resultCode == 3104) {
            setResult(3103, data);
            finish();
        }
    }
}
