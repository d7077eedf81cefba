/*
 * Walks the location details of a citizen's report through ReportEdit and its SetLocation,
 * SetCoordinates and Settings screens under Robolectric, with the local server answering lookups.
 * NoGeocoder replaces Android's Geocoder so every lookup fails with an IOException, optionally
 * held back by a latch, which leaves address text to the server's answer. newReport opens a report
 * form through Home's Report tab. open clicks a detail row's right-hand view, records the intent
 * the form started and builds that screen from it, and back feeds the screen's result into the
 * form under that recorded intent, so each back follows the open that set it. fix starts
 * LocationService and then simulates a GPS fix.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.*;

import android.app.Activity;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.support.v7.app.*;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.AppOrder.R;
import com.selriria.library.*;
import com.selriria.library.activity.*;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.*;
import com.selriria.library.xml.*;
import com.selriria.palomadelsol.activity.Home;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.concurrent.CountDownLatch;

/** Location and coordinates details as a citizen uses them, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.NoGeocoder.class)
public class LocationTest {

	/** No geocoding service: Android's geocoder fails (once slow counts down). */
	@Implements(Geocoder.class)
	public static class NoGeocoder {
		/**
		 * A count of 0 lets every lookup through at once; a test that swaps in a latch of 1 holds
		 * each lookup until it counts down.
		 */
		static CountDownLatch slow = new CountDownLatch(0);

		@Implementation
		protected static boolean isPresent() { return false; }

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws Exception {
			slow.await();
			// Each lookup fails after the latch opens, so an address can only come from the
			// server.
			throw new IOException("Service not Available");
		}
	}

	private AppOrderApplication app;
	private UserProfile up;
	private ActivityController<ReportEdit> form;
	private Intent started;

	@Before
	public void signIn() throws Exception {
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		// Location is granted before signing in; aRefusedLocationIsAskedForOnce denies it again
		// for its own case.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		up = TestHost.signIn(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** LocationService gets a fix from the location manager. */
	private void fix(double lat, double lon) {
		// The service is created and started before the fix is simulated, so it is listening when
		// the location arrives.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		// Idling delivers the simulated location on the main looper.
		idle();
	}

	/** Home, Report tab, Report: a new report's form. */
	private void newReport() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ActionBar bar = home.getSupportActionBar();
		// Index 5 is the tab that holds the Report button.
		bar.selectTab(bar.getTabAt(5));
		idle();
		home.findViewById(com.selriria.palomadelsol.R.id.report).performClick();
		// The form is built from the intent Home started, as the user's tap would open it.
		form = Robolectric.buildActivity(ReportEdit.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	private static View find(View v, Predicate<View> p) {
		// Depth first: when v itself matches, the loop does not run and v is returned; otherwise
		// the first match among its descendants wins, and null means none.
		for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View t = find(((ViewGroup) v).getChildAt(i), p);
			if (t != null) return t;
		}
		return p.test(v) ? v : null;
	}

	private View row(String name) {
		// The name label's grandparent is taken as the row that also holds the value view.
		return (View) find(form.get().findViewById(R.id.listDetail), v -> v.getId() == R.id.name && ((TextView) v).getText().toString().equals(name)).getParent().getParent();
	}

	private String text(String name) {
		return ((TextView) row(name).findViewById(R.id.value)).getText().toString();
	}

	private <T extends Activity> ActivityController<T> open(String name, Class<T> screen) {
		((View) row(name).getParent()).findViewById(android.support.v4.R.id.right).performClick();
		// The form is paused as it would be when another screen opens over it.
		form.pause();
		// Kept in a field so back can answer the form under the same request.
		started = shadowOf(form.get()).getNextStartedActivity();
		// A copy of the intent, so the recorded one given to back is not changed by the new
		// screen.
		ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(started)).setup();
		idle();
		return c;
	}

	private void back(ActivityController<?> screen) {
		screen.pause();
		idle();
		// The screen's result code and intent are handed back by hand, because Robolectric does
		// not deliver results between activities.
		shadowOf(form.get()).receiveResult(started, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		form.resume();
		idle();
	}

	private static void click(SetLocation s, int id) {
		// Items are looked up on the screen's own menu field and passed to its handler, as a tap
		// on them would.
		s.onOptionsItemSelected(s.menu.findItem(id));
	}

	private static String dialog() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private DetailTypeWrapper detail(long id) {
		return app.getWorkingReportType().getDetails().findDetailTypeById(id);
	}

	private static EditText field(View v) {
		return (EditText) find(v, x -> x instanceof EditText);
	}

	private static String get(String path) throws Exception {
		// Requests go to the server on localhost:8080; the answer is trimmed before it is compared
		// or parsed.
		return Utilities.readUrl("http://localhost:8080/" + path).trim();
	}

	@Test
	public void newReportFillsTheLocationAndUpdateTakesTheMapCentre() throws Exception {
		fix(32.2226, -110.9747);
		// A latch of 1 holds the geocoder, so the form shows "Updating..." before any address
		// arrives.
		NoGeocoder.slow = new CountDownLatch(1);
		newReport();
		assertEquals("Updating...", text("Location"));
		NoGeocoder.slow.countDown();
		// Android's geocoder fails, the server's answers
		TestHost.await(() -> text("Location").equals("100 Plaza Mayor, Paloma del Sol, AZ 85701"));
		assertTrue(detail(1020).getValue().contains("<latitude>32.2226</latitude>"));

		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation s = c.get();
		// The map centres on the fix the form started with.
		assertEquals(new LatLng(32.2226, -110.9747), s.mMap.getCameraPosition().target);
		// Moving the camera and pressing update takes the map centre as the new location.
		s.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.2208, -110.9721), 17));
		click(s, R.id.update);
		TestHost.await(() -> ((TextView) s.findViewById(R.id.address)).getText().toString().startsWith("45 Calle Luna"));
		back(c);
		assertEquals("45 Calle Luna, Paloma del Sol, AZ 85701", text("Location"));
		// The detail's address XML now holds the map centre's latitude.
		assertTrue(detail(1020).getValue().contains("<latitude>32.2208</latitude>"));
	}

	@Test
	public void blankStopsSubmitAndAnUnknownAddressIsTyped() throws Exception {
		newReport();
		field(row("Subject")).setText("Light");
		// Filling the other required details leaves the location as the only blank, which the
		// submit below reports.
		detail(1014).setValue("Pothole");
		// One second of idling lets the field change settle before submit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		form.get().onOptionsItemSelected(new RoboMenuItem(R.id.submit));
		// The message combines the required notice with the location detail's instructions.
		assertEquals("Address required.\r\n\r\n" + com.selriria.library.detail.Location.INSTRUCTIONS, dialog());

		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation s = c.get();
		// > 1 km from known places; Town Hall on screen.
		s.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.24, -110.9747), 13));
		click(s, R.id.update);
		// Waits for a dialog that contains an edit field, where the unknown address is typed.
		TestHost.await(() -> field(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		field(edit.getWindow().getDecorView()).setText("12 Main St");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		back(c);
		// Only a street is known, so the text shows it followed by the two empty parts.
		assertEquals("12 Main St,,", text("Location"));
		// The typed text is stored as the street, followed by the map centre's latitude.
		assertTrue(detail(1020).getValue().contains("<street>12 Main St</street><latitude>32.24</latitude>"));
	}

	@Test
	public void nearbyRecordsAreGroupedAndOneIsCopied() throws Exception {
		// A landmark by the Town Hall, deleted at the end
		String xml = "<Report><Detail detailType=\"2003\"><![CDATA[<address>"
				+ "<latitude>32.22261</latitude><longitude>-110.97471</longitude></address>]]></Detail></Report>";
		// The landmark is uploaded straight to the server as report type 200; removing "success:"
		// from the answer leaves the new record's id, which the finally block deletes.
		String annex = get("report/wsUpload?reportTypeId=200&userId=" + up.getId() + "&pwd=" + up.getPassWord() + "&xml=" + Utilities.encode(xml)).replace("success:", "");
		try {
			newReport();
			ActivityController<SetLocation> c = open("Location", SetLocation.class);
			SetLocation s = c.get();
			click(s, R.id.update);
			// Four markers are expected; the first groups the new landmark with Town Hall, which
			// lie a few metres apart.
			TestHost.await(() -> s.mMap.getMarkers().size() == 4);
			assertEquals("2 Landmarks", s.mMap.getMarkers().get(0).getTitle());
			assertTrue(s.menu.findItem(R.id.list).isVisible());
			click(s, R.id.list);
			ListView list = (ListView) s.findViewById(R.id.list);
			assertEquals(5, list.getAdapter().getCount());
			// Position 2 in the list is the Central Library record, which is opened for selection.
			shadowOf(list).performItemClick(2);
			Intent view = shadowOf(s).getNextStartedActivity();
			// The record view is opened with SELECT_REPORT "true", so it offers selecting.
			assertEquals("true", view.getStringExtra("SELECT_REPORT"));
			c.pause();
			ViewReport v = Robolectric.buildActivity(ViewReport.class, view).setup().get();
			TestHost.await(() -> "Central Library".equals(v.getTitle().toString()));
			v.onOptionsItemSelected(new RoboMenuItem(R.id.view_report_select));
			// The view's result is fed back to SetLocation, which then finishes with the copied
			// location.
			shadowOf(s).receiveResult(view, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
			c.resume();
			TestHost.await(() -> s.isFinishing());
			back(c);
			assertEquals("45 Calle Luna, Paloma del Sol, AZ 85701", text("Location"));
			// The location keeps the library's coordinates and a copyFrom element naming the
			// record it was copied from.
			assertTrue(detail(1020).getValue().endsWith("<latitude>32.2208</latitude><longitude>-110.9721</longitude><copyFrom>2</copyFrom></address>"));
		} finally {
			get("ws/deleteReport?reportId=" + annex + "&uid=" + up.getId() + "&pwd=" + up.getPassWord());
		}
	}

	/** Report type 1585: a location detail (with these extra fields) and a "Permission Granted" detail. */
	private void type1585(String location) throws Exception {
		// A report type file is written into the files directory and read back, so the form uses
		// this type instead of one from the server.
		Utilities.writeStringToFile(new File(app.getFilesDir(), "reportType-1585.xml"), "<reportType><id>1585</id><type>report</type>"
				+ "<detailType><id>15850</id><name>Way</name><type>outline</type>"
				+ "<detailType><id>15851</id><name>Location</name><type>location</type>" + location + "<required>false</required><phone>true</phone></detailType>"
				+ "<detailType><id>92352</id><name>Permission Granted</name><type>boolean</type></detailType></detailType></reportType>");
		app.setReportType(new ReportTypeParser().getReportTypeFromDisk(app, "1585"));
	}

	@Test
	public void type1585AsksTheLocationService() throws Exception {
		type1585("");
		fix(32.2226, -110.9747);
		newReport();
		// The form's location comes from the fix's server address, since the geocoder fails.
		TestHost.await(() -> text("Location").startsWith("100 Plaza Mayor"));
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation s = c.get();
		click(s, R.id.update);
		// The location service's answer is shown in a dialog; the address view below shows it in
		// upper case.
		TestHost.await(() -> dialog().equals("The location is inside the Paloma del Sol service area."));
		assertEquals("100 PLAZA MAYOR, PALOMA DEL SOL, AZ 85701", ((TextView) s.findViewById(R.id.address)).getText().toString());
		DetailTypeWrapper permission = detail(92352);
		// A point inside the service area sets the permission detail to "YES" and leaves the
		// report root without a submit warning.
		assertEquals("YES", permission.getValue());
		assertFalse(permission.getRoot().hasSubmitWarning());

		// 32.40 lies about 19.7 km north of the fix, outside the service area.
		s.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.40, -110.9747), 17));
		click(s, R.id.update);
		// Leaving the area sets a submit warning on the permission detail's root.
		TestHost.await(() -> permission.getRoot().hasSubmitWarning());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("19.7 km from Paloma del Sol, outside its service area."));
		back(c);
		// Returning to the form shows a toast that permission is required.
		assertEquals("Warning, permission required.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapTypeFromSettingsAndCoordinates() throws Exception {
		newReport();
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		click(c.get(), R.id.settings);
		c.pause();
		ActivityController<Settings> sc = Robolectric.buildActivity(Settings.class, shadowOf(c.get()).getNextStartedActivity()).setup();
		((Spinner) sc.get().findViewById(R.id.settings_map_type)).setSelection(1);
		idle();
		sc.pause();
		// SetLocation is resumed after Settings closes, before back returns it to the form.
		c.resume();
		back(c);
		// A new SetLocation reads the saved map type.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, open("Location", SetLocation.class).get().mMap.getMapType());

		ActivityController<SetCoordinates> k = open("Coordinates", SetCoordinates.class);
		((EditText) k.get().findViewById(R.id.latitude)).setText("32.2226");
		((EditText) k.get().findViewById(R.id.longitude)).setText("-110.9747");
		back(k);
		// The coordinates detail shows the typed latitude and longitude joined by a comma.
		assertEquals("32.2226,-110.9747", text("Coordinates"));
		// The review row of detail 1021 opens a geo URI with those coordinates.
		detail(1021).getReview(form.get()).get(0).findViewById(R.id.button).performClick();
		assertEquals("geo:0,0?q=32.2226,-110.9747", shadowOf(form.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void aStoredPlaceIsCentredAndKept() throws Exception {
		newReport();
		// A value set before opening is used to centre the map.
		detail(1020).setValue("<address><streetName>Calle Luna</streetName><latitude>32.2208</latitude><longitude>-110.9721</longitude></address>");
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		assertEquals(new LatLng(32.2208, -110.9721), c.get().mMap.getCameraPosition().target);
		back(c);
		// Returning without an update keeps the stored coordinates.
		assertTrue(detail(1020).getValue().contains("<latitude>32.2208</latitude><longitude>-110.9721</longitude>"));
	}

	@Test
	public void type1585ScreenRecreatedBeforeItsMapAndItsOwnMarkerTapped() throws Exception {
		type1585("<refersTo>200</refersTo>");
		newReport();
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation first = c.get();
		LatLng library = new LatLng(32.2208, -110.9721);
		first.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(library, 15));
		// Recreating the screen runs its resume before the map is ready.
		c.recreate(); // resumed before its map
		// The first instance is no longer registered for location updates after it is recreated.
		assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(first));
		// The new instance restores the camera position set before recreating.
		TestHost.await(() -> c.get().mMap != null && library.equals(c.get().mMap.getCameraPosition().target));
		android.os.Bundle saved = new android.os.Bundle();
		// A second instance saves its state after pausing before its map is ready; the next one is
		// built from that saved bundle.
		Robolectric.buildActivity(SetLocation.class, started).create().start().resume().pause().saveInstanceState(saved); // left before its map
		SetLocation s = Robolectric.buildActivity(SetLocation.class, started).setup(saved).get();
		TestHost.await(() -> s.mMap != null && s.mMap.getMarkers().size() > 1);
		click(s, R.id.update);
		// Tapping the info window of the selected location's marker starts no screen.
		s.mMap.performInfoWindowClick(s.mMap.getMarkers().get(0)); // the selected location's marker
		assertNull(shadowOf(s).getNextStartedActivity());
		TestHost.await(() -> !s.progressDialog.isShowing());
	}

	@Test
	public void noStartupPositionThenNoServer() throws Exception {
		// Clearing the startup position leaves the map without a start point.
		app.getStartupData().setLatitude(null);
		newReport();
		SetLocation s = open("Location", SetLocation.class).get();
		TestHost.stop();
		click(s, R.id.update);
		// With the server stopped, update shows a "No connectivity" toast.
		TestHost.await(() -> "No connectivity".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRefusedLocationIsAskedForOnce() throws Exception {
		shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
		newReport();
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
		// The request is denied.
		c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
		c.pause().resume();
		// Pausing and resuming does not ask again; the last request is the same object as before.
		assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
	}

	@Test
	public void aCancelledRecordIsNeitherCopiedNorFetchedAgain() throws Exception {
		newReport();
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation s = c.get();
		click(s, R.id.update);
		TestHost.await(() -> s.mMap.getMarkers().size() > 1);
		click(s, R.id.list);
		ListView list = (ListView) s.findViewById(R.id.list);
		// a row reused for a record with no address shows none
		View row = list.getAdapter().getView(0, null, list);
		((com.selriria.library.domain.Report) list.getAdapter().getItem(1)).setAddress(null);
		// The address view of a reused row is not visible when its record has no address.
		assertNotEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.address).getVisibility());
		shadowOf(list).performItemClick(1);
		c.pause();
		// The record is reported as selected, as its view would answer.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("code", "selected"));
		TestHost.stop();
		// Once the server is stopped, a plain socket on port 8080 accepts the record download and
		// holds it, so Cancel can be pressed while it is running.
		try (java.net.ServerSocket slow = new java.net.ServerSocket(8080)) { // a slow server: Cancel during the download
			slow.setSoTimeout(15000);
			c.resume();
			java.net.Socket download = slow.accept();
			((android.support.v4.app.DialogFragment) s.getSupportFragmentManager().findFragmentByTag("alertCancel")).getDialog().cancel();
			idle();
			// The request is read before a minimal record answer is written, so the download's
			// thread sees a normal reply after the cancel.
			download.getInputStream().read(new byte[8192]);
			download.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<report><id>2</id></report>".getBytes());
			download.close();
		}
		Thread.sleep(1000); // the download's thread ends
		idle();
		// The late answer does not finish SetLocation, so the record is not copied.
		assertFalse(s.isFinishing());
		c.pause().resume();
		// After pausing and resuming, the cancel dialog is not shown again, so the record is not
		// fetched again.
		assertNull(s.getSupportFragmentManager().findFragmentByTag("alertCancel"));
	}
}
