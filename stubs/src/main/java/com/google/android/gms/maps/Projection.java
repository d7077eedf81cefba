// Stand-in for the Google Maps Android API class of the same name: maps the camera to what is on
// screen. The world is a Web Mercator square of 256 * 2^zoom pixels, seen through a view of
// VIEW_WIDTH x VIEW_HEIGHT pixels centred on the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	static final double WORLD = 256.0;
	static final double VIEW_WIDTH = 1080.0;
	static final double VIEW_HEIGHT = 1920.0;

	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double scale = Math.pow(2.0, camera.zoom);
		double cy = y(camera.target.latitude) * scale;
		double north = latitude((cy - VIEW_HEIGHT / 2) / scale);
		double south = latitude((cy + VIEW_HEIGHT / 2) / scale);
		double halfSpan = VIEW_WIDTH / 2 / scale * 360.0 / WORLD;
		double west;
		double east;
		if (halfSpan >= 180.0) {
			west = -180.0;
			east = Math.nextDown(180.0);
		} else {
			west = camera.target.longitude - halfSpan;
			east = camera.target.longitude + halfSpan;
		}
		return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	/** Mercator y at zoom 0 (0 at the top, WORLD at the bottom). */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD;
	}

	/** Latitude of Mercator y at zoom 0; y is clamped to the world. */
	static double latitude(double y) {
		y = Math.max(0.0, Math.min(WORLD, y));
		double n = Math.PI - 2 * Math.PI * y / WORLD;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
