package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The knowledge base of the home grid's 文件: folders from the root, documents, and what is done to them. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeBaseTest {

    private static final String ROOT = "009-000000000000000000000000000000000000";

    private FileActivity files;
    private ListView list;

    @Before
    public void open() throws Exception {
        signInAsAdmin();
        files = Robolectric.setupActivity(FileActivity.class);
        list = (ListView) files.findViewById(R.id.file_fragment_file_list);
        waitForRow("合同");
    }

    private int position(String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private void waitForRow(String name) throws Exception {
        waitFor(() -> position(name) >= 0);
    }

    /** Taps the row's selection mark, then the toolbar's button. */
    private void operate(String name, int button) {
        list.getAdapter().getView(position(name), null, list).findViewById(R.id.file_fragment_folderlist_item_operationimg).performClick();
        files.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(String name) {
        list.getAdapter().getView(position(name), null, list).findViewById(R.id.file_fragment_folderlist_item_detail).performClick();
    }

    private void create(int choice) {
        files.findViewById(R.id.file_fragment_create_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> document(String url) throws Exception {
        return query("SELECT documentFileName AS \"name\", folderId AS \"folder\" FROM Document WHERE documentFileUrl = ?", url).get(0);
    }

    @Test
    public void aFolderIsMadeAFileUploadedIntoItRenamedDownloadedMovedOutAndTheFolderDeleted() throws Exception {
        waitForRow("产品介绍.pdf");
        create(R.id.file_fragment_upload_layout_create_folder);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.create_new_folder_nameedt)).setText("方案资料");
        name.findViewById(R.id.create_new_folder_createbtn).performClick();
        waitForRow("返回上一目录");
        String folder = (String) query("SELECT folderId FROM Folder WHERE folderName = '方案资料' AND parentFolderId = ?", ROOT).get(0).get("folderId");

        File plan = new File(WiseApplication.getInstance().getCacheDir(), "方案.pdf");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            out.write(new byte[300]);
        }
        create(R.id.file_fragment_upload_layout_upload_file);
        Activity upload = next(files);
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, 1004, new Intent().putExtra("filepath", plan.getPath()));
        waitFor(upload::isFinishing);
        shadowOf(files).receiveResult(upload.getIntent(), shadowOf(upload).getResultCode(), null);
        waitForRow("方案.pdf");
        String url = (String) query("SELECT documentFileUrl FROM Document WHERE folderId = ?", folder).get(0).get("documentFileUrl");

        operate("方案.pdf", R.id.file_fragment_operation_layout_view_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_dialog_view_renameedt)).setText("终版方案.pdf");
        rename.findViewById(R.id.rename_dialog_view_sure).performClick();
        waitForRow("终版方案.pdf");
        assertEquals("{name=终版方案.pdf, folder=" + folder + "}", document(url).toString());

        operate("终版方案.pdf", R.id.file_fragment_operation_layout_view_download);
        Intent download = shadowOf(files).getNextStartedActivity();
        assertEquals(FileFragmentDownloadActivity.class.getName() + " " + url + " 终版方案.pdf", download.getComponent().getClassName() + " "
                + download.getStringExtra("downloadFileUrl") + " " + download.getStringExtra("downloadFileName"));

        operate("终版方案.pdf", R.id.file_fragment_operation_layout_view_remove);
        enter("返回上一目录");
        waitForRow("方案资料");
        files.findViewById(R.id.file_fragment_moveok).performClick();
        waitForRow("终版方案.pdf");
        assertEquals(ROOT, document(url).get("folder"));

        operate("方案资料", R.id.file_fragment_operation_layout_view_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure).performClick();
        waitFor(() -> "文件已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, position("方案资料"));
        assertTrue(query("SELECT 1 FROM Folder WHERE folderId = ?", folder).isEmpty());
    }

    @Test
    public void aFolderShowsItsDocumentsAPageAtATimeAndARenameToANameShownIsRefused() throws Exception {
        query("DELETE FROM Document WHERE folderId = '009-100000000000000000000000000000000001'");
        query("DELETE FROM Folder WHERE folderId = '009-100000000000000000000000000000000001'");
        query("INSERT INTO Folder (folderId, organizationId, folderName, parentFolderId, createdBy, createdOn) VALUES (?, ?, '档案', ?, ?, CURRENT_TIMESTAMP)",
                "009-100000000000000000000000000000000001", "001-000000000000000000000000000000000001", ROOT, WiseApplication.getCompanyId());
        for (int i = 10; i <= 30; i++) {
            query("INSERT INTO Document (documentId, organizationId, folderId, documentFileName, documentFileUrl, documentFileSize, documentType,"
                    + " createdBy, createdOn) VALUES (?, ?, ?, ?, ?, 1, 'file', ?, CURRENT_TIMESTAMP)", String.format("010-1%035d", i),
                    "001-000000000000000000000000000000000001", "009-100000000000000000000000000000000001", "档" + i + ".txt", "k" + i + "/档" + i + ".txt",
                    WiseApplication.getCompanyId());
        }
        files.findViewById(R.id.file_knowledge).performClick();
        waitForRow("档案");
        enter("档案");
        waitForRow("档29.txt");
        assertEquals(-1, position("档30.txt"));
        ListAdapter rows = list.getAdapter();
        rows.getView(rows.getCount() - 1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForRow("档30.txt");

        operate("档10.txt", R.id.file_fragment_operation_layout_view_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_dialog_view_renameedt)).setText("档11.txt");
        rename.findViewById(R.id.rename_dialog_view_sure).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rename_dialog_exist_view_sure) != null);
        assertEquals("档10.txt", document("k10/档10.txt").get("name"));
    }

    @Test
    public void aFolderWithoutACreationDateLeavesTheOtherRowsTheirDates() throws Exception {
        query("DELETE FROM Folder WHERE folderId = '009-100000000000000000000000000000000002'");
        query("INSERT INTO Folder (folderId, organizationId, folderName, parentFolderId, createdBy, createdOn) VALUES (?, ?, '无日期', ?, ?, NULL)",
                "009-100000000000000000000000000000000002", "001-000000000000000000000000000000000001", ROOT, WiseApplication.getCompanyId());
        files.findViewById(R.id.file_knowledge).performClick();
        waitForRow("无日期");
        waitForRow("产品介绍.pdf");
        View row = list.getAdapter().getView(position("产品介绍.pdf"), null, list);
        assertEquals("05-02", ((TextView) row.findViewById(R.id.file_fragment_folderlist_item_createdon)).getText().toString());
        query("DELETE FROM Folder WHERE folderId = '009-100000000000000000000000000000000002'");
    }
}
