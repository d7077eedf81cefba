/*
 * Drives the registration form, the sign-in screen and the settings screen under Robolectric,
 * against the local report server that TestHost starts on port 8080. open builds the form and
 * waits for it, and submit fills its six fields in screen order and taps Next. alert waits for a
 * showing dialog and answers Ok, while walkToNextScreen keeps answering dialogs until some
 * activity is started. The registration test also reads what the server printed and what it stored
 * in its state folder, to check what the app sent.
 */
package com.selriria.library.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.google.android.gms.maps.GoogleMap;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.UserProfileParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Registering (Register2), signing in (Login) and the settings screen, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Read when JUnit builds each test instance, so every test works on the application
	 * Robolectric prepared for that test.
	 */
	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Reuses the running server when its settings match, otherwise starts one. The permissions
		// are granted up front so the screens find them already held.
		TestHost.server();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
	}

	private Register2 open() throws Exception {
		final Register2 a = Robolectric.buildActivity(Register2.class).setup().get();
		// The form's views may not exist right after setup, so the looper is idled until the Next
		// button can be found.
		TestHost.await(() -> a.findViewById(R.id.next) != null);
		return a;
	}

	/** Fills code, username, password, confirmation, name and email, then taps Next. */
	private void submit(Register2 a, String... values) {
		// Values go to these fields in this order, and fields past the given values are set to
		// empty. So submit(a, "PALOMA") fills the code and clears the other five, wiping anything
		// an earlier submit left.
		int[] ids = { R.id.code, R.id.username, R.id.password, R.id.password2, R.id.name, R.id.email_address };
		for (int i = 0; i < ids.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(i < values.length ? values[i] : "");
		}
		a.findViewById(R.id.next).performClick();
	}

	/** Waits for an alert, answers Ok and gives its message. */
	private String alert() throws Exception {
		// The latest dialog may be one that an earlier call already dismissed, so the wait also
		// needs it to be showing.
		TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		// Tapping Ok posts the dismissal; idling the looper runs it before the caller checks focus
		// or submits again.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return message;
	}

	/** Answers each dialog with its positive button until the activity starts another screen. */
	private Intent walkToNextScreen(final Activity a) throws Exception {
		TestHost.await(() -> {
			// peek leaves the started intent queued, so getNextStartedActivity below can still
			// take it.
			if (shadowOf(a).peekNextStartedActivity() != null) {
				return true;
			}
			Dialog d = ShadowDialog.getLatestDialog();
			Button ok = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : null;
			// A showing alert whose positive button is hidden is left alone and polled again on
			// the next round.
			if (ok != null && ok.getVisibility() == View.VISIBLE) {
				ok.performClick();
			}
			return false;
		});
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void formChecksRunInScreenOrderAndStopAtTheFirstFailure() throws Exception {
		// Each submit adds one more valid value, so the reported problem moves one check along and
		// only the first failure is shown.
		Register2 a = open();
		submit(a);
		assertEquals("Application code is required.", alert());
		assertTrue(a.findViewById(R.id.code).hasFocus());
		submit(a, "PALOMA");
		assertEquals("Username is required.", alert());
		submit(a, "PALOMA", "ann");
		assertEquals("Password is required.", alert());
		// The confirmation has a trailing space, so it differs from the password: the match check
		// compares the text as typed.
		submit(a, "PALOMA", "ann", "pw", "pw ");
		assertEquals("Password does not match.", alert());
		assertTrue(a.findViewById(R.id.password2).hasFocus());
		// A name of only a space counts as missing, so the name is checked after trimming.
		submit(a, "PALOMA", "ann", "pw", "pw", " ");
		assertEquals("Name is required.", alert());
		submit(a, "PALOMA", "ann", "pw", "pw", "Ann");
		assertEquals("Email address is required.", alert());
		submit(a, "PALOMA", "ann", "pw", "pw", "Ann", "ann.example.org");
		assertEquals("Invalid email address", alert());
		// An address with a space before the at sign is rejected just as one without an at sign
		// is.
		submit(a, "PALOMA", "ann", "pw", "pw", "Ann", "ann @example.org");
		assertEquals("Invalid email address", alert());
	}

	@Test
	public void aValidFormRegistersConfiguresAndOpensHome() throws Exception {
		// The unregistered user as Startup leaves it: its GCM id sent for this app version.
		UserProfile before = TestHost.signIn(app);
		// The app version is stored as the package's versionCode written as a string.
		before.setAppVersion("" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		Parser.saveXml(app, before);
		Register2 a = open();
		((EditText) a.findViewById(R.id.phone_number)).setText("+1 520 555 0193");
		// The password mixes characters that have a meaning in query strings, so the checks below
		// show it arrives unchanged.
		submit(a, "paloma", "maria", "se&cret+1#", "se&cret+1#", "Maria Lopez", "maria@example.org");
		Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda, which cannot assign a local;
		// meanwhile requests collects the server's printed request lines.
		String requests = TestHost.requests(() -> next[0] = walkToNextScreen(a));
		Intent home = next[0];
		assertEquals(com.selriria.palomadelsol.activity.Home.class.getName(), home.getComponent().getClassName());
		UserProfile profile = new UserProfileParser().getUserProfile(app);
		assertEquals("maria", profile.getUsername());
		assertTrue(app.getStartupData().getRegistered());
		assertEquals(profile.getId(), app.getStartupData().getUser());
		// The password kept on disk in the startup data is the one typed, with each special
		// character intact.
		assertEquals("se&cret+1#", new StartupDataParser().getStartupDataFromDisk(app, app.getStartupData().fileName()).getPassword());
		// the typed password reaches the server whole, and in no URL
		requests += TestHost.requests(() -> {
			assertEquals(profile.getId(), new StartupDataParser().getUserId(app, "maria", "se&cret+1#"));
			assertNotNull(new ReportParser().getMyReportsFromServer(app, profile.getId(), "se&cret+1#", "100", 0, 20));
			return null;
		});
		// (?s) lets the dot span lines, so any logged request with pwd=, password= or p3= anywhere
		// fails the test and prints the log.
		assertFalse(requests, requests.matches("(?s).*(pwd|password|p3)=.*"));
		String users = new String(Files.readAllBytes(Paths.get(System.getProperty("testhost.state"), "users.xml")));
		// The search starts at this user's own element and stops at its closing tag, so fields of
		// other users in the file cannot satisfy the checks.
		String user = users.substring(users.indexOf("<user><id>" + profile.getId() + "</id>"));
		user = user.substring(0, user.indexOf("</user>"));
		// Only the opening pnId tag is checked, so any push id value passes.
		for (String field : new String[] { "<username>maria</username>", "<name>Maria Lopez</name>", "<email>maria@example.org</email>", "<phone>+1 520 555 0193</phone>", "<pnId>" }) {
			assertTrue(user, user.contains(field));
		}
		// Started services come off the queue in start order: location before download.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void anInvalidCodeOrATakenUsernameIsToldAndCancelLeavesTheForm() throws Exception {
		// Registers the user pedro straight through the parser, so the form's later username is
		// already taken.
		new StartupDataParser().register2(app, "PALOMA", "pedro", "pw", "Pedro", "pedro@example.org", "", false);
		Register2 a = open();
		submit(a, "NOPE", "rosa", "pw", "pw", "Rosa", "rosa@example.org");
		assertEquals("Application code \"NOPE\" is invalid.", alert());
		assertTrue(a.findViewById(R.id.code).hasFocus());
		// This username differs from the taken one only in case, and the test expects it still to
		// be refused.
		submit(a, "PALOMA", "Pedro", "pw", "pw", "Rosa", "rosa@example.org");
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog here is the progress dialog. Its negative button cancels the wait, yet
		// the server's answer still arrives as an alert.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("Username \"Pedro\" is already taken.", alert());
		assertFalse(a.isFinishing());
		// After the error the form stays open with Next enabled, so the user can correct the
		// values and send again.
		assertTrue(a.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void loginStartedOnItsOwnRunsTheStartup() throws Exception {
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		// With no earlier Startup run, Login does the startup itself; walkToNextScreen answers its
		// dialogs until Home is started for a new unregistered user.
		Intent home = walkToNextScreen(a);
		assertEquals(com.selriria.palomadelsol.activity.Home.class.getName(), home.getComponent().getClassName());
		assertNotNull(new UserProfileParser().getUserProfile(app).getId());
		assertFalse(app.getStartupData().getRegistered());
	}

	@Test
	public void settingsAreSavedForTheUserAndReadOnTheNextStart() throws Exception {
		// Only the user id is set; settings are saved and read back under that id.
		StartupData sd = new StartupData();
		sd.setUser("41");
		app.setStartupData(sd);
		Settings a = Robolectric.buildActivity(Settings.class).setup().get();
		((Spinner) a.findViewById(R.id.settings_map_type)).setSelection(2);
		((Spinner) a.findViewById(R.id.settings_reverse_geocoder)).setSelection(2);
		// Idling runs the spinner selection callbacks, which save the settings.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		UserSettings saved = new SettingsParser().getSettings(app, "41");
		// Position 2 of the map type spinner is saved as 2 and maps to the terrain map type, and
		// position 2 of the geocoder spinner names the server geocoder.
		assertEquals(Integer.valueOf(2), saved.getMapType());
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, saved.getGoogleMapType());
		assertEquals("Server", UserSettings.REVERSE_GEOCODER[saved.getReverseGeocoder()]);
	}
}
