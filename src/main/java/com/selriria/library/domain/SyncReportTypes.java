/*
 * A wrapper holding the list of per-type sync versions kept in SyncData; the list starts empty
 * rather than null.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class SyncReportTypes {

	private List<SyncReportType> syncReportTypes = new ArrayList<SyncReportType>();

	public SyncReportTypes() {
	}

	public List<SyncReportType> getSyncReportTypes() {
		return syncReportTypes;
	}

	public void setSyncReportTypes(List<SyncReportType> syncReportTypes) {
		this.syncReportTypes = syncReportTypes;
	}
}
