package com.selriria.library.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.xml.Parser;

/**
 * The user's settings: the map type and the reverse geocoder. Each choice is saved at once.
 */
public class Settings extends AppCompatActivity {
	private static final String TAG = Settings.class.toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) {
			return;
		}
		setContentView(R.layout.settings);
		setTitle(R.string.settings_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final UserSettings settings = app.getSettings();

		// The spinner position is the map type: Normal, Satellite, Terrain, Hybrid.
		Spinner mapType = (Spinner) findViewById(R.id.settings_map_type);
		ArrayAdapter<CharSequence> mapTypes = ArrayAdapter.createFromResource(this,
				R.array.settings_map_types, android.R.layout.simple_spinner_item);
		mapTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapType.setAdapter(mapTypes);
		mapType.setSelection(settings.getMapType() == null ? 0 : settings.getMapType());
		mapType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (settings.getMapType() == null || settings.getMapType() != position) {
					settings.setMapType(position);
					save(settings);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The spinner position is the reverse geocoder, 0 = automatic.
		Spinner geocoder = (Spinner) findViewById(R.id.settings_reverse_geocoder);
		ArrayAdapter<String> geocoders = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, UserSettings.REVERSE_GEOCODER);
		geocoders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		geocoder.setAdapter(geocoders);
		geocoder.setSelection(settings.getReverseGeocoder());
		geocoder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (settings.getReverseGeocoder() != position) {
					settings.setReverseGeocoder(position);
					save(settings);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void save(UserSettings settings) {
		Log.d(TAG, "map type " + settings.getMapType() + ", reverse geocoder " + settings.getReverseGeocoder());
		Parser.saveXml(this, settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
