/*
 * Runs a full-screen camera screen for taking or retaking one photo of the current Photos detail,
 * with a capture button, a flash toggle and zoom buttons laid over the preview. The Preview
 * receives mHandler and mUpdateResults when it is built. When mUpdateResults runs, it reads
 * mPreview.filename and either appends the photo or replaces the one at position, then closes the
 * activity. Zoom and flash changes go straight to the Camera parameters of mPreview.mCamera, so
 * they need the camera to be open.
 */
package com.selriria.library.activity.detail;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.ReportType;

/**
 * Implements a view with a preview from the camera and a button.
 * Will save returned images in the detail
 */
public class CameraPreview extends AppCompatActivity {
	private static final String TAG = CameraPreview.class.toString();

	/**
	 * Size of one zoom step in camera zoom-index units; zoomIn and zoomOut move currentZoomLevel
	 * by exactly this much.
	 */
	static final int ZOOM_FACTOR = 5;

	/**
	 * The Photos detail being edited, taken from the working report type's current item;
	 * mUpdateResults writes the new file name and orientation into it.
	 */
	Photos detail;
    /**
     * Null when the intent carries no "position" extra, which means a new photo is added;
     * otherwise it is the index of the photo to retake, passed through detail.adjustedPosition
     * before it indexes the image lists.
     */
    Integer position ;

    /**
     * Kept here starting at 0 rather than read back from the camera; only zoomIn and zoomOut
     * change it, and always in whole ZOOM_FACTOR steps.
     */
    private int currentZoomLevel = 0;
    private int maxZoomLevel = 0;

    /**
     * When true, setFlashMode sets FLASH_MODE_OFF and shows the flash_off icon; when false, it
     * sets FLASH_MODE_AUTO and shows flash_automatic.
     */
    boolean autoFlashOn = true;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that thread
     * and may touch views.
     */
    final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			Log.i(TAG, "mUpdateResults");

			// A null filename means nothing is saved, but the activity still finishes below.
			if (mPreview.filename != null) {

                if (position == null) {
                    detail.addPhoto(mPreview.filename, mPreview.roundOrientation());
                } else {

                    // For a retake, the old file in the app's private files is deleted, and the
                    // image name and orientation are replaced at the same index so the two lists
                    // stay in step.
                    int p = detail.adjustedPosition(position);
                    String oldImage = detail.getImages().get(p);
                    Log.d(TAG, "retake " + oldImage);
                    getFileStreamPath(oldImage).delete();
                    detail.getImages().set(p, mPreview.filename);
                    detail.getPhotoOrientations().set(p, mPreview.roundOrientation());
                }

            }
			finish();
		}
	};

	private Preview mPreview;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        AppOrderApplication app = (AppOrderApplication) getApplication();
        // If the application reports it was killed, setup stops here and no preview or buttons are
        // created.
        if (app.wasKilled(this)) return;

        detail = (Photos) app.getWorkingReportType().getCurrent();
        if (getIntent().getExtras() != null) {
            position = (Integer) getIntent().getExtras().get("position");
        }
        Log.d(TAG, "position: " + position);

        // The no-title feature has to be requested before setContentView runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ReportType reportType = app.getReportType();
        String preferredCamera = getString(R.string.preferred_camera);
		// Quality and size come from the application's report type, and the camera choice comes
		// from a string resource.
		mPreview = new Preview(this, mHandler, mUpdateResults, reportType.getPhotoQuality(), reportType.getPhotoSize(), preferredCamera);
		setContentView(mPreview);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				R.layout.camera_button, null);

		// The button layout is added as a second content view filling the screen, so its controls
		// sit on top of the preview.
		addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		View button = findViewById(R.id.camera_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// get an image from the camera
				findViewById(R.id.camera_button).setEnabled(false);
				mPreview.takePicture();
			}
		});

        ImageButton flash = (ImageButton) findViewById(R.id.flash_button);
        flash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                autoFlashOn = !autoFlashOn;
                setFlashMode();
            }
        });

        // Only the field is set here. The camera's flash parameter and the icon change on the
        // first tap, which flips this value before setFlashMode applies it.
        autoFlashOn = getString(R.string.camera_auto_flash_default_on).equals("true");

        ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoom_controls);

        zoomControls.setIsZoomInEnabled(true);
        zoomControls.setIsZoomOutEnabled(true);

        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Zooming In");
                zoomIn();
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Zooming Out");
                zoomOut();
            }
        });
	}

    public boolean zoomIsEnabled() {

        // Reads the support flag from the camera each time; this needs mPreview.mCamera to be
        // open.
        Camera.Parameters params = mPreview.mCamera.getParameters();
        return params.isZoomSupported();
    }

    public void setFlashMode() {

        Camera.Parameters params = mPreview.mCamera.getParameters();
        ImageButton flash_button = (ImageButton) findViewById(R.id.flash_button);
        flash_button.setImageResource(autoFlashOn ? R.drawable.flash_off : R.drawable.flash_automatic);
        // If setParameters fails, the icon has already changed and the error is only logged.
        params.setFlashMode(autoFlashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO);
        try {
            mPreview.mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The maximum is re-read on every call. A step is taken only while the result stays at or
     * below it. With a maximum of 30 the levels go 0, 5, ... 30.
     */
    public void zoomIn() {

        if (mPreview.mCamera == null) return;
        Camera.Parameters params = mPreview.mCamera.getParameters();

        maxZoomLevel = params.getMaxZoom();

        Log.d(TAG, "maxZoomLevel: " + maxZoomLevel);
        Log.d(TAG, "currentZoomLevel: " + currentZoomLevel);

        // With a maximum of 32, a level of 30 fails 30 <= 27, so the zoom stays at 30 and never
        // passes the maximum.
        if (currentZoomLevel <= maxZoomLevel - ZOOM_FACTOR) {
            Log.d(TAG, "Zooming in");
            currentZoomLevel += ZOOM_FACTOR;
            // The same target goes both to smooth zoom, where the camera has it, and to the parameters.
            if (params.isSmoothZoomSupported()) mPreview.mCamera.startSmoothZoom(currentZoomLevel);
            params.setZoom(currentZoomLevel);
            try {
                mPreview.mCamera.setParameters(params);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Steps down while a whole step is left, so the level goes back to 0: for example 10 → 5 → 0.
     */
    public void zoomOut() {

        if (mPreview.mCamera == null) return;
        Camera.Parameters params = mPreview.mCamera.getParameters();

        Log.d(TAG, "currentZoomLevel: " + currentZoomLevel);

        // The level only moves in steps of ZOOM_FACTOR from 0, so this check keeps it from going
        // negative.
        if (currentZoomLevel >= ZOOM_FACTOR) {
            Log.d(TAG, "Zooming out");
            currentZoomLevel -= ZOOM_FACTOR;
            if (params.isSmoothZoomSupported()) mPreview.mCamera.startSmoothZoom(currentZoomLevel);
            params.setZoom(currentZoomLevel);
            try {
                mPreview.mCamera.setParameters(params);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

}
