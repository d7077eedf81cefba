package com.selriria.library.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Map marker helpers.
 */
public final class ReportMap {
	/** Height of a marker icon in dp */
	private static final int MARKER_DP = 48;

	private ReportMap() {
	}

	/**
	 * The drawable drawn MARKER_DP high on this screen's density, keeping its proportions, as a
	 * marker icon.
	 */
	public static BitmapDescriptor scaledBitmapDescriptor(Context ctx, Drawable d) {
		int height = Math.round(MARKER_DP * ctx.getResources().getDisplayMetrics().density);
		int width = height;
		if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			width = Math.max(1, Math.round((float) height * d.getIntrinsicWidth() / d.getIntrinsicHeight()));
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, width, height);
		d.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
