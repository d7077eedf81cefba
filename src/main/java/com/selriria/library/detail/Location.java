/*
 * Stores a report's location as an Address whose XML form is kept in value, and lets the user
 * capture, edit and review it. On the edit screen, getValue parses value, requests the map and
 * queues a camera move. onMapReady applies that move, then reads the camera centre back as
 * latitude and longitude and rewrites value, so the map centre is what gets saved. For a new
 * report with a blank address, getViews starts a background thread that reverse-geocodes the
 * application's current fix and hands the text to the DetailList handler for display. Review rows
 * show the address, open a geo: map intent, and open the source report when the address was copied
 * from one.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.utility.ReverseGeocoder;
import com.selriria.library.xml.Parser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Location extends ActivityDetailTypeWrapper implements OnMapReadyCallback {

	private static final String TAG = Location.class.toString();
	/**
	 * Shown to the user by required when a required address is blank.
	 */
	public static final String INSTRUCTIONS = "Slide/zoom map to more precisely capture your actual location. Tap 'Update' when your location is in the crosshairs. Address can be edited from context menu.";

	/**
	 * Set when the address comes from stored data or a successful forward geocode; callers read it
	 * through isUserModified.
	 */
	private boolean userModified = false;
	/**
	 * Guards updateAddressTask so that no second lookup thread starts until the running one
	 * finishes.
	 */
	private boolean updating = false;

	
	/**
	 * Text that getValueText returns while a current location exists but the address is still
	 * blank.
	 */
	private final String UPDATING = "Updating...";

	protected GoogleMap mMap;
	/**
	 * Camera move queued by getValue and applied once by onMapReady; null means the map is left
	 * where it is.
	 */
	private CameraUpdate cameraUpdate = null;

	/**
	 * Needs an AppCompatActivity whose layout has a SupportMapFragment with id map; the map
	 * arrives later through onMapReady.
	 */
	public void initGoogleMap(Activity activity) {
		SupportMapFragment fragment = (SupportMapFragment) ((AppCompatActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.map);
		fragment.getMapAsync(this);
	}
	
	private Address address = new Address();
	/**
	 * Report id written into the address in onMapReady when set.
	 */
	private String copyFrom = null;

	public Location(DetailType detailType) {
		super(detailType);		
		// SetLocation is the activity opened to edit this detail.
		this.activityClass = SetLocation.class;
		this.activityAction = ".SetLocation.action";
	}

	/**
	 * Only requests the map; value is rewritten from the camera centre in onMapReady, not here.
	 */
	public void setValue(Activity activity) {
		Log.i(TAG,"setValue"+value);
		initGoogleMap(activity);
	}

	public boolean getValue(Activity activity) {
		Log.i(TAG, "getValue1 "+value);
		// An empty or whitespace value means there is nothing to restore, and false is returned.
		boolean withValue = !(value==null || value.trim().equals(""));
		if (withValue) {
			// Ampersands become "and" before the text is parsed with Address.factory.
			value = value.replace("&", "and");
			address = Address.factory(value);
			Log.i(TAG,"getValue2 "+address.toXML());
			initGoogleMap(activity);
			// onMapReady centres the map on the stored coordinates before reading them back.
			cameraUpdate = address.getLatLng() == null ? null : CameraUpdateFactory.newLatLngZoom(address.getLatLng(), 17);
			((SetLocation) activity).setAddress(address.toString());				
		}
		return withValue;
	}


	public boolean isUserModified() {
		return userModified;
	}

	public void setUserModified(boolean userModified) {
		this.userModified = userModified;
	}

	/**
	 * Returns null when the detail is optional or the address is filled in; otherwise returns the
	 * error message followed by INSTRUCTIONS.
	 */
	public String required(Activity activity) {
		if (!detailType.getRequired())
			return null;
		return address.blank() ? String.format("Address required.\r\n\r\n%s",INSTRUCTIONS) : null;
	}

	public List<View> getReview(final AppCompatActivity activity) {
		final ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		TextView name = (TextView) row.findViewById(R.id.name);
		name.setText(detailType.getName());
		((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
		TextView tv = (TextView) row.findViewById(R.id.value);
		tv.setText(address.toString());
		// Only addresses copied from another report get a click handler, which opens that report
		// read-only.
		if (this.address.getCopyFrom() !=null) {
			tv.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					viewReport(activity, address.getCopyFrom());
				}
			});
		}

		ImageButton button = (ImageButton) row.findViewById(R.id.button);

		button.setImageResource(R.drawable.ic_menu_mapmode);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Builds geo:0,0?q=lat,lon so a map app searches for the stored coordinates, e.g.
				// geo:0,0?q=10.5,20.25.
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s,%s",
				address.getLatitude(),address.getLongitude())));
				activity.startActivity(intent);
			}

		});

		List<View> views = new ArrayList<View>();
		views.add(row);
		return views;
	}
	
	/**
	 * Opens ViewReport for the given id with viewOnly set, so the source report is shown without
	 * editing.
	 */
	private void viewReport(AppCompatActivity activity, String id) {
		Intent intent = new Intent(activity, ViewReport.class);
		intent.putExtra("reportId", id);
		intent.putExtra("viewOnly", "true");
		activity.startActivity(intent);		
	}

	/**
	 * Forward-geocodes the address text with the platform Geocoder, taking at most one match. A
	 * match with both coordinates is stored, sets userModified and returns true. No match, or any
	 * exception, leaves the address unchanged and returns false.
	 */
	public boolean getLocationFromGoogle(Activity activity) {
		Log.d(TAG, "getting location from Google");
		boolean success = false;
		Geocoder coder = new Geocoder(activity, Locale.getDefault());
		try {
			List<android.location.Address> addresses = coder.getFromLocationName(address.toString(), 1);
			if (addresses.size() > 0) {
				android.location.Address ad = addresses.get(0);
				if (ad.hasLatitude() && ad.hasLongitude()) {
					address.setLongitude("" + ad.getLongitude());
					address.setLatitude("" + ad.getLatitude());
					userModified = true;
					success = true;
				}
			} else
				Log.e(this.getClass().toString(), "no addresses");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return success;
	}

	/**
	 * Runs the forward geocode and ignores its result. Then it sends a GET with preset header
	 * values to the location endpoint under the nsd_url resource and logs the response code.
	 * Request failures are logged and swallowed, and true is returned regardless; only creating
	 * the URL or opening the connection can throw to the caller.
	 */
	public boolean getCustomLocationData(Activity activity) throws MalformedURLException,
			IOException {
		getLocationFromGoogle(activity);
		Log.d(TAG, "getting custom location");
		URL url;
		HttpURLConnection urlConnection;
		String baseUrl = activity.getApplication().getString(R.string.nsd_url);
		String strURL = baseUrl + "location";
		int responseCode = -1;
		url = new URL(strURL);
		urlConnection = (HttpURLConnection) url.openConnection();
		try {
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(2500);
			urlConnection.setReadTimeout(5000);
			// For GET this sets doOutput to false, so no request body is sent.
			urlConnection.setDoOutput(!(urlConnection
					.getRequestMethod().equals("GET")));
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("APIKey",
					"YOUR_API_KEY");
			urlConnection.setRequestProperty("latitude",
					"33.4483771");
			urlConnection.setRequestProperty("longitude",
					"-112.0740373");
			urlConnection.setRequestProperty(
					"intersection", "StreetInt");
			urlConnection.setRequestProperty("address",
					"N CENTRAL AVE & E WASHINGTON ST");

			responseCode = urlConnection
					.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			// The response body is not read; the stream is only opened and closed.
			urlConnection.getInputStream().close();
		} catch (Exception ex) {
			Log.d(TAG, "ERROR");
			Log.d(TAG, "error " + ex.toString());
			Log.d(TAG, "message " + ex.getMessage());
			Log.d(TAG, "cause: " + ex.getCause());
		}
		// Sits after the try, so the connection is released whether or not the request failed.
		urlConnection.disconnect();
		return true;
	}
	
	/**
	 * Calls the reverse geocoder once. While the user's reverse-geocoder setting reads 0, the call
	 * returned null and attempt is below max, it advances the setting with nextRevGeoCoder and
	 * calls again. With four geocoders max is 3, giving at most four calls.
	 */
	public String getAddressFromWebService (Activity activity, double latitude, double longitude) {
		int attempt = 0;
		String ans = null;
		AppOrderApplication application = (AppOrderApplication) activity.getApplication();
		UserSettings us = application.getSettings(application.getStartupData().getUser());
		int max = UserSettings.REVERSE_GEOCODER.length - 1;
		while (true) {
			ans = getAddressFromWebService_(activity, latitude, longitude);
			if (us.getReverseGeocoder()==0 && ans==null && attempt<max) {
				attempt++;
				Log.i(TAG,"failed: "+attempt);
				us.nextRevGeoCoder();
			}
			else 
				break;
		}
		// Settings are saved only when a retry happened and the limit was not reached, e.g.
		// attempt 1 or 2 when max is 3.
		if (attempt>0 && attempt<max)
			Parser.saveXml(activity, us);
		// When nothing was filled in, the street name becomes unknown so the address still has
		// visible text.
		if (address.blank())
			address.setStreetName("unknown");
		// Null means the last lookup threw; otherwise the possibly partial address text is
		// returned.
		return ans == null ? null : address.toString();
	}

	/**
	 * Makes one reverse-geocode attempt with ReverseGeocoder and uses the first match. Each
	 * non-null field overwrites the matching address field, and the others keep their earlier
	 * values. Returns null only when the lookup throws; an empty result still returns the current
	 * address text.
	 */
	public String getAddressFromWebService_(Activity activity, double latitude,
			double longitude) {
		
		ReverseGeocoder coder = new ReverseGeocoder(activity);
		try {
			List<android.location.Address> addresses = coder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {

				// The feature name is taken as the street number only when it differs from the
				// thoroughfare, so a feature name equal to the street name is not stored twice.
				if (addresses.get(0).getFeatureName() != null
						&& !addresses.get(0).getFeatureName()
								.equals(addresses.get(0).getThoroughfare()))
					address.setStreetNumber(addresses.get(0).getFeatureName());
				if (addresses.get(0).getThoroughfare() != null)
					address.setStreetName(addresses.get(0).getThoroughfare());
				if (addresses.get(0).getLocality() != null)
					address.setCity(addresses.get(0).getLocality());
				if (addresses.get(0).getAdminArea() != null)
					address.setState(addresses.get(0).getAdminArea());
				if (addresses.get(0).getPostalCode() != null)
					address.setZipCode(addresses.get(0).getPostalCode());

			} else
				Log.e(this.getClass().toString(), "no addresses");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			return null;
		}
		Log.i(TAG, address.toString() == null ? "null" : address.toString());
		return address.toString();
	}

	/**
	 * While the address is blank but the application has a location, UPDATING is shown instead of
	 * an empty address.
	 */
	public String getValueText(Activity activity) { 
		AppOrderApplication application = (AppOrderApplication) activity.getApplication();
		if (address.blank())  {
			if (application.getLocation()!=null) 
				return UPDATING;
		}

		return address.toString();
	}

	/**
	 * Clears the inherited state and replaces the address with an empty one.
	 */
	public void reset(Context context) {
		super.reset(context);
		address = new Address();
	}

	/**
	 * Starts one background thread that reverse-geocodes the application's current location and
	 * stores the coordinates and XML in address and value. It then posts the text to the
	 * DetailList handler with tv as msg.obj, so the view is updated from the handler rather than
	 * from this thread. The activity must be a DetailList. With no location nothing is posted and
	 * updating is simply cleared.
	 */
	private void updateAddressTask(final Activity activity, final TextView tv) {
		//TODO use AsyncTask
		if (updating)
			return;
		updating = true;
		new Thread() {

			public void run() {
				AppOrderApplication application = (AppOrderApplication) activity.getApplication();
				android.location.Location location = application.getLocation();

				if (location != null) {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					// The return value is ignored; the lookup fills the address fields in place.
					getAddressFromWebService(activity, lat, lon);
					address.setLatitude("" + lat);
					address.setLongitude("" + lon);
					value = address.toXML();
					final String s = address.toString();
					final Handler handler = ((DetailList) activity).getHandler();
					Message msg = handler.obtainMessage();
					msg.obj = tv;
					msg.getData().putString("text", s);
			  		handler.sendMessage(msg);
				}
				// Cleared on both paths so a later getViews can start another lookup.
				updating = false;
			}
		}.start();
	}

	public List<View> getViews(final AppCompatActivity activity) {
		List<View> views = super.getViews(activity);
		AppOrderApplication application = (AppOrderApplication) activity.getApplication();
		// Only a new report with a blank address triggers the lookup; editing an existing report
		// keeps its stored address.
		if (address.blank() && application.getWorkingReportType().getReport()==null) { //TODO not sure if we should be figuring out address when editing an existing report
			Log.i(TAG, "address was blank");
			// The value TextView of the first view is the one the handler later updates.
			if (views.size() > 0) {
				View view = views.get(0);
				TextView tv = (TextView) view.findViewById(R.id.value);
				updateAddressTask(activity, tv);
			}
		}
		return views;
	}

	public Address getAddress() {
		return address;
	}

	/**
	 * Restores the address from the stored value. Empty values and the literal text null are
	 * ignored and leave the current address as it is.
	 */
	protected void setValue(Map<String, Detail> map, Report report) {
		super.setValue(map, report);
		Log.i(TAG, "setValue w map "+value);
		if (value!=null && !value.trim().equals("") && !value.trim().equals("null")) {
			userModified = true;
			address = Address.factory(value);
		}
	}

	public void setCopyFrom(String copyFrom) {
		this.copyFrom  = copyFrom;		
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The move queued by getValue is applied once and then dropped, so a later onMapReady does
		// not jump back to the stored point.
		mMap = googleMap;
		if (cameraUpdate != null)
			mMap.moveCamera(cameraUpdate);
		cameraUpdate = null;
        // The camera centre, not the geocoded point, becomes the saved coordinates; with no queued
        // move this is wherever the map currently sits.
        LatLng geoPoint = mMap.getCameraPosition().target;
        address.setLatitude(""+geoPoint.latitude);
        address.setLongitude(""+geoPoint.longitude);

        if (copyFrom!=null)
        	address.setCopyFrom(copyFrom);
        value = address.toXML();
        Log.i(TAG,value);

	}

	@Override
	protected int getIcon() {
		return R.drawable.ic_menu_mapmode;
	}

}
