/*
 * A bean for a report type's settings. fileName gives the per-id file name of the full form, and
 * toString gives a short label for logs. The boxed fields performable, photoQuality and photoSize
 * may be null when unset, while the primitive flags start as false.
 */
package com.selriria.library.domain;

/**
 * A report type. The light form (in the startup data) has no detail type; the full form, read
 * from "reportType-<id>.xml", holds the root detail type with its tree.
 */
public class ReportType {

	private Long id;
	private String name;
	private String reportName;
	private String type;
	private String version;
	private String zone;
	private String zoneRecordTypeId;
	private String saveCloseActivity;
	private boolean wizard;
	private boolean taskBased;
	private boolean mayCreateTaskWhenCreating;
	/**
	 * Boxed, so null separates "unset" from false; unboxing it while null throws.
	 */
	private Boolean performable;
	/**
	 * May be null when unset, so callers must check before unboxing; the same holds for photoSize.
	 */
	private Integer photoQuality;
	private Integer photoSize;
	private Users users;
	/**
	 * Callers that need the field tree must check for null before walking it.
	 */
	private DetailType detailType;

	public ReportType() {
	}

	/**
	 * Uses the Long id, so id 7 gives "reportType-7.xml" and a null id gives
	 * "reportType-null.xml".
	 */
	public String fileName() {
		return "reportType-" + id + ".xml";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getZoneRecordTypeId() {
		return zoneRecordTypeId;
	}

	public void setZoneRecordTypeId(String zoneRecordTypeId) {
		this.zoneRecordTypeId = zoneRecordTypeId;
	}

	public String getSaveCloseActivity() {
		return saveCloseActivity;
	}

	public void setSaveCloseActivity(String saveCloseActivity) {
		this.saveCloseActivity = saveCloseActivity;
	}

	public boolean getWizard() {
		return wizard;
	}

	public void setWizard(boolean wizard) {
		this.wizard = wizard;
	}

	public boolean getTaskBased() {
		return taskBased;
	}

	public void setTaskBased(boolean taskBased) {
		this.taskBased = taskBased;
	}

	public boolean getMayCreateTaskWhenCreating() {
		return mayCreateTaskWhenCreating;
	}

	public void setMayCreateTaskWhenCreating(boolean mayCreateTaskWhenCreating) {
		this.mayCreateTaskWhenCreating = mayCreateTaskWhenCreating;
	}

	public Boolean getPerformable() {
		return performable;
	}

	public void setPerformable(Boolean performable) {
		this.performable = performable;
	}

	public Integer getPhotoQuality() {
		return photoQuality;
	}

	public void setPhotoQuality(Integer photoQuality) {
		this.photoQuality = photoQuality;
	}

	public Integer getPhotoSize() {
		return photoSize;
	}

	public void setPhotoSize(Integer photoSize) {
		this.photoSize = photoSize;
	}

	public Users getUsers() {
		return users;
	}

	public void setUsers(Users users) {
		this.users = users;
	}

	public DetailType getDetailType() {
		return detailType;
	}

	public void setDetailType(DetailType detailType) {
		this.detailType = detailType;
	}

	@Override
	public String toString() {
		// For id 7 and name "Visits" this gives "ReportType 7 Visits".
		return "ReportType " + id + " " + name;
	}
}
