// Stand-in for the Google Maps Android API class of the same name: a support Fragment that shows a
// plain placeholder (a light green panel saying "Map") instead of map tiles, and hands out its one
// GoogleMap through getMapAsync.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(inflater.getContext());
		layout.setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
		TextView text = new TextView(inflater.getContext());
		text.setText("Map");
		text.setTextColor(Color.DKGRAY);
		layout.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return layout;
	}

	/** Calls back on the main looper with this fragment's map. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (map == null) {
			map = new GoogleMap();
		}
		final GoogleMap readyMap = map;
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(readyMap);
			}
		});
	}
}
