package com.lordetor.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.lordetor.android.activity.rongcloud.RongCloudManager;
import com.lordetor.android.utils.StorageUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiseApplicationTest {

    @Test
    public void onCreateSetsUpTheApplication() {
        WiseApplication app = (WiseApplication) RuntimeEnvironment.getApplication();
        assertSame(app, WiseApplication.getInstance());
        assertNotNull(app.trackConfPrefs);
        assertNotNull(RongCloudManager.getInstance());
        assertTrue(new File(StorageUtils.getRootPath(), "tempPhoto").isDirectory());
        assertNotNull(app.getPushMsgPrefs());
    }
}
