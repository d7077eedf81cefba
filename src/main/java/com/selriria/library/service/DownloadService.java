package com.selriria.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.SyncData;
import com.selriria.library.utility.Downloader;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SyncDataParser;

/**
 * Syncs the sync data and the record lists in the background every 15 minutes.
 */
public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.toString();

	private static final long INTERVAL = 15 * 60 * 1000;

	private HandlerThread thread;
	private Handler handler;

	private final Runnable sync = new Runnable() {
		@Override
		public void run() {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			if (app.getStartupData() != null) {
				// The server's sync data (policy and terms versions, dontRun, report type versions)
				// is what Startup checks at the next start.
				SyncData syncData = new SyncDataParser().fromServer(app, app.getStartupData().getUser());
				if (syncData != null) {
					Parser.saveXml(app, syncData);
				}
				Log.i(TAG, "sync: " + new Downloader(app).sync(app));
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Startup syncs right before starting the service, so the first sync waits one interval.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (thread == null) {
			thread = new HandlerThread(TAG);
			thread.start();
			handler = new Handler(thread.getLooper());
			handler.postDelayed(sync, INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (thread != null) {
			handler.removeCallbacks(sync);
			thread.quit();
		}
		super.onDestroy();
	}
}
