// Stand-in for the Google Maps Android API class of the same name: a marker on the map, made by
// GoogleMap.addMarker. Equality is identity.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private Object tag;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
