// Stand-in for the Google Maps Android API class of the same name: a map model with no tiles. It keeps
// the camera (target, zoom), the markers, the map type and the listeners. Camera moves take effect at
// once; the camera-change and camera-idle listeners are then called on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** @deprecated as in the real API; use OnCameraIdleListener. */
	@Deprecated
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private int nextMarkerId = 0;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;
	private OnCameraIdleListener onCameraIdleListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap() {
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public final void moveCamera(CameraUpdate update) {
		CameraPosition next = update.apply();
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
		cameraPosition = CameraPosition.fromLatLngZoom(next.target, zoom);
		final CameraPosition moved = cameraPosition;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(moved);
				}
				if (onCameraIdleListener != null) {
					onCameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	/** No animation is drawn: the same as moveCamera. */
	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public final Projection getProjection() {
		return new Projection(cameraPosition);
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public final void clear() {
		markers.clear();
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public final void setMapType(int type) {
		mapType = type;
	}

	public final int getMapType() {
		return mapType;
	}

	public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
		onCameraIdleListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	@Deprecated
	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** Stand-in only (no such member in the real API): the markers now on the map, in the order added. */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** Stand-in only (no such member in the real API): what a tap on the marker's info window does. */
	public final void performInfoWindowClick(Marker marker) {
		if (onInfoWindowClickListener != null && markers.contains(marker)) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
