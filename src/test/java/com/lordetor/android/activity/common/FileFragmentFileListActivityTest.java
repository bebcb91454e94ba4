package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentFileListActivityTest {

    private static final String CONTRACTS = "009-000000000000000000000000000000000001";

    @Test
    public void aDeviceFileIsUploadedIntoTheFolderAndFoundByName() throws Exception {
        signInAsAdmin();
        File quote = new File(WiseApplication.getInstance().getCacheDir(), "报价单.pdf");
        try (FileOutputStream out = new FileOutputStream(quote)) {
            out.write(new byte[512]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileFragmentFileListActivity.class).putExtra("folderId", CONTRACTS);
        FileFragmentFileListActivity upload = Robolectric.buildActivity(FileFragmentFileListActivity.class, intent).setup().get();
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals("eventAttach", pick.getStringExtra("attachParam"));
        shadowOf(upload).receiveResult(pick, 1004, new Intent().putExtra("filepath", quote.getPath()));
        waitFor(upload::isFinishing);
        assertEquals(2007, shadowOf(upload).getResultCode());
        Map<String, Object> document = query("SELECT documentType AS \"type\", documentFileSize AS \"size\", documentFileUrl AS \"url\""
                + " FROM Document WHERE folderId = ? AND documentFileName = ?", CONTRACTS, "报价单.pdf").get(0);
        assertEquals("file 512", document.get("type") + " " + document.get("size"));

        FileFragmentFileSearchActivity search = Robolectric.buildActivity(FileFragmentFileSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.file_fragment_file_search_edit)).setText("报价");
        ListView found = (ListView) search.findViewById(R.id.file_fragment_file_search_list);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith(URLEncoder.encode(String.valueOf(document.get("url")), "UTF-8")));
    }
}
