package com.selriria.library.utility;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.UserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address lookup through the geocoder the user's settings pick: Android's Geocoder or the server
 * (geocode/reverse, which answers an address XML). In automatic mode the settings' current
 * geocoder is used.
 */
public class ReverseGeocoder {

	private static final String TAG = ReverseGeocoder.class.toString();

	private final Context context;

	public ReverseGeocoder(Context context) {
		this.context = context;
	}

	public List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		if ("Server".equals(geocoderName())) {
			return fromServer(latitude, longitude);
		}
		return new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, maxResults);
	}

	private String geocoderName() {
		AppOrderApplication app = (AppOrderApplication) context.getApplicationContext();
		if (app.getStartupData() == null) {
			return UserSettings.REVERSE_GEOCODER[1];
		}
		UserSettings settings = app.getSettings(app.getStartupData().getUser());
		int index = settings.getReverseGeocoder() != 0 ? settings.getReverseGeocoder() : settings.getCurrentReverseGeocoder();
		if (index <= 0 || index >= UserSettings.REVERSE_GEOCODER.length) {
			index = 1;
		}
		Log.d(TAG, "geocoder: " + UserSettings.REVERSE_GEOCODER[index]);
		return UserSettings.REVERSE_GEOCODER[index];
	}

	/**
	 * An empty answer means no address is known there.
	 */
	private List<android.location.Address> fromServer(double latitude, double longitude) throws IOException {
		String url = String.format("%sgeocode/reverse?lat=%s&lon=%s", context.getString(R.string.app_order_url), "" + latitude, "" + longitude);
		String xml = Utilities.readUrl(url).trim();
		List<android.location.Address> ret = new ArrayList<android.location.Address>();
		if (!xml.contains("<address")) {
			return ret;
		}
		Address a = Address.factory(xml);
		android.location.Address ad = new android.location.Address(Locale.getDefault());
		if (a.getStreetName() != null) {
			ad.setFeatureName(a.getStreetNumber());
			ad.setThoroughfare(a.getStreetName());
		} else {
			ad.setThoroughfare(a.getStreet());
		}
		ad.setLocality(a.getCity());
		ad.setAdminArea(a.getState());
		ad.setPostalCode(a.getZipCode());
		ad.setLatitude(latitude);
		ad.setLongitude(longitude);
		ret.add(ad);
		return ret;
	}
}
