package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.YouTubeVideo;

/**
 * Picks a video from the device to upload to YouTube, with its title and description. The
 * detail reads the title and description fields itself when the screen pauses.
 */
public class DetailYouTubeVideo extends DetailActivity {
	private static final String TAG = DetailYouTubeVideo.class.toString();

	private static final int PICK_VIDEO = 1;
	/**
	 * What YouTubeVideo stores for a blank title or description.
	 */
	private static final String NONE = "none";

	private YouTubeVideo video;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.detail_youtube_video);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) return;

		video = (YouTubeVideo) core.getDetail();
		core.addDescription(this, (LinearLayout) findViewById(R.id.videoDescription));

		findViewById(R.id.pickVideo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_VIDEO);
			}
		});
	}

	/**
	 * The core has just parsed the value into the detail's title and description.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (video == null) return;
		setText((EditText) findViewById(android.support.v4.R.id.title), video.getTitle());
		setText((EditText) findViewById(R.id.description), video.getDesc());
		TextView chosen = (TextView) findViewById(R.id.videoChosen);
		if (video.getUri() != null) {
			chosen.setText(video.getUri().toString());
		} else if (video.getYouTubeId() != null && video.getYouTubeId().length() > 0) {
			chosen.setText(getString(R.string.video_uploaded, video.getYouTubeId()));
		} else {
			chosen.setText(R.string.video_none);
		}
	}

	private void setText(EditText editText, String text) {
		editText.setText(text == null || text.equals(NONE) ? "" : text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_VIDEO) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Log.i(TAG, "video: " + data.getData());
				video.setUri(data.getData());
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
