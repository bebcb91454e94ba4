package com.lordetor.android.activity.rongcloud;

import static com.lordetor.android.AppHelper.forgetOpened;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.FileShowActivity;
import com.lordetor.android.activity.rongcloud.message.file.NewFileMessage;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.download.FileDownloader;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RongFileOperationsActivityTest {

    @Test
    public void aTapOnAFileMessageOpensItsFileToDownloadOnceOrPreviewInTheApp() throws Exception {
        signInAsAdmin();
        File pdf = new File(WiseApplication.getInstance().getCacheDir(), "报价.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(new byte[300]);
        }
        String[] key = new String[1];
        FileDownloader.upload(RuntimeEnvironment.getApplication(), pdf.getPath(), (name, fileKey) -> key[0] = fileKey, null, null, false, 300, -1);
        waitFor(() -> key[0] != null);
        forgetOpened();
        Activity chat = Robolectric.setupActivity(Activity.class);
        View message = RongIM.showMessage(chat, null,
                new NewFileMessage("{\"fileName\":\"报价.pdf\",\"fileSize\":\"300B\",\"realUrl\":\"" + key[0] + "\"}"));
        message.performClick();
        RongFileOperationsActivity file = (RongFileOperationsActivity) next(chat);
        assertEquals("报价.pdf(300B)", text(file, R.id.rong_file_operation_topbar_fileName) + text(file, R.id.rong_file_operation_topbar_fileSize));
        while (shadowOf(file).getNextStartedActivity() != null) {
            continue;
        }
        file.findViewById(R.id.rong_file_operation_filepreview).performClick();
        Intent show = waitForStart(file);
        assertEquals(FileShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(FileDownloader.getFileUrl(key[0]), show.getStringExtra("crmParam"));
        assertNotNull(StorageUtils.getCachedFilePath("tempAttachment", key[0]));

        file.findViewById(R.id.rong_file_operation_file_download).performClick();
        waitFor(file::isFinishing);
        assertEquals("文件下载成功", ShadowToast.getTextOfLatestToast());
        message.performClick();
        Activity again = next(chat);
        again.findViewById(R.id.rong_file_operation_file_download).performClick();
        assertEquals("文件已经存在", ShadowToast.getTextOfLatestToast());
    }

    private static Intent waitForStart(RongFileOperationsActivity file) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(file).getNextStartedActivity()) != null);
        return started[0];
    }
}
