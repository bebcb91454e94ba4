package com.lordetor.android.utils;

import android.media.MediaPlayer;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Plays one voice note file at a time; its icon's callback is told when playing starts and ends.
 */
public class VoicePlayer {

    private MediaPlayer player;
    private ImageCallback callback;

    public VoicePlayer(ImageView icon) {
    }

    public void play(String path, ImageCallback callback) {
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            LogUtils.error("VoicePlayer", e.toString());
            stop();
            return;
        }
        this.callback = callback;
        player.setOnCompletionListener(mp -> stop());
        player.start();
        callback.onPlay();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (callback != null) {
            callback.onStop();
            callback = null;
        }
    }
}
