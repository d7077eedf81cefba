package com.selriria.library.activity.detail;

import android.util.Log;

import com.selriria.library.detail.ManyToOne;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;

/**
 * Picks a record like SelectRecord, but only among the records that refer to the record chosen
 * in the field named by the detail's filterFrom. Before that field has a choice, every record
 * is offered.
 */
public class SelectRecord2 extends SelectRecord {
	private static final String TAG = SelectRecord2.class.toString();

	@Override
	protected Reports getRecords() {
		Reports all = super.getRecords();
		ManyToOne from = manyToOne.findFilterFrom();
		if (from == null || from.getId() == null) {
			Log.d(TAG, "no filter from " + manyToOne.getDetailType().getFilterFrom());
			return all;
		}
		Reports reports = new Reports();
		for (Report r : all.getReports()) {
			if (r.findRefersTo(from.getId()) != null) {
				reports.getReports().add(r);
			}
		}
		Log.d(TAG, "filtered by " + from.getDetailType().getName() + " " + from.getId() + ": " + reports.getReports().size());
		return reports;
	}
}
