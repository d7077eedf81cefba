/*
 * Builds a small form of detail types with the dt and detail helpers and checks DetailTypeWrapper
 * against it. factory turns each type string into its wrapper class and links parent, previous,
 * next and root. required looks for an empty required field, and its two-argument form stops at a
 * given wrapper. toXML writes the filled tree for upload. factory with a Report, and setValues,
 * copy Detail values into the wrappers whose id matches the Detail's detail type. Each test calls
 * form() and factory anew rather than sharing one tree.
 */
package com.selriria.library.detail;

import static org.junit.Assert.*;

import android.app.Application;

import com.selriria.library.WorkingReportType;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The wrapper tree built from detail types: the factory, required checks, the upload XML and
 * values taken from a report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetailTypeWrapperTest {

	/**
	 * Every type made here has phone set to true, and its children are appended in the order
	 * given; that order is the one the XML and the previous/next links show.
	 */
	private static DetailType dt(long id, String type, String name, DetailType... children) {
		DetailType d = new DetailType();
		d.setId(id);
		d.setType(type);
		d.setName(name);
		d.setPhone(true);
		for (DetailType child : children) {
			d.getDetailTypes().add(child);
		}
		return d;
	}

	/**
	 * A Detail as a report holds it: the detail type is the type's id written as a string, and
	 * children are appended in order.
	 */
	private static Detail detail(String detailType, String value, Detail... children) {
		Detail d = new Detail();
		d.setDetailType(detailType);
		d.setValue(value);
		for (Detail child : children) {
			d.getDetails().add(child);
		}
		return d;
	}

	/** A text, an outline with a number, a menu whose option has a field, a boolean, a multiple. */
	private static DetailType form() {
		// Only 1001 is made required, so it is the one field whose absence required reports.
		DetailType what = dt(1001, "text", "What");
		what.setRequired(true);
		// The root outline 1000 ends with the wizard 1020, which the required test uses as the
		// point to stop at.
		return dt(1000, "outline", "Report",
				what,
				dt(1002, "outline", "Size", dt(1003, "number", "Count")),
				dt(1004, "menu", "Animal",
						dt(1005, "option", "Dog", dt(1006, "text", "Color")),
						dt(1007, "option", "Cat")),
				dt(1008, "boolean", "Urgent"),
				dt(1010, "multiple", "Witnesses", dt(1011, "text", "Name")),
				dt(1020, "wizard", "Steps", dt(1021, "email", "Mail"), dt(1022, "select", "Kind")));
	}

	@Test
	public void factoryBuildsTheWrapperOfEachTypeWithParents() {
		// Every test here passes false as the second argument; with it, the built tree is asserted
		// to report isCreating() as true.
		DetailTypeWrapper root = DetailTypeWrapper.factory(form(), false);
		assertTrue(root instanceof Outline);
		assertTrue(root.findDetailTypeById(1001L) instanceof StringDetail);
		// Lookup by id takes either a Long or the same id as a string.
		assertTrue(root.findDetailTypeById("1003") instanceof NumberDetail);
		assertTrue(root.findDetailTypeById(1004L) instanceof Menu);
		// The name lookup is given the lower-case form of the option's name and is expected to
		// return that option's Wrapper.
		assertTrue(root.findDetailTypeByName("dog") instanceof Wrapper);
		assertTrue(root.findDetailTypeByType("boolean") instanceof BooleanDetail);
		assertTrue(root.findDetailTypeById(1010L) instanceof Multiple);
		assertTrue(root.findDetailTypeById(1020L) instanceof Wizard);
		assertTrue(root.findDetailTypeById(1021L) instanceof EmailDetail);
		assertTrue(root.findDetailTypeById(1022L) instanceof SelectOne);
		// An id that is not in the tree gives null rather than an exception.
		assertNull(root.findDetailTypeById(9999L));

		DetailTypeWrapper count = root.findDetailTypeById(1003L);
		assertSame(root.findDetailTypeById(1002L), count.getParent());
		assertSame(root, count.getRoot());
		// Siblings are linked in the order the children were passed to dt, so 1002 sits between
		// 1001 and 1004.
		assertSame(root.findDetailTypeById(1004L), root.findDetailTypeById(1002L).getNext());
		assertSame(root.findDetailTypeById(1001L), root.findDetailTypeById(1002L).getPrevious());
		assertTrue(root.isCreating());
	}

	@Test
	public void requiredChecksOnlyTheDetailsBeforeTheEnd() {
		DetailTypeWrapper root = DetailTypeWrapper.factory(form(), false);
		DetailTypeWrapper steps = root.findDetailTypeById(1020L);
		// While What is empty, both forms return its message, because What comes before the wizard
		// at which the two-argument form stops.
		assertEquals("What is required.", root.required(null, steps));
		assertEquals("What is required.", root.required(null));

		root.findDetailTypeById(1001L).setValue("Pothole");
		// Once What has a value, the form that stops at the wizard returns the FOUND_UP_TO_DETAIL
		// marker, while the one-argument form finds nothing missing and returns null.
		assertEquals(DetailTypeWrapper.FOUND_UP_TO_DETAIL, root.required(null, steps));
		assertNull(root.required(null));
	}

	@Test
	public void toXmlWritesTheFilledTree() {
		DetailType form = form();
		DetailTypeWrapper root = DetailTypeWrapper.factory(form, false);
		// The value holds &, < and >, which appear unescaped inside a CDATA section in the
		// expected XML.
		root.findDetailTypeById(1001L).setValue("Pothole & <hole>");
		root.findDetailTypeById(1003L).setValue("5");
		root.findDetailTypeById(1004L).setValue("Dog");
		root.findDetailTypeById(1006L).setValue("brown");
		// A boolean true is written as YES.
		root.findDetailTypeById(1008L).setValue(true);

		ReportType reportType = new ReportType();
		reportType.setId(100L);
		reportType.setType("report");
		reportType.setDetailType(form);
		// The reportTypeId attribute comes from the WorkingReportType, so the report type must
		// carry id 100 along with this same form.
		String xml = root.toXML(new WorkingReportType(reportType), RuntimeEnvironment.getApplication());

		// Unfilled containers still appear as empty Detail elements. The menu writes its chosen
		// value and then the fields of the chosen option; the other option, Cat, is left out.
		assertEquals("<Report reportTypeId=\"100\">"
				+ "<Detail detailType=\"1001\"><![CDATA[Pothole & <hole>]]></Detail>"
				+ "<Detail detailType=\"1002\"><Detail detailType=\"1003\"><![CDATA[5]]></Detail></Detail>"
				+ "<Detail detailType=\"1004\"><![CDATA[Dog]]><Detail detailType=\"1006\"><![CDATA[brown]]></Detail></Detail>"
				+ "<Detail detailType=\"1008\"><![CDATA[YES]]></Detail>"
				+ "<Detail detailType=\"1010\"></Detail>"
				+ "<Detail detailType=\"1020\"><Detail detailType=\"1021\"></Detail><Detail detailType=\"1022\"></Detail></Detail>"
				+ "</Report>", xml);
	}

	@Test
	public void valuesComeFromTheReport() {
		Report report = new Report();
		report.getDetails().add(detail("1001", "Pothole"));
		// A Detail with no value can still carry children; here 1003 is nested under the outline
		// 1002, as in the form.
		report.getDetails().add(detail("1002", null, detail("1003", "7")));
		// A multiple holds one Detail per entry. Each entry carries the multiple's own id 1010,
		// with the entry's fields inside it.
		report.getDetails().add(detail("1010", null,
				detail("1010", null, detail("1011", "Ann")),
				detail("1010", null, detail("1011", "Bob"))));

		// Building with a report also hangs the tree on the report, as the next assertion checks.
		DetailTypeWrapper root = DetailTypeWrapper.factory(form(), false, report);
		assertSame(root, report.getDetailWrappers());
		assertEquals("Pothole", root.findDetailTypeById(1001L).getValue());
		assertEquals("7", root.findDetailTypeById(1003L).getValue());
		Multiple witnesses = (Multiple) root.findDetailTypeById(1010L);
		// Two entries in the report give two entries in the Multiple, and the second entry's first
		// field holds the second name.
		assertEquals(2, witnesses.getDetails().size());
		assertEquals("Bob", witnesses.getDetails().get(1).getDetails().get(0).getValue());
		// toDetail turns the tree back into Details in child order, so the first child is 1001.
		assertEquals("Pothole", root.toDetail().getDetails().get(0).getValue());

		// setValues fills only the fields the source has.
		Report copy = new Report();
		copy.getDetails().add(detail("1003", "9"));
		// setValues overwrites 1003 from the copy and leaves 1001 as it was, because the copy has
		// no Detail for 1001.
		DetailTypeWrapper.setValues(root, copy);
		assertEquals("9", root.findDetailTypeById(1003L).getValue());
		assertEquals("Pothole", root.findDetailTypeById(1001L).getValue());
	}

	@Test
	public void userOutlineWithoutAPhoneDetailGivesItsText() {
		DetailType name = dt(1031, "text", "Name");
		name.setSubType("userName");
		// A userOutline whose only child has the subType userName and which has no phone child.
		DetailTypeWrapper you = DetailTypeWrapper.factory(dt(1030, "userOutline", "You", name), false);
		you.findDetailTypeById(1031L).setValue("Ann");
		// With null, getValueText joins the parts with a comma and a space, empty parts included,
		// so one name and two empty parts end in ", , ".
		assertEquals("Ann, , ", you.getValueText(null));
	}
}
