/*
 * Starts LocationService and DownloadService through Robolectric and waits for what each leaves
 * behind: the application's location plus a success log line, and a records file. Before each
 * test, setUp grants the phone-state and fine-location permissions and creates an unregistered
 * user. Each test then puts StartupData on the app before it starts its service.
 */
package com.selriria.library.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.StartupDataParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * The background services Startup starts: the location kept up to date and checked in, and the
 * record sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();
	private UserProfile user;

	@Before
	public void setUp() throws Exception {
		TestHost.server();
		// The permissions are granted before the user is created and before any service starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		user = new StartupDataParser().createUnRegisteredUser(app, "gcm-1");
	}

	@Test
	public void locationServiceKeepsTheLocationAndChecksItIn() throws Exception {
		StartupData sd = new StartupData();
		sd.setUser(user.getId());
		app.setStartupData(sd);
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.2226);
		fix.setLongitude(-110.9747);
		fix.setTime(System.currentTimeMillis());
		// The fix is fed in through the shadow LocationManager. It reaches the app without
		// blocking this thread, hence the await that follows.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestHost.await(() -> app.getLocation() != null);
		assertEquals(32.2226, app.getLatLng().latitude, 1e-9);
		assertEquals(-110.9747, app.getLatLng().longitude, 1e-9);
		// The check-in counts as done once a log under the tag of StartupDataParser's class string
		// has the message success.
		TestHost.await(() -> ShadowLog.getLogsForTag(StartupDataParser.class.toString()).stream().anyMatch(l -> "success".equals(l.msg)));
	}

	@Test
	public void downloadServiceSyncsTheRecordsInTheBackground() throws Exception {
		app.setStartupData(new StartupDataParser().getUserStartupDataFromServer(app, user.getId()));
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		// The file the sync is expected to write: 200.records in the app's files dir.
		final File records = new File(app.getFilesDir(), "200.records");
		// The test expects no records file yet, before the clock has been moved.
		Thread.sleep(200);
		assertFalse(records.exists());
		// Moving the system clock 15 minutes ahead is what the test relies on to let the
		// background sync run and write the file.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
		TestHost.await(() -> records.exists());
	}
}
