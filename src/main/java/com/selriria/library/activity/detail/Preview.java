package com.selriria.library.activity.detail;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera's live picture. takePicture saves a JPEG in the app's files and then posts onDone;
 * filename is the saved file's name, or null when nothing was saved.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = Preview.class.toString();

	Camera mCamera;
	String filename = null;

	private final Handler handler;
	private final Runnable onDone;
	private final Integer photoQuality;
	private final Integer photoSize;
	private final String preferredCamera;

	private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	/**
	 * Degrees the device is turned from its natural position, as last reported.
	 */
	private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Fixed when the picture is taken, so every later call gives the same answer.
	 */
	private Integer pictureOrientation = null;
	private final OrientationEventListener orientationListener;

	/**
	 * photoQuality is the JPEG quality (1-100) and photoSize the longest side of the picture in
	 * pixels; null keeps the camera's own. preferredCamera "front" picks a front camera when there
	 * is one, anything else the back camera.
	 */
	public Preview(Context context, Handler handler, Runnable onDone, Integer photoQuality, Integer photoSize, String preferredCamera) {
		super(context);
		this.handler = handler;
		this.onDone = onDone;
		this.photoQuality = photoQuality;
		this.photoSize = photoSize;
		this.preferredCamera = preferredCamera;
		getHolder().addCallback(this);
		orientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				deviceOrientation = orientation;
			}
		};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		orientationListener.disable();
		super.onDetachedFromWindow();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		int wanted = "front".equalsIgnoreCase(preferredCamera) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int id = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == wanted) {
				id = i;
				break;
			}
		}
		try {
			mCamera = Camera.open(id);
			Camera.getCameraInfo(id, cameraInfo);
			mCamera.setPreviewDisplay(holder);
			Log.d(TAG, "camera " + id + " facing " + cameraInfo.facing + " orientation " + cameraInfo.orientation);
		} catch (Exception e) {
			Log.e(TAG, "no camera: " + e);
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) return;
		mCamera.stopPreview();
		int displayOrientation = displayOrientation();
		Camera.Parameters parameters = mCamera.getParameters();
		// The preview is sized in the camera's own orientation.
		boolean turned = displayOrientation == 90 || displayOrientation == 270;
		Camera.Size previewSize = largest(parameters.getSupportedPreviewSizes(), turned ? height : width, turned ? width : height);
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		if (photoSize != null) {
			Camera.Size pictureSize = largest(parameters.getSupportedPictureSizes(), photoSize, photoSize);
			if (pictureSize != null) {
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
			}
		}
		if (photoQuality != null) {
			parameters.setJpegQuality(photoQuality);
		}
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(TAG, "parameters: " + e);
		}
		mCamera.setDisplayOrientation(displayOrientation);
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null) return;
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/**
	 * The largest size that fits in maxWidth x maxHeight, or the smallest size when none fits.
	 */
	private Camera.Size largest(List<Camera.Size> sizes, int maxWidth, int maxHeight) {
		if (sizes == null || sizes.size() == 0) return null;
		Camera.Size best = null;
		Camera.Size smallest = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (size.width * size.height < smallest.width * smallest.height) {
				smallest = size;
			}
			if (size.width <= maxWidth && size.height <= maxHeight
					&& (best == null || size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		return best != null ? best : smallest;
	}

	/**
	 * The clockwise turn that shows the camera's picture upright on the screen.
	 */
	private int displayOrientation() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int degrees = 0;
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
		}
		return (cameraInfo.orientation - degrees + 360) % 360;
	}

	/**
	 * The clockwise turn (0, 90, 180 or 270) that makes the saved picture upright: the camera's
	 * mounting combined with how the device was held, rounded to a quarter turn.
	 */
	public Integer roundOrientation() {
		if (pictureOrientation != null) return pictureOrientation;
		int device = 0;
		if (deviceOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			device = ((deviceOrientation + 45) / 90 * 90) % 360;
		}
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (cameraInfo.orientation - device + 360) % 360;
		}
		return (cameraInfo.orientation + device) % 360;
	}

	public void takePicture() {
		pictureOrientation = roundOrientation();
		if (mCamera == null) {
			Log.e(TAG, "takePicture: no camera");
			filename = null;
			handler.post(onDone);
			return;
		}
		try {
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					save(data);
					handler.post(onDone);
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "takePicture: " + e);
			filename = null;
			handler.post(onDone);
		}
	}

	private void save(byte[] data) {
		if (data == null) {
			Log.e(TAG, "save: the camera gave no JPEG");
			filename = null;
			return;
		}
		String name = System.currentTimeMillis() + ".jpg";
		FileOutputStream out = null;
		try {
			out = getContext().openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			filename = name;
			Log.i(TAG, "saved " + name + " (" + data.length + " bytes), orientation " + pictureOrientation);
		} catch (IOException e) {
			Log.e(TAG, "save: " + e);
			filename = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close: " + e);
				}
			}
		}
	}
}
