package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.picture;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.lordetor.android.R;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.download.FileDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentDownloadActivityTest {

    private static FileFragmentDownloadActivity saveTo(String key) {
        Intent intent = new Intent().putExtra("downloadFileUrl", key).putExtra("downloadFileName", "p.png")
                .putExtra("type", "photo");
        FileFragmentDownloadActivity activity = Robolectric.buildActivity(FileFragmentDownloadActivity.class, intent).setup().get();
        activity.findViewById(R.id.file_fragment_download_activity_saveto).performClick();
        return activity;
    }

    @Test
    public void aFileIsSavedToTheDownloadFolderOnce() throws Exception {
        signInAsAdmin();
        String[] key = new String[1];
        FileDownloader.upload(RuntimeEnvironment.getApplication(), picture("p.png"), (name, fileKey) -> key[0] = fileKey,
                null, null, true, 0, -1);
        waitFor(() -> key[0] != null);

        FileFragmentDownloadActivity first = saveTo(key[0]);
        waitFor(first::isFinishing);
        assertEquals("文件下载成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(StorageUtils.getCachedFilePath("userDownload", key[0]));

        saveTo(key[0]);
        assertEquals("文件已经存在", ShadowToast.getTextOfLatestToast());
    }
}
