/*
 * Opens the report form from Home's Report tab for a user signed in against the local report
 * server, then checks its rows, inline editing, required-field checks, uploads and menu actions.
 * Robolectric does not launch started activities. So follow builds the next screen from the intent
 * its source started, and back hands a child's result to its parent and resumes it, as the system
 * would. Rows are found by the text of their label and then climbed to the list that holds them.
 * All tests share the application's working report type set up in startUp, and most uploads are
 * checked by reading back what the server stored.
 */
package com.selriria.library.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static android.Manifest.permission.*;
import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.gardatec.android.calendar.CalendarActivity;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.selriria.AppOrder.R;
import com.selriria.library.*;
import com.selriria.library.activity.detail.*;
import com.selriria.library.detail.*;
import com.selriria.library.domain.*;
import com.selriria.library.utility.*;
import com.selriria.library.xml.*;
import com.selriria.palomadelsol.activity.Home;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

/** The report form opened by the Report button. */
@RunWith(RobolectricTestRunner.class)
public class ReportFormTest {
	private AppOrderApplication app;

	/** As Startup does for a new citizen (who grants its permission request but for the camera). */
	@Before
	public void startUp() throws Exception {
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		// Location only: the camera is left ungranted so the camera test sees the permission
		// request.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		TestHost.signIn(app);
		// The working type's report type becomes the app's report type before the working copy is
		// started and its detail wrappers are built.
		app.setReportType(app.getWorkingReportType().getReportType(app));
		app.getWorkingReportType().start();
		app.setReportTypeAndDetailWrappers(app.getReportType(), null);
	}

	/** Home's Report tab, its Report button. */
	private ActivityController<ReportEdit> openForm() throws Exception {
		var home = Robolectric.buildActivity(Home.class).setup();
		// Tab 5 is the Report tab. Its button appears only after the tab's content is built, hence
		// the wait.
		home.get().getSupportActionBar().setSelectedNavigationItem(5);
		TestHost.await(() -> home.get().findViewById(com.selriria.palomadelsol.R.id.report) != null);
		home.get().findViewById(com.selriria.palomadelsol.R.id.report).performClick();
		return follow(home, ReportEdit.class);
	}

