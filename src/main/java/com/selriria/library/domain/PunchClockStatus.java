package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A punch clock status and the ids of the report types it applies to.
 */
public class PunchClockStatus {

	private String id;
	private String name;
	private List<String> reportTypeId = new ArrayList<String>();

	public PunchClockStatus() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(List<String> reportTypeId) {
		this.reportTypeId = reportTypeId;
	}
}
