package com.lordetor.android.activity.crm.lookup;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.model.AreaModel;
import com.lordetor.android.model.SubjectModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiLinkageLookupActivityTest {

    private MultiLinkageLookupActivity lookup;
    private ListView list;

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
    }

    private void open(String lookupEntity, String firstLabel) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiLinkageLookupActivity.class)
                .putExtra("field", "subjectId").putExtra("lookupEntity", lookupEntity)
                .putExtra("EntityName", "Approval").putExtra("editLayoutId", "L1");
        lookup = Robolectric.buildActivity(MultiLinkageLookupActivity.class, intent).setup().get();
        list = (ListView) lookup.findViewById(R.id.multi_linkage_lookup_activity_listview);
        showsFirst(firstLabel);
    }

    private String label(int position) {
        Object node = list.getAdapter().getItem(position);
        return node instanceof SubjectModel ? ((SubjectModel) node).getLabel() : ((AreaModel) node).getLabel();
    }

    private void showsFirst(String label) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && label(0).equals(label));
    }

    private void tap(int position) {
        list.performItemClick(null, position, position);
    }

    @Test
    public void aLeafSubjectIsReturnedAtOnce() throws Exception {
        open("Subject", "管理费用");
        assertEquals(2, list.getAdapter().getCount());
        tap(0);
        showsFirst("办公费");
        tap(1);
        waitFor(() -> lookup.isFinishing());

        Intent result = shadowOf(lookup).getResultIntent();
        assertEquals(2001, shadowOf(lookup).getResultCode());
        assertEquals("042-000000000000000000000000000000000004", result.getStringExtra("idValue"));
        assertEquals("差旅费", result.getStringExtra("fieldValue"));
        assertEquals("subjectId", result.getStringExtra("field"));
        assertEquals("Approval", result.getStringExtra("entityName"));
        assertEquals("L1", result.getStringExtra("editLayoutId"));
    }

    @Test
    public void backGoesUpALevelAndSaveReturnsTheTappedArea() throws Exception {
        open("Area", "安徽省");
        View save = lookup.findViewById(R.id.multi_linkage_lookup_save_btn);
        assertEquals(View.GONE, save.getVisibility());
        tap(0);
        showsFirst("合肥市");
        lookup.findViewById(R.id.multi_linkage_lookup_back_btn).performClick();
        showsFirst("安徽省");

        tap(1);
        showsFirst("南京市");
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertTrue(lookup.isFinishing());
        assertEquals("江苏省", shadowOf(lookup).getResultIntent().getStringExtra("fieldValue"));
    }
}
