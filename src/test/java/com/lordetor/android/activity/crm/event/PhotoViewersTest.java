package com.lordetor.android.activity.crm.event;

import static com.lordetor.android.AppHelper.picture;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.common.FileFragmentDownloadActivity;
import com.lordetor.android.utils.download.FileDownloader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewersTest {

    /** The key the server keeps the uploaded picture under. */
    private static String uploaded(String name) throws Exception {
        String[] key = new String[1];
        FileDownloader.upload(RuntimeEnvironment.getApplication(), picture(name), (fileName, fileKey) -> key[0] = fileKey,
                null, null, true, 0, -1);
        waitFor(() -> key[0] != null);
        return key[0];
    }

    /** Waits, as time goes by (the loaders deliver in batches), for the view to show a 20 x 10 picture. */
    private static void waitForPicture(ImageView view) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Drawable shown = view.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 20;
        });
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void bigImageAndPhotoViewerShowTheServersPictures() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventBigImage.class).putExtra("imgPath", uploaded("a.png"));
        EventBigImage big = Robolectric.buildActivity(EventBigImage.class, intent).setup().get();
        waitForPicture((ImageView) big.findViewById(R.id.big_img));

        intent = new Intent(RuntimeEnvironment.getApplication(), EventShowPhotoActivity.class)
                .putExtra("photoUrls", new String[] {uploaded("b.png"), uploaded("c.png")});
        EventShowPhotoActivity photos = Robolectric.buildActivity(EventShowPhotoActivity.class, intent).setup().get();
        ImageSwitcher switcher = (ImageSwitcher) photos.findViewById(R.id.event_list_photo_imageSwitcher);
        waitForPicture((ImageView) switcher.getCurrentView());
        ViewGroup dots = (ViewGroup) photos.findViewById(R.id.viewGroup);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.page_indicator_focused, background(dots.getChildAt(0)));
    }

    @Test
    public void largeViewPagesSelectsTogglesOriginalSizeAndSavesOnLongPress() throws Exception {
        String[] local = {picture("d.png"), picture("e.png")};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventBigImgsActivity.class).putExtra("photoUrls", local)
                .putExtra("state", "local").putStringArrayListExtra("filelist", new ArrayList<String>())
                .putIntegerArrayListExtra("selectedPositonList", new ArrayList<Integer>());
        EventBigImgsActivity large = Robolectric.buildActivity(EventBigImgsActivity.class, intent).setup().get();
        ((ViewPager) large.findViewById(R.id.view_pager)).setCurrentItem(1);
        large.findViewById(R.id.img_choice).performClick();
        large.findViewById(R.id.img_select).performClick();
        assertEquals("原图(0.", ((TextView) large.findViewById(R.id.txt_select)).getText().toString().substring(0, 5));
        large.findViewById(R.id.compute).performClick();
        assertEquals(1114, shadowOf(large).getResultCode());
        Intent result = shadowOf(large).getResultIntent();
        assertEquals(Arrays.asList(local[1]), result.getStringArrayListExtra("filelist"));
        assertEquals(Arrays.asList(1), result.getIntegerArrayListExtra("positionList"));
        assertEquals(true, result.getBooleanExtra("isOriginal", false));

        intent = new Intent(RuntimeEnvironment.getApplication(), EventBigImgsActivity.class)
                .putExtra("photoUrls", new String[] {"k1/f.png", "k2/g.png"}).putExtra("position", 1);
        large = Robolectric.buildActivity(EventBigImgsActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) large.findViewById(R.id.view_pager);
        ViewGroup dots = (ViewGroup) large.findViewById(R.id.viewGroup);
        assertEquals(R.drawable.page_indicator_focused, background(dots.getChildAt(1)));
        pager.setCurrentItem(0);
        assertEquals(R.drawable.page_indicator_focused, background(dots.getChildAt(0)));
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performLongClick();
            Intent save = shadowOf(large).getNextStartedActivity();
            assertEquals(FileFragmentDownloadActivity.class.getName(), save.getComponent().getClassName());
            saved.add(save.getStringExtra("downloadFileName"));
        }
        Collections.sort(saved);
        assertEquals("[f.png, g.png]", saved.toString());
    }
}
