/*
 * Drives the Startup launcher activity under Robolectric through its dialogs and the activities
 * and services it starts. Before launching, each test either configures the local server with
 * TestHost.server, whose arguments set what the server reports, or stops it with TestHost.stop.
 * launch builds Startup from the package's launch intent and, when granted is non-null, waits for
 * its permission request and answers it. dialog polls ShadowDialog until the latest showing dialog
 * has the given title, press clicks one of its buttons, and nextActivity polls the application's
 * queue of started activities. firstStart chains these through the first start up to Home, and
 * later tests build on the state it leaves on disk.
 */
package com.selriria.library.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.Downloader;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.library.xml.UserProfileParser;
import com.selriria.palomadelsol.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starting the app through Startup against the server stand-in: the first start, starting again,
 * Cancel on the policy, no server, a server that stops the app, and a denied permission.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();
	private ActivityController<Startup> startup;

	/** The host launches the launcher activity; granted answers its permission request (null: none asked). */
	private void launch(Boolean granted) throws Exception {
		// The package's own launch intent makes Startup start as it would from the launcher.
		startup = Robolectric.buildActivity(Startup.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		if (granted != null) {
			// Startup may request permissions after setup, so the request is awaited instead of
			// read at once.
			TestHost.await(() -> shadowOf(startup.get()).getLastRequestedPermission() != null);
			PermissionsRequest r = shadowOf(startup.get()).getLastRequestedPermission();
			int[] results = new int[r.requestedPermissions.length];
			// Every requested permission gets the same answer, so a denial covers all of them.
			Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			if (granted) {
				// Granting on the application too keeps later permission checks consistent with
				// the answer given.
				shadowOf(app).grantPermissions(r.requestedPermissions);
			}
			// Clears activities started before the answer, so nextActivity sees only what follows
			// it.
			shadowOf(app).clearNextStartedActivities();
			startup.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
		}
	}

	private static String text(Dialog d, int id) {
		TextView t = d.findViewById(id);
		// Null when the dialog has no such view, which lets the title check in dialog fail quietly
		// while waiting.
		return t == null ? null : t.getText().toString();
	}

	/** Waits for the dialog with this title. */
	private AlertDialog dialog(String title) throws Exception {
		// The title is read from the appcompat alert title view; a dialog that is dismissed but
		// still the latest does not count.
		TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(text(ShadowDialog.getLatestDialog(), android.support.v7.appcompat.R.id.alertTitle)));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(String title, int button) throws Exception {
		dialog(title).getButton(button).performClick();
	}

	private Intent nextActivity() throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it removed from the queue, since
		// each getNextStartedActivity call takes it off.
		TestHost.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private List<String> titlesShownSince(int n) {
		List<String> titles = new ArrayList<>();
		// n is a count of shown dialogs taken earlier, so only titles shown after that point are
		// listed.
		for (Dialog d : ShadowDialog.getShownDialogs().subList(n, ShadowDialog.getShownDialogs().size())) {
			titles.add(text(d, android.support.v7.appcompat.R.id.alertTitle));
		}
		return titles;
	}

	/** The first start, up to the home screen; returns the new user's id. */
	private String firstStart() throws Exception {
		// The three dialogs are accepted in this order: policy, terms, then Alert.
		launch(true);
		press("Privacy Policy", BUTTON_POSITIVE);
		press("Terms and Conditions", BUTTON_POSITIVE);
		press("Alert", BUTTON_POSITIVE);
		assertEquals(Home.class.getName(), nextActivity().getComponent().getClassName());
		TestHost.await(() -> startup.get().isFinishing()); // finish() follows startActivity on the app's thread
		// The user id comes from the saved profile, which the first start created.
		String id = new UserProfileParser().getUserProfile(app).getId();
		TestHost.await(() -> { // the audio download saves the startup data last; a start meanwhile may read half a file
			StartupData saved = new StartupDataParser().getStartupDataFromDisk(app, "startup-" + id + ".xml");
			return saved != null && saved.getLastSubmitVersion() != null;
		});
		return id;
	}

	private SyncData syncData(String id) {
		return new SyncDataParser().fromDisk(app, new SyncData(id).fileName());
	}

	@Test
	public void firstStartCreatesTheUserAcceptsConfiguresAndOpensHome() throws Exception {
		TestHost.server();
		String id = firstStart();
		// A user created at first start is described as unregistered, followed by the id.
		assertEquals("Unregistered user " + id, new StartupDataParser().getUserDescription(app, id));
		// The password saved in the profile and the one in that user's startup data file must
		// match.
		assertEquals(new UserProfileParser().getUserProfile(app).getPassWord(),
				new StartupDataParser().getStartupDataFromDisk(app, "startup-" + id + ".xml").getPassword());
		SyncData sync = syncData(id);
		assertFalse(sync.getSyncReportTypes().getSyncReportTypes().isEmpty());
		// Downloader reports the synced data as configured once the report types have been
		// downloaded.
		assertTrue(new Downloader(app).configured(sync));
		UserSettings settings = new SettingsParser().getSettings(app, id);
		// Accepting both dialogs stores version "1" of the policy and of the terms in the user's
		// settings.
		assertEquals("1", settings.getPrivacyPolicyVersion());
		assertEquals("1", settings.getTermsConditionsVersion());
		// Startup starts LocationService first and DownloadService second; each call takes the
		// next started service from the queue.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startAgainAsksOnlyForAChangedPolicy() throws Exception {
		TestHost.server();
		String id = firstStart();
		// The first started service is discarded; the second, the DownloadService intent, is kept
		// to start the service again below.
		shadowOf(app).getNextStartedService();
		Intent syncService = shadowOf(app).getNextStartedService();
		// The number of dialogs shown so far, so titlesShownSince checks only the second start.
		int shown = ShadowDialog.getShownDialogs().size();
		// null because permissions granted at the first start are not asked for again.
		launch(null);
		press("Alert", BUTTON_POSITIVE);
		assertEquals(Home.class.getName(), nextActivity().getComponent().getClassName());
		TestHost.await(() -> { // the file may be read while the app writes it
			StartupData saved = new StartupDataParser().getStartupDataFromDisk(app, "startup-" + id + ".xml");
			// A restart count of 1 marks the second start as saved.
			return saved != null && saved.getRestarts() == 1;
		});
		assertFalse(titlesShownSince(shown).contains("Privacy Policy"));
		assertFalse(titlesShownSince(shown).contains("Terms and Conditions"));
		// Home was already taken by nextActivity, so nothing else was started.
		assertNull(shadowOf(app).getNextStartedActivity());

		// The server's policy changes; the app's sync service fetches the sync data in its next run.
		TestHost.server("privacyPolicyVersion=2");
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, syncService).create().startCommand(0, 1);
		// The service's next run is expected within 15 minutes of Robolectric's clock.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
		TestHost.await(() -> "2".equals(syncData(id).getPrivacyPolicyVersion()));
		service.destroy();
		launch(null);
		AlertDialog policy = dialog("Privacy Policy");
		// For two seconds of real time the main looper is idled every 20 ms, giving the start
		// every chance to go past the dialog before the check below.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull("the start waits for the answer", shadowOf(app).getNextStartedActivity());
		policy.getButton(BUTTON_POSITIVE).performClick();
		press("Alert", BUTTON_POSITIVE);
		assertEquals(Home.class.getName(), nextActivity().getComponent().getClassName());
		// Accepting the new policy saves version "2" in the user's settings.
		TestHost.await(() -> "2".equals(new SettingsParser().getSettings(app, id).getPrivacyPolicyVersion()));
	}

	@Test
	public void cancelOnThePolicyOpensTheHome() throws Exception {
		TestHost.server();
		launch(true);
		press("Privacy Policy", BUTTON_NEGATIVE);
		Intent home = nextActivity();
		// Cancel still opens the home screen, through an action rather than a class name.
		assertEquals("com.selriria.StartCitizenHome", home.getAction());
		// Resolving the action through the package manager shows it reaches Home.
		assertEquals(Home.class.getName(), home.resolveActivityInfo(app.getPackageManager(), 0).name);
	}

	@Test
	public void noServerOffersRetryThatGoesOnOnceItIsUp() throws Exception {
		TestHost.stop();
		launch(true);
		AlertDialog noConnectivity = dialog("No Connectivity");
		// With no server the positive button offers Retry.
		assertEquals("Retry", noConnectivity.getButton(BUTTON_POSITIVE).getText().toString());
		TestHost.server();
		// Retry after the server is up goes on to the policy dialog.
		noConnectivity.getButton(BUTTON_POSITIVE).performClick();
		press("Privacy Policy", BUTTON_POSITIVE);
	}

	@Test
	public void dontRunExitsAndANewVersionOpensItsDownload() throws Exception {
		// The server's dontRun text becomes the exit dialog's message.
		TestHost.server("dontRun=Closed for repairs.");
		launch(true);
		AlertDialog exiting = dialog("Exiting Application");
		assertEquals("Closed for repairs.", text(exiting, android.R.id.message));
		exiting.getButton(BUTTON_POSITIVE).performClick();
		// Confirming the exit finishes Startup.
		TestHost.await(() -> startup.get().isFinishing());

		// At the next start the app fetches the sync data again.
		TestHost.server("dontRun=Replaced.", "newVersion=true", "newVersionURL=http://localhost:8080/paloma.apk");
		// null because the permission granted by the first launch is still held.
		launch(null);
		AlertDialog newVersion = dialog("New Application");
		assertEquals("Download", newVersion.getButton(BUTTON_POSITIVE).getText().toString());
		newVersion.getButton(BUTTON_POSITIVE).performClick();
		Intent download = nextActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://localhost:8080/paloma.apk", download.getDataString());
		// Startup finishes once the download page has been opened.
		assertTrue(startup.get().isFinishing());
	}

	@Test
	public void deniedPhoneStateExplainsAndOpensTheAppSettings() throws Exception {
		TestHost.server();
		launch(false);
		AlertDialog explanation = dialog("Permissions Required");
		assertEquals("Open Settings", explanation.getButton(BUTTON_POSITIVE).getText().toString());
		explanation.getButton(BUTTON_POSITIVE).performClick();
		Intent settings = nextActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings page opened is the app details page for this package.
		assertEquals("package:com.selriria.palomadelsol", settings.getDataString());
	}
}
