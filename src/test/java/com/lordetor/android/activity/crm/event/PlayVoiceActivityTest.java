package com.lordetor.android.activity.crm.event;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.download.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayVoiceActivityTest {

    @Test
    public void aVoiceNoteMissingFromTheCacheIsDownloadedPlayedAndStoppedByATouch() throws Exception {
        signInAsAdmin();
        File recorded = new File(StorageUtils.getRootPath() + "/temp", "note.amr");
        recorded.getParentFile().mkdirs();
        byte[] sound = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(sound);
        }
        String[] key = new String[1];
        FileDownloader.upload(RuntimeEnvironment.getApplication(), recorded.getPath(), (name, url) -> key[0] = url,
                (status, headers, body, error) -> { }, null, false, sound.length, -1);
        waitFor(() -> key[0] != null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVoiceActivity.class)
                .putExtra("voicePath", key[0]).putExtra("voiceDur", "2");
        PlayVoiceActivity player = Robolectric.buildActivity(PlayVoiceActivity.class, intent).setup().get();
        waitFor(() -> player.findViewById(R.id.play_voice_img).isSelected());
        assertArrayEquals(sound, Files.readAllBytes(new File(StorageUtils.getCachedFilePath("tempVoice", key[0])).toPath()));
        assertEquals("01秒", ((TextView) player.findViewById(R.id.voice_play_progress_tv)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02秒", ((TextView) player.findViewById(R.id.voice_play_progress_tv)).getText().toString());

        long now = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(player.findViewById(R.id.play_voice_img).isSelected());
        assertTrue(player.isFinishing());
    }
}
