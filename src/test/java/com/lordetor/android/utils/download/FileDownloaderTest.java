package com.lordetor.android.utils.download;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordetor.android.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final String[] result = new String[2];
    private final int[] failure = {0};

    private void upload(File file) {
        FileDownloader.upload(RuntimeEnvironment.getApplication(), file.getPath(), (name, key) -> {
            result[0] = name;
            result[1] = key;
        }, (status, headers, body, error) -> failure[0] = status == 0 ? -1 : status, null, false, (int) file.length(), -1);
    }

    @Test
    public void fileSentToServerIsFetchedBack() throws Exception {
        signInAsAdmin();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "报价单.txt");
        byte[] content = "报价 100 元".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        upload(file);
        waitFor(() -> result[1] != null);
        assertEquals("报价单.txt", result[0]);
        assertTrue(result[1].endsWith("/报价单.txt"));

        String[] saved = new String[1];
        FileDownloader.download(RuntimeEnvironment.getApplication(), result[1], "tempAttachment", null,
                (data, path) -> saved[0] = path, null, null, false, null);
        waitFor(() -> saved[0] != null);
        assertEquals(saved[0], StorageUtils.getCachedFilePath("tempAttachment", result[1]));
        assertArrayEquals(content, Files.readAllBytes(new File(saved[0]).toPath()));

        FileDownloader.download(RuntimeEnvironment.getApplication(), "nokey/none.txt", "tempAttachment", null,
                (data, path) -> saved[0] = null, (status, headers, body, error) -> failure[0] = status, null, false, null);
        waitFor(() -> failure[0] != 0);
        assertEquals(404, failure[0]);
        assertTrue(saved[0] != null);

        upload(new File("/no/such/file"));
        assertEquals(-1, failure[0]);
    }
}
