/*
 * Holds one report's fields, details, photos, notes and date details. saveLast hands the report to
 * Parser.saveXml, and getLast reads a "last-<type>.xml" file back through ReportParser.
 * findRefersTo searches the detail tree depth-first, and getMainPhotoUrl builds a server url from
 * the first photo.
 */
package com.selriria.library.domain;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A report (or record) as the server lists it, or the last report of a type kept on the device
 * for its sticky fields ("last-<reportType>.xml").
 */
public class Report {
	/**
	 * Log tag; Class.toString gives "class " followed by the full class name.
	 */
	private static final String TAG = Report.class.toString();

	private String id;
	private String uuid;
	private String counter;
	private String reportType;
	private String owningReport;
	private String owningReportUuid;
	private String latitude;
	private String longitude;
	private String address;
	private String type;
	private String detail1;
	private String detail2;
	private String detail3;
	private String detail4;
	private String reporterName;
	private String reporterEmail;
	private String reporterPhone;
	private String created;
	/**
	 * The lists start empty, so hasMainPhoto and findRefersTo never meet a null list unless a
	 * setter installs one.
	 */
	private List<Detail> details = new ArrayList<Detail>();
	private List<Photo> photos = new ArrayList<Photo>();
	private List<String> notes = new ArrayList<String>();
	private List<DateDetail> dateDetails = new ArrayList<DateDetail>();

	// not saved
	private DetailTypeWrapper detailWrappers;
	private boolean stale = false;

	public Report() {
	}

	/**
	 * Built from reportType with the same pattern getLast uses for a type id, so for type "12"
	 * both give "last-12.xml"; a null reportType gives "last-null.xml".
	 */
	public String fileName() {
		return "last-" + reportType + ".xml";
	}

	/**
	 * The last report saved with saveLast for that type, or null.
	 */
	public static Report getLast(Context context, String reportTypeId) {
		// Builds the name itself instead of calling fileName, so the two patterns must be kept in
		// step.
		return new ReportParser().getReportFromDisk(context, "last-" + reportTypeId + ".xml");
	}

	public void saveLast(Context context) {
		Log.d(TAG, "saving last report of type " + reportType);
		Parser.saveXml(context, this);
	}

	public boolean hasMainPhoto() {
		// Checks the size before get(0), so an empty list gives false. A first photo with no name
		// also gives false, even when later photos have names.
		return photos.size() > 0 && photos.get(0).getName() != null;
	}

	/**
	 * The url of the first photo; the server serves one size.
	 */
	public String getMainPhotoUrl(Context context, int size) {
		// Call only when hasMainPhoto is true, because with no photos get(0) throws. The result is
		// the configured base url, then "r/photo/", then the first photo's name.
		return String.format("%sr/photo/%s", context.getString(R.string.app_order_url), photos.get(0).getName());
	}

	/**
	 * The first detail, nested ones included, that refers to that record, or null.
	 */
	public Detail findRefersTo(String reportId) {
		return findRefersTo(details, reportId);
	}

	/**
	 * Depth-first: each detail is checked before its nested details, and the first match in that
	 * order is returned. With details [A holding B, C], where B and C both refer to the id, B is
	 * returned. A null reportId matches nothing, because only non-null refersTo values are
	 * compared.
	 */
	private static Detail findRefersTo(List<Detail> list, String reportId) {
		for (Detail d : list) {
			if (d.getRefersTo() != null && d.getRefersTo().equals(reportId)) {
				return d;
			}
			// Recursion assumes every nested list is non-null; its depth is set only by how deeply
			// the data nests.
			Detail found = findRefersTo(d.getDetails(), reportId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getOwningReport() {
		return owningReport;
	}

	public void setOwningReport(String owningReport) {
		this.owningReport = owningReport;
	}

	public String getOwningReportUuid() {
		return owningReportUuid;
	}

	public void setOwningReportUuid(String owningReportUuid) {
		this.owningReportUuid = owningReportUuid;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDetail1() {
		return detail1;
	}

	public void setDetail1(String detail1) {
		this.detail1 = detail1;
	}

	public String getDetail2() {
		return detail2;
	}

	public void setDetail2(String detail2) {
		this.detail2 = detail2;
	}

	public String getDetail3() {
		return detail3;
	}

	public void setDetail3(String detail3) {
		this.detail3 = detail3;
	}

	public String getDetail4() {
		return detail4;
	}

	public void setDetail4(String detail4) {
		this.detail4 = detail4;
	}

	public String getReporterName() {
		return reporterName;
	}

	public void setReporterName(String reporterName) {
		this.reporterName = reporterName;
	}

	public String getReporterEmail() {
		return reporterEmail;
	}

	public void setReporterEmail(String reporterEmail) {
		this.reporterEmail = reporterEmail;
	}

	public String getReporterPhone() {
		return reporterPhone;
	}

	public void setReporterPhone(String reporterPhone) {
		this.reporterPhone = reporterPhone;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public List<Detail> getDetails() {
		return details;
	}

	public void setDetails(List<Detail> details) {
		this.details = details;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	public List<String> getNotes() {
		return notes;
	}

	public void setNotes(List<String> notes) {
		this.notes = notes;
	}

	public List<DateDetail> getDateDetails() {
		return dateDetails;
	}

	public void setDateDetails(List<DateDetail> dateDetails) {
		this.dateDetails = dateDetails;
	}

	public DetailTypeWrapper getDetailWrappers() {
		return detailWrappers;
	}

	public void setDetailWrappers(DetailTypeWrapper detailWrappers) {
		this.detailWrappers = detailWrappers;
	}

	public boolean isStale() {
		return stale;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}
}
