// Stand-in for the Google Maps Android API class of the same name: a camera move made by
// CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = null;
		this.padding = 0;
	}

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.target = null;
		this.zoom = 0;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update; a bounds update centres the bounds at the largest zoom that shows them. */
	CameraPosition apply() {
		if (bounds == null) {
			return CameraPosition.fromLatLngZoom(target, zoom);
		}
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lngSpan < 0) {
			lngSpan += 360.0;
		}
		double north = Projection.y(bounds.northeast.latitude);
		double south = Projection.y(bounds.southwest.latitude);
		double width = lngSpan / 360.0 * Projection.WORLD;
		double height = south - north;
		double availableWidth = Math.max(1.0, Projection.VIEW_WIDTH - 2 * padding);
		double availableHeight = Math.max(1.0, Projection.VIEW_HEIGHT - 2 * padding);
		double fit = GoogleMap.MAX_ZOOM;
		if (width > 0) {
			fit = Math.min(fit, log2(availableWidth / width));
		}
		if (height > 0) {
			fit = Math.min(fit, log2(availableHeight / height));
		}
		LatLng centre = new LatLng(Projection.latitude((north + south) / 2),
				bounds.southwest.longitude + lngSpan / 2);
		return CameraPosition.fromLatLngZoom(centre, (float) fit);
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2.0);
	}
}
