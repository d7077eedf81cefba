package com.selriria.library.detail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.detail.CameraPreview;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Photos taken with CameraPreview. The images are file names in the app's files folder, kept in
 * step with their orientations; the upload sends them in this order.
 */
public class Photos extends DetailTypeWrapper {
	private static final String TAG = Photos.class.toString();

	private List<String> images = new ArrayList<String>();
	private List<Integer> photoOrientations = new ArrayList<Integer>();
	/** The photos the report already has at the server (a review of a submitted report). */
	private List<Photo> reportPhotos = new ArrayList<Photo>();

	public Photos(DetailType detailType) {
		super(detailType);
		activityClass = CameraPreview.class;
	}

	public void clear() {
		images.clear();
		photoOrientations.clear();
		reportPhotos = new ArrayList<Photo>();
	}

	public void addPhoto(String fileName, int orientation) {
		images.add(fileName);
		photoOrientations.add(orientation);
	}

	/**
	 * The row shows the newest photo first; this turns a position in the row into an index of
	 * getImages.
	 */
	public int adjustedPosition(int position) {
		return images.size() - 1 - position;
	}

	public List<String> getImages() {
		return images;
	}

	public List<Integer> getPhotoOrientations() {
		return photoOrientations;
	}

	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		super.setValue(values, report);
		if (report != null) {
			reportPhotos = report.getPhotos();
		}
	}

	public String getValueText(Activity activity) {
		int count = reportPhotos.size() + images.size();
		return count == 1 ? "1 photo" : count + " photos";
	}

	public boolean allBlank(Activity activity) {
		return images.isEmpty();
	}

	public String required(Activity activity) {
		if (isRequired() && images.isEmpty()) {
			return String.format("%s: at least one photo is required.", detailType.getName());
		}
		return null;
	}

	public void reset(Context context) {
		super.reset(context);
		clear();
	}

	/**
	 * The row holds the count and the thumbnails. The camera button takes a new photo; a tap on a
	 * thumbnail takes that photo again.
	 */
	public List<View> getViews(final AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		if (!detailType.getPhone()) {
			return views;
		}
		ViewGroup row = getRowWithNameValue(activity);
		ImageButton button = (ImageButton) row.findViewById(R.id.button);
		button.setVisibility(View.VISIBLE);
		button.setImageResource(android.R.drawable.ic_menu_camera);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto(activity, null);
			}
		});

		LinearLayout thumbnails = new LinearLayout(activity);
		thumbnails.setOrientation(LinearLayout.HORIZONTAL);
		int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		for (int i = 0; i < images.size(); i++) {
			final int position = i;
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(0, 4, 4, 0);
			String path = activity.getFileStreamPath(images.get(adjustedPosition(i))).getPath();
			imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					takePhoto(activity, position);
				}
			});
			thumbnails.addView(imageView, new LinearLayout.LayoutParams(size, size));
		}
		((ViewGroup) row.findViewById(android.support.v4.R.id.left)).addView(thumbnails);
		views.add(row);
		return views;
	}

	/**
	 * A null position adds a photo. Without the camera permission it is asked for first (request
	 * code ReportEdit.PERMISSION_RESULT_CAMERA, which ReportEdit answers by opening the camera).
	 */
	private void takePhoto(Activity activity, Integer position) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, ReportEdit.PERMISSION_RESULT_CAMERA);
			return;
		}
		Log.d(TAG, "photo position: " + position);
		((AppOrderApplication) activity.getApplication()).getWorkingReportType().setCurrent(this);
		Intent intent = intent(activity);
		if (position != null) {
			intent.putExtra("position", position);
		}
		activity.startActivityForResult(intent, DetailActivityCore.EDIT_DETAIL);
	}
}
