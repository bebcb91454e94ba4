package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.lordetor.android.R;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentCreatFileActivityTest {

    @Test
    public void folderIsCreatedInItsParentAndListedThere() throws Exception {
        signInAsAdmin();
        String root = "009-000000000000000000000000000000000000";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileFragmentCreatFileActivity.class).putExtra("parentFolderId", root);
        FileFragmentCreatFileActivity screen = Robolectric.buildActivity(FileFragmentCreatFileActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.file_fragment_creat_file_name_edt)).setText("报价单");
        screen.findViewById(R.id.file_fragment_creat_file_creatfile_btn).performClick();
        waitFor(() -> "文件夹创建成功".equals(ShadowToast.getTextOfLatestToast()));

        DynamicListViewJsonEntity folders = JsonUtils.toDynamicListViewEntity(post("mobileApp/queryListView", "firstResult", "0",
                "maxResults", "50", "entityName", "Folder", "fieldNames", "folderName@@@parentFolderId@@@folderId@@@createdBy@@@createdOn",
                "criteria", "parentFolderId = '" + root + "' order by folderName"));
        Map<String, String> created = folders.getData().get(1);
        assertEquals("[合同, 报价单]", "[" + folders.getData().get(0).get("folderName") + ", " + created.get("folderName") + "]");
        assertEquals(root, created.get("parentFolderId-value"));
        assertEquals("全部文件", created.get("parentFolderId"));
        assertEquals("管理员", created.get("createdBy"));
    }
}
