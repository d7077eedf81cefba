/*
 * Supplies list rows for the reports the application holds for one report type. The list is looked
 * up by id on every call instead of being kept here, so reports appended to it show up after
 * notifyDataSetChanged. Each row shows the report's counter, address and detail1, and hides any of
 * them that is blank.
 */
package com.selriria.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;

import java.util.Collections;
import java.util.List;

/**
 * Rows of the reports loaded for one report type: the working report type's live list, which
 * ReportEndlessAdapter appends pages to.
 */
public class ReportAdapter extends BaseAdapter {
	private static final String TAG = ReportAdapter.class.toString();

	private final Activity activity;
	private String reportTypeId;

	/**
	 * @param reportTypeId the report type listed; null lists the current report type
	 */
	public ReportAdapter(Activity activity, String reportTypeId) {
		this.activity = activity;
		if (reportTypeId == null) {
			// The current type's id is converted to its String form, so both cases end up holding
			// a String id.
			reportTypeId = ((AppOrderApplication) activity.getApplication()).getReportType().getId() + "";
		}
		this.reportTypeId = reportTypeId;
	}

	public String getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
		// Redraws the list so the rows come from the new type's reports.
		notifyDataSetChanged();
	}

	private List<Report> reports() {
		// Read fresh on each call so the count and rows follow whatever the working report type
		// holds now; a type without loaded reports gives an empty list, and getCount then returns
		// 0.
		Reports reports = ((AppOrderApplication) activity.getApplication()).getWorkingReportType(reportTypeId).getReports();
		if (reports == null) {
			return Collections.emptyList();
		}
		return reports.getReports();
	}

	public int getCount() {
		return reports().size();
	}

	public Object getItem(int position) {
		return reports().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Reused rows keep their views, which is why setText sets visibility in both
			// directions: a field hidden for an earlier report is shown again.
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_row, parent, false);
		}
		Report report = reports().get(position);
		setText(row, R.id.name, report.getCounter());
		setText(row, R.id.address, report.getAddress());
		setText(row, R.id.detail1, report.getDetail1());
		return row;
	}

	/**
	 * A blank text hides its view.
	 */
	private void setText(View row, int id, String text) {
		TextView tv = (TextView) row.findViewById(id);
		if (text == null || text.trim().equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(text);
			tv.setVisibility(View.VISIBLE);
		}
	}
}
