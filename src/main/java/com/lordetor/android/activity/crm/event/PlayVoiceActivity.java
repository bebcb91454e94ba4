/*
 * Plays a voice recording named in the launching intent and shows a per-second counter and
 * progress bar for its stated duration. initViews reads the intent, and playVoice then either
 * plays the cached file directly or downloads it first. In both paths, playback and progressTicker
 * start together on the main-thread handler. progressTicker reposts itself every second until the
 * elapsed count reaches durationSeconds and then closes the activity; any touch stops playback and
 * closes it early.
 */
package com.lordetor.android.activity.crm.event;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;

public class PlayVoiceActivity extends BaseActivity {

	private TextView progressText, maxTimeText;// 播放时间
	private ProgressBar progressBar;// 播放进度条
	private int durationSeconds;
	/**
	 * Seconds counted by progressTicker; starts at 0 and never exceeds durationSeconds.
	 */
	private int elapsedSeconds = 0;

	private Handler handler;
	private VoicePlayer voicePlayer;
	private ImageView voiceImage;
	private ImageCallback voiceAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_voice_activity);
		// Created on the main thread, so posted ticks run there and may update the views.
		handler = new Handler();
		initViews();
	}

	private void initViews() {
		progressText = (TextView) findViewById(R.id.voice_play_progress_tv);
		maxTimeText = (TextView) findViewById(R.id.voice_play_max_time_tv);
		progressBar = (ProgressBar) findViewById(R.id.voice_play_progressbar);
		voiceImage = (ImageView) findViewById(R.id.play_voice_img);

		voicePlayer = new VoicePlayer(voiceImage);
		voiceAnimation = new ImageCallback(voiceImage);
		String voicePath = getIntent().getStringExtra("voicePath");// 录音路径
		// voiceDur must be a decimal integer string; it only drives the counter and the bar, not
		// the player.
		durationSeconds = Integer.parseInt(getIntent()// 持续时间
				.getStringExtra("voiceDur"));
		playVoice(voicePath);// 播放

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch ends playback, resets the bar and leaves the screen.
		voicePlayer.stop();
		progressBar.setProgress(0);
		finish();
		ActivityTransitions.exit(this);
		return super.onTouchEvent(event);
	}

	/** 计时器 */
	Runnable progressTicker = new Runnable() {
		public void run() {

			// The total time is padded to two digits: 7 becomes "07", while 12 stays "12".
			if (durationSeconds <= 9) {
				maxTimeText.setText(getString(R.string.play_voice_activity_total_voiDur) + "0"
						+ durationSeconds + getString(R.string.play_voice_activity_seconds));
			} else {
				maxTimeText.setText(getString(R.string.play_voice_activity_total_voiDur) + durationSeconds
						+ getString(R.string.play_voice_activity_seconds));
			}
			// Each tick adds one second and reposts itself after 1000 ms; e.g. at 3 of 8 seconds
			// the bar shows 3*100/8 = 37. With a duration of 0 the first tick goes straight to the
			// finish branch, so the division is never reached.
			if (elapsedSeconds < durationSeconds) {
				elapsedSeconds++;
				if (elapsedSeconds <= 9) {
					progressText.setText("0" + elapsedSeconds + getString(R.string.play_voice_activity_seconds));
				} else {
					progressText.setText(elapsedSeconds + getString(R.string.play_voice_activity_seconds));
				}
				int progress = elapsedSeconds * 100 / durationSeconds;// 计算百分比
				progressBar.setProgress(progress);
				handler.postDelayed(progressTicker, 1000);
			} else {
				progressBar.setMax(100);
				finish();
				ActivityTransitions.exit(PlayVoiceActivity.this);
			}
		}

	};

	private void playVoice(String voicePath) {
		// A non-null result means the file is already in the tempVoice cache and can be played
		// without downloading.
		String voiceFileName = StorageUtils.getCachedFilePath("tempVoice", voicePath);
		if (voiceFileName != null) {
			voicePlayer.play(voiceFileName, voiceAnimation);
			handler.post(progressTicker);
		} else {
			// On a cache miss the file is downloaded into tempVoice, and the ticker starts only in
			// the success callback, together with playback.
			FileDownloader.download(this, voicePath, "tempVoice",
					null, new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] responseBody, String filePath) {
							voicePlayer.play(filePath, voiceAnimation);
							handler.post(progressTicker);
						}
					}, null, null, false, null);

		}
	}
}
