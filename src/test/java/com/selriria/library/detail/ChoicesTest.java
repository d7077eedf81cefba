package com.selriria.library.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.StartupData;
import com.selriria.library.utility.Downloader;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Choices, linked records and groups in the citizen report form, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {

	private AppOrderApplication app;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	@Before
	public void signIn() throws Exception {
		TestHost.server();
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		StartupDataParser parser = new StartupDataParser();
		String user = parser.createUnRegisteredUser(app, "gcm").getId();
		app.setStartupData((StartupData) parser.getObjectFromUrl(app.getString(R.string.app_order_url) + "application/xmlUserStartup?userId=" + user));
		new Downloader(app).configure(new SyncDataParser().fromServer(app, user));
		new Downloader(app).sync(app);
		android.location.Location here = new android.location.Location("gps");
		here.setLatitude(32.2226);
		here.setLongitude(-110.9747);
		app.setLocation(here);
		app.setReportType();
		app.setReportTypeAndDetailWrappers(app.getReportType(), null);
		app.getWorkingReportType().start();
		Intent intent = new Intent(app, ReportEdit.class).putExtra(ReportEdit.REPORT_TYPE_ID, "100");
		stack.push(Robolectric.buildActivity(ReportEdit.class, intent).setup());
	}

	/** Lets the app run: opens the screens it starts, closes finished ones with their results. */
	private Activity settle() throws Exception {
		for (int n = 0; n < 30; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			Activity top = stack.peek().get();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				boolean clearTop = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
				while (clearTop && !stack.isEmpty() && !stack.peek().get().getClass().getName().equals(next.getComponent().getClassName())) {
					stack.pop().pause().stop().destroy();
				}
				if (clearTop) {
					stack.pop().pause().stop().destroy();
				} else {
					stack.peek().pause();
				}
				stack.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
			} else if (top.isFinishing()) {
				stack.pop().pause().stop().destroy();
				try {
					shadowOf(stack.peek().get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				} catch (RuntimeException notForResult) {
				}
				stack.peek().resume();
			} else {
				return top;
			}
		}
		throw new AssertionError("screens never settle");
	}

	private static View row(Activity a, String name) {
		return find(a.findViewById(android.R.id.content), name);
	}

	private static View find(View v, String name) {
		if (v.getId() == R.id.name && name.equals(((TextView) v).getText().toString())) {
			return (View) v.getParent().getParent().getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), name);
				if (found != null) return found;
			}
		}
		return null;
	}

	private Activity open(String name) throws Exception {
		row(settle(), name).findViewById(android.support.v4.R.id.right).performClick();
		return settle();
	}

	private String value(String name) throws Exception {
		return ((TextView) row(settle(), name).findViewById(R.id.value)).getText().toString();
	}

	private EditText field(String name) throws Exception {
		ViewGroup left = (ViewGroup) row(settle(), name).findViewById(android.support.v4.R.id.left);
		return (EditText) left.getChildAt(left.getChildCount() - 1);
	}

	private void pick(Activity a, String text) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) (v instanceof TextView ? v : v.findViewById(R.id.name));
			if (t.getText().toString().equals(text)) {
				list.performItemClick(v, i, i);
				return;
			}
		}
		fail(text + " not listed");
	}

	private String alert() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Submits the form and reads the stored report back from the server. */
	private Report submit() throws Exception {
		shadowOf(settle()).clickMenuItem(R.id.submit);
		TestHost.await(() -> !app.getUuidToId().isEmpty());
		return new ReportParser().getReportFromServer(app, app.getUuidToId().values().iterator().next());
	}

	private Report fillAndSubmit() throws Exception {
		fill();
		return submit();
	}

	private void fill() throws Exception {
		field("Subject").setText("Smoke");
		pick(open("Category"), "Graffiti");
	}

	private String title() throws Exception {
		return ((android.support.v7.app.AppCompatActivity) settle()).getSupportActionBar().getTitle().toString();
	}

	private static Detail detail(Report r, String detailType) {
		for (Detail d : r.getDetails()) {
			if (d.getDetailType().equals(detailType)) return d;
		}
		return null;
	}

	@Test
	public void selectAndMenu() throws Exception {
		pick(open("Priority"), "High");
		assertEquals("High", value("Priority"));
		pick(open("Category"), "Streetlight out");
		assertEquals("Streetlight out", value("Category"));
		field("Subject").setText("Lamp out");
		shadowOf(settle()).clickMenuItem(R.id.submit);
		assertEquals("Pole number is required.", alert());
		ShadowDialog.getLatestDialog().dismiss();
		field("Pole number").setText("P-17");
		Report sent = submit();
		assertEquals("High", detail(sent, "1010").getValue());
		assertEquals("Streetlight out", detail(sent, "1014").getValue());
		assertEquals("P-17", detail(sent, "1014").getDetails().get(0).getValue());
	}

	@Test
	public void linkedRecords() throws Exception {
		Activity select = open("Nearest landmark");
		ListView list = (ListView) select.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		((EditText) select.findViewById(R.id.filterText)).setText("cen");
		assertEquals(1, list.getAdapter().getCount());
		pick(select, "Central Library");
		assertEquals("Central Library", value("Nearest landmark"));
		Activity many = open("Landmarks affected");
		list = (ListView) many.findViewById(R.id.list);
		for (int i : new int[] {0, 3}) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox).performClick();
		}
		shadowOf(many).clickMenuItem(android.R.id.home);
		assertTrue(value("Landmarks affected").matches("(Town Hall|Fire Station 1)\\r\\n(Town Hall|Fire Station 1)"));
		Report sent = fillAndSubmit();
		assertEquals("2", detail(sent, "1025").getRefersTo());
		assertTrue(detail(sent, "1026").getValue().matches("\\[(1,4|4,1)\\]"));
	}

	@Test
	public void multipleEntries() throws Exception {
		open("Witnesses");
		assertEquals("Adding Witnesses", title());
		field("Witness name").setText("Ann");
		shadowOf(settle()).clickMenuItem(R.id.add_another);
		field("Witness name").setText("Bob");
		shadowOf(settle()).clickMenuItem(R.id.save);
		assertEquals("1. Ann\r\n\r\n2. Bob", value("Witnesses"));
		open("Witnesses");
		open("1. Witnesses");
		assertEquals("Editing", title());
		field("Witness name").setText("Bea");
		shadowOf(settle()).clickMenuItem(R.id.done);
		open("Witnesses");
		open("2. Witnesses");
		shadowOf(settle()).clickMenuItem(R.id.delete_multiple);
		shadowOf(settle()).clickMenuItem(R.id.createRecord);
		shadowOf(settle()).clickMenuItem(android.R.id.home);
		AlertDialog attention = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Attention", ((TextView) attention.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		attention.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("1. Bea", value("Witnesses"));
		Detail witnesses = detail(fillAndSubmit(), "1027");
		assertEquals(1, witnesses.getDetails().size());
		assertEquals("Bea", witnesses.getDetails().get(0).getDetails().get(0).getValue());
	}

	@Test
	public void wizardSteps() throws Exception {
		fill();
		pick(open("Site survey"), "Paved");
		assertEquals("Damage seen", title());
		field("Damage seen").setText("Cracks");
		shadowOf(settle()).clickMenuItem(R.id.wizardNext);
		pick(settle(), "Poor");
		assertEquals("Remarks", title());
		settle().onBackPressed();
		assertEquals("Lighting", title());
		pick(settle(), "Good");
		field("Remarks").setText("Dark at night");
		shadowOf(settle()).clickMenuItem(R.id.wizardNext);
		assertTrue(settle() instanceof ReportEdit);
		assertNotNull(settle().getIntent().getStringExtra(DetailTypeWrapper.RETURN_FROM_WIZARD));
		assertEquals("Paved, Good, Dark at night", value("Site survey"));
		Detail survey = detail(submit(), "1040");
		assertEquals("Cracks", survey.getDetails().get(0).getDetails().get(0).getValue());
		assertEquals("Good", survey.getDetails().get(1).getValue());
	}

	@Test
	public void addTask() throws Exception {
		Activity task = open("Activity");
		((EditText) task.findViewById(R.id.add_task_name)).setText("Trim trees");
		((android.widget.DatePicker) task.findViewById(R.id.add_task_date)).updateDate(2027, 0, 15);
		task.findViewById(R.id.add_task_done).performClick();
		assertEquals("Trim trees", value("Activity"));
		assertEquals("<dateDetail><name>Trim trees</name><date>1/15/27</date></dateDetail>", app.getWorkingReportType().getTaskXml());
	}

	@Test
	public void copyFromAndOneToMany() throws Exception {
		pick(open("Copy a landmark"), "Paloma Park");
		assertEquals("Paloma Park", field("Place name").getText().toString());
		open("Follow-ups");
		assertEquals("Adding Follow-ups", title());
		field("Note").setText("Call back Monday");
		shadowOf(settle()).clickMenuItem(R.id.save);
		assertEquals("1. Call back Monday", value("Follow-ups"));
		Report sent = fillAndSubmit();
		assertEquals("Paloma Park", detail(sent, "1050").getDetails().get(0).getValue());
		assertEquals("Call back Monday", detail(sent, "1051").getDetails().get(0).getDetails().get(0).getValue());
	}
}
