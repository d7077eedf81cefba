package com.selriria.library.domain;

/**
 * The configuration version of one report type, as announced by the sync data.
 */
public class SyncReportType {

	private String id;
	private String name;
	private String version;

	public SyncReportType() {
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
