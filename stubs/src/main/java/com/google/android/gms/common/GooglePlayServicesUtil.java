// Stand-in for the Google Play services class of the same name: the stand-ins under
// com.google.android.gms are always there, so the services count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A plain dialog explaining the code; null for SUCCESS. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return null;
			case ConnectionResult.SERVICE_MISSING:
				message = "Google Play services are missing on this device.";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				message = "Google Play services need to be updated.";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				message = "Google Play services are disabled.";
				break;
			default:
				message = "Google Play services are unavailable on this device.";
				break;
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
