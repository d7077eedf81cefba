package com.selriria.library.domain;

/**
 * A named date of a report (e.g. a due date); report is the owning report, set when parsed.
 */
public class DateDetail {

	private String name;
	private String date;
	private Report report;

	public DateDetail() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}
}
