/*
 * Shows the detail's coordinates in two text fields and writes them back when the screen pauses.
 * onCreate fills the fields either from the stored value split at its comma or from the
 * application's last known position. onPause calls store, which changes the detail only when both
 * fields parse as numbers and the joined text differs from the stored one.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.Coordinates;

/**
 * Edits a Coordinates detail as latitude and longitude. A detail without a value starts from
 * the device's position. Leaving the screen stores "latitude,longitude" when both numbers are
 * valid.
 */
public class SetCoordinates extends DetailActivity {
	private static final String TAG = SetCoordinates.class.toString();

	private Coordinates coordinates;
	private EditText latitude;
	private EditText longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.set_coordinates);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) return;

		coordinates = (Coordinates) core.getDetail();
		core.addDescription(this, (LinearLayout) findViewById(R.id.coordinatesDescription));
		latitude = (EditText) findViewById(R.id.latitude);
		longitude = (EditText) findViewById(R.id.longitude);

		String value = coordinates.getValue();
		if (coordinates.getValue(this)) {
			String[] parts = value.split(",");
			latitude.setText(parts[0].trim());
			longitude.setText(parts[1].trim());
		} else {
			LatLng latLng = app.getLatLng();
			if (latLng != null) {
				latitude.setText(String.valueOf(latLng.latitude));
				longitude.setText(String.valueOf(latLng.longitude));
			}
		}
	}

	@Override
	protected void onPause() {
		// coordinates stays null when onCreate returned early after wasKilled, so nothing is
		// stored then.
		if (coordinates != null) {
			store();
		}
		super.onPause();
	}

	private void store() {
		try {
			String lat = latitude.getText().toString().trim();
			String lng = longitude.getText().toString().trim();
			// Parsed only to check both fields; a NumberFormatException skips to the catch and
			// keeps the old value, so for example "52.1" with an empty longitude stores nothing.
			Double.parseDouble(lat);
			Double.parseDouble(lng);
			String value = lat + "," + lng;
			// An unchanged value does not mark the detail as changed by the user.
			if (!value.equals(coordinates.getValue())) {
				Log.i(TAG, "coordinates: " + value);
				coordinates.setValue(value);
				coordinates.setUserModified(true);
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "not stored: " + latitude.getText() + "," + longitude.getText());
		}
	}
}
