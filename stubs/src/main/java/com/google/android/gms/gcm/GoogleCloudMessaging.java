// Stand-in for the Google Cloud Messaging class of the same name (the GCM service is shut down): a
// registration id is made on the device from the sender ids and the device's Android id (or, where
// the device has none, an id made once per install).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/** Returns "senderId[,senderId…]:androidId"; IOException when no sender id is given. */
	public String register(String... senderIds) throws IOException {
		StringBuilder senders = new StringBuilder();
		if (senderIds != null) {
			for (String senderId : senderIds) {
				if (senderId == null || senderId.trim().length() == 0) {
					continue;
				}
				if (senders.length() > 0) {
					senders.append(',');
				}
				senders.append(senderId.trim());
			}
		}
		if (senders.length() == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		return senders + ":" + deviceId();
	}

	/** The device's Android id, or (where it has none) an id made once and kept in this app's preferences. */
	private String deviceId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0) {
			return androidId;
		}
		SharedPreferences preferences = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String installId = preferences.getString("installId", null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			preferences.edit().putString("installId", installId).apply();
		}
		return installId;
	}
}
