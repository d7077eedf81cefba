/*
 * Holds the working state of one report type while it is filled in or browsed: the tree of field
 * wrappers, cached listings for the list and map views, per-day date entries, the chain of owning
 * reports and linked referring records. The wrappers are built by setDetailWrappers or the
 * two-argument constructor. getReportType reloads the type from disk when its detail type is null,
 * for example after forceReportTypeRefresh, and then rebuilds the wrappers. toReport and saveLast
 * turn the wrappers into a Report and persist it. Scope and sort are indices into the label
 * arrays.
 */
package com.selriria.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selriria.library.detail.Location;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.detail.interfaces.ReturnToProcess;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportTypeParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkingReportType {

	/**
	 * Class.toString() prefixes the name with "class ", so the log tag is "class
	 * com.selriria.library.WorkingReportType".
	 */
	private static final String TAG = WorkingReportType.class.toString();

	/**
	 * Positions match SCOPE_MY_OPEN, SCOPE_ALL_OPEN and SCOPE_ALL, so a scope index selects its
	 * label directly.
	 */
	public static CharSequence[] SCOPE = new CharSequence[] {
		"My Open",
		"All Open",
		"All",
	};

	public static CharSequence[] SORT = new CharSequence[] {
		"Nearby",
		"Newest",
		"Oldest",
		"Name Asc",
		"Name Desc",
	};

	/**
	 * Same order as SORT with different label text, so one sort index selects a label from either
	 * array.
	 */
	public static CharSequence[] SORT_SOLR = new CharSequence[] {
		"Nearby",
		"Newest",
		"Oldest",
		"Name(asc)",
		"Name(desc)",
	};

	/**
	 * Indices into SORT and SORT_SOLR: 0 is "Nearby" and 3 is "Name Asc" or "Name(asc)".
	 */
	public static int SORT_NEARBY = 0;
	public static int SORT_NAME = 3;

	public static int SCOPE_MY_OPEN = 0;
	public static int SCOPE_ALL_OPEN = 1;
	public static int SCOPE_ALL = 2;

	Report copyFromReport;	
	private String dateSelectionString;
	private boolean hasPlaceRestriction;	
	private boolean close;
	/**
	 * Epoch milliseconds and a UTC string, both set together by start() or filled lazily by their
	 * getters.
	 */
	private Long started;
	private String startTime;
	private String taskXml;
	private ReturnToProcess returnToProcess;
	private String parent;
	
	private Reports reports = null;
	/**
	 * reports_map holds only reports with parseable coordinates; reports_map_all keeps the
	 * unfiltered list; both are assigned by setReports_map.
	 */
	private Reports reports_map = null;
	private Reports reports_map_all = null;
	private Report report = null;
	private DateDetail task = null;
	/**
	 * Keyed by the date selection string; getDayMapOverlayReports reads the entry for
	 * dateSelectionString.
	 */
	private Map<String, List<DateDetail>> dates = new HashMap<String, List<DateDetail>>();
	/**
	 * Weak references let cached reports be garbage collected, after which getFullReport returns
	 * null for that id.
	 */
	private Map<String, WeakReference<Report>> fullReports = new HashMap<String, WeakReference<Report>>();
	private String refersToFieldId = null;
	/**
	 * Keyed by refers-to field id, so a second addRefersTo for the same field replaces the earlier
	 * snapshot.
	 */
	private Map<String, WorkingReportType> refersToRecords = new HashMap<String, WorkingReportType>();
	private ReportType reportType;
	private DetailTypeWrapper details;
	/**
	 * Starts equal to details and is reset to details whenever the working report is cleared.
	 */
	private DetailTypeWrapper current;

	private String performBy = null;

	private int scope = SCOPE_MY_OPEN;
	private int sort = SORT_NEARBY;

	private List<Report> owners = new ArrayList<Report>();
	private WorkingReportType returnTo = null;

	private boolean justFinishOnSubmit = false;

	public boolean isJustFinishOnSubmit() {
		return justFinishOnSubmit;
	}

	public void setJustFinishOnSubmit(boolean justFinishOnSubmit) {
		this.justFinishOnSubmit = justFinishOnSubmit;
	}

	public void clearOwners() {
		this.owners = new ArrayList<Report>();
	}
	
	public List<Report> getOwners() {
		return owners;
	}

	public void setOwners(List<Report> owners) {
		this.owners = owners;
	}

	private void clearRefersToRecords() {
		this.refersToRecords = new HashMap<String, WorkingReportType> ();
	}

	/**
	 * If a report was saved earlier for this type id, the wrappers are prefilled from it and then
	 * reset with the context; otherwise they start empty. Either way the current report and the
	 * refers-to records are dropped.
	 */
	public void setDetailWrappers(ReportType reportType, String parent, Context context) {
		this.reportType = reportType;
		this.parent = parent;
		Report last = Report.getLast(context, reportType.getId() + "");
		if (last != null) {
			Log.i(TAG, "we have a report for sticky fields");
			Log.i(TAG, "reportType: " + reportType.getId());	
			this.details = DetailTypeWrapper.factory(this.reportType.getDetailType(), this.reportType.getWizard(), last);		
			this.details.reset(context);
		} else {
			this.details = DetailTypeWrapper.factory(this.reportType.getDetailType(), this.reportType.getWizard());		
		}
		this.current = this.details;
		this.report = null;
		clearRefersToRecords();
	}

	/**
	 * details stays null until setDetailWrappers runs, either directly or through getReportType.
	 */
	public WorkingReportType(ReportType rt) {
		this.reportType = rt;
		setDefaultSort();
	}
	
	/**
	 * setDefaultSort is not called here, so sort keeps its initial value SORT_NEARBY even for
	 * "record" types.
	 */
	public WorkingReportType(ReportType rt, Report report) {
		this.reportType = rt;
		this.report = report;
		this.details = DetailTypeWrapper.factory(this.reportType.getDetailType(), this.reportType.getWizard(), report);		
		this.current = this.details;
	}

	public String getDateSelectionString() {
		return dateSelectionString;
	}

	public void setDateSelectionString(String dateSelectionString) {
		this.dateSelectionString = dateSelectionString;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * A null detail type means the type is not loaded. Reloading rebuilds the wrappers with parent
	 * null, which discards the current report and the refers-to records.
	 */
	public ReportType getReportType(Context context) {
		
		if (reportType.getDetailType() == null) {
			long reportTypeId = reportType.getId();
			Log.d(TAG, "reading report type from disk:" + reportTypeId);	
			Log.d(TAG, "ReportType: " + reportType.toString());			
			ReportTypeParser parser = new ReportTypeParser();
			reportType = parser.getReportTypeFromDisk(context, reportTypeId + "");
			Log.d(TAG, "ReportType: " + reportType.toString());
			setDetailWrappers(reportType, null, context);
		}
		return reportType;
	}

	/**
	 * The default sort is chosen again only when there was no previous type or the id changed, so
	 * a sort the user picked survives when the same type is set again. Passing null never resets
	 * it.
	 */
	public void setReportType(ReportType reportType) {
		ReportType prev = this.reportType;
		this.reportType = reportType;
		if (prev == null || (reportType != null && !prev.getId().equals(reportType.getId()))) {
			setDefaultSort();
		}
	}

	private void setDefaultSort() {
		if (reportType == null) {
			return;
		}
		// "record" types default to name order; all other types default to nearby order.
		if (reportType.getType().equals("record")) {
			this.setSort(SORT_NAME);
		} else {
			this.setSort(SORT_NEARBY);
		}
	}

	public DetailTypeWrapper getDetails() {
		return details;
	}

	public void setDetails(DetailTypeWrapper details) {
		this.details = details;
	}

	public DetailTypeWrapper getCurrent() {
		return current;
	}

	public void setCurrent(DetailTypeWrapper current) {
		this.current = current;
	}

	public Reports getReports() {
		return reports;
	}

	public void setReports(Reports reports) {
		this.reports = reports;
	}

	public Reports getReports_map() {
		return reports_map;
	}

	public Reports getReports_map_all() {
		return reports_map_all;
	}

	public void setReports_map_all(Reports reports_map_all) {
		this.reports_map_all = reports_map_all;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	public DateDetail getTask() {
		return task;
	}

	public void setTask(DateDetail task) {
		this.task = task;
	}

	public Map<String, List<DateDetail>> getDates() {
		return dates;
	}

	public void setDates(Map<String, List<DateDetail>> dates) {
		this.dates = dates;
	}

	public Report getCopyFromReport() {
		return copyFromReport;
	}

	public void setCopyFromReport(Report copyFromReport) {
		this.copyFromReport = copyFromReport;
	}

	/**
	 * The location is reset with a null context. Afterwards no report is selected and editing
	 * restarts at the top wrapper.
	 */
	public void clearPhotosAndLocation() {
		Photos photos = (Photos) details.findDetailTypeByType("photo");
		if (photos != null) {
			photos.clear();
		}
		Location location = (Location) details.findDetailTypeByType("location");
		if (location != null) {
			location.reset(null);
		}
		this.report = null;
		this.current = this.details;
		clearRefersToRecords();
	}

	/**
	 * A selected day takes precedence over the map listing. The result is null only when no day is
	 * selected and no map listing has been set.
	 */
	public List<Report> getMapOverlayReports() {
		if (this.dateSelectionString != null) {
			return getDayMapOverlayReports();
		}
		if (reports_map == null) {
			return null;
		}

		return reports_map.getReports();
	}

	/**
	 * A report is kept only if both coordinates parse. A latitude of "abc" throws
	 * NumberFormatException, and a null report or coordinate throws NullPointerException; either
	 * way the exception is caught and the entry skipped.
	 */
	private List<Report> getDayMapOverlayReports() {
		List<Report> ret = new ArrayList<Report> ();
		for (DateDetail d : getDates(this.dateSelectionString)) {
			try {
				Report r = d.getReport();
				Double.parseDouble(r.getLatitude());
				Double.parseDouble(r.getLongitude());
				ret.add(r);
			} catch (Exception ex) {
				// skip reports without usable coordinates
			}
		}
		return ret;
	}

	public void clearDates() {
		this.dates = new HashMap<String, List<DateDetail>> ();		
	}

	/**
	 * Never returns null. An unknown key yields a fresh empty list that is not stored in the map,
	 * so adding to it changes nothing.
	 */
	public List<DateDetail> getDates(String dateSelectionString) {
		List<DateDetail> ret = getDates().get(dateSelectionString);
		if (ret == null) {
			ret = new ArrayList<DateDetail> ();
		}
		return ret;
	}

	/**
	 * report must be set whenever reports is non-null, because its id is read on every loop pass.
	 * Returns null when no entry matches.
	 */
	public Report getCurrentPartialReport() {
		if (reports == null) {
			return null;
		}
		Report ret = null;
		List<Report> l = reports.getReports();
		for (Report r : l) {
			if (r.getId().equals(report.getId())) {
				ret = r;
				break;
			}
		}
		return ret;
	}

	/**
	 * The Reports argument is changed in place. Its original list moves to reports_map_all and a
	 * filtered copy replaces it. For example, three reports with one latitude "n/a" leave all
	 * three in reports_map_all and two in reports_map. A null argument leaves reports_map_all as a
	 * new empty Reports.
	 */
	public void setReports_map(Reports reports_map) {
		this.reports_map_all = new Reports();

		if (reports_map == null) {
			this.reports_map = null;
			return;
		}

		reports_map_all.setReports(reports_map.getReports());
		List<Report> ret = new ArrayList<Report> ();
		for (Report r : reports_map.getReports()) {
			try {
				Double.parseDouble(r.getLatitude());
				Double.parseDouble(r.getLongitude());
				ret.add(r);
			} catch (Exception ex) {
				// skip reports without usable coordinates
			}
		}
		reports_map.setReports(ret);
		this.reports_map = reports_map;
	}

	public void removeReport(String recordId) {
		if (reports != null) {
			List<Report> list = reports.getReports();
			for (Report r : list) {
				if (r.getId().equals(recordId)) {
					// Returning right after the removal avoids a ConcurrentModificationException
					// from the enclosing for-each. It also means the weak cache below is only
					// cleared when the id is not found in reports or reports is null.
					reports.getReports().remove(r);
					return;
				}
			}
		} 
		WeakReference<Report> wr = fullReports.get(recordId);
		if (wr != null) {
			// clear() empties the reference but keeps the key, so getFullReport returns null for
			// this id afterwards.
			wr.clear();
		}
	}

	public Report getFullReport(String reportId) {
		Report r = null;
		if (fullReports.get(reportId) != null) {
			r = fullReports.get(reportId).get();
		}
		return r;
	}

	public void addFullReport(String reportId, Report report) {
		fullReports.put(reportId, new WeakReference<Report>(report));
	}	

	public void removeFullReport(String reportId) {
		fullReports.remove(reportId);
	}	

	/**
	 * Requires reports to be set. Returns the first report with a matching id, or null.
	 */
	public Report findReport(String id) {
		Report report = null;
		for (Report r : reports.getReports()) {
			if (r.getId().equals(id)) {
				report = r;
				break;
			}
		}		
		return report;
	}

	public String getRefersToFieldId() {
		return refersToFieldId;
	}

	public void setRefersToFieldId(String refersToFieldId) {
		this.refersToFieldId = refersToFieldId;
	}

	/**
	 * Stores a snapshot of previous only when previous.getDetails().required(activity) returns
	 * null, and returns true when it does. The snapshot shares the same detail wrapper and owners
	 * list objects, so later edits to previous show through.
	 */
	public boolean addRefersTo(WorkingReportType previous, Activity activity) {
		boolean ret = false;
		WorkingReportType wrt;
		if (previous.getDetails().required(activity) == null) {
			wrt = new WorkingReportType(previous.getReportType(activity));
			wrt.setDetails(previous.getDetails());
			wrt.setOwners(previous.getOwners());
			wrt.setRefersToFieldId(previous.getRefersToFieldId());
			refersToRecords.put(previous.getRefersToFieldId(), wrt);
			ret = true;
		}
		return ret;
	}

	public String getPerformBy() {
		return performBy;
	}

	public void setPerformBy(String performBy) {
		this.performBy = performBy;
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public boolean getHasPlaceRestriction() {
		return hasPlaceRestriction;
	}

	public void setHasPlaceRestriction(boolean hasPlaceRestriction) {
		this.hasPlaceRestriction = hasPlaceRestriction;
	}

	/**
	 * Calling start() restarts timing. If it is never called, the getters below fill both values
	 * on first use.
	 */
	public void start() {
		started = (new Date()).getTime();	
		startTime = Utilities.utcTime();
	}

	public String getStartTime() {
		if (startTime == null) {
			startTime = Utilities.utcTime();
		}
		return startTime;
	}

	public Long getStarted() {
		if (started == null) {
			started = (new Date()).getTime();
		}
		return started;
	}

	public String getTaskXml() {
		return taskXml;
	}

	public void setTaskXml(String taskXml) {
		this.taskXml = taskXml;
	}

	public String toXML(Context context) {
		return details.toXML(this, context);
	}

	/**
	 * Returns a new list in HashMap value order, which is unspecified.
	 */
	public List<WorkingReportType> getRefersToRecords() {
		return new ArrayList<WorkingReportType> (refersToRecords.values());
	}

	public Map<String, WeakReference<Report>> getFullReports() {
		return fullReports;
	}

	public void setFullReports(Map<String, WeakReference<Report>> fullReports) {
		this.fullReports = fullReports;
	}

	/**
	 * Clearing the detail type makes the next getReportType call reload the type from disk and
	 * rebuild the wrappers.
	 */
	public void forceReportTypeRefresh() {
		reportType.setDetailType(null);				
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Counts owner types for the application's working report type, which may be a different
	 * instance from this one. Returns true while fewer owner reports have been collected than
	 * there are owner types.
	 */
	public boolean needsOwner(Context context, AppOrderApplication app) {
		List<ReportType> owners = Utilities.getOwners(app, app.getWorkingReportType().getReportType(context));
		return this.owners.size() < owners.size();
	}

	public WorkingReportType getReturnTo() {
		return this.returnTo;
	}

	public void setReturnTo(WorkingReportType wrt) {
		this.returnTo = wrt;	
	}

	/**
	 * Joins owner ids with "/". An id that is null or the string "null" is looked up by UUID among
	 * ids assigned this session; a hit is also written back into the owner. For example, owners
	 * with ids "12", a UUID mapped to "40" and an unmapped UUID "ab" give "12/40/UUID:ab". Returns
	 * null when there are no owners.
	 */
	public String getOwnerPath(AppOrderApplication app) {
		if (owners.size() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String separator = "";
		for (Report r : owners) {
			//	id = null => parent has not been saved
			if (r.getId() == null || r.getId().equals("null")) {
				//	look up an id assigned to the parent during this session
				String id = app.getUuidToId().get(r.getUuid());
				if (id != null) {
					r.setId(id);
					sb.append(separator);
					sb.append(r.getId());					
				} else {	
					//	unsaved parent: refer to it by its UUID
					sb.append(separator);
					sb.append("UUID:");
					sb.append(r.getUuid());							
				}
			} else {				
				sb.append(separator);
				sb.append(r.getId());
			}
			separator = "/";
		}
		return sb.toString();
	}

	public Report toReport(Context context) {
		Report report = new Report();
		// The counter comes from the first detail, so an empty details list throws here. Each call
		// makes a new UUID, so calling twice saves two reports.
		report.setDetails(details.toDetail().getDetails());
		//	the first detail supplies the counter
		report.setCounter(report.getDetails().get(0).getValue());
		//	Always new...
		report.setUuid(UUID.randomUUID().toString());

		if (owners.size() > 0) {
			// The last owner in the list becomes the owning report, by both id and UUID.
			Report owner = owners.get(owners.size() - 1);
			report.setOwningReport(owner.getId());
			report.setOwningReportUuid(owner.getUuid());
		}

		// The new report is appended to the stored records for this type, or to a new collection
		// if none are stored, and the whole collection is written back.
		Reports reports = Downloader.getRecords(context, reportType.getId().toString());
		if (reports == null) {
			reports = new Reports();
			reports.setReportTypeId(reportType.getId().toString());
		}
		reports.addReport(report);
		Parser.saveXml(context, reports);
		return report;
	}

	public void setReturnToProcess(ReturnToProcess returnToProcess) {
		this.returnToProcess = returnToProcess;
	}

	public ReturnToProcess getReturnToProcess() {
		return this.returnToProcess;
	}

	/**
	 * Saves the current field values with Report.saveLast. setDetailWrappers later reads
	 * Report.getLast for the same type id to prefill the wrappers.
	 */
	public void saveLast(Context context) {
		Report report = new Report();
		report.setReportType(reportType.getId() + "");
		report.setDetails(details.toDetail().getDetails());				
		report.saveLast(context);
	}

	/**
	 * Turns off the phone flag of the matching field's detail type. An unknown id does nothing.
	 */
	public void hideField(String fieldId) {
		DetailTypeWrapper field = this.details.findDetailTypeById(fieldId);
		if (field != null) {
			field.getDetailType().setPhone(false);	
		}
	}

	/**
	 * An unknown id does nothing.
	 */
	public void unRequireField(String fieldId) {
		DetailTypeWrapper field = this.details.findDetailTypeById(fieldId);
		if (field != null) {
			field.getDetailType().setRequired(false);
		}
	}
	
	/**
	 * True only when a youTubeVideo detail exists and has a URI.
	 */
	public boolean hasYouTubeUploads() {
		YouTubeVideo video = (YouTubeVideo) details.findDetailTypeByType("youTubeVideo");
		return video != null && video.getUri() != null;
	}		

}
