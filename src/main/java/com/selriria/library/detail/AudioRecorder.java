/*
 * Wraps an audio-recording detail type. Editing it opens the DetailAudioRecorder activity. Its
 * value text reads "N of M seconds", where M comes from the detail type's "seconds" constraint. In
 * review, it shows a play button that builds a clip URL from the app_order_url string resource and
 * the detail's audio clip name. playAudio then downloads that clip on a background thread into a
 * cache file and plays it with MediaPlayer. A ProgressDialog, held in a field, stays up from the
 * start of loading until playback ends or fails.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.detail.DetailAudioRecorder;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AudioRecorder extends ActivityDetailTypeWrapper {
	private static final String TAG = AudioRecorder.class.toString();
	/**
	 * Name of the recording in the app's private file storage; reset deletes that file and clears
	 * this.
	 */
	private String audioFile = null;
	private int seconds = 0;
	private ProgressDialog progressDialog = null;
	private File mediaFile;

	public AudioRecorder(DetailType detailType) {
		super(detailType);
		this.activityClass = DetailAudioRecorder.class;
	}

	@Override
	public void setValue(Activity activity) {
		// For example, with 12 seconds recorded and a "seconds" constraint of 30, this gives "12
		// of 30 seconds". With no constraint, it gives "12 of -1 seconds".
		this.value = String.format("%d of %d seconds", seconds, getMaxTime());
	}

	@Override
	public boolean getValue(Activity activity) {
		
		return(true);
	}

	public String required(Activity activity) {
		return(null);
	}

	@Override
	protected int getIcon() {
		return (android.R.drawable.ic_btn_speak_now);
	}

	public String getAudioFile() {
		return (audioFile);
	}

	public void setAudioFile(String audioFile) {
		// A new file starts with a seconds count of zero.
		this.audioFile = audioFile;
		this.seconds = 0;
	}

	/**
	 * Returns the "seconds" constraint as an int, such as "30" giving 30. It returns -1 when the
	 * constraint is missing or not a number.
	 */
	public int getMaxTime() {
		String constraint = getDetailType().findConstraint("seconds");
		try {
			if (constraint != null) {
				return Integer.parseInt(constraint);
			}
		} catch (Exception e) {
			// cry silently
		}
		return (-1);
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	@Override
	protected void findAudio(List<AudioRecorder> audioRecorders) {
		// Adds this detail when details are searched for audio recorders.
		audioRecorders.add(this);
	}

	public void reset(Context context) {
		super.reset(context);

		if (this.audioFile != null) {
			// The name is resolved under the app's private files directory before it is deleted.
			context.getFileStreamPath(this.audioFile).delete();
			this.audioFile = null;
		}
	}
	/**
	 * Downloads mediaUrl on a background thread into the cache file "mediafile", replacing any
	 * earlier download, then plays it.
	 */
	private void playAudio(final Activity activity, final String mediaUrl) {
		// Only one loading dialog is kept: any earlier one is closed first, because the field is
		// overwritten next.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(activity, null,
				"Loading...", true);
		mediaFile = new File(activity.getCacheDir(),
				"mediafile");

		new Thread() {
			public void run() {
				try {
					Thread.yield();

					URL u = new URL(mediaUrl);
					InputStream is = u.openConnection().getInputStream();
					FileOutputStream fos = new FileOutputStream(mediaFile);
					byte[] buffer = new byte[16384];

					int readCount = 0;

					Log.i("FileOutputStream", "Download");
					// Copies the download in 16 KB chunks until read reports no more bytes.
					while ((readCount = is.read(buffer)) > 0) {

						fos.write(buffer, 0, readCount);
					}

					fos.flush();
					fos.close();
					is.close();
					Log.i("FileOutputStream", "Saved");

					// download the file, then play it
					MediaPlayer mediaPlayer = new MediaPlayer();

					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {

									// Releases the player's resources once the clip finishes, and
									// closes the dialog.
									mp.release();
									Log.i("OnCompletionListener",
											"MediaPlayer Released");
									progressDialog.dismiss();

								}
							});

					FileInputStream fis = new FileInputStream(mediaFile);
					mediaPlayer.setDataSource(fis.getFD());
					fis.close();
					// prepare blocks until the file is ready, which is why it runs on this worker
					// thread rather than the UI thread.
					mediaPlayer.prepare();
					Log.i("MediaPlayer", "Start Player");

					activity.runOnUiThread(new Runnable() {
						// The dialog is a UI object, so its text is changed on the UI thread.
						public void run() { progressDialog.setMessage("Playing"); }
					});
					mediaPlayer.start();
				} catch (Exception ex) {
					// Any failure in the download, file access or player setup ends here. The
					// dialog is closed and a short message shown on the UI thread.
					ex.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(activity, "Unable to play audio file.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		}.start();
	}

	
	@Override
	public List<View> getReview(final AppCompatActivity activity) {
		// With no detail loaded, it falls back to the base review rows.
		if (this.detail == null) {
			return super.getReview(activity);
		}

		ViewGroup view = (ViewGroup) View.inflate(activity,
				R.layout.detail_edit_row, null);
		TextView textView = (TextView) view.findViewById(R.id.name);
		textView.setText(getDetailType().getName());
		textView = (TextView) view.findViewById(R.id.value);
		textView.setText(getValueText(activity));

		ImageButton button = (ImageButton) view.findViewById(R.id.button);

		button.setImageResource(R.drawable.media_playback_start);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a clip name, only a toast is shown and nothing is downloaded.
				if (AudioRecorder.this.detail.getAudioClip() == null) {
					Toast.makeText(activity, "Missing audio file.",
							Toast.LENGTH_SHORT).show();
				} else {
					Log.d(AudioRecorder.TAG, AudioRecorder.this.detail.getAudioClip());
					// Builds the URL as the app_order_url string resource, then "r/audio/", then
					// the clip name, then ".caf".
					String mediaUrl = String.format(
							"%sr/audio/%s.caf", activity.getString(R.string.app_order_url),
							AudioRecorder.this.detail.getAudioClip());
					playAudio(activity, mediaUrl);
				}
			}
		});

		List<View> listViews = new ArrayList<View>();
		listViews.add(view);
		return(listViews);
	}

}
