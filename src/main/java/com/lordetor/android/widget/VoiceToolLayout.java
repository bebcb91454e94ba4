package com.lordetor.android.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * The press-and-hold voice recorder panel: holding its button records from the microphone into the
 * storage root's temp folder; letting go sends the file's name with its length in whole seconds.
 */
public class VoiceToolLayout extends RelativeLayout implements View.OnTouchListener {

    private final TextView recordButton;
    private VoiceRecordingListener listener;
    private MediaRecorder recorder;
    private String filePath;
    private long startTime;

    public VoiceToolLayout(Context context) {
        this(context, null);
    }

    public VoiceToolLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = DensityUtils.dipToPx(context, 110);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(CENTER_IN_PARENT);
        recordButton = new TextView(context);
        recordButton.setLayoutParams(params);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setBackgroundResource(R.drawable.voice_tool_button_bg);
        recordButton.setTextColor(getResources().getColor(R.color.white));
        recordButton.setTextSize(16);
        recordButton.setText(R.string.voice_tool_hold);
        recordButton.setOnTouchListener(this);
        addView(recordButton);
    }

    public void setOnRecordingListener(VoiceRecordingListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startRecording();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopRecording();
        }
        return true;
    }

    private void startRecording() {
        File folder = new File(StorageUtils.getRootPath() + "/temp");
        folder.mkdirs();
        filePath = new File(folder, System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        startTime = SystemClock.elapsedRealtime();
        recordButton.setPressed(true);
        recordButton.setText(R.string.voice_tool_release);
        listener.onRecordingStart();
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop fails when nothing was recorded yet: a tap rather than a hold
            recorded = false;
            new File(filePath).delete();
        }
        recorder.release();
        recorder = null;
        recordButton.setPressed(false);
        recordButton.setText(R.string.voice_tool_hold);
        listener.onRecordingStop();
        if (recorded) {
            long seconds = (SystemClock.elapsedRealtime() - startTime + 500) / 1000;
            listener.onSend(new File(filePath).getName(), String.valueOf(seconds));
        }
    }

    /**
     * What the panel tells its owner: a recording began, ended, and the file to send.
     */
    public interface VoiceRecordingListener {
        void onRecordingStart();

        void onRecordingStop();

        void onSend(String filePath, String duration);
    }
}
