/*
 * Exercises the ReportList and ViewReport activities under Robolectric against reports this test
 * uploads itself. Before each test, signIn signs a fresh user in through TestHost and builds a
 * bare host activity, and upload appends the token built from that user's id to every subject, so
 * the counts and matches checked here refer to this user's reports. upload fills the application's
 * working report type from a three-detail Report and sends it with UploadReport. The open and view
 * helpers build an activity and then poll with TestHost.await until its results text or progress
 * view reaches the expected state, because loading happens off the main flow of setup. The tests
 * cover paging, search, the read-only review, select mode, the ReportParser list and delete calls,
 * and a record type's sort.
 */
package com.selriria.library.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.xml.ReportParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The report list, a report's review, and the lists the server answers, against reports uploaded
 * to the server stand-in as the app sends them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportListTest {
	/**
	 * Position for the nearby and at-location queries; its latitude is the one the near reports
	 * are uploaded with, and its longitude is the one upload writes into every address.
	 */
	private static final LatLng TOWN = new LatLng(32.2226, -110.9747);
	private AppOrderApplication app;
	private Activity host;
	/**
	 * "u" followed by the user's id; every uploaded subject ends with it, so a search for it or a
	 * counter check cannot match another user's reports.
	 */
	private String token;

	/** A new user on the server, configured and synced as Startup does. */
	@Before
	public void signIn() throws Exception {
		// Cast to the app's own class because the tests read its working report type and startup
		// data.
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		String user = TestHost.signIn(app).getId();
		// Built but never set up; it is only handed to UploadReport as its activity.
		host = Robolectric.buildActivity(Activity.class).get();
		token = "u" + user;
	}

	/** Uploads a Citizen Report: the subject, a location at lat, the landmark Town Hall, maybe a clip. */
	private void upload(String subject, double lat, boolean clip) throws Exception {
		Report r = new Report();
		// The token suffix gives subjects such as "Pothole 24 u<id>", which the list and review
		// assertions compare with.
		r.getDetails().add(detail("1001", subject + " " + token));
		// Only the latitude varies between reports; 32.40 instead of 32.2226 places a report about
		// 19.7 km north of TOWN, outside the radius-1 query in
		// broadcastRefreshesAndServerListsAnswer.
		r.getDetails().add(detail("1020", "<address><streetName>Main St</streetName><latitude>" + lat
				+ "</latitude><longitude>-110.9747</longitude></address>"));
		// This detail gets no value, only the reference set on the next line; the review later
		// shows it as the nearest landmark "Town Hall".
		r.getDetails().add(detail("1025", null));
		// Index 2 is the detail added just above, so this depends on the order of the three adds.
		r.getDetails().get(2).setRefersTo("1");
		ReportType rt = app.getReportType("100", app);
		app.setReportTypeAndDetailWrappers(rt, null);
		// The wrappers are built from r, so the values sent are the three details above rather
		// than anything left in the working type by an earlier upload.
		app.getWorkingReportType().setDetails(DetailTypeWrapper.factory(rt.getDetailType(), false, r));
		if (clip) {
			// An empty file is enough; the recorder only needs a file name that exists in the
			// app's files directory.
			new FileOutputStream(new File(app.getFilesDir(), "clip.3gpp")).close();
			// The first audio recorder of type 100 takes the clip, which is what makes the review
			// show a Voice note button.
			app.getWorkingReportType().getDetails().getAudioRecorders().get(0).setAudioFile("clip.3gpp");
		}
		// A send that does not return "success:" fails here, at the upload, instead of as a wrong
		// count later.
		assertTrue(new UploadReport(host, app).send().startsWith("success:"));
	}

	private static Detail detail(String type, String value) {
		Detail d = new Detail();
		d.setDetailType(type);
		d.setValue(value);
		return d;
	}

	private static ReportList open(Intent intent, final String results) throws Exception {
		final ReportList list = Robolectric.buildActivity(ReportList.class, intent).setup().get();
		// Waiting on the exact text, such as "25 results", keeps later assertions from running
		// against a list that is still loading.
		TestHost.await(() -> text(list, R.id.results).equals(results));
		return list;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String counter(ListView lv, int position) {
		return ((Report) lv.getItemAtPosition(position)).getCounter();
	}

	/** The review row named name. */
	private static View row(ViewReport view, String name) {
		ViewGroup content = (ViewGroup) view.findViewById(R.id.view_report_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			TextView tv = (TextView) content.getChildAt(i).findViewById(R.id.name);
			if (tv != null && tv.getText().toString().equals(name)) {
				return content.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static ViewReport view(Intent intent) throws Exception {
		final ViewReport view = Robolectric.buildActivity(ViewReport.class, intent).setup().get();
		// The review loads in the background; its progress view going GONE marks the end of
		// loading.
		TestHost.await(() -> view.findViewById(R.id.view_report_progress).getVisibility() == View.GONE);
		return view;
	}

	@Test
	public void listPagesInSearchesAndClears() throws Exception {
		// Even i gives Pothole (0, 2, ..., 24: 13 reports) and odd i gives Graffiti (1, ..., 23:
		// 12 reports), the counts the searches below expect.
		for (int i = 0; i < 25; i++) {
			upload((i % 2 == 0 ? "Pothole " : "Graffiti ") + i, 32.2226, false);
		}
		final ReportList list = open(new Intent(), "25 results");
		final ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The row count is one more than the rows loaded while more may follow: 21 here with 25
		// results, 13 for 12 matches, and 25 once everything is in.
		assertEquals(21, lv.getCount());
		// Row 0 is the last upload, so the list is ordered newest first.
		assertEquals("Pothole 24 " + token, counter(lv, 0));

		// Scrolled to the end, the next page comes in; then the server's 25 are all there.
		lv.setSelection(19);
		// Idling 100 ms lets the scroll handling posted by setSelection run; the await below
		// covers fetching the next page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestHost.await(() -> lv.getCount() == 25);
		// Position 24 holds the first upload, so all 25 are present and still newest first.
		assertEquals("Pothole 0 " + token, counter(lv, 24));

		// Searching from down there lists only the matches.
		EditText search = (EditText) list.findViewById(R.id.searchText);
		search.setText("graffiti");
		// The editor action is what the keyboard's search key sends, so this runs the search the
		// way a user would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestHost.await(() -> text(list, R.id.results).equals("12 results"));
		assertEquals(13, lv.getCount());
		// Graffiti 23 is the newest odd-numbered upload.
		assertEquals("Graffiti 23 " + token, counter(lv, 0));

		list.findViewById(R.id.cancelSearch).performClick();
		TestHost.await(() -> text(list, R.id.results).equals("25 results"));
		// Once the full list is back, the cancel control is hidden again.
		assertEquals(View.GONE, list.findViewById(R.id.cancelSearch).getVisibility());

		// An ACTION_SEARCH intent with SearchManager.QUERY opens the list already searched; 13 is
		// the Pothole count from the loop above.
		ReportList searched = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Pothole"), "13 results");
		// The query from the intent is copied into the search field.
		assertEquals("Pothole", text(searched, R.id.searchText));
	}

	@Test
	public void tapShowsTheReviewAndSelects() throws Exception {
		upload("Broken bench", 32.2226, true);
		ReportList list = open(new Intent(), "1 result");
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Robolectric only records the started activity, so the test reads it and builds
		// ViewReport itself.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent tapped = shadowOf(list).getNextStartedActivity();
		// viewOnly is passed as the string "true", not as a boolean extra.
		assertEquals("true", tapped.getStringExtra("viewOnly"));
		ViewReport view = view(tapped);
		assertEquals("Broken bench " + token, view.getTitle().toString());
		assertEquals("Broken bench " + token, ((TextView) row(view, "Subject").findViewById(R.id.value)).getText().toString());
		assertEquals("Town Hall", ((TextView) row(view, "Nearest landmark").findViewById(R.id.value)).getText().toString());
		assertEquals(View.VISIBLE, row(view, "Voice note").findViewById(R.id.button).getVisibility());
		row(view, "Location").findViewById(R.id.button).performClick();
		// The Location button opens a geo URI with the uploaded latitude and longitude.
		assertEquals("geo:0,0?q=32.2226,-110.9747", shadowOf(view).getNextStartedActivity().getDataString());
		// A review opened from a plain list has no select item.
		assertNull(shadowOf(view).getOptionsMenu().findItem(R.id.view_report_select));
		// No touchable view in the review is an EditText, so nothing can be edited.
		for (View v : view.findViewById(R.id.view_report_content).getTouchables()) {
			assertFalse(v instanceof EditText);
		}

		// A list opened to pick a report answers with the report selected in ViewReport.
		list = open(new Intent().putExtra("mode", "select"), "1 result");
		lv = (ListView) list.findViewById(android.R.id.list);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		view = view(pick.intent);
		assertTrue(shadowOf(view).clickMenuItem(R.id.view_report_select));
		Intent answer = shadowOf(view).getResultIntent();
		assertEquals("selected", answer.getStringExtra("code"));
		// The answer is fed back by hand, because Robolectric does not deliver results between
		// activities.
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, answer);
		assertTrue(list.isFinishing());
		// The list finishes and returns the id of the report at the tapped position as "reportId".
		assertEquals(((Report) lv.getItemAtPosition(0)).getId(), shadowOf(list).getResultIntent().getStringExtra("reportId"));
	}

	@Test
	public void broadcastRefreshesAndServerListsAnswer() throws Exception {
		upload("Pothole near", 32.2226, false);
		upload("Pothole far", 32.40, false);
		ReportList list = open(new Intent(), "2 results");
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Uploaded after the list opened, so the list still shows 2 until it is refreshed.
		upload("Pothole later", 32.2227, false);
		ReportParser parser = new ReportParser();
		// Loading the reports again into the open list brings its count to 3.
		parser.getReportsTask(list, null);
		TestHost.await(() -> text(list, R.id.results).equals("3 results"));
		// The search text matches only the far report among this user's, so one result is
		// expected.
		parser.getPublicReportsTask("100", list, "far " + token, 0, 20, "name", true);
		TestHost.await(() -> text(list, R.id.results).equals("1 result"));
		assertEquals("Pothole far " + token, counter(lv, 0));

		Reports nearby = parser.getPublicRecords(list, "100", TOWN, token);
		// All three of this user's reports come back for TOWN; the far one is last, after the two
		// within a few metres.
		assertEquals(3, nearby.getQty().intValue());
		Report far = nearby.getReports().get(2);
		assertEquals("Pothole far " + token, far.getCounter());
		int within = 0;
		// Other users' reports may also lie within radius 1, so only those ending with this token
		// are counted.
		for (Report r : parser.getReportsAtLocation(list, "100", TOWN, 1).getReports()) {
			within += r.getCounter().endsWith(" " + token) ? 1 : 0;
		}
		assertEquals(2, within);

		// The credentials come from the application's startup data, which TestHost.signIn set up.
		String user = app.getStartupData().getUser(), pwd = app.getStartupData().getPassword();
		// TestHost.requests records the requests made while the lambda runs, so the check below
		// covers all four calls.
		String requests = TestHost.requests(() -> {
			assertEquals(3, parser.getMyReportsFromServer(list, user, pwd, "100", 0, 20).getQty().intValue());
			// Deleting the far report drops the user's count from 3 to 2.
			assertEquals("success", parser.deleteReport(list, far.getId()));
			assertEquals(2, parser.getMyReportsFromServer(list, user, pwd, "100", 0, 20).getQty().intValue());
			// Deleting record "1" is refused with a "failed:" answer.
			assertTrue(parser.deleteReport(list, "1").startsWith("failed:"));
			return null;
		});
		// The recorded requests are also the failure message, which shows what was sent if a
		// password parameter appears.
		assertFalse(requests, requests.contains("pwd="));
	}

	@Test
	public void aRecordTypeIsListedByName() {
		com.selriria.library.WorkingReportType wrt = new com.selriria.library.WorkingReportType(app.getReportType("100", app));
		// Switching a working type from type 100 to record type 200 sets its sort to SORT_NAME.
		wrt.setReportType(app.getReportType("200", app));
		assertEquals(com.selriria.library.WorkingReportType.SORT_NAME, wrt.getSort());
	}
}
