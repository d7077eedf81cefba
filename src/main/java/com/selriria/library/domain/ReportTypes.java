/*
 * A wrapper holding the list of report types kept in StartupData; the list starts empty.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class ReportTypes {

	private List<ReportType> reportTypes = new ArrayList<ReportType>();

	public ReportTypes() {
	}

	public List<ReportType> getReportTypes() {
		return reportTypes;
	}

	public void setReportTypes(List<ReportType> reportTypes) {
		this.reportTypes = reportTypes;
	}
}
