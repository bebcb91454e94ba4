package com.lordetor.android.activity.crm.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;

import com.lordetor.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventImgFileListActivityTest {

    /** A picture saved in the public folder of the device's storage under the name; its path. */
    public static String picture(String folder, String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void picturesAreChosenByTickOrInTheLargeViewAndReturned() throws Exception {
        String first = picture(Environment.DIRECTORY_DCIM, "a.png");
        String second = picture(Environment.DIRECTORY_PICTURES, "b.jpg");
        Intent intent = new Intent().putStringArrayListExtra("photolists", new ArrayList<>(Arrays.asList(first)));
        EventImgFileListActivity picker = Robolectric.buildActivity(EventImgFileListActivity.class, intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.event_img_file_list_activity_grid);
        shadowOf(grid).populateItems();
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(((android.widget.CheckBox) grid.getChildAt(0).findViewById(R.id.event_img_file_list_item_check)).isChecked());

        grid.getChildAt(1).findViewById(R.id.event_img_file_list_item_check).performClick();
        shadowOf(grid).performItemClick(1);
        Intent large = shadowOf(picker).getNextStartedActivity();
        assertEquals(EventBigImgsActivity.class.getName(), large.getComponent().getClassName());
        assertEquals("local", large.getStringExtra("state"));
        assertEquals(Arrays.asList(0, 1), large.getIntegerArrayListExtra("selectedPositonList"));

        shadowOf(picker).receiveResult(large, 1114, new Intent().putStringArrayListExtra("filelist",
                new ArrayList<>(Arrays.asList(second))).putExtra("isOriginal", true));
        picker.findViewById(R.id.event_img_file_list_activity_done_btn).performClick();
        assertEquals(1112, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(second), shadowOf(picker).getResultIntent().getStringArrayListExtra("files"));
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("isOriginal", false));
    }
}
