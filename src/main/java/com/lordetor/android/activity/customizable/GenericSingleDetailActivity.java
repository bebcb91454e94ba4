/*
 * Shows one detail record read-only and lets the user open it for editing. onCreate sets the
 * layout, and loadDetailData reads the entity names and ids from the launching intent and asks
 * showReadOnlyPage for the record's view, which is then placed in the scroll view. The edit button
 * starts GenericSingleDetailEidtActivity for a result. When that screen reports a save, the page
 * reloads and the updated flag is kept, so the back button can hand it to the caller along with
 * result code 3103.
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.utils.ToastUtils;

/**
 * 查看明细详情Activity
 */
public class GenericSingleDetailActivity extends CustomizableLayoutActivity {

    private RelativeLayout headerLayout;
    private ImageView backButton;
    private TextView titleText;
    private Button editButton;
    private ScrollView scrollView2;

    /**
     * The view last placed in scrollView2. It is kept so a reload can remove it before adding the
     * new one, because a ScrollView may hold only one direct child and adding a second one throws.
     */
    private View currentView;

    // 标记明细记录是否被更新过
    private boolean updated;

    // 明细实体名称
    private String detailEntityName;
    // 明细ID
    private String detailIdValue;

    // 主实体名称
    private String mainEntityName;
    // 主记录ID
    private String mainIdValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_single_detail_edit_activity);
        loadDetailData();
        // Looks up the header, buttons and scroll view, and sets the title and button texts;
        // bindEditButton relies on this having assigned backButton and editButton.
        bindDeleteButton();
        bindEditButton();
    }

    /**
     * Registers the activity as the click handler for both buttons, so taps arrive in onClick
     * below; if it ran before the lookups, the fields would still be null.
     */
    private void bindEditButton() {
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    private void bindDeleteButton() {
        backButton = (ImageView) findViewById(R.id.generic_single_detail_edit_act_back_btn);
        editButton = (Button) findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn);
        headerLayout = (RelativeLayout) findViewById(R.id.generic_single_detail_edit_act_header_layout);
        scrollView2 = (ScrollView) findViewById(R.id.generic_single_detail_edit_act_scroll_view);
        titleText = (TextView) findViewById(R.id.generic_single_detail_edit_act_title_tv);
        titleText.setText("查看明细");
        editButton.setText("编辑");
    }

    /**
     * Re-reads the intent extras on every call, so a reload after an edit asks for the same record
     * again and the view callback swaps the old view for the new one.
     */
    private void loadDetailData() {
        detailEntityName = getIntent().getStringExtra("detailEntityName");
        detailIdValue = getIntent().getStringExtra("detailIdValue");
        mainEntityName = getIntent().getStringExtra("mainEntityName");
        mainIdValue = getIntent().getStringExtra("mainIdValue");

        showReadOnlyPage(this, detailEntityName, detailIdValue, new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                if (currentView != null) {
                    scrollView2.removeView(currentView);
                }
                scrollView2.addView(view);
                currentView = view;
            }
        }, new JsonEntityCallback() {
            @Override
            public void onEntityLoaded(CustomizableLayoutJsonEntity jsonEntity) {

            }
        }, null, new ErrorCallback() {
            @Override
            public void onError(String errorMessage) {
                // Load failures only show the server's message; the scroll view keeps whatever
                // view it already had.
                ToastUtils.show(GenericSingleDetailActivity.this, errorMessage);
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.generic_single_detail_edit_act_back_btn:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isUpdate", updated);
                // Sends the flag under 3103 whether or not anything changed, so the caller can
                // decide itself whether to refresh.
                setResult(3103, returnIntent);
                finish();
                break;
            case R.id.generic_single_detail_edit_act_edit_and_save_btn:
                Intent detailEdit = new Intent(this, GenericSingleDetailEidtActivity.class);
                detailEdit.putExtra("detailEntityName", detailEntityName);
                detailEdit.putExtra("detailIdValue", detailIdValue);
                detailEdit.putExtra("mainEntityName", mainEntityName);
                detailEdit.putExtra("mainIdValue", mainIdValue);
                // mainIdFieldName is not stored in a field; it is read from this activity's own
                // intent and passed through so the editor can link the detail to its main record.
                detailEdit.putExtra("mainIdFieldName", getIntent().getStringExtra("mainIdFieldName"));
                startActivityForResult(detailEdit, 7002);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the editor request (7002) with its success code 7003 counts; the
        // editor's back button finishes without setting a result, so that path reloads nothing.
        if ((requestCode == 7002)
                && (resultCode == 7003)) {
            // Overwrites any earlier value; a later return reporting false would reset the flag
            // sent back to the caller.
            updated = data.getBooleanExtra("isUpdate", false);
            if (updated) {
                // 明细记录有被更新过，则重新加载明细详情
                loadDetailData();
            }
        }
    }

}
