package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of reports: a page of a server list (qty is the server's total) or the records of a
 * type saved as "<reportTypeId>.records".
 */
public class Reports {

	private String reportTypeId;
	private String searchText;
	private Long qty;
	private List<Report> reports = new ArrayList<Report>();

	public Reports() {
	}

	public String fileName() {
		return reportTypeId + ".records";
	}

	/**
	 * The report with that id, or null.
	 */
	public Report find(String id) {
		for (Report r : reports) {
			if (r.getId() != null && r.getId().equals(id)) {
				return r;
			}
		}
		return null;
	}

	public void addReport(Report report) {
		reports.add(report);
	}

	public String getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public Long getQty() {
		return qty;
	}

	public void setQty(Long qty) {
		this.qty = qty;
	}

	public List<Report> getReports() {
		return reports;
	}

	public void setReports(List<Report> reports) {
		this.reports = reports;
	}
}
