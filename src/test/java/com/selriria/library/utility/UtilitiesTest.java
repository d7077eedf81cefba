package com.selriria.library.utility;

import static org.junit.Assert.*;

import android.app.Activity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.domain.UploadReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the utility classes: the home class lookup, and (against the server stand-in) an
 * upload the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();

	@Test
	public void homeClassIsNamedByTheHomeClassString() {
		assertEquals(com.selriria.palomadelsol.activity.Home.class, Utilities.getHomeClass(app));
		assertEquals(com.selriria.palomadelsol.activity.Home.class, Utilities.getDefaultHomeClass(app));
	}

	/** An upload whose password the server refuses answers "failed:". */
	@Test
	public void uploadWithAWrongPasswordFails() throws Exception {
		TestHost.signIn(app);
		app.setReportTypeAndDetailWrappers(app.getWorkingReportType().getReportType(app), null);
		app.getStartupData().setPassword("wrong");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertTrue(new UploadReport(activity, app).send().startsWith("failed:"));
	}
}
