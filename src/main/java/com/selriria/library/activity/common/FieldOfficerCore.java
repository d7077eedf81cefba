package com.selriria.library.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.domain.ReportType;

/**
 * Helper shared by the app's screens: action bar styling, home handling and starting a new
 * report.
 */
public class FieldOfficerCore {
	private static final String TAG = FieldOfficerCore.class.toString();

	/**
	 * May be null: a fragment builds its helper before it is attached. Nothing here touches it
	 * until a method that needs the screen is called.
	 */
	private AppCompatActivity activity;

	public FieldOfficerCore(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void styleActionBar(String title) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null) return;
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Home (up) leaves the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * Opens the report form for the working report type. The details are rebuilt when the
	 * caller dropped them, the timer starts and the form edits the root.
	 */
	public void startNewReport(Activity activity) {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		if (app.wasKilled(activity)) {
			return;
		}
		WorkingReportType wrt = app.getWorkingReportType();
		boolean rebuild = wrt.getDetails() == null;
		// Reads the full report type when only the startup data's entry is known.
		ReportType reportType = wrt.getReportType(activity);
		if (rebuild) {
			// The app's report type becomes the one of the form, as the form's screens expect.
			app.setReportTypeAndDetailWrappers(reportType, null);
		}
		wrt.start();
		wrt.setCurrent(wrt.getDetails());
		Log.i(TAG, "startNewReport: " + reportType.getId());
		Intent intent = new Intent(activity, ReportEdit.class);
		intent.putExtra(ReportEdit.REPORT_TYPE_ID, reportType.getId() + "");
		activity.startActivity(intent);
	}
}
