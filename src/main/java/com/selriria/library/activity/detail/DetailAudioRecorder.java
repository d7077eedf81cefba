/*
 * Records and plays back a single audio clip for the current AudioRecorder detail, keeping the
 * file in the app's files directory under a name stored on the detail. While recording, a
 * background thread counts ticks of PROGRESS_UPDATE_RATE ms in curTime and posts mUpdate to the
 * main thread through mHandler. When the count reaches maxTime, it posts mTimeout, which stops the
 * recording. Recording disables the play and delete buttons, and playing disables record. Stopping
 * a recording stores its length, rounded to whole seconds, on the detail.
 */
package com.selriria.library.activity.detail;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.AudioRecorder;

import java.io.File;
import java.io.FileInputStream;

/**
 * Implements an audio recorder
 */
public class DetailAudioRecorder extends DetailActivity {
	private static final String TAG = DetailAudioRecorder.class.toString();

	MediaPlayer player;
	MediaRecorder recorder;

	boolean recording = false;
	boolean playing = false;
	
	/**
	 * The tick-counting thread; startTimeout stops any earlier one before starting a new one, so
	 * at most one runs.
	 */
	Thread timeout;
	/**
	 * Elapsed time in ticks of PROGRESS_UPDATE_RATE ms, so 50 ticks make one second. The timer
	 * thread writes it and the main thread reads it.
	 */
	int curTime = 0;
	private final static int PROGRESS_UPDATE_RATE = 20;
	
	final Handler mHandler = new Handler();
	/**
	 * Posted through mHandler so stopRecording, which touches views, runs on the main thread
	 * rather than the timer thread.
	 */
	final Runnable mTimeout = new Runnable() {
		public void run() {
			stopRecording();
		}
	};
	final Runnable mUpdate = new Runnable() {
		public void run() {
			progressBar.setProgress(curTime);
			TextView time = (TextView)findViewById(R.id.record_time);
			// only set the text every second
			if (((curTime * PROGRESS_UPDATE_RATE) % 1000) == 0)
					time.setText(String.format("%d of %d seconds", (curTime * PROGRESS_UPDATE_RATE + 500) / 1000, (maxTime * PROGRESS_UPDATE_RATE) / 1000));
		}
	};