	/** The screen from started (from pauses). */
	private <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> cls) {
		// The source is paused first, as it would be when a new screen comes up. The started
		// intent must name the expected class, and it becomes the new screen's launch intent.
		from.pause();
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	private void back(ActivityController<?> child, ActivityController<?> parent) {
		child.pause();
		// The child's result is delivered before the parent resumes, which is the order the system
		// uses; then the child is torn down.
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
		parent.resume();
		child.stop().destroy();
	}

	private static View find(View v, String text) {
		// Matches a text view by its text, or any view by its content description, which is how
		// the slider's buttons are found. contentEquals compares styled text too, and the first
		// match in depth-first order wins.
		if ((v instanceof TextView && text.contentEquals(((TextView) v).getText())) || text.equals(v.getContentDescription())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	private static View row(Activity a, String name) {
		View v = find(a.findViewById(android.R.id.content), name);
		// Climbs from the label to the view whose parent is the detail list, the content frame or
		// the detail view, which is the whole row. A missing label makes this throw.
		for (int p; (p = ((View) v.getParent()).getId()) != R.id.listDetail && p != R.id.content && p != R.id.detailView; ) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static EditText edit(Activity a, String name) {
		// The typing field is the third child of the row's left-hand group.
		return (EditText) ((ViewGroup) row(a, name).findViewById(R.id.left)).getChildAt(2);
	}

	private static String value(Activity a, String name) {
		return ((TextView) row(a, name).findViewById(R.id.value)).getText().toString();
	}

	private static CharSequence alert() {
		// Reads the newest dialog without waiting, so callers use it only after the action that
		// shows it.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
	}

	private static void menu(ActivityController<?> c, int id) {
		// Advancing the main looper by one second lets delayed tasks run before the menu item is
		// clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(c.get()).clickMenuItem(id);
	}

	@Test
	public void formListsTheRowsOfTheType() throws Exception {
		var form = openForm().get();
		ViewGroup list = form.findViewById(R.id.listDetail);
		// Subject is the first row and shows the required marker; Source is a hidden type and gets
		// no row.
		assertSame(row(form, "Subject"), list.getChildAt(0));
		assertEquals(View.VISIBLE, row(form, "Subject").findViewById(R.id.required).getVisibility());
		assertNull(find(list, "Source"));
		// Priority is nested: its row's grandparent is the Problem details row.
		assertSame(row(form, "Problem details"), row(form, "Priority").getParent().getParent());
		// Rows can carry their own background: this row has a nonzero color and Priority has none.
		assertEquals(0x10000000, ((ColorDrawable) row(form, "Number of people affected").getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) row(form, "Priority").getBackground()).getColor());

		// With report type 300 the form does not stay on its list but at once starts the detail
		// view.
		app.setReportType(app.getReportType("300", app));
		follow(openForm(), DetailView.class);
	}

	@Test
	public void inlineDetailsKeepTheirInput() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The zone is moved so that a local time and its stored UTC form differ.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Phoenix"));
		var c = openForm();
		var form = c.get();
		edit(form, "Subject").setText("Broken bench");
		edit(form, "Contact email").setText("ann@example.org");
		row(form, "Urgent").findViewById(R.id.checkBox).performClick();
		row(form, "Date noticed").findViewById(R.id.button).performClick();
		var picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero, so month 2 is the third month and the row reads 3/5/26.
		picker.updateDate(2026, 2, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		row(form, "Time observed").findViewById(R.id.button).performClick();
		View slider = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(slider, "Later hour").performClick();
		// The slider's time is read before Set closes it, to compare with what gets saved.
		Calendar picked = ((DateTimeSlider) ShadowDialog.getLatestDialog()).getTime();
		find(slider, "Set").performClick();

		row(form, "Your contact information").findViewById(R.id.right).performClick();
		var contact = follow(c, DetailList.class);
		var rotated = new android.os.Bundle(); // the screen's view and fragment state is kept
		// Saving instance state mimics a rotation, and the view hierarchy state must be in the
		// bundle.
		contact.saveInstanceState(rotated);
		assertNotNull(rotated.getBundle("android:viewHierarchyState"));
		edit(contact.get(), "Name").setText("Ann Lee");
		edit(contact.get(), "Phone").setText("5205551234");
		shadowOf(contact.get()).clickMenuItem(android.R.id.home);
		// Up sets the list's result, which back hands to the form.
		back(contact, c);

		var root = app.getWorkingReportType().getDetails();
		assertEquals("Broken bench", edit(form, "Subject").getText().toString());
		// A ticked check box is stored as the value YES.
		assertEquals("YES", root.findDetailTypeById(1005L).getValue());
		assertEquals("3/5/26", value(form, "Date noticed"));
		SimpleDateFormat utc = new SimpleDateFormat("M/d/yy HH:mm");
		utc.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		// The time is stored in UTC as M/d/yy HH:mm, not in the device zone.
		assertEquals(utc.format(picked.getTime()), root.findDetailTypeById(1007L).getValue());
		// The contact summary joins its fields with a comma and a space and keeps an empty field
		// as an empty slot.
		assertEquals("Ann Lee, , 5205551234", value(form, "Your contact information"));

		// The review button of detail 1004 starts a chooser whose wrapped mail intent carries the
		// contact email typed above.
		root.findDetailTypeById(1004L).getReview(form).get(0).findViewById(R.id.button).performClick();
		Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		app.getStartupData().setRegistered(true);
		// A registered user gets no contact information row.
		assertNull(find(openForm().get().findViewById(R.id.listDetail), "Your contact information"));
		TimeZone.setDefault(zone);
	}

	/** Subject typed; Category, Location, hidden Source copied from a report; a photo, a voice note. */
	private void complete(ActivityController<ReportEdit> c, String subject) {
		edit(c.get(), "Subject").setText(subject);
		Report from = new Report();
		// Copied details are given as type id and value pairs, read two at a time.
		String[] values = {"1008", "kiosk", "1014", "Pothole", "1020", "<address><street>12 Main St</street></address>"};
		for (int i = 0; i < values.length; i += 2) {
			Detail d = new Detail();
			d.setDetailType(values[i]);
			d.setValue(values[i + 1]);
			from.getDetails().add(d);
		}
		app.getWorkingReportType().setCopyFromReport(from);
		// Pausing and resuming makes the form take in the copied values.
		c.pause().resume();
		var root = app.getWorkingReportType().getDetails();
		// Files with short text contents are written to the app's files folder and then attached
		// as the photo and the audio clip.
		Utilities.writeStringToFile(app.getFileStreamPath("p.jpg"), "jpeg");
		Utilities.writeStringToFile(app.getFileStreamPath("v.3gpp"), "3gpp");
		((Photos) root.findDetailTypeByType("photo")).addPhoto("p.jpg", 0);
		((AudioRecorder) root.findDetailTypeByType("audio")).setAudioFile("v.3gpp");
	}

	@Test
	public void submitChecksRequiredThenUploads() throws Exception {
		var c = openForm();
		menu(c, R.id.submit);
		// Submitting without a subject shows the alert and maps no uuid to a server id, so nothing
		// was uploaded.
		assertEquals("Subject is required.", alert());
		assertTrue(app.getUuidToId().isEmpty());

		complete(c, "Broken bench");
		menu(c, R.id.submit);
		// A progress fragment is shown while the upload runs, and the form finishes when it is
		// done.
		assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("progress"));
		TestHost.await(() -> c.get().isFinishing());
		// The first mapped server id is used to fetch what the server stored for this report.
		String id = app.getUuidToId().values().iterator().next();
		String xml = Utilities.readUrl("http://localhost:8080/report/getXml?id=" + id);
		for (String part : new String[]{"<value>Broken bench</value>", "<value>Pothole</value>", "<value>kiosk</value>",
				"<name>" + id + "-0.jpg</name>", "<audioClip>" + id + "-1023</audioClip>"}) {
			assertTrue(part, xml.contains(part));
		}
		Intent home = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		// Home is started with a submit extra, the last report of type 100 keeps the subject, and
		// a newly opened form starts empty.
		assertEquals("submit", home.getStringExtra("submit"));
		assertEquals("Broken bench", Report.getLast(app, "100").getDetails().get(0).getValue());
		var again = openForm();
		assertEquals("", edit(again.get(), "Subject").getText().toString());

		// Once the user is registered, finishing returns result code 1 to the caller instead.
		app.getStartupData().setRegistered(true);
		complete(again, "Graffiti on wall");
		menu(again, R.id.submit);
		TestHost.await(() -> again.get().isFinishing());
		assertEquals(1, shadowOf(again.get()).getResultCode());
	}

	@Test
	public void saveCloseTypeChecksClosesAndOpensTheCamera() throws Exception {
		// Type 300 opens a detail view first, and text typed there shows in the form after
		// returning.
		app.setReportType(app.getReportType("300", app));
		var c = openForm();
		var step = follow(c, DetailView.class);
		edit(step.get(), "Work to do").setText("Fix the fence");
		shadowOf(step.get()).clickMenuItem(android.R.id.home);
		back(step, c);
		assertEquals("Fix the fence", edit(c.get(), "Work to do").getText().toString());
		var m = new RoboMenu(c.get());
		c.get().onCreateOptionsMenu(m);
		// For this type the submit item is titled Save, padded with two spaces on each side, and a
		// close item is offered.
		assertEquals("  Save  ", m.findItem(R.id.submit).getTitle());
		assertNotNull(m.findItem(R.id.close));

		edit(c.get(), "Callback phone").setText("555123");
		// A six-digit callback phone fails the phone check.
		menu(c, R.id.submit);
		assertTrue(alert().toString().startsWith("A valid phone number is required"));

		menu(c, R.id.camera);
		// The camera was not granted in startUp, so the camera item asks for it. Answering request
		// code 1 with result 0, the granted value, opens the camera preview.
		assertEquals(CAMERA, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(CAMERA);
		c.get().onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
		assertEquals(CameraPreview.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

		edit(c.get(), "Callback phone").setText("5205551234");
		// With a ten-digit phone, close uploads the report and finishes the form.
		menu(c, R.id.close);
		TestHost.await(() -> c.get().isFinishing());
		String id = "<id>" + app.getUuidToId().values().iterator().next() + "</id>", list = "http://localhost:8080/report/getXmlList?reportTypeId=300&scope=";
		// The server lists the closed report under scope 2 and not under scope 1.
		assertFalse(Utilities.readUrl(list + 1).contains(id));
		assertTrue(Utilities.readUrl(list + 2).contains(id));
	}

	@Test
	public void performByAndActivityRows() throws Exception {
		app.setReportType(app.getReportType("300", app));
		var c = openForm();
		// The Activity row opens the task screen, whose date button opens the calendar on today's
		// date in the app's date format.
		row(c.get(), "Activity").findViewById(R.id.right).performClick();
		var task = follow(c, AddTask.class);
		((EditText) task.get().findViewById(R.id.add_task_name)).setText("Inspect storm drain");
		task.get().findViewById(R.id.add_task_date).performClick();
		var calendar = follow(task, CalendarActivity.class);
		assertEquals(Utilities.SDF.format(new Date()), calendar.getIntent().getStringExtra("date"));
		// find takes the first view showing 20, with no tag check, and enter returns that day.
		find(calendar.get().findViewById(R.id.base_view), "20").performClick();
		calendar.get().findViewById(R.id.enter).performClick();
		back(calendar, task);
		String date = ((TextView) task.get().findViewById(R.id.add_task_date)).getText().toString();
		// Only the day is fixed at 20, so month and year are matched as any digits.
		assertTrue(date, date.matches("\\d+/20/\\d+"));
		task.get().findViewById(R.id.add_task_done).performClick();
		back(task, c);
		assertEquals("Inspect storm drain", value(c.get(), "Activity"));

		Spinner spinner = row(c.get(), "Perform By").findViewById(R.id.spinner);
		// The second entry of the Perform By spinner is the user with id 8. Selecting it sets the
		// working type's performBy once the looper runs.
		assertEquals("Ben Ortiz", spinner.getAdapter().getItem(1).toString());
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8", app.getWorkingReportType().getPerformBy());

		edit(c.get(), "Work to do").setText("Clear the drain");
		edit(c.get(), "Callback phone").setText("5205551234");
		menu(c, R.id.submit);
		TestHost.await(() -> c.get().isFinishing());
		String id = app.getUuidToId().values().iterator().next();
		// The date detail at index 1 of the uploaded report holds the task's name and date.
		com.selriria.library.domain.DateDetail dd = new ReportParser().getReportFromServer(app, id).getDateDetails().get(1);
		assertEquals("Inspect storm drain " + date, dd.getName() + " " + dd.getDate());
		String stored = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("testhost.state"), "reports", id + ".xml")));
		// The server's stored report file records the chosen performer id.
		assertTrue(stored, stored.contains("<performBy>8</performBy>"));
	}

	@Test
	public void mailTemplateTakesAValueWithADollarSign() throws Exception {
		// A mail template whose description refers to the value of detail 1001 is added under
		// detail 1004, and the tree is wrapped again so the template is seen.
		DetailType template = new DetailType();
		template.setId(1099L);
		template.setName("Quote");
		template.setDescription("Cost: #mvalue#1001");
		var root = app.getWorkingReportType().getDetails();
		root.findDetailTypeById(1004L).getDetailType().getDetailTypes().add(template);
		root = com.selriria.library.detail.detail.DetailTypeWrapper.factory(root.getDetailType(), false);
		// The value has a dollar sign followed by a digit, which a regex replacement would read as
		// a group reference; the mail must show it literally.
		root.findDetailTypeById(1001L).setValue("Bench $5");
		var form = openForm().get();
		root.findDetailTypeById(1004L).getReview(form).get(0).findViewById(R.id.button).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Cost: Bench $5", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
