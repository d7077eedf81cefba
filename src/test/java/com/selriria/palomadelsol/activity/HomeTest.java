/*
 * Drives the Home activity through Robolectric as Startup would open it. createUser makes and
 * saves an unregistered user; signIn then signs in and sets up the working report type before open
 * builds Home, while systemTabBeforeSignIn opens Home without signing in. select clicks a tab by
 * its text and returns the page of the visible fragment, and ask answers the dialog a Report tab
 * button opens. The tests cover each tab's page, the dial intents, the Report button's fresh form,
 * and the System tab's sync, reports and register buttons.
 */
package com.selriria.palomadelsol.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.activity.Register2;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.ReportList;
import com.selriria.library.activity.Startup;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.palomadelsol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The tabbed home screen as Startup opens it: its pages, the Report tab's calls and its Report button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();
	private Home home;
	private ActionBar bar;

	private UserProfile user;

	/** The unregistered user Startup creates (myOnCreate) before it shows the privacy policy. */
	@Before
	public void createUser() throws Exception {
		TestHost.server();
		// READ_PHONE_STATE is granted before the user is created.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		user = new StartupDataParser().createUnRegisteredUser(app, null);
		// The user is saved to disk; the test without sign-in expects this user's id on the System
		// tab.
		Parser.saveXml(app, user);
	}

	/** Signs in and configures as Startup does once the policies are accepted (configure1/2, proceedStep1/2). */
	private void signIn() throws Exception {
		user = TestHost.signIn(app);
		// The order matters: set the report type, start the working report type, build its detail
		// wrappers with no report, and only then open Home.
		app.setReportType(app.getWorkingReportType().getReportType(app));
		app.getWorkingReportType().start();
		app.setReportTypeAndDetailWrappers(app.getReportType(), null);
		open();
	}

	private void open() {
		home = Robolectric.buildActivity(Home.class).setup().get();
		bar = home.getSupportActionBar();
	}

	/** Clicks the tab's view in the action bar; returns the page shown. */
	private View select(String tab) throws Exception {
		ArrayList<View> found = new ArrayList<View>();
		home.getWindow().getDecorView().findViewsWithText(found, tab, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// Only a match whose parent is a TabView is clicked, so page text that equals a tab
			// name is left alone.
			if (((View) v.getParent()).getClass().getSimpleName().equals("TabView")) {
				((View) v.getParent()).performClick();
			}
		}
		TestHost.await(() -> true);
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			// The shown page is the fragment whose user-visible hint is set; if there is none,
			// select throws an AssertionError.
			if (f.getUserVisibleHint()) {
				return f.getView();
			}
		}
		throw new AssertionError("no page for " + tab);
	}

	@Test
	public void tabsShowTheirPages() throws Exception {
		signIn();
		String[] tabs = { "Home", "About", "Contacts", "Resources", "Tips", "Report", "System" };
		// Only the first five tabs show a web page, and their asset names follow in the same
		// order.
		String[] pages = { "home", "about", "contacts", "resources", "wltips" };
		assertEquals(tabs.length, bar.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], bar.getTabAt(i).getText());
		}
		for (int i = 0; i < pages.length; i++) {
			// The web view id comes from the library's R class, while the report button's id comes
			// from the app's own R.
			WebView web = (WebView) select(tabs[i]).findViewById(com.selriria.AppOrder.R.id.web_view);
			assertEquals("file:///android_asset/" + pages[i] + ".htm", shadowOf(web).getLastLoadedUrl());
		}
		assertNotNull(select("Report").findViewById(R.id.report));
		View system = select("System");
		assertEquals("Version: 1.0", text(system, com.selriria.AppOrder.R.id.system_version));
		assertEquals("User: " + app.getStartupData().getUser(), text(system, com.selriria.AppOrder.R.id.system_user));
		system.findViewById(com.selriria.AppOrder.R.id.system_sync).performClick();
		TestHost.await(() -> text(system, com.selriria.AppOrder.R.id.system_sync_message).startsWith("synced"));
		// The sync is expected to end with two of two record lists.
		assertEquals("synced 2 of 2 record lists", text(system, com.selriria.AppOrder.R.id.system_sync_message));
		system.findViewById(com.selriria.AppOrder.R.id.system_reports).performClick();
		// Each click's started activity is taken off the queue right away, so the next assertion
		// sees only the next one.
		assertEquals(ReportList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		system.findViewById(com.selriria.AppOrder.R.id.system_register).performClick();
		assertEquals(Register2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Answers the dialog a Report tab button opens; returns its title and message. */
	private String ask(int button, int answer) throws Exception {
		select("Report").findViewById(button).performClick();
		TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		// Title and message are joined with a colon and a space, the text the tests check with
		// startsWith or contains.
		String msg = text(content, android.support.v7.appcompat.R.id.alertTitle) + ": " + text(content, android.R.id.message);
		dialog.getButton(answer).performClick();
		// Waiting for the dialog to close lets the answer take effect before the caller checks for
		// a started activity.
		TestHost.await(() -> !dialog.isShowing());
		return msg;
	}

	@Test
	public void reportTabCallsAskThenDial() throws Exception {
		signIn();
		assertTrue(ask(R.id.call_street, AlertDialog.BUTTON_POSITIVE).startsWith("Urgent Problems: "));
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialed number is the app's number_1 string; the police button dials number_2.
		assertEquals("tel:" + home.getString(R.string.number_1), dial.getDataString());

		assertTrue(ask(R.id.call_police, AlertDialog.BUTTON_POSITIVE).contains("non-emergency Police"));
		assertEquals("tel:" + home.getString(R.string.number_2), shadowOf(home).getNextStartedActivity().getDataString());

		ask(R.id.call_street, AlertDialog.BUTTON_NEGATIVE);
		// Pressing the negative button starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void reportButtonOpensAFreshForm() throws Exception {
		signIn();
		// A value is left in 1001 first, so the assertion at the end shows that the Report button
		// clears it.
		app.getWorkingReportType().getDetails().findDetailTypeById("1001").setValue("old subject");
		select("Report").findViewById(R.id.report).performClick();
		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals(ReportEdit.class.getName(), form.getComponent().getClassName());
		// The form receives report type 100 through the REPORT_TYPE_ID extra.
		assertEquals("100", form.getStringExtra(ReportEdit.REPORT_TYPE_ID));
		assertNull(app.getWorkingReportType().getDetails().findDetailTypeById("1001").getValue());
	}

	/** Startup opens Home also when the privacy policy is declined: no startup data yet. */
	@Test
	public void systemTabBeforeSignIn() throws Exception {
		// No signIn here: Home opens with only the saved unregistered user.
		open();
		View system = select("System");
		assertEquals("User: " + user.getId(), text(system, com.selriria.AppOrder.R.id.system_user));
		system.findViewById(com.selriria.AppOrder.R.id.system_sync).performClick();
		// Without startup data, the sync shows "no startup data" instead of syncing.
		TestHost.await(() -> text(system, com.selriria.AppOrder.R.id.system_sync_message).equals("no startup data"));
		select("Report").findViewById(R.id.report).performClick();
		// Before sign-in, the Report button starts Startup instead of opening a form.
		assertEquals(Startup.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
