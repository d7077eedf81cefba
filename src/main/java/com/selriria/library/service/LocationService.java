/*
 * Requests position updates from the GPS provider when fine location is granted, and from the
 * network provider when either location permission is granted. It seeds the application's location
 * from the last known fix if none is set yet. Each update is stored in the application and, once
 * startup data exists, checked in for the startup user on a new thread. locationManager also marks
 * that updates were requested: it stays null when permission is missing, so a later start tries
 * again.
 */
package com.selriria.library.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.xml.StartupDataParser;

/**
 * Keeps the application's location up to date from the GPS and network providers and checks each
 * new position in with the server.
 */
public class LocationService extends Service implements LocationListener {

	private static final String TAG = LocationService.class.toString();

	/**
	 * Updates come at most every 60 s and only after a move of 10 m; both limits are passed to
	 * each provider.
	 */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 10.0f;

	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Started again by every screen that needs the location; updates are requested once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (locationManager == null) {
			requestUpdates();
		}
		return START_STICKY;
	}

	private void requestUpdates() {
		boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// Fine permission implies coarse; with neither, no provider is requested and
		// locationManager stays null.
		boolean coarse = fine || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!coarse) {
			Log.i(TAG, "no location permission");
			return;
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (fine) {
			request(LocationManager.GPS_PROVIDER);
		}
		request(LocationManager.NETWORK_PROVIDER);
	}

	@SuppressWarnings("MissingPermission")
	private void request(String provider) {
		try {
			// Providers the device lacks are skipped instead of throwing.
			if (locationManager.getProvider(provider) == null) {
				return;
			}
			Location last = locationManager.getLastKnownLocation(provider);
			AppOrderApplication app = (AppOrderApplication) getApplication();
			// The last known fix only fills an empty application location, so it never overwrites
			// one that is already set.
			if (last != null && app.getLocation() == null) {
				app.setLocation(last);
			}
			locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
		} catch (Exception e) {
			// Any exception, such as a permission withdrawn between the check and the request, is
			// logged, and the next provider is still tried.
			Log.e(TAG, "requestLocationUpdates " + provider + ": " + e);
		}
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			// Removes this listener from every provider it was registered with.
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(final Location location) {
		final AppOrderApplication app = (AppOrderApplication) getApplication();
		app.setLocation(location);
		// Before startup data exists there is no user to check in, but the location is still kept.
		if (app.getStartupData() == null) {
			return;
		}
		final String user = app.getStartupData().getUser();
		// Each update starts its own thread, so the network check-in stays off the thread that
		// delivers the callbacks.
		new Thread() {
			@Override
			public void run() {
				new StartupDataParser().checkin(app, user, location);
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
