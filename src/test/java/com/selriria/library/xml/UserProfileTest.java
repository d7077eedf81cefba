/*
 * Creates an unregistered user, sets its profile fields, and drives UserProfileParser's updateUser
 * and updateGcmId with the right password and a wrong one. TestHost.requests collects the requests
 * those calls send. Besides each verdict, the test checks that no request carries a pwd=
 * parameter.
 */
package com.selriria.library.xml;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.domain.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's profile sent to the server: name, email, phone and the push id.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();

	@Test
	public void updatesAnswerTheServersVerdict() throws Exception {
		TestHost.server();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		UserProfile user = new StartupDataParser().createUnRegisteredUser(app, "gcm-1");
		user.setName("Ana Ruiz");
		user.setEmail("ana@example.org");
		user.setPhone("520 555 0100");
		UserProfileParser parser = new UserProfileParser();
		String requests = TestHost.requests(() -> {
			// updateUser answers null on success and the server's failed: text on a wrong
			// password, whereas updateGcmId answers a boolean.
			assertNull(parser.updateUser(user.getId(), user.getPassWord(), app, user));
			assertEquals("failed:wrong user id or password", parser.updateUser(user.getId(), "wrong", app, user));
			user.setGcmRegId("gcm-2");
			assertTrue(parser.updateGcmId(app, user));
			user.setPassWord("wrong");
			assertFalse(parser.updateGcmId(app, user));
			return null;
		});
		// The collected requests serve as the failure message, so a failure shows which request
		// carried the parameter.
		assertFalse(requests, requests.contains("pwd="));
	}
}
