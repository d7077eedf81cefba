/*
 * A wrapper holding the list of punch clock statuses kept in StartupData; the list starts empty
 * rather than null.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class PunchClockStatuses {

	private List<PunchClockStatus> punchClockStatuses = new ArrayList<PunchClockStatus>();

	public PunchClockStatuses() {
	}

	public List<PunchClockStatus> getPunchClockStatuses() {
		return punchClockStatuses;
	}

	public void setPunchClockStatuses(List<PunchClockStatus> punchClockStatuses) {
		this.punchClockStatuses = punchClockStatuses;
	}
}
