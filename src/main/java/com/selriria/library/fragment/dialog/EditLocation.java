/*
 * Shows an address editor for a Location detail and writes the result back. newInstance puts the
 * street line in the arguments and keeps the Location and state adapter in fields. onCreateDialog
 * builds a street field and, when an adapter is given, a state spinner preselected from the
 * address. Set calls set, which rewrites the address and sends its text to the host through
 * setAddress. It then geocodes that text on a background thread, stores the coordinates and calls
 * setLocation on the UI thread.
 */
package com.selriria.library.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.Address;

import java.util.List;
import java.util.Locale;

/**
 * Edits the street line of a Location detail's address (and its state when a state list is
 * given). "Set" hands the address to the host and, when the address can be geocoded, moves the
 * host to its coordinates.
 */
public class EditLocation extends DialogFragment {

	private static final String TAG = EditLocation.class.toString();

	public interface EditLocationDialogListener {
		void setLocation(LatLng latLng);

		void setAddress(String address);

		void setHasPermission(boolean hasPermission);

		void getPhoenixLocationData();
	}

	private static final String STREET = "street";

	/**
	 * Not kept across recreation: without them the dialog edits only the text it was given.
	 */
	private Location location;
	private ArrayAdapter<CharSequence> stateAdapter;

	private EditText streetField;
	private Spinner stateField;

	public static EditLocation newInstance(Location location, ArrayAdapter<CharSequence> stateAdapter) {
		EditLocation f = new EditLocation();
		Bundle args = new Bundle();
		if (location != null) {
			// A non-null Location must carry a non-null Address, since streetLine reads its fields
			// directly.
			args.putString(STREET, streetLine(location.getAddress()));
		}
		f.setArguments(args);
		f.location = location;
		f.stateAdapter = stateAdapter;
		return f;
	}

	/**
	 * Prefers the split number and name: number "12" with name "Main St" gives "12 Main St", and a
	 * null number gives "Main St". With no street name it returns the plain street field, or ""
	 * when that is null.
	 */
	private static String streetLine(Address a) {
		if (a.getStreetName() != null) {
			return ((a.getStreetNumber() == null ? "" : a.getStreetNumber() + " ") + a.getStreetName()).trim();
		}
		return a.getStreet() == null ? "" : a.getStreet();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 16 dp converted to pixels: at density 2.0 this is 32 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, 0);
		streetField = new EditText(getActivity());
		streetField.setHint("Street address");
		streetField.setSingleLine(true);
		streetField.setText(getArguments().getString(STREET));
		layout.addView(streetField);
		if (stateAdapter != null) {
			stateField = new Spinner(getActivity());
			stateField.setAdapter(stateAdapter);
			if (location != null && location.getAddress().getState() != null) {
				// getPosition returns -1 when the saved state is not in the adapter, and the
				// spinner then stays on its first item.
				int position = stateAdapter.getPosition(location.getAddress().getState());
				if (position >= 0) {
					stateField.setSelection(position);
				}
			}
			layout.addView(stateField);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle("Edit Address")
				.setView(layout)
				.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						set(getActivity());
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}

	private void set(final Activity activity) {
		if (!(activity instanceof EditLocationDialogListener)) {
			return;
		}
		final EditLocationDialogListener listener = (EditLocationDialogListener) activity;
		final String street = streetField.getText().toString().trim();
		final Address address = location != null ? location.getAddress() : null;
		final String text;
		if (address != null) {
			address.setStreet(street);
			// Clearing the number and name makes streetLine return the edited street next time,
			// since it checks streetName first.
			address.setStreetNumber(null);
			address.setStreetName(null);
			if (stateField != null && stateField.getSelectedItem() != null) {
				address.setState(stateField.getSelectedItem().toString());
			}
			location.setUserModified(true);
			// With an address, the host gets its full toString text, state included. Without one,
			// only the typed street is sent and geocoded.
			text = address.toString();
		} else {
			text = street;
		}
		listener.setAddress(text);
		// Without a geocoder, the host's coordinates stay as they were and only the text changes.
		if (!Geocoder.isPresent()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on its own thread because the lookup blocks; at most one match is
					// requested.
					List<android.location.Address> found = new Geocoder(activity, Locale.getDefault()).getFromLocationName(text, 1);
					if (found == null || found.size() == 0 || !found.get(0).hasLatitude() || !found.get(0).hasLongitude()) {
						return;
					}
					final LatLng latLng = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
					if (address != null) {
						// The coordinates are stored as strings made by concatenation, so 40.7
						// becomes "40.7".
						address.setLatitude("" + latLng.latitude);
						address.setLongitude("" + latLng.longitude);
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.setLocation(latLng);
						}
					});
				} catch (Exception e) {
					// Any failure, such as an IOException from the geocoder, is only logged, since
					// the address text was already handed to the host.
					Log.e(TAG, "geocoding " + text + ": " + e);
				}
			}
		}.start();
	}
}
