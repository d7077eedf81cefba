/*
 * Exercises select lists, linked-record pickers, repeated entries, wizard steps, copy-from and
 * one-to-many details of report type 100's form. Each is checked through the values its row shows
 * and through the details of the report read back after submit. A stack of activity controllers
 * does the activity manager's part: settle() idles the main looper, pushes each screen the top one
 * starts, pops finished ones and delivers their results, and returns the screen left on top. Every
 * helper calls settle() first, so it acts on whatever screen the last action led to.
 */
package com.selriria.library.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.*;
import android.view.*;
import android.widget.*;

import com.selriria.AppOrder.R;
import com.selriria.library.*;
import com.selriria.library.activity.*;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.*;
import com.selriria.library.xml.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

/**
 * Choices, linked records and groups in the citizen report form, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {

	private AppOrderApplication app;
	/**
	 * The top of this stack is the screen the user sees; the form for report type 100 sits at its
	 * bottom.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	@Before
	public void signIn() throws Exception {
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		// Setup signs in, sets a fixed location, and starts a working report before the form is
		// built, since the form reads these when it is created.
		TestHost.signIn(app);
		android.location.Location here = new android.location.Location("gps");
		here.setLatitude(32.2226);
		here.setLongitude(-110.9747);
		app.setLocation(here);
		app.setReportTypeAndDetailWrappers(app.getReportType(), null);
		app.getWorkingReportType().start();
		stack.push(Robolectric.buildActivity(ReportEdit.class, new Intent(app, ReportEdit.class).putExtra(ReportEdit.REPORT_TYPE_ID, "100")).setup());
	}

	/** Lets the app run: opens the screens it starts, closes finished ones with their results. */
	private Activity settle() throws Exception {
		// At most 30 rounds, each advancing the main looper's clock by 600 ms, so delayed posts
		// run. A round does one thing: open a started screen, close a finished one, or return the
		// settled top.
		for (int n = 0; n < 30; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			Activity top = stack.peek().get();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				String name = next.getComponent().getClassName();
				if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
					// With CLEAR_TOP, screens are popped and destroyed down to and including the
					// first one of the target class, and a fresh one is pushed in its place.
					while (!stack.pop().pause().stop().destroy().get().getClass().getName().equals(name)) {
					}
				} else {
					stack.peek().pause();
				}
				stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup());
			} else if (top.isFinishing()) {
				stack.pop().pause().stop().destroy();
				try {
					// Robolectric throws when the finished screen was not started for result; such
					// a screen simply has no result to deliver.
					shadowOf(stack.peek().get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				} catch (RuntimeException notForResult) {
				}
				// The screen below resumes only after it has received the result.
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
		// A name label's great-grandparent is its row; the search is depth first, and the loop
		// stops at the first match.
		if (v.getId() == R.id.name && name.equals(((TextView) v).getText().toString())) {
			return (View) v.getParent().getParent().getParent();
		}
		View found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = find(((ViewGroup) v).getChildAt(i), name);
		}
		return found;
	}

	private Activity open(String name) throws Exception {
		// Tapping a row's right part opens that detail's own screen, which settle() then builds
		// and returns.
		row(settle(), name).findViewById(android.support.v4.R.id.right).performClick();
		return settle();
	}

	private String value(String name) throws Exception {
		return ((TextView) row(settle(), name).findViewById(R.id.value)).getText().toString();
	}

	private EditText field(String name) throws Exception {
		ViewGroup left = (ViewGroup) row(settle(), name).findViewById(android.support.v4.R.id.left);
		// The row's editable field is the last child of its left container.
		return (EditText) left.getChildAt(left.getChildCount() - 1);
	}

	private void pick(Activity a, String text) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item view is built fresh from the adapter. It is either a TextView or holds a
			// name label, and the first item whose text matches is clicked.
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) (v instanceof TextView ? v : v.findViewById(R.id.name));
			if (t.getText().toString().equals(text)) {
				list.performItemClick(v, i, i);
				return;
			}
		}
		fail(text + " not listed");
	}

	/** Submits and reads the report back from the server. */
	private Report submit() throws Exception {
		menu(R.id.submit);
		TestHost.await(() -> !app.getUuidToId().isEmpty());
		// Takes the first mapped id, which is the submitted report's only while a single report
		// has been uploaded.
		return new ReportParser().getReportFromServer(app, app.getUuidToId().values().iterator().next());
	}

	private void fill() throws Exception {
		// Subject and a Category, which each test that submits sets before doing so.
		field("Subject").setText("Smoke");
		pick(open("Category"), "Graffiti");
	}

	private String title() throws Exception {
		return ((AppCompatActivity) settle()).getSupportActionBar().getTitle().toString();
	}

	private void menu(int id) throws Exception {
		shadowOf(settle()).clickMenuItem(id);
	}

	private static Detail detail(Report r, String detailType) {
		for (Detail d : r.getDetails()) {
			// The first detail of that type id, or null if the report has none.
			if (d.getDetailType().equals(detailType)) return d;
		}
		return null;
	}

	@Test
	public void selectAndMenu() throws Exception {
		pick(open("Priority"), "High");
		assertEquals("High", value("Priority"));
		pick(open("Category"), "Streetlight out");
		field("Subject").setText("Lamp out");
		menu(R.id.submit);
		// "Streetlight out" makes Pole number required, so the first submit stops with this
		// message instead of uploading.
		assertEquals("Pole number is required.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		field("Pole number").setText("P-17");
		Report sent = submit();
		assertEquals("High", detail(sent, "1010").getValue());
		assertEquals("Streetlight out", detail(sent, "1014").getValue());
		// The pole number travels as a child of the category detail.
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
		// Items 0 and 3 are ticked; the row and the sent value list them in either order.
		for (int i : new int[] {0, 3}) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox).performClick();
		}
		// The multi-select screen returns its choices when closed from the action bar's home.
		shadowOf(many).clickMenuItem(android.R.id.home);
		assertTrue(value("Landmarks affected").matches("(Town Hall|Fire Station 1)\\r\\n(Town Hall|Fire Station 1)"));
		fill();
		Report sent = submit();
		assertEquals("2", detail(sent, "1025").getRefersTo());
		assertTrue(detail(sent, "1026").getValue().matches("\\[(1,4|4,1)\\]"));
	}

	@Test
	public void multipleEntries() throws Exception {
		open("Witnesses");
		assertEquals("Adding Witnesses", title());
		field("Witness name").setText("Ann");
		menu(R.id.add_another);
		field("Witness name").setText("Bob");
		menu(R.id.save);
		// Entries are numbered and separated by a blank line.
		assertEquals("1. Ann\r\n\r\n2. Bob", value("Witnesses"));
		open("Witnesses");
		open("1. Witnesses");
		assertEquals("Editing", title());
		field("Witness name").setText("Bea");
		menu(R.id.done);
		open("Witnesses");
		open("2. Witnesses");
		// In entry 2, the entry is deleted and a new record started before leaving with home,
		// which raises the Attention dialog.
		menu(R.id.delete_multiple);
		menu(R.id.createRecord);
		menu(android.R.id.home);
		AlertDialog attention = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Attention", ((TextView) attention.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// Its negative button leaves only the edited first entry.
		attention.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("1. Bea", value("Witnesses"));
		fill();
		Detail witnesses = detail(submit(), "1027");
		assertEquals(1, witnesses.getDetails().size());
		assertEquals("Bea", witnesses.getDetails().get(0).getDetails().get(0).getValue());
	}

	@Test
	public void wizardSteps() throws Exception {
		fill();
		pick(open("Site survey"), "Paved");
		assertEquals("Damage seen", title());
		field("Damage seen").setText("Cracks");
		menu(R.id.wizardNext);
		// The wizard's next step is a list, picked on whatever screen is now on top.
		pick(settle(), "Poor");
		assertEquals("Remarks", title());
		// Back from Remarks returns to the Lighting step, and Good replaces the earlier Poor.
		settle().onBackPressed();
		assertEquals("Lighting", title());
		pick(settle(), "Good");
		field("Remarks").setText("Dark");
		menu(R.id.wizardNext);
		// The final step returns to the form with the wizard-return extra set.
		assertNotNull(settle().getIntent().getStringExtra(DetailTypeWrapper.RETURN_FROM_WIZARD));
		assertEquals("Paved, Good, Dark", value("Site survey"));
		Detail survey = detail(submit(), "1040");
		assertEquals("Cracks", survey.getDetails().get(0).getDetails().get(0).getValue());
		assertEquals("Good", survey.getDetails().get(1).getValue());
	}

	@Test
	public void copyFromAndOneToMany() throws Exception {
		pick(open("Copy a landmark"), "Paloma Park");
		// Picking a landmark copies its name into the Place name field.
		assertEquals("Paloma Park", field("Place name").getText().toString());
		open("Follow-ups");
		assertEquals("Adding Follow-ups", title());
		field("Note").setText("Call back");
		menu(R.id.save);
		assertEquals("1. Call back", value("Follow-ups"));
		fill();
		Report sent = submit();
		assertEquals("Paloma Park", detail(sent, "1050").getDetails().get(0).getValue());
		assertEquals("Call back", detail(sent, "1051").getDetails().get(0).getDetails().get(0).getValue());
	}

	@Test
	public void oneToManyFromReview() throws Exception {
		open("Follow-ups");
		field("Note").setText("Call back");
		menu(R.id.save);
		fill();
		String owner = submit().getId();
		// Pending work is run and earlier launches cleared, so the stack can restart from the
		// owner's review alone.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearNextStartedActivities();
		stack.clear();
		stack.push(Robolectric.buildActivity(ViewReport.class, new Intent(app, ViewReport.class).putExtra(ViewReport.REPORT_ID, owner)).setup());
		Activity view = settle();
		TestHost.await(() -> view.findViewById(R.id.addButton) != null);
		view.findViewById(R.id.addButton).performClick();
		field("Note").setText("Fix lamp");
		menu(R.id.submit);
		// Each child submit adds one uuid entry: two after the add, three after the edit.
		TestHost.await(() -> app.getUuidToId().size() == 2);
		assertEquals("1. Call back\r\n\r\n2. Fix lamp", value("Follow-ups"));
		settle().findViewById(R.id.editButton).performClick();
		assertEquals("Call back", field("Note").getText().toString());
		field("Note").setText("Called");
		menu(R.id.submit);
		TestHost.await(() -> app.getUuidToId().size() == 3);
		assertEquals("1. Called\r\n\r\n2. Fix lamp", value("Follow-ups"));
		// The app's report type is back to the owner's after the child edits.
		assertEquals("100", app.getReportType().getId().toString());
		// The owner's entries are its two child reports: the edit replaced the first one.
		Set<String> ids = new HashSet<>(app.getUuidToId().values());
		ids.remove(owner);
		Set<String> notes = new HashSet<>();
		for (Detail entry : detail(new ReportParser().getReportFromServer(app, owner), "1051").getDetails()) {
			Report r = new ReportParser().getReportFromServer(app, entry.getPlaceholderReportId());
			// Every entry must point to one of the child reports uploaded here, each owned by the
			// owner, and none of them may be left over.
			assertTrue(ids.remove(r.getId()));
			notes.add(detail(r, "4001").getValue());
			assertEquals(owner, r.getOwningReport());
		}
		assertTrue(ids.isEmpty());
		assertEquals(new HashSet<>(Arrays.asList("Fix lamp", "Called")), notes);
	}
}
