package com.selriria.library.utility;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads images off the UI thread and keeps them in memory by URL.
 */
public class DrawableManager {

	private static final String TAG = DrawableManager.class.toString();

	private final Map<String, Drawable> drawables = Collections.synchronizedMap(new HashMap<String, Drawable>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Sets the image of url on imageView, at once when cached, else once downloaded. A failed
	 * download leaves the view unchanged.
	 */
	public void fetchDrawableOnThread(final String url, final ImageView imageView) {
		Drawable cached = drawables.get(url);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(url);
				if (drawable == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageDrawable(drawable);
					}
				});
			}
		}.start();
	}

	private Drawable fetchDrawable(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			try {
				InputStream in = con.getInputStream();
				try {
					Drawable drawable = Drawable.createFromStream(in, url);
					if (drawable != null) {
						drawables.put(url, drawable);
					}
					return drawable;
				} finally {
					in.close();
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "fetchDrawable " + url + ": " + e);
			return null;
		}
	}
}
