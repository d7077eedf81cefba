/*
 * Lets the user pick a location on a Google map for the current detail and fills in its address.
 * When the detail type refers to another record type, it also downloads those nearby "CopyFrom"
 * records and groups them into map markers or a list. Picking a record opens ViewReport for a
 * result. A result coded "selected" is queued in onActivityResult and handled in onResume, which
 * downloads the full record, stores it on the working report type and finishes. latLng is the
 * shared location that update, the record download and the location service all read. A saved
 * instance state is restored once, by the first update after recreation.
 */
package com.selriria.library.activity.detail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ReportMap;
import com.selriria.library.activity.Settings;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.ActivityResult;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Inflector;
import com.selriria.library.xml.ReportParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own listener: the edit-location dialog calls setLocation, setAddress,
 * setHasPermission and getPhoenixLocationData; the settings alert, location fixes, map readiness,
 * camera idle and the cancelled wait dialog also call back into this activity.
 */
public class SetLocation extends DetailActivity implements EditLocation.EditLocationDialogListener,
        AlertCancelAccept.AlertCancelAcceptListener, LocationListener, OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, Progress.ProgressDialogListener {


    /**
     * Created and shown in onPreExecute of GetPhoenixLocationData and dismissed in its
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Replaced only when doInBackground has parsed a whole reply; when the request or parsing
     * throws, it keeps whatever value it had before.
     */
    PhoenixLocationResponse locationResponse;
    /**
     * Saved in onCreateOptionsMenu; showList, showMap, onBackPressed and the home action read the
     * title of its list item to tell which view is showing.
     */
    Menu menu;
    /**
     * Read from settings in onCreate and only logged; the map type itself comes from
     * getGoogleMapType in setUpMap.
     */
    Integer mapType;

    /**
     * The location being chosen. It is seeded from startup data in onCreate, replaced by the
     * camera target in update and in the Update action, and set from saved state by
     * restoreInstanceState. The address lookup, the record download and the location service all
     * read it.
     */
    LatLng latLng;
    /**
     * Holds the saved camera from restoreInstanceState; showCopyFromRecords applies it once and
     * then nulls it, so later record downloads do not move the camera.
     */
    CameraUpdate cameraUpdate = null;

    // Background thread looking up the address; null while no update is running.
    private Thread addressUpdater = null;

    // Background thread downloading the chosen record; interrupted when its wait dialog is cancelled.
    private Thread recordDownloader = null;

    // Set when the user refuses fine location and Android will not ask again, so onResume stops asking.
    private boolean locationRefused = false;

    // list of records within the selected area from CopyFrom
    Reports reports;

    // Adapter for displaying records as a list.
    private BaseAdapter adapter;

    /**
     * Null until onMapReady delivers the map; every method that touches it must run after that.
     */
    protected GoogleMap mMap;
    /**
     * Set in onMapReady and again in onResume; onPause and setLocation remove this activity from
     * its updates.
     */
    private LocationManager locationManager;

    // for CopyFrom
    private Marker selectedLocation;
    /**
     * Maps each CopyFrom marker to its group of records and is rebuilt by showCopyFromRecords. The
     * selected-location markers from the Update action are not in it, so clicking them opens
     * nothing.
     */
    private HashMap<Marker, List<Report>> markerMap;
    /**
     * Groups of nearby records in the order of reports, built by makeReportGroups; each group
     * becomes one marker.
     */
    List<List<Report>> reportGroups;
    /**
     * The record last opened in ViewReport; its id and counter are used once that activity returns
     * a selection.
     */
    private Report selectedReport;
    /**
     * When non-null, the list shows only this marker's group instead of all reports.
     */
    private List<Report> selectedReports;

    /**
     * Number of marker groups, not records, placed by the last showCopyFromRecords.
     */
    private int qtyCopyFromRecords = 0;

    /**
     * Request code for ViewReport; onActivityResultPostResume acts only on results with this code.
     */
    public static final int SELECT_REPORT = 0;
    private static final int PERMISSION_RESULT_REQUEST_FINE_LOCATION = 1;
    /**
     * Results collected by onActivityResult and handled after onResume, then cleared.
     */
    List<ActivityResult> activityResults = new ArrayList<ActivityResult>();
    /**
     * Non-null means the activity was recreated. update runs on each onResume while it is
     * non-null, and downloadCopyFromRecords clears it after restoring the camera.
     */
    Bundle savedInstanceState = null;

    ArrayAdapter<CharSequence> stateAdapter;

    /**
     * Padding in pixels around the bounds that adjustView zooms to.
     */
    private static final int PADDING = 20;
    /**
     * Bundle key for the camera target stored as [latitude, longitude].
     */
    private static final String CAMERA_TARGET = "CAMERA_TARGET";
    private static final String CAMERA_ZOOM = "CAMERA_ZOOM";

    private static final String TAG = SetLocation.class.toString();

    /**
     * Builds the list adapter, seeds latLng, starts loading the map and wires the address field
     * and list clicks. When the application reports it was killed, it returns after seeding,
     * leaving the map and listeners unset.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
    // Set activity layout
    super.onCreate(savedInstanceState, R.layout.set_location);

    // Adapter for displaying records in a list rather than on a map
    adapter = new BaseAdapter() {

        // Counts the selected group when one is chosen, otherwise all downloaded records; 0 before
        // any download or after a failed one.
        @Override
        public int getCount() {
            if(selectedReports != null) {
                return selectedReports.size();
            }
            return reports == null ? 0 : reports.getReports().size();
        }

        // Reads from the same source as getCount, so positions match the rows shown.
        @Override
        public Object getItem(int position) {
            if(selectedReports != null) {
                return selectedReports.get(position);
            }
            return reports == null ? null : reports.getReports().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Fills a report_row2 row from the record at this position; rows with nothing to show come
        // back unchanged.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // See if we can reuse the previous cell.
                convertView = View.inflate(SetLocation.this, R.layout.report_row2, null);
            }
            // Nothing downloaded yet: the inflated row is returned empty.
            if(reports == null && selectedReports == null) {
                return convertView;
            }
            Report r = (Report) getItem(position);
            if(r == null) {
                return convertView;
            }
            // make sure the thumbnail view is hidden so that the heights are calculated correctly
            ImageView thumbNail = (android.widget.ImageView) convertView.findViewById(R.id.thumbnail);
            thumbNail.setVisibility(View.GONE);
            // The photo is fetched off the UI thread at size 90 and set into the view later, so
            // the thumbnail is shown before its image arrives.
            if(r.hasMainPhoto()) {
                AppOrderApplication aoApplication = (AppOrderApplication) getApplication();
                aoApplication.getDrawableManager().fetchDrawableOnThread( r.getMainPhotoUrl(SetLocation.this, 90), thumbNail);
                thumbNail.setVisibility(View.VISIBLE);
            }

            setText(convertView, R.id.name, r.getCounter());
            setText(convertView, R.id.type, r.getType());
            // The address row is hidden when it repeats the counter, e.g. counter "12 Main St"
            // with address "12 Main St" shows only the name.
            if(r.getAddress() != null && !r.getCounter().equals(r.getAddress())) {
                setText(convertView, R.id.address, r.getAddress());
            } else {
                setText(convertView, R.id.address, null);
            }
            setText(convertView, R.id.detail1, r.getDetail1());
            setText(convertView, R.id.detail2, r.getDetail2());
            setText(convertView, R.id.detail3, r.getDetail3());
            setText(convertView, R.id.detail4, r.getDetail4());

            return convertView;
        }

        // A null text hides the view with INVISIBLE, so the row keeps its space and layout; any
        // other text is shown.
        private void setText(View parent, int id, String text) {
            TextView view = (TextView) parent.findViewById(id);
            if(text == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    };

    // A latitude or longitude of exactly 0 counts as unknown. Startup coordinates are used only
    // when both are non-null; otherwise latLng stays null and onMapReady will not centre on it.
    AppOrderApplication aoApplication = (AppOrderApplication) getApplication();
        if(this.latLng==null || latLng.longitude==0 || latLng.latitude==0){
            if(aoApplication.getStartupData().getLatitude()!=null && aoApplication.getStartupData().getLongitude()!=null){
            this.latLng = new LatLng(aoApplication.getStartupData().getLatitude(), aoApplication.getStartupData().getLongitude());
            }
        }
        Log.d(TAG, "latLon: " + latLng);

    // Everything below needs a live application state; the adapter and latLng above are still set.
    if (aoApplication.wasKilled(this)) {
        return;
    }

    mapType = aoApplication.getSettings().getMapType();
    Log.d(TAG, "onCreate, mapType = " + mapType);

    // The map arrives later through onMapReady; until then mMap is null.
    setUpMapIfNeeded();

    findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editAddr();
        }
    });

    // A click opens the record shown at that row, read from selectedReports when a group is
    // chosen, the same source the adapter uses.
    ListView listView = (ListView) findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedReports != null) {
                selectedReport = selectedReports.get(position);
            } else {
                selectedReport = reports.getReports().get(position);
            }
            viewReport(selectedReport);
        }
    });

        // Kept so onMapReady and onResume can tell a recreation apart and run update to bring the
        // camera and markers back.
        this.savedInstanceState=savedInstanceState;
}

    /**
     * Reads the keys written by onSaveInstanceState, with the target as [latitude, longitude]; a
     * bundle saved before the map was ready has none and restores nothing. The CameraUpdate built
     * here is applied once by showCopyFromRecords.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        //restore camera position
        double[] cameraTarget = savedInstanceState.getDoubleArray(CAMERA_TARGET);
        if (cameraTarget == null) {
            return;
        }
        // Read only when a target was saved, since both keys are written together.
        float cameraZoom = savedInstanceState.getFloat(CAMERA_ZOOM);
        latLng =   new LatLng(cameraTarget[0], cameraTarget[1]);
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, cameraZoom);
        Log.d(TAG, "latLon: " + latLng.latitude + "; " + latLng.longitude );
    }

    /**
     * Stores the current camera so restoreInstanceState can rebuild it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Needs mMap, which exists only after onMapReady; before that no camera is stored. The
        // target is stored as a two-element array.
        if (mMap != null) {
            outState.putDoubleArray(CAMERA_TARGET, new double[] {mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude});
            outState.putFloat(CAMERA_ZOOM, mMap.getCameraPosition().zoom);
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Registers this activity for the map; onMapReady is called later, and calling this again once
     * mMap is set does nothing.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Runs once the map exists. It centres the camera, configures the map through setUpMap, and on
     * a recreation runs update, which onResume could not do without the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        // The best enabled provider's last fix is preferred to latLng because it reflects where
        // the device is now.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Null when no provider is enabled, or none is allowed without location permission.
        String provider = locationManager.getBestProvider(criteria, true);
        Location lastLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
        // Uses the last known fix at zoom 19 if there is one; otherwise centres on latLng, when
        // known, at zoom 17.
        if (lastLocation != null) {
            animateToLocation(lastLocation);
            Log.d(TAG, "onMapReady lastLocation: " + lastLocation.getLatitude() + "," + lastLocation.getLongitude() );
        } else if (latLng != null) {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(latLng, 17);
            mMap.animateCamera(center);
        }
        // Must follow mMap assignment; it registers the camera-idle and info-window listeners.
        setUpMap();
        // After recreation, the update that onResume left for the map.
        if (savedInstanceState != null) {
            update();
        }

    }

    /**
     * Applies the map type from settings and registers the listeners that make camera moves and
     * marker taps drive this activity.
     */
    protected void setUpMap() {

        AppOrderApplication aoApplication = (AppOrderApplication) getApplication();
        mMap.setMapType(aoApplication.getSettings().getGoogleMapType());
        // onCameraIdle runs update after each pan or zoom when update_map_on_camera_idle is true.
        mMap.setOnCameraIdleListener(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // Enable compass
        mMap.getUiSettings().setCompassEnabled(true);

        // Enable all gestures
        mMap.getUiSettings().setAllGesturesEnabled(true);

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.d(TAG, marker.getId());
                // No records have been shown yet, so no marker maps to any group.
                if (markerMap == null) {
                    return;
                }
                // A marker maps to its group of records; one of no group (the selected location)
                // opens nothing. A single record opens directly, and selectedReports is cleared so
                // the list goes back to all records. Several records are shown as a list of just
                // that group.
                selectedReports = markerMap.get(marker);
                if (reports == null || selectedReports == null || selectedReports.size() == 0) {
                    return;
                }
                if (selectedReports.size() == 1) {
                    Report r = selectedReports.get(0);
                    Log.d(TAG, r.getCounter());
                    selectedReport = r;
                    selectedReports = null;
                    viewReport(r);
                } else {
                    showList();
                }
            }
        });

    }

    /**
     * Overwrites latLng with the startup coordinates.
     */
    private void setDefaultLatLng() {
        AppOrderApplication aoApplication = (AppOrderApplication) getApplication();
        this.latLng = new LatLng(aoApplication.getStartupData().getLatitude(),aoApplication.getStartupData().getLongitude());
    }

    /**
     * Boolean.parseBoolean is true only for the text "true" in any case, so any other resource
     * value means updates run only from the Update menu action. The same flag suppresses the
     * updating toast and the zoom to records.
     */
    public Boolean doesUpdateMapOnCameraIdle(){
        return Boolean.parseBoolean(getString(R.string.update_map_on_camera_idle));
    }

    /**
     * Opens the record for viewing and selection; the result returns under SELECT_REPORT and is
     * handled in onActivityResultPostResume.
     */
    private void viewReport(Report report) {
        Intent intent = new Intent(this, ViewReport.class);

        intent.putExtra("reportId", report.getId());
        intent.putExtra("reportTypeId", report.getReportType());
        intent.putExtra("SELECT_REPORT", "true");

        startActivityForResult(intent, SELECT_REPORT);
    }

    /**
     * Order matters: permission request, then super.onResume, then queued results, then the
     * location provider check, then update on recreation.
     */
    @Override
    protected void onResume() {
        //Ask for permission here
        if (!locationRefused && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // locationRefused stops this request on every resume once the user chose not to be
            // asked again.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_RESULT_REQUEST_FINE_LOCATION);
        }


        super.onResume();



        // Runs after super.onResume so results that arrived while paused act on a resumed
        // activity.
        onActivityResultPostResume();

        Log.d(TAG, "onResume, mapType = " + mapType);

        //Code to open location settings if not set up
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Counts as enabled only when the GPS provider is on and fine location is granted;
        // otherwise the alert offers the location settings.
        boolean gps_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )){
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(gps_enabled){
            // Read from the detail and only logged.
            String value = core.getDetail().getValue();
            Log.d(TAG,"value: "+value);

            // Get notified of location change

            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Network-provider updates come at most every 400 ms and 1000 m. Each fix moves the
            // camera through onLocationChanged until setLocation or onPause removes the listener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000.0f, this);
        }else{
            // Request code 1; Accept opens the location source settings through
            // onAcceptAlertCancelAccept, Cancel does nothing, and the alert shows again on the
            // next resume.
            DialogUtility.showAlertCancelAccept(this, "Improve location accuracy", "Turn on GPS and mobile network location", "Settings", 1);
        }



        // After recreation, update() brings the saved camera and the CopyFrom markers back. It
        // needs the map: before onMapReady, onMapReady runs it.
        if(savedInstanceState!=null && mMap!=null) {
            update();
        }
    }

    /**
     * Stops location fixes so the camera is not moved while paused.
     */
    @Override
    protected void onPause() {
        // onResume asks for location updates again.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onPause();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the new menu to the action bar. Items appear in the action bar if
        // present.
        getMenuInflater().inflate(R.menu.set_location, menu);
        core.onCreateOptionsMenu(menu);

        // Save menu to invalidate later when we know if reports exist.
        this.menu = menu;
        return true;
    }

    /**
     * Returning true keeps the panel shown. The List item is visible only with more than one
     * marker group, and invalidateOptionsMenu in showCopyFromRecords brings this check back.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Show the List button only when there is more than one record
        MenuItem listButton = menu.findItem(R.id.list);
        if (listButton != null) {
            listButton.setVisible(qtyCopyFromRecords > 1);
        }
        return true;
    }

    /**
     * Switches to the list. The menu item's title serves as the view flag: "Map" while the list
     * shows, "List" while the map shows.
     */
    private void showList() {
        findViewById(R.id.map_layout).setVisibility(View.GONE);
        findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
        // Refreshes rows for whatever selectedReports or reports now hold.
        adapter.notifyDataSetChanged();
        menu.findItem(R.id.list).setTitle("Map");
    }

    private void showMap() {
        findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.list_layout).setVisibility(View.GONE);
        menu.findItem(R.id.list).setTitle("List");
    }

    /**
     * Handles Update, address editing, map/list toggling, settings and home; anything else goes to
     * core.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        if (selectedItem == R.id.update) {
            // For the working report type with id 1585, Update pins the camera target and calls
            // the location service; for other types it runs the address and record update.
            if(((AppOrderApplication) this.getApplication()).getWorkingReportType().getReportType(this).getId()==1585L){
                latLng = mMap.getCameraPosition().target;
                // Clears every marker, including the CopyFrom markers, before pinning the chosen
                // point.
                mMap.clear();
                selectedLocation = mMap.addMarker(new MarkerOptions().position(latLng)
                        .title( latLng.latitude+ ", "+latLng.longitude).snippet("Selected Location"));

                // A second marker at the same point carries latLng as its tag.
                mMap.addMarker(new MarkerOptions()
                        .title(latLng.latitude+ ", "+latLng.longitude)
                        .position(latLng))
                        .setTag(latLng);
                // Only exceptions thrown while starting the task land here; failures inside the
                // request come back through onPostExecute.
                try {
                    getPhoenixLocationData();
                } catch (Exception e){
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(core.getActivity());
                    builder.setCancelable(true);
                    builder.setMessage("Unable to reach Location Service.  Error received: "+ e.getMessage());
                    AlertDialog alertDialog = builder.create();
                    // show alert
                    alertDialog.show();
                }

            } else {
                update();
            }
            return true;
        } else if (selectedItem == R.id.editAddr) {
            editAddr();
            return true;
        } else if (selectedItem == R.id.list) {
            // The title reads "List" while the map is showing; selectedReports is cleared so the
            // list holds all records.
            if (item.getTitle().equals("List")) {
                // Show the list.
                selectedReports = null;
                showList();
            } else {
                showMap();
            }

            return true;
        } else if (selectedItem == R.id.settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        } else if (selectedItem == android.R.id.home) {
            // If we're showing the map, go back to the form.
            if (menu.findItem(R.id.list).getTitle().equals("List")) {
                finish();
            } else {
                showMap();
            }
            return true;
        }

        return core.onOptionsItemSelected(item);
    }
    /**
     * Same rule as the home action: leave from the map, return to the map from the list.
     */
    @Override
    public void onBackPressed(){
        // If we're showing the map, go back to the form.
        if (menu.findItem(R.id.list).getTitle().equals("List")) {
            finish();
        } else {
            showMap();
        }
    }

    /**
     * The dialog reports back through setLocation, setAddress, setHasPermission and
     * getPhoenixLocationData of this activity.
     */
    private void editAddr() {
        DialogUtility.showEditLocationDialog(this, stateAdapter, core);
    }

    /**
     * Starts one background update of the CopyFrom records and the address for the camera target;
     * needs mMap. The spinner shows until the thread has posted its results.
     */
    private void update() {
        Log.d(TAG, "calling update()");
        // If already in the process of doing an update, don't run concurrent address updates.
        if (addressUpdater != null) {
            return;
        }

            // In this case, the user has panned/zoomed to select a location manually.
            latLng = mMap.getCameraPosition().target;

        // Hidden again by the last runnable the thread posts.
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);

       // The instructions toast appears only when updates are started by the menu, not by every
       // camera stop.
       if(!doesUpdateMapOnCameraIdle()) {
           Toast toast = Toast.makeText(this, String.format("Updating.. \r\n\r\n%s",getResources().getString(R.string.location_instructions)), Toast.LENGTH_SHORT);
           toast.setGravity(Gravity.CENTER, 0, 0);
           toast.show();

       }

        // The record download runs first and may restore a saved camera into latLng, so the
        // address lookup below uses the restored target.
        addressUpdater = new Thread() {
            @Override
            public void run() {
                // See if the detail type has a CopyFrom.
                if (core.getDetail().getDetailType().getRefersTo() != null) {
                    downloadCopyFromRecords();
                }

                com.selriria.library.detail.Location l = (com.selriria.library.detail.Location) core.getDetail();
                // Blocking lookup on this thread with the coordinates of latLng.
                final String newAddress = l.getAddressFromWebService(SetLocation.this, SetLocation.this.latLng.latitude,SetLocation.this.latLng.longitude);

                // Cleared before the UI posts run, so the next update can start while the address
                // is still being set.
                addressUpdater=null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result or "unknown,," opens the edit dialog for manual entry
                        // instead of filling the field.
                        if (newAddress==null || newAddress.trim().equals("unknown,,")) {
                           editAddr();
                        } else {
                            setAddress(newAddress);
                        }
                    }
                });
                // Posted after the address runnable, and posts run in order, so the spinner hides
                // after the address is handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        findViewById(R.id.spinner).setVisibility(View.GONE);

                    }
                });
            }
        };
        addressUpdater.start();
    }

    /**
     * Called from the edit dialog: centres the map at zoom 16 and stops location fixes, so they no
     * longer move the camera until the next onResume.
     */
    @Override
    public void setLocation(LatLng latLng) {
        CameraUpdate center =
            CameraUpdateFactory.newLatLngZoom(latLng, 16);

        mMap.animateCamera(center);

        locationManager.removeUpdates(this);
    }

    /**
     * Sets only the address field shown on screen.
     */
    @Override
    public void setAddress(String address) {
        final TextView addressField = (TextView) findViewById(R.id.address);
        addressField.setText(address);

    }

    /**
     * Writes the flag to the detail named "Permission Granted" under the root detail, logging its
     * type and value before and after.
     */
    @Override
    public void setHasPermission(boolean hasPermission) {
        Log.d(TAG, "setHasPermissionDetailType: "+core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getDetailType().getName());
        Log.d(TAG, "setHasPermissionDetailType: "+core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getDetailType().getValue());
        Log.d(TAG, "setHasPermissionDetailType: "+core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getValue());
        core.getDetail().getRoot().findDetailTypeByName("Permission Granted").setValue(hasPermission);
        Log.d(TAG, "setHasPermissionDetailType: "+core.getDetail().getRoot().findDetailTypeByName("Permission Granted").getValue());
    }

    /**
     * Sends address, latitude, longitude and an empty intersection in that order; doInBackground
     * reads them by position.
     */
    @Override
    public void getPhoenixLocationData() {
        TextView addressField = (TextView) findViewById(R.id.address);
        String addr = addressField.getText().toString();

        new GetPhoenixLocationData().execute(new String[]{addr,
                String.valueOf(this.latLng.latitude),
                String.valueOf(this.latLng.longitude),
                ""});
    }

    /**
     * Each fix animates to zoom 19, overriding manual panning until updates are removed.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location Changed");
        animateToLocation(location);

    }

    /**
     * Calls the location web service off the UI thread. The result string is the service's
     * statusMessage on success or the exception text on failure, and onPostExecute tells the two
     * apart.
     */
    private class GetPhoenixLocationData extends AsyncTask<String, Void, String> {



        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            //Describing a progress dialog here.
            progressDialog = new ProgressDialog(SetLocation.this);
            progressDialog.setMessage("Finding address...");
            // Not cancelable, so it blocks the screen until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String statusMessage = "";
            boolean returnedValidation = false;
            boolean permission = false;
            String returnedAddress = "";

            Log.d(TAG, "getting custom location");
            String address = params[0];
            String lat = params[1];
            String lng = params[2];
            String intersection = params[3];
            HttpURLConnection urlConnection = null;
            try {
                // The base URL comes from the nsd_url string resource with "location" appended.
                String urlStr = getString(R.string.nsd_url) + "location"; // URL to call
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A GET with no body: all inputs go as request headers, and setDoOutput is false
                // for GET.
                urlConnection.setRequestMethod("GET");
                // 2.5 s to connect and 10 s per read; exceeding either throws into the outer
                // catch.
                urlConnection.setConnectTimeout(2500);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(!urlConnection.getRequestMethod().equals("GET"));
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("APIKey","API_KEY_PLACEHOLDER");
                urlConnection.setRequestProperty("latitude",lat);
                urlConnection.setRequestProperty("longitude",lng);
                urlConnection.setRequestProperty("intersection",intersection);
                urlConnection.setRequestProperty("address", address);
                urlConnection.setRequestProperty("postDirection", "N");

                // For an error status getInputStream throws, so the reply is read only after a
                // success status.
                int statusCode = urlConnection.getResponseCode();

                Log.d(TAG,"response code: "+statusCode);
                InputStream in = urlConnection.getInputStream();
                JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
                // Lenient parsing accepts replies that are not strict JSON.
                jsonReader.setLenient(true);
                jsonReader.beginObject();
                // Reads each top-level field. A known name whose value is null matches none of its
                // branches and is skipped, so the default stays.
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    Log.d(TAG, "name: " + name);
                    if (name.equals("statusMessage") && jsonReader.peek() != JsonToken.NULL) {
                        statusMessage = jsonReader.nextString();
                        Log.d(TAG, "name: " + name + "value: " + statusMessage);
                    }else if (name.equals("statusPresent") && jsonReader.peek() != JsonToken.NULL){
                        if(jsonReader.peek()==JsonToken.BOOLEAN){
                            returnedValidation = jsonReader.nextBoolean();
                        }else {
                            returnedValidation = jsonReader.nextString().equalsIgnoreCase("true");
                        }
                        Log.d(TAG, "name: " + name + "value: " + returnedValidation);
                    } else if (name.equals("returnedAddress") && jsonReader.peek() != JsonToken.NULL) {
                        returnedAddress = jsonReader.nextString();

                        // Writes the street into the detail's address at once, on this background
                        // thread, before the rest of the reply is read.
                        updateAddressFromLocationData(returnedAddress);

                        Log.d(TAG, "name: " + name + "value: " + returnedAddress);
                    }else if (name.equals("partyApproval") && jsonReader.peek() != JsonToken.NULL) {
                        String value = jsonReader.nextString();
                        permission = false;
                        if ((value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("na"))){
                            permission = true;
                        }
                        Log.d(TAG, "approval field: " + value);
                        Log.d(TAG, "name: " + name + "value: " + permission);
                    } else if (name.equals("StreetInt")) {
                        String value = jsonReader.nextString();
                        Log.d(TAG, "value: " + value);
                    } else {
                        jsonReader.skipValue();

                    }
                }
                jsonReader.endObject();
                jsonReader.close();

                try {

                    // The constructor only logs and assigns; the catch keeps a failure here from
                    // ending the whole request.
                    locationResponse = new PhoenixLocationResponse(permission, returnedAddress, statusMessage, returnedValidation);


                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: Error instantiating locationResponse", e);
                }

            } catch (Exception e) {
                Log.d(TAG, "ERROR");
                Log.d(TAG, "error " + e.toString());
                Log.d(TAG, "message " + e.getMessage());
                Log.d(TAG, "cause: " + e.getCause());
                // e.g. a timeout returns "java.net.SocketTimeoutException: ...", whose text
                // contains "Exception", so onPostExecute shows the error dialog.
                return e.toString();
            } finally {
                // Also closes the reply when reading it failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            Log.d(TAG, "present: "+returnedValidation);
            return statusMessage;
        }

        /**
         * Runs on the UI thread with the string from doInBackground.
         */
        @Override
        protected void onPostExecute(final String response){
            super.onPostExecute(response);
            Log.d(TAG, "response: "+response);
            progressDialog.dismiss();
            // Set a warning value if no permission
            long detailTypeId = 92352;
            if(locationResponse!=null && !locationResponse.permission) {
                Log.i(TAG, "no permission");
                core.getDetail().getRoot().findDetailTypeById(detailTypeId).setSubmitWarning("Warning, permission required.");

            } else {
                core.getDetail().getRoot().findDetailTypeById(detailTypeId).setSubmitWarning("");
            }

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(core.getActivity());
            builder.setCancelable(true);
            builder.setTitle("Attention");
            // An error dialog appears when no reply was ever parsed or the result is exception
            // text.
            if(locationResponse==null || response.contains("Exception")) {
                final String error = response;
                builder.setMessage("There was an error getting the location data.  Please try again, and contact support if the issue persists.  ");
                // The email offers the error text as HTML so support can see what failed.
                builder.setPositiveButton("Email Support", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String emailBody = String.format("<p>Error Message:</p><p>%s</p>", error);
                        emailBody+= "<p>Please provide additional information here:</p>";
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "developer@vendor.example", "support@client.example"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "LocationService Error "+new Date().toString());
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody, null, null));
                        startActivity(Intent.createChooser(emailIntent, "Send email"));
                    }
                });
                builder.setNegativeButton("dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();




            } else if (locationResponse!=null && locationResponse.statusPresent) {
                final EditLocation.EditLocationDialogListener listener = (EditLocation.EditLocationDialogListener) (core.getActivity());
                listener.setAddress(locationResponse.getReturnedAddress());
                listener.setHasPermission(locationResponse.permission);

                builder.setTitle("Attention");
                builder.setMessage(locationResponse.statusMessage);
                builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = builder.create();
                // show alert
                alertDialog.show();



            }else{
                // Otherwise only the status message is toasted, which may be empty.
                Toast.makeText(core.getActivity(), response, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds the parsed service reply; the outer class reads permission, statusPresent and
     * statusMessage directly.
     */
    public class PhoenixLocationResponse {
        private boolean permission;
        private boolean statusPresent;
        private String returnedAddress;
        private String statusMessage;

        /**
         * Returns just the address, which may be null.
         */
        @Override
        public String toString() {
            return returnedAddress;
        }

        /**
         * Only logs and assigns; none of the listed exceptions is thrown by its body.
         */
        public PhoenixLocationResponse(boolean permission, String returnedAddress, String statusMessage, boolean statusPresent) throws JSONException, NullPointerException {
            Log.d(TAG, "instantiating LocationResponse with values: ");
            Log.d(TAG, "partyApproval: "+permission);
            Log.d(TAG, "returnedAddress: "+returnedAddress);
            Log.d(TAG, "statusMessage: "+statusMessage);
            Log.d(TAG, "statusPresent: "+statusPresent);

            this.permission = permission;
            this.returnedAddress = returnedAddress;
            this.statusMessage = statusMessage;
            this.statusPresent = statusPresent;

        }

        public String getReturnedAddress() {
            return returnedAddress;
        }

        public void setReturnedAddress(String returnedAddress) {
            this.returnedAddress = returnedAddress;
        }

        public boolean getPermission() {
            return permission;
        }

        public void setPermission(boolean permission) {
            this.permission = permission;
        }

        public boolean getStatusPresent() {
            return this.statusPresent;
        }

        public void setStatusPresent(boolean responsePresent) {
            this.statusPresent = responsePresent;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }


    }



    private void showMyLocation() {
    }
    /**
     * Zoom 19 is closer than the 17 used for latLng and the 16 used by setLocation.
     */
    private void animateToLocation(Location location) {
        Log.d(TAG, "Animating to Location");
        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(),
                        location.getLongitude()), 19);
        mMap.animateCamera(center);
    }

    /**
     * Any request code opens the location source settings; in this activity only the GPS alert
     * uses this listener.
     */
    @Override
    public void onAcceptAlertCancelAccept(int requestCode) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Nothing happens; onResume shows the alert again while location is unavailable.
     */
    @Override
    public void onCancelAlertCancelAccept(int requestCode) {

    }

    /**
     * Required by LocationListener; provider changes are picked up on the next onResume.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Runs on the address-updater thread. A saved camera is restored first, so records are fetched
     * around the restored target. savedInstanceState is then cleared so the restore happens only
     * once. The download is handed to the UI thread, where the list reads reports: it is set,
     * grouped and shown there. reports is null when the server could not be reached, and that case
     * shows the connectivity toast.
     */
    private void downloadCopyFromRecords() {
        // Don't refresh candidate points if rotating screen
        Log.i(TAG, "new copyFrom download");
        if(savedInstanceState!=null){
            Log.d(TAG, "Restoring savedInstanceState...");
            restoreInstanceState(savedInstanceState);
            savedInstanceState = null;
        }


         // The record type to fetch, named by the detail type.
         String copyFromType = core.getDetail().getDetailType().getRefersTo();

             // Blocking download of records around latLng, on the updater thread.
             final Reports downloaded = new ReportParser().getRecordsFromServer(this, copyFromType, latLng);


        // reports is written on the UI thread because the adapter reads it there.
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reports = downloaded;
                    adapter.notifyDataSetChanged();
                    // If no request came back due to a connectivity issue, let them know.
                    if (reports == null) {
                        Toast.makeText(SetLocation.this, "No connectivity", Toast.LENGTH_SHORT).show();
                    } else {
                        makeReportGroups();
                        showCopyFromRecords();
                    }
                }
            });

    }

    /**
     * Groups records in order, comparing each only with the first record of the current group, so
     * groups never merge. E.g. A, then B close to A, then C far away, then D close to A gives [A,
     * B], [C], [D]. Records at latitude or longitude 0 are skipped, and unparsable coordinates are
     * logged and skipped.
     */
    private void makeReportGroups() {

        // Records that are really close to the first one of the current group join that group.
        reportGroups = new ArrayList<>();
        List<Report> reportGroup = null;
        for (Report report : reports.getReports()) {
            try {
                Double reportLatitude = Double.parseDouble(report.getLatitude());
                Double reportLongitude = Double.parseDouble(report.getLongitude());
                if (reportLatitude == 0 || reportLongitude == 0) {
                    continue;
                }
                if (reportGroup == null) {
                    reportGroup = new ArrayList<>();
                    reportGroup.add(report);
                    reportGroups.add(reportGroup);
                } else if (!reallyClose(report, reportGroup.get(0))) {
                    reportGroup = new ArrayList<>();
                    reportGroup.add(report);
                    reportGroups.add(reportGroup);
                } else {
                    reportGroup.add(report);
                }
            } catch (Exception e) {
                // keep on moving!
                Log.e(TAG, String.format("%s has bad coordinates", report.getCounter()));
            }
        }
    }

    /**
     * Both differences must be strictly under 0.00004 degrees, e.g. a latitude difference of
     * 0.00003 with a longitude difference of 0.00005 gives false. Throws when a coordinate cannot
     * be parsed.
     */
    private boolean reallyClose(Report rec1, Report rec2) {
        Double maxDiff = .00004;
        Double lat1 = Double.parseDouble(rec1.getLatitude());
        Double lng1 = Double.parseDouble(rec1.getLongitude());
        Double lat2 = Double.parseDouble(rec2.getLatitude());
        Double lng2 = Double.parseDouble(rec2.getLongitude());
        Double latDiff = Math.abs(lat1 - lat2);
        Double lngDiff = Math.abs(lng1 - lng2);
        return ((latDiff < maxDiff) && (lngDiff < maxDiff) );
    }

    /**
     * Clears the map and places one marker per group at its first record. It counts how many
     * groups fall in the visible region, then picks the camera: the saved camera first, otherwise
     * a zoom to all groups when none is visible.
     */
    private void showCopyFromRecords() {
        mMap.clear();
        markerMap = new HashMap<>();

        // Counts groups, not records; more than one group shows the List menu item.
        qtyCopyFromRecords = 0;
        LatLngBounds currentBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int inBounds = 0;
        for (List<Report> reportList : reportGroups) {
            Report firstReport = reportList.get(0);
            Double lat = Double.parseDouble(firstReport.getLatitude());
            Double lng = Double.parseDouble(firstReport.getLongitude());
            LatLng ll = new LatLng(lat, lng);
            // Checked against the region visible before any camera move, to decide whether the
            // view must change.
            if (currentBounds.contains(ll)) {
                inBounds++;
            }
            BitmapDescriptor markerIcon = ReportMap.scaledBitmapDescriptor(this, getResources().getDrawable(R.drawable.grn_pushpin));

            // A group of several records is titled with its size and the plural record name
            String markerTitle = firstReport.getAddress();
            if (reportList.size() > 1) {
                String reportName = ((AppOrderApplication) getApplication()).getReportType(firstReport.getReportType(), this).getReportName();
                String pluralName = Inflector.getInstance().pluralize(reportName);
                markerTitle = String.format("%d %s", reportList.size(), pluralName);
            }
            Marker marker = mMap.addMarker(
                    new MarkerOptions()
                            .position(ll)
                            .icon(markerIcon)
                            .title(markerTitle));
            // Lets the info-window handler find the records behind a tapped marker.
            markerMap.put(marker, reportList);
            bounds.include(ll);
            qtyCopyFromRecords++;
        }

        // The restored camera wins over zooming to the records, and is used only once.
        if (cameraUpdate !=null){
            mMap.moveCamera(cameraUpdate);
            cameraUpdate=null;
        } else if (qtyCopyFromRecords > 0 && inBounds == 0) {
            // With camera-idle updates on, moving the camera here would start another update, so
            // the view is left as it is.
            if(!doesUpdateMapOnCameraIdle()) {
            adjustView(bounds);
            }
        }


        // Makes onPreparePanel run again so the List item appears.
        if (qtyCopyFromRecords > 1) {
            invalidateOptionsMenu();
        }
    }

    /*
    * Zooms to show the bounds if necessary.
    * */
    private void adjustView(LatLngBounds.Builder bounds) {


        // Valid because it is called only after at least one point was included.
        final LatLngBounds bnds = bounds.build();
        // newLatLngBounds throws before the map has been laid out; the catch then waits for the
        // first camera change, moves once and removes its own listener.
        try {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bnds, PADDING));
        } catch (Exception e) {
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    // Move camera.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bnds, PADDING));
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
    }



    /**
     * Shows a cancelable wait dialog, downloads the full record, then stores it as the CopyFrom
     * report and finishes. On a connectivity failure it stays with a toast. Cancelling the dialog
     * interrupts the download, which then drops the record.
     */
    public void downloadCopyFromRecord(final String id, String name) {
        // Cancelling this dialog reaches onCancelProgressDialog, which interrupts
        // recordDownloader.
        DialogUtility.showAlertCancel(this, String.format("Getting '%s'...", name));

        recordDownloader = new Thread() {
            @Override
            public void run() {
                String reportType = core.getDetail().getDetailType().getRefersTo();
                String detailType = core.getDetail().getDetailType().getId().toString();
                // Blocking download on this thread; interruption is checked only after it returns.
                final Report fullReport = new ReportParser().getCopyFromRecordFromServer(SetLocation.this, reportType, detailType, id);

                // See if the user cancelled.
                if (isInterrupted()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is hidden whether the download succeeded or not.
                        DialogUtility.hideAlertCancel(SetLocation.this);
                    }
                });
                if (fullReport == null) {
                    // Connectivity issue
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SetLocation.this, "Connectivity issue.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Set the CopyFrom info on the detail
                    AppOrderApplication aoApplication = (AppOrderApplication) getApplication();

                    com.selriria.library.detail.Location location = (com.selriria.library.detail.Location) core.getDetail();

                    // Uses selectedReport's id, which matches id when this is started from
                    // onActivityResultPostResume.
                    location.setCopyFrom(selectedReport.getId());

                    // Hand the downloaded CopyFrom record to the working report type.
                    aoApplication.getWorkingReportType().setCopyFromReport(fullReport);

                    // Returns to the form once the CopyFrom record is stored.
                    finish();
                }
            }
        };
        recordDownloader.start();
    }

    /**
     * Interrupts the download, whose thread then returns without storing the record.
     */
    @Override
    public void onCancelProgressDialog(int id) {
        // The wait dialog of downloadCopyFromRecord was cancelled.
        if (recordDownloader != null) {
            recordDownloader.interrupt();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Note that onActivityResult seems to get called before onResume. Thus we'll read this in
        // onResume() or it wil get discarded before we're ready to act on it.
        activityResults.add(new ActivityResult(requestCode, resultCode, data));
    }

    /**
     * Called from onResume after super.onResume; a result that arrived while paused is acted on
     * here, when the activity can start threads and dialogs.
     */
    public void onActivityResultPostResume(){
        // perform activity results that happened whilst paused here
        for (ActivityResult activityResult : activityResults){
            // Uses selectedReport, set when the record was opened, because the result itself
            // carries no id.
            if (activityResult.resultCode == RESULT_OK && activityResult.requestCode == SELECT_REPORT) {
                // Only a result whose "code" extra is "selected" starts the download.
                if("selected".equals(activityResult.data.getStringExtra("code"))){
                downloadCopyFromRecord(selectedReport.getId(),selectedReport.getCounter());
        }
            }
        }
        // Each result is acted on once.
        activityResults.clear();

    }
    /**
     * On denial, shouldShowRequestPermissionRationale is false once the user chose not to be asked
     * again. That sets locationRefused, which stops the requests here and in onResume. While it is
     * true, the request is repeated at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RESULT_REQUEST_FINE_LOCATION: {
                // An empty result array asks nothing further; a denial asks again while Android
                // still shows the request (not after the user chose not to be asked again).
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        locationRefused = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                        if (!locationRefused) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSION_RESULT_REQUEST_FINE_LOCATION);
                        }
                    }
                }
            }
        }
    }
    /**
     * Fires after each pan or zoom settles; update returns early while another update is running.
     */
    @Override
    public void onCameraIdle() {
        if(doesUpdateMapOnCameraIdle()) {
        SetLocation.this.update();
        }
    }

    /**
     * Runs on the task's background thread. It sets the street of the detail's address to the
     * service's returned address; a null address leaves it unchanged.
     */
    private void updateAddressFromLocationData(String returnAddress) {

        if (returnAddress==null){
            return;
        }

        Address address = ((com.selriria.library.detail.Location) core.getDetail()).getAddress();
        Log.d(TAG,"setting address: "+ returnAddress);
        address.setStreet(returnAddress);
        Log.d(TAG,"set address: "+ address.toString());

    }

}
