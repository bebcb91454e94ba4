package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.lordetor.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesActivityTest {

    private static final String ACCOUNT = "002-000000000000000000000000000000000002";

    @Test
    public void aFileChosenInAFolderIsAttachedToTheRecord() throws Exception {
        signInAsAdmin();
        File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "Quote.pdf"))) {
            out.write(new byte[1234]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalFilesActivity.class)
                .putExtra("attachParam", "viewGraphAttach").putExtra("activityId", ACCOUNT).putExtra("createdBy", "管理员");
        LocalFilesActivity files = Robolectric.buildActivity(LocalFilesActivity.class, intent).setup().get();
        ListView list = (ListView) files.findViewById(R.id.local_file_lv);
        list.performItemClick(null, position(list, folder.getPath()), 0);
        assertEquals(folder.getParent(), list.getAdapter().getItem(0));
        list.performItemClick(null, position(list, folder.getPath() + "/Quote.pdf"), 0);

        waitFor(() -> shadowOf(files).getResultCode() == 1005);
        assertEquals(ACCOUNT, shadowOf(files).getResultIntent().getStringExtra("activityId"));
        Map<String, Object> attachment = query("SELECT attachmentFileName AS \"name\", attachmentFileSize AS \"size\","
                + " attachmentFileUrl AS \"url\", createdBy AS \"by\" FROM Attachment WHERE objectId = ?", ACCOUNT).get(0);
        assertEquals("Quote.pdf", attachment.get("name"));
        assertEquals(1234L, ((Number) attachment.get("size")).longValue());
        assertTrue(String.valueOf(attachment.get("url")).endsWith("/Quote.pdf"));
        assertEquals("管理员", attachment.get("by"));
    }

    /** The list's position of the path. */
    public static int position(ListView list, String path) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (path.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(path);
    }
}
