/*
 * Writes domain objects with Parser.saveXml, reads them back through each type's parser, and
 * compares original and copy through Parser.toXml; a round trip passes when the two strings match.
 * The second test feeds hand-written XML through read to pin the reading rules: qty and lists,
 * empty and unknown elements, numbers and booleans, and truncated or unrelated documents. The last
 * test parses an Address and checks its text and XML forms.
 */
package com.selriria.library.xml;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.selriria.library.domain.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Parser.saveXml writes what the first commit's parsers read back; the reading rules the server's
 * XML relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParserTest {

	/**
	 * All files are written to and read from the application's files dir.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static DetailType dt(long id, String type) {
		DetailType d = new DetailType();
		d.setId(id);
		d.setType(type);
		return d;
	}

	/**
	 * Writes the XML to in.xml as UTF-8 and parses it through getObject with the file's URI; each
	 * call overwrites the same file.
	 */
	private Object read(Parser p, String xml) throws Exception {
		File f = new File(ctx.getFilesDir(), "in.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return p.getObject(f.toURI());
	}

	@Test
	public void savedObjectsReadBackThroughTheParsers() {
		StartupData sd = new StartupData();
		sd.setUser("5");
		// The password holds &, < and > to show they survive the write and read.
		sd.setPassword("a&b<c>");
		sd.setRegistered(true);
		sd.setLatitude(32.25);
		sd.setReportTypes(new ReportTypes());
		sd.getReportTypes().getReportTypes().add(new ReportType());
		sd.getReportTypes().getReportTypes().get(0).setId(100L);
		PunchClockStatus pcs = new PunchClockStatus();
		pcs.getReportTypeId().add("100");
		pcs.getReportTypeId().add("200");
		sd.setPunchClockStatuses(new PunchClockStatuses());
		sd.getPunchClockStatuses().getPunchClockStatuses().add(pcs);
		// The test expects saveXml to name the file after the object, so user 5 is read back from
		// startup-5.xml.
		Parser.saveXml(ctx, sd);
		StartupData sd2 = new StartupDataParser().getStartupDataFromDisk(ctx, "startup-5.xml");
		assertEquals(Parser.toXml(sd), Parser.toXml(sd2));
		// The latitude comes back as a Double equal to the one set.
		assertEquals(Double.valueOf(32.25), sd2.getLatitude());

		SyncData sync = new SyncData("5");
		sync.setSubmitVersion("3");
		sync.setSyncReportTypes(new SyncReportTypes());
		sync.getSyncReportTypes().getSyncReportTypes().add(new SyncReportType());
		sync.getSyncReportTypes().getSyncReportTypes().get(0).setVersion("7");
		Parser.saveXml(ctx, sync);
		// The file name comes from a fresh SyncData for user 5, so the test relies on it matching
		// the name of the saved one.
		SyncData sync2 = new SyncDataParser().fromDisk(ctx, new SyncData("5").fileName());
		assertEquals(Parser.toXml(sync), Parser.toXml(sync2));

		ReportType rt = new ReportType();
		rt.setId(100L);
		rt.setPerformable(false);
		rt.setDetailType(dt(1000, "outline"));
		DetailType select = dt(1001, "select");
		select.setRequired(true);
		select.getDetailTypes().add(dt(1002, "option"));
		select.getConstraints().add(new Constraint());
		select.getConstraints().get(0).setName("display");
		select.getConstraints().get(0).setValue("list");
		rt.getDetailType().getDetailTypes().add(select);
		rt.setUsers(new Users());
		rt.getUsers().getPerformers().add(new User());
		rt.getUsers().getPerformers().get(0).setName("Ann");
		Parser.saveXml(ctx, rt);
		// A report type is read back by its id given as a string.
		ReportType rt2 = new ReportTypeParser().getReportTypeFromDisk(ctx, "100");
		assertEquals(Parser.toXml(rt), Parser.toXml(rt2));
		DetailType select2 = rt2.getDetailType().getDetailTypes().get(0);
		// Constraints are kept, and findConstraint by name gives the saved value.
		assertEquals("list", select2.findConstraint("display"));
		assertEquals(Long.valueOf(1002), select2.getDetailTypes().get(0).getId());

		Reports rs = new Reports();
		rs.setReportTypeId("200");
		Report r = new Report();
		r.setId("7");
		r.setReportType("200");
		r.setStale(true);
		Detail d = new Detail();
		d.setDetailType("2001");
		d.setValue("Park");
		d.getDetails().add(new Detail());
		d.getDetails().get(0).setRefersTo("12");
		r.getDetails().add(d);
		r.getPhotos().add(new Photo());
		r.getNotes().add("note");
		// The report has one photo, one note and a detail with a refersTo child, so each list is
		// written and read.
		rs.addReport(r);
		Parser.saveXml(ctx, rs);
		Reports rs2 = new ReportParser().getFullReportsFromDisk(ctx, "200");
		assertEquals(Parser.toXml(rs), Parser.toXml(rs2));
		// Stale is set true, yet the copy reads back false while the two toXml strings match, so
		// stale is not part of the written XML.
		assertFalse(rs2.find("7").isStale());
		// findRefersTo reaches the nested Detail by its refersTo value.
		assertNotNull(rs2.find("7").findRefersTo("12"));

		// saveLast stores the report under its report type, 200, and getLast reads it back by that
		// type.
		r.saveLast(ctx);
		assertEquals(Parser.toXml(r), Parser.toXml(Report.getLast(ctx, "200")));

		UserSettings us = new UserSettings("5");
		us.setHomeScreen(3);
		us.setReverseGeocoder(2);
		Parser.saveXml(ctx, us);
		UserSettings us2 = new SettingsParser().getSettings(ctx, "5");
		assertEquals(Parser.toXml(us), Parser.toXml(us2));

		UserProfile up = new UserProfile();
		up.setPassWord("pw");
		Parser.saveXml(ctx, up);
		// The profile is read back with no name or id, only the context.
		assertEquals(Parser.toXml(up), Parser.toXml(new UserProfileParser().getUserProfile(ctx)));

		// After deleteXml, reading the same file name gives null rather than an exception.
		Parser.deleteXml(ctx, sync);
		assertNull(new SyncDataParser().fromDisk(ctx, sync.fileName()));
	}

	@Test
	public void listsAttributesEmptyElementsAndTypes() throws Exception {
		// The report carries an empty counter, a self-closed latitude, an unknown element with
		// children, an empty detail and a dateDetail.
		Reports rs = (Reports) read(new ReportParser(), "<OpenReports><qty>12</qty>"
				+ "<report id=\"7\"><counter></counter><latitude/><unknown><x>1</x></unknown>"
				+ "<details><detail detailType=\"1001\"><value>a &amp; b</value></detail><detail/></details>"
				+ "<photos><photo><name>7-0.jpg</name></photo></photos><notes><note>n</note></notes>"
				+ "<dateDetail><name>due</name><date>1/2/26</date></dateDetail></report></OpenReports>");
		assertEquals(Long.valueOf(12), rs.getQty());
		Report r = rs.getReports().get(0);
		assertEquals("7", r.getId());
		// Both an empty element and a self-closed one read as the empty string for these String
		// fields.
		assertEquals("", r.getCounter());
		assertEquals("", r.getLatitude());
		// The empty detail element still counts as a Detail, so there are two.
		assertEquals(2, r.getDetails().size());
		// The entity &amp; is decoded to &.
		assertEquals("a & b", r.getDetails().get(0).getValue());
		// The report's one photo is expected to count as its main photo.
		assertTrue(r.hasMainPhoto());
		assertEquals("[n]", r.getNotes().toString());
		// Each date detail is linked back to the report that holds it.
		assertSame(r, r.getDateDetails().get(0).getReport());

		StartupData sd = (StartupData) read(new StartupDataParser(), "<startup><restarts>x</restarts>"
				+ "<registered>true</registered><longitude>-110.9</longitude><latitude></latitude>"
				+ "<reportTypes><reportType><id>100</id><wizard>true</wizard><performable>true</performable>"
				+ "<detailType><id>1000</id><detailType><id>1001</id><required>false</required></detailType>"
				+ "</detailType></reportType></reportTypes></startup>");
		// A restarts value that is not a number reads as 0 instead of failing the parse.
		assertEquals(0, sd.getRestarts());
		assertTrue(sd.getRegistered());
		assertEquals(Double.valueOf(-110.9), sd.getLongitude());
		// An empty latitude reads as null for this Double field, unlike the empty string that the
		// report's String fields get.
		assertNull(sd.getLatitude());
		ReportType rt = sd.getReportTypes().getReportTypes().get(0);
		assertTrue(rt.getWizard());
		assertEquals(Boolean.TRUE, rt.getPerformable());
		// A false nested in a detail type is kept as an explicit FALSE, not left unset.
		assertEquals(Boolean.FALSE, rt.getDetailType().getDetailTypes().get(0).getRequired());

		// Truncated XML and a document with another root element both give null, and so does a
		// fetch from a local URL on port 1.
		assertNull(read(new SettingsParser(), "<settings><homeScreen>"));
		assertNull(read(new SettingsParser(), "<other/>"));
		assertNull(new SettingsParser().getObjectFromUrl("http://localhost:1/none"));
	}

	@Test
	public void addressesAreWrittenAndReadBack() {
		Address a = Address.factory("<address><streetNumber>12</streetNumber><streetName>Main St</streetName>"
				+ "<city>Tucson</city><state>AZ</state><zipCode>85701</zipCode></address>");
		// toString puts the number and street, then city, then state and zip, with commas between
		// the three groups.
		assertEquals("12 Main St, Tucson, AZ 85701", a.toString());
		// toXML gives the same text again after a second parse.
		assertEquals(a.toXML(), Address.factory(a.toXML()).toXML());
		// A null string gives an Address that reports itself blank.
		assertTrue(Address.factory(null).blank());
	}
}
