package com.selriria.library.domain;

import com.google.android.gms.maps.GoogleMap;

/**
 * The user's settings and accepted policy versions. Saved per user.
 */
public class UserSettings {

	/**
	 * The reverse geocoders shown in the settings; index 0 tries the others in turn.
	 */
	public static final String[] REVERSE_GEOCODER = { "Automatic", "Android Geocoder", "Server" };

	private String user;
	private String privacyPolicyVersion;
	private String termsConditionsVersion;
	private Integer homeScreen;
	private Integer mapType;
	private int reverseGeocoder = 0;
	private int currentReverseGeocoder = 1;

	public UserSettings() {
	}

	public UserSettings(String userId) {
		this.user = userId;
	}

	public String fileName() {
		return "settings-" + user + ".xml";
	}

	/**
	 * mapType is the index in the list Normal, Satellite, Terrain, Hybrid; unset is Normal.
	 */
	public int getGoogleMapType() {
		if (mapType == null) {
			return GoogleMap.MAP_TYPE_NORMAL;
		}
		switch (mapType) {
		case 1:
			return GoogleMap.MAP_TYPE_SATELLITE;
		case 2:
			return GoogleMap.MAP_TYPE_TERRAIN;
		case 3:
			return GoogleMap.MAP_TYPE_HYBRID;
		default:
			return GoogleMap.MAP_TYPE_NORMAL;
		}
	}

	/**
	 * In automatic mode, moves to the next geocoder (1 .. REVERSE_GEOCODER.length - 1, then back
	 * to 1). The setting itself stays automatic.
	 */
	public void nextRevGeoCoder() {
		currentReverseGeocoder++;
		if (currentReverseGeocoder >= REVERSE_GEOCODER.length) {
			currentReverseGeocoder = 1;
		}
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}

	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}

	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}

	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}

	public Integer getHomeScreen() {
		return homeScreen;
	}

	public void setHomeScreen(Integer homeScreen) {
		this.homeScreen = homeScreen;
	}

	public Integer getMapType() {
		return mapType;
	}

	public void setMapType(Integer mapType) {
		this.mapType = mapType;
	}

	public int getReverseGeocoder() {
		return reverseGeocoder;
	}

	public void setReverseGeocoder(int reverseGeocoder) {
		this.reverseGeocoder = reverseGeocoder;
	}

	public int getCurrentReverseGeocoder() {
		return currentReverseGeocoder;
	}

	public void setCurrentReverseGeocoder(int currentReverseGeocoder) {
		this.currentReverseGeocoder = currentReverseGeocoder;
	}
}
