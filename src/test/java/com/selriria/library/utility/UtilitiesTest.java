package com.selriria.library.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.WorkingReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The rules of the utility classes: home class lookup, date, file and URL helpers, and (against
 * the server stand-in) configuration, record sync and upload answers.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();

	@Test
	public void homeClassIsNamedByTheHomeClassString() {
		assertEquals(com.selriria.palomadelsol.activity.Home.class, Utilities.getHomeClass(app));
		assertEquals(com.selriria.palomadelsol.activity.Home.class, Utilities.getDefaultHomeClass(app));
	}

	@Test
	public void datesAndUrls() {
		assertEquals("3/5/24", Utilities.SDF.format(Utilities.parseDate("3/5/24")));
		assertNotNull(Utilities.parseDate(null));
		assertTrue(Utilities.utcTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertEquals("", Utilities.encode(null));
		assertEquals("a+b%26c%3D%C3%A9", Utilities.encode("a b&c=é"));
	}

	@Test
	public void filesAreReadWithoutTheTrailingNewline() throws Exception {
		File f = new File(app.getFilesDir(), "loggedIn.txt");
		Utilities.writeStringToFile(f, "startup-7.xml\n");
		assertEquals("startup-7.xml", Utilities.readFile(f.getPath()));
		assertNull(Utilities.readFileOrNull(new File(app.getFilesDir(), "none.txt").getPath()));
		String fn = Utilities.createFile(app, "version.txt");
		assertEquals(new File(app.getFilesDir(), "version.txt").getPath(), fn);
	}

	@Test
	public void plurals() {
		Inflector inflector = Inflector.getInstance();
		assertEquals("Landmarks", inflector.pluralize("Landmark"));
		assertEquals("Cities", inflector.pluralize("City"));
		assertEquals("Boxes", inflector.pluralize("Box"));
	}

	/** Server-backed: configuration download, record sync, then uploads that succeed and fail. */
	@Test
	public void configureSyncAndUploadAgainstTheServer() throws Exception {
		TestHost.server();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		UserProfile user = new StartupDataParser().createUnRegisteredUser(app, "gcm-test");
		StartupData sd = new StartupDataParser().getUserStartupDataFromServer(app, user.getId());
		sd.setPassword(user.getPassWord());
		app.setStartupData(sd);
		SyncData syncData = new SyncDataParser().fromServer(app, user.getId());

		Downloader downloader = new Downloader(app);
		assertFalse(downloader.configured(syncData));
		downloader.configure(syncData);
		assertTrue(downloader.configured(syncData));
		assertNotNull(app.getReportType("100", app).getDetailType());

		downloader.sync(app);
		assertNotNull(Downloader.getRecords(app, "200"));

		app.setReportType();
		assertEquals("100", app.getReportType().getId().toString());
		WorkingReportType wrt = app.getWorkingReportType();
		app.setReportTypeAndDetailWrappers(wrt.getReportType(app), null);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String answer = new UploadReport(activity, app).send();
		assertNotNull(answer, UploadReport.reportId(answer));

		sd.setPassword("wrong");
		assertTrue(new UploadReport(activity, app).send().startsWith("failed:"));
	}
}
