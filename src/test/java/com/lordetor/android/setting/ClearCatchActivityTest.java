package com.lordetor.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearCatchActivityTest {

    private File write(String dir, int bytes) throws IOException {
        File folder = new File(StorageUtils.getRootPath(), dir);
        folder.mkdirs();
        File file = new File(folder, "f.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void clearsTheTickedFoldersOnly() throws IOException {
        File photo = write("tempPhoto", 51200);
        File voice = write("tempVoice", 10);
        File download = write("userDownload", 2 * 1024 * 1024);
        ClearCatchActivity activity = Robolectric.setupActivity(ClearCatchActivity.class);
        assertEquals("50KB", ((TextView) activity.findViewById(R.id.setting_clear_catch_activity_photo_size)).getText().toString());
        assertEquals("<1KB", ((TextView) activity.findViewById(R.id.setting_clear_catch_activity_voice_size)).getText().toString());
        assertEquals("2M", ((TextView) activity.findViewById(R.id.setting_clear_catch_activity_download_size)).getText().toString());

        activity.findViewById(R.id.setting_clear_catch_activity_voice_btn).performClick();
        activity.findViewById(R.id.setting_clear_catch_activity_clear_btn).performClick();

        assertTrue(!photo.exists());
        assertTrue(voice.exists());
        assertTrue(download.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tickedDownloadFolderIsCleared() throws IOException {
        File download = write("userDownload", 10);
        ClearCatchActivity activity = Robolectric.setupActivity(ClearCatchActivity.class);
        activity.findViewById(R.id.setting_clear_catch_activity_download_btn).performClick();
        activity.findViewById(R.id.setting_clear_catch_activity_clear_btn).performClick();
        assertTrue(!download.exists());
    }
}
