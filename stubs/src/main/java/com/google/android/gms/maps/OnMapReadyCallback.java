// Stand-in for the Google Maps Android API interface of the same name: told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
