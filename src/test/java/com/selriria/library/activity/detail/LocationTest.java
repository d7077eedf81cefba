package com.selriria.library.activity.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.Downloader;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.palomadelsol.activity.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import android.widget.ListView;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.utility.Utilities;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.xml.ReportTypeParser;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The location and coordinates details as a citizen uses them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.NoGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {

	/** A device without a geocoding service: Android's geocoder fails there. */
	@Implements(Geocoder.class)
	public static class NoGeocoder {
		static CountDownLatch slow = new CountDownLatch(0);

		@Implementation
		protected static boolean isPresent() {
			return false;
		}

		@Implementation
		protected List<android.location.Address> getFromLocation(double lat, double lon, int max) throws Exception {
			slow.await();
			throw new IOException("Service not Available");
		}
	}

	private AppOrderApplication app;
	private ActivityController<ReportEdit> form;
	private Intent started;
	private UserProfile up;

	@Before
	public void signIn() throws Exception {
		TestHost.server();
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE");
		up = new StartupDataParser().createUnRegisteredUser(app, "gcm");
		app.setStartupData(new StartupDataParser().getUserStartupDataFromServer(app, up.getId()));
		new Downloader(app).configure(new SyncDataParser().fromServer(app, up.getId()));
		app.setReportType();
	}

	/** LocationService gets a fix from the location manager. */
	private void fix(double lat, double lon) {
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home's Report tab, then Report: the new report's form. */
	private void newReport() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ActionBar bar = home.getSupportActionBar();
		bar.selectTab(bar.getTabAt(bar.getTabCount() - 2));
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(com.selriria.palomadelsol.R.id.report).performClick();
		form = Robolectric.buildActivity(ReportEdit.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	private static TextView row(View v, String name) {
		if (v.getId() == R.id.name && ((TextView) v).getText().toString().equals(name)) {
			return (TextView) ((View) v.getParent().getParent()).findViewById(R.id.value);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = row(((ViewGroup) v).getChildAt(i), name);
			if (t != null) return t;
		}
		return null;
	}

	private TextView row(String name) {
		return row(form.get().findViewById(R.id.listDetail), name);
	}

	/** Taps a row of the form and opens the screen it starts. */
	private <T extends Activity> ActivityController<T> open(String name, Class<T> screen) throws Exception {
		((View) row(name).getParent().getParent()).findViewById(android.support.v4.R.id.right).performClick();
		form.pause();
		started = shadowOf(form.get()).getNextStartedActivity();
		ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(started)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The screen finishes and the form comes back. */
	private void back(ActivityController<?> screen) {
		screen.pause();
		shadowOf(form.get()).receiveResult(started, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		form.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void update(SetLocation s) {
		s.onOptionsItemSelected(s.menu.findItem(R.id.update));
	}

	@Test
	public void newReportFillsTheLocationAndSetLocationUpdatesIt() throws Exception {
		fix(32.2226, -110.9747);
		assertEquals(32.2226, app.getLocation().getLatitude(), 1e-9);
		NoGeocoder.slow = new CountDownLatch(1);
		newReport();
		final Location location = (Location) app.getWorkingReportType().getDetails().findDetailTypeById(1020L);
		assertEquals("Updating...", row("Location").getText().toString());
		NoGeocoder.slow.countDown();
		// Android's geocoder fails, so the next one (the server) answers.
		TestHost.await(() -> row("Location").getText().toString().startsWith("100 Plaza Mayor"));
		assertEquals("100 Plaza Mayor, Paloma del Sol, AZ 85701", row("Location").getText().toString());
		assertTrue(location.getValue().contains("<latitude>32.2226</latitude>"));
		assertEquals(2, app.getSettings().getCurrentReverseGeocoder());

		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		final SetLocation s = c.get();
		assertEquals(new LatLng(32.2226, -110.9747), s.mMap.getCameraPosition().target);
		s.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.2208, -110.9721), 17));
		update(s);
		final TextView address = (TextView) s.findViewById(R.id.address);
		TestHost.await(() -> address.getText().toString().startsWith("45 Calle Luna"));
		render(s, "target/screens/SetLocation.png");
		back(c);
		assertEquals("45 Calle Luna, Paloma del Sol, AZ 85701", row("Location").getText().toString());
		assertTrue(location.getValue().contains("<latitude>32.2208</latitude>"));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View v, Class<T> c) {
		if (c.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = first(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void blankLocationStopsSubmitAndAnAddressNotFoundIsTyped() throws Exception {
		newReport();
		first((View) row("Subject").getParent(), EditText.class).setText("Broken light");
		app.getWorkingReportType().getDetails().findDetailTypeById(1014L).setValue("Pothole");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		form.get().onOptionsItemSelected(new RoboMenuItem(R.id.submit));
		assertEquals("Address required.\r\n\r\n" + Location.INSTRUCTIONS, dialogText());

		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation s = c.get();
		s.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.24, -110.9747), 13));
		update(s);
		TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		first(edit.getWindow().getDecorView(), EditText.class).setText("12 Main St");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12 Main St,,", ((TextView) s.findViewById(R.id.address)).getText().toString());
		back(c);
		assertEquals("12 Main St,,", row("Location").getText().toString());
		String value = app.getWorkingReportType().getDetails().findDetailTypeById(1020L).getValue();
		assertTrue(value, value.contains("<street>12 Main St</street>") && value.contains("<latitude>32.24</latitude>"));
	}

	private static String get(String path) throws Exception {
		return Utilities.readUrl("http://localhost:8080/" + path).trim();
	}

	@Test
	public void nearbyRecordsAreGroupedAndTheChosenOneIsCopied() throws Exception {
		// A second landmark beside the Town Hall, removed at the end.
		String xml = "<Report reportTypeId=\"200\"><Detail detailType=\"2001\">Annex</Detail><Detail detailType=\"2003\"><![CDATA[<address><street>1 Plaza Mayor</street>"
				+ "<latitude>32.22261</latitude><longitude>-110.97471</longitude></address>]]></Detail></Report>";
		String annex = get(String.format("report/wsUpload?userId=%s&pwd=%s&reportTypeId=200&uuid=annex&xml=%s", up.getId(), up.getPassWord(), Utilities.encode(xml))).replace("success:", "");
		try {
			newReport();
			ActivityController<SetLocation> c = open("Location", SetLocation.class);
			final SetLocation s = c.get();
			update(s);
			TestHost.await(() -> s.mMap.getMarkers().size() == 4);
			assertEquals("2 Landmarks", s.mMap.getMarkers().get(0).getTitle());
			assertEquals("45 Calle Luna, Paloma del Sol, AZ 85701", s.mMap.getMarkers().get(1).getTitle());
			assertTrue(s.menu.findItem(R.id.list).isVisible());
			s.onOptionsItemSelected(s.menu.findItem(R.id.list));
			ListView list = (ListView) s.findViewById(R.id.list);
			assertEquals(5, list.getAdapter().getCount());
			shadowOf(list).performItemClick(0);
			Intent view = shadowOf(s).getNextStartedActivity();
			assertEquals("true", view.getStringExtra("SELECT_REPORT"));
			c.pause();
			final ViewReport v = Robolectric.buildActivity(ViewReport.class, view).setup().get();
			TestHost.await(() -> "Town Hall".equals(v.getTitle().toString()));
			v.onOptionsItemSelected(new RoboMenuItem(R.id.view_report_select));
			shadowOf(s).receiveResult(view, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
			c.resume();
			TestHost.await(() -> s.isFinishing());
			back(c);
			assertEquals("100 Plaza Mayor, Paloma del Sol, AZ 85701", row("Location").getText().toString());
			assertTrue(app.getWorkingReportType().getDetails().findDetailTypeById(1020L).getValue().contains("<copyFrom>1</copyFrom>"));
		} finally {
			get(String.format("ws/deleteReport?reportId=%s&uid=%s&pwd=%s", annex, up.getId(), up.getPassWord()));
		}
	}

	@Test
	public void type1585AsksTheLocationServiceAndSetsTheSubmitWarning() throws Exception {
		Utilities.writeStringToFile(new File(app.getFilesDir(), "reportType-1585.xml"), "<reportType><id>1585</id><name>Right of way</name><type>report</type>"
				+ "<detailType><id>15850</id><name>Right of way</name><type>outline</type><phone>true</phone>"
				+ "<detailType><id>15851</id><name>Location</name><type>location</type><required>false</required><phone>true</phone></detailType>"
				+ "<detailType><id>92352</id><name>Permission Granted</name><type>boolean</type><required>false</required><phone>true</phone></detailType></detailType></reportType>");
		app.setReportType(new ReportTypeParser().getReportTypeFromDisk(app, "1585"));
		fix(32.2226, -110.9747);
		newReport();
		TestHost.await(() -> row("Location").getText().toString().startsWith("100 Plaza Mayor"));
		ActivityController<SetLocation> c = open("Location", SetLocation.class);
		SetLocation s = c.get();
		update(s);
		TestHost.await(() -> dialogText().equals("The location is inside the Paloma del Sol service area."));
		assertEquals("100 PLAZA MAYOR, PALOMA DEL SOL, AZ 85701", ((TextView) s.findViewById(R.id.address)).getText().toString());
		DetailTypeWrapper permission = app.getWorkingReportType().getDetails().findDetailTypeById(92352L);
		assertEquals("YES", permission.getValue());
		assertFalse(permission.getRoot().hasSubmitWarning());

		s.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.40, -110.9747), 17));
		update(s);
		TestHost.await(() -> permission.getRoot().hasSubmitWarning());
		assertEquals("The location is 19.7 km from Paloma del Sol, outside its service area.", ShadowToast.getTextOfLatestToast());
		back(c);
		assertEquals("Warning, permission required.", ShadowToast.getTextOfLatestToast());
	}

	private static void render(Activity a, String png) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		new File(png).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