	/**
	 * Recording limit in ticks, also the progress bar's maximum.
	 */
	int maxTime;
	ProgressBar progressBar;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.record_audio);

        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.wasKilled(this)) return;

		recording = false;
		findViewById(R.id.audio_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recording)
					stopRecording();
				else
					startRecording();
			}
		} );
		findViewById(R.id.audio_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (playing)
					stopPlaying();
				else
					startPlaying();
			} } );
		findViewById(R.id.audio_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioRecorder audioRecorder = (AudioRecorder) core.getDetail();
				// The file is deleted and its name cleared, so the next recording gets a new name.
				new File(getFilesDir(), audioRecorder.getAudioFile()).delete();
				audioRecorder.setAudioFile(null);
				updateDisplay();
			}
		} );
		
		// Multiplying before dividing keeps whole seconds exact: a maximum of 60 seconds gives
		// 1000 * 60 / 20 = 3000 ticks.
		maxTime = 1000 * ((AudioRecorder) core.getDetail()).getMaxTime() / PROGRESS_UPDATE_RATE;

		progressBar = (ProgressBar) findViewById(R.id.audio_record_progress);
		progressBar.setMax(maxTime);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A recording still running keeps its counter and disabled buttons.
		if (!recording) updateDisplay();
	}

	private void updateDisplay() {
		AudioRecorder audioRecorder = (AudioRecorder) core.getDetail();
		// Stored seconds are turned back into ticks, so 12 seconds shows as 600 on the bar.
		curTime = 1000 * audioRecorder.getSeconds() / PROGRESS_UPDATE_RATE;
		mHandler.post(mUpdate);
		boolean havePlayback = audioRecorder.getAudioFile() != null;
		findViewById(R.id.audio_play).setEnabled(havePlayback);
		findViewById(R.id.audio_delete).setEnabled(havePlayback);
	}

	private void startRecording() {
		recording = true;
		findViewById(R.id.audio_play).setEnabled(false);
		findViewById(R.id.audio_delete).setEnabled(false);
		((ImageButton) findViewById(R.id.audio_record)).setImageResource(R.drawable.media_playback_stop);
		Log.d(TAG, "recordng");
		// The tick count starts before the recorder is prepared.
		startTimeout();

		AudioRecorder audioRecorder = (AudioRecorder) core.getDetail();
		String name;
		// An existing name is reused, so recording again writes over the same file.
		if (audioRecorder.getAudioFile() != null)
			name = audioRecorder.getAudioFile();
		else
		{
			// A new name is the current time in milliseconds with a .3gpp extension, stored on the
			// detail before recording begins.
			name =  System.currentTimeMillis() + ".3gpp";
			audioRecorder.setAudioFile(name);
		}
		File base = new File(getFilesDir(), name);
		Log.d(TAG, base.getPath());
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	    recorder.setOutputFile(base.getPath());
	    try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// e.g. no microphone or no output file: the screen leaves the recording state.
			Log.e(TAG, e.toString());
			stopRecording();
		}
	}

	private void stopRecording() {
		stopTimeout();
		recording = false;
		findViewById(R.id.audio_play).setEnabled(true);
		findViewById(R.id.audio_delete).setEnabled(true);
		((ImageButton) findViewById(R.id.audio_record)).setImageResource(R.drawable.media_record);
		Log.d(TAG, "not recording");
		// stopRecording runs only after startRecording has set recorder. stop throws when the
		// recorder never started or recorded nothing.
		try { recorder.stop(); } catch (RuntimeException e) { Log.e(TAG, e.toString()); }
		recorder.release();

		AudioRecorder audioRecorder = (AudioRecorder) core.getDetail();
		// Ticks are rounded to the nearest second: 1510 ticks is 30200 ms, giving (30200 + 500) /
		// 1000 = 30, and 1525 ticks gives 31.
		audioRecorder.setSeconds((curTime * PROGRESS_UPDATE_RATE + 500) / 1000);
	}

	private void startPlaying() {
		playing = true;
		findViewById(R.id.audio_record).setEnabled(false);
		((ImageButton) findViewById(R.id.audio_play)).setImageResource(R.drawable.media_playback_stop);
		Log.d(TAG, "playing");

		AudioRecorder audioRecorder = (AudioRecorder) core.getDetail();
		// This needs a stored audio file name; updateDisplay enables the play button only when one
		// is set.
		File audioFile = new File(getFilesDir(), audioRecorder.getAudioFile());
		player = new MediaPlayer();
		// When playback ends, stopPlaying resets the buttons and releases the player.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				stopPlaying();
			}});
		Log.d(TAG, "length:" + audioFile.length());
		try {
			FileInputStream in = new FileInputStream(audioFile);
			player.setDataSource(in.getFD());
			in.close();
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			stopPlaying();
		}
	}

	private void stopPlaying() {
		playing = false;
		findViewById(R.id.audio_record).setEnabled(true);
		((ImageButton) findViewById(R.id.audio_play)).setImageResource(R.drawable.media_playback_start);
		// After a natural completion the player is no longer playing, so only release runs.
		if (player.isPlaying()) player.stop();
		player.release();
		Log.d(TAG, "not playing");
	}

	private void stopTimeout() {
		if (timeout != null) {
			// The interrupt breaks the thread's sleep so it exits without posting mTimeout.
			// Joining waits for it to end, so an old thread can't raise curTime after startTimeout
			// resets it.
			timeout.interrupt();
			try { timeout.join(); } catch (InterruptedException e) { Log.d(TAG, "didn't expect that"); }
		}
	}
	private void startTimeout() {
		stopTimeout();
		curTime = 0;
		timeout = new Thread() {
			public void run() {
				try
				{
					// Each pass sleeps one tick, counts it and refreshes the display; reaching
					// maxTime posts mTimeout once and ends the thread.
					while (curTime < maxTime)
					{
						sleep(PROGRESS_UPDATE_RATE);
						curTime++;
						mHandler.post(mUpdate);
					}
					mHandler.post(mTimeout);
				} catch (InterruptedException e) {}
			}};
		timeout.start();
	}


}
