package com.selriria.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.xml.ReportParser;

import java.util.HashMap;

/**
 * Shows one report, read only, as its details' reviews. Extras: "reportId", optional
 * "reportTypeId" (else the report's own type), "viewOnly", and "SELECT_REPORT": then a Select
 * item answers RESULT_OK with extra "code" = "selected".
 */
public class ViewReport extends AppCompatActivity {
	private static final String TAG = ViewReport.class.toString();

	public static final String REPORT_ID = "reportId";
	public static final String REPORT_TYPE_ID = "reportTypeId";
	public static final String VIEW_ONLY = "viewOnly";
	public static final String SELECT_REPORT = "SELECT_REPORT";

	private String reportId;
	private String reportTypeId;
	private boolean selectMode;
	private Report report;
	private WorkingReportType working;

	/**
	 * Shows the report. With mode the report can be selected: the answer comes back to the
	 * caller with request code SetLocation.SELECT_REPORT.
	 */
	public static void view(Activity activity, String reportId, String reportTypeId, boolean mode) {
		Intent intent = new Intent(activity, ViewReport.class);
		intent.putExtra(REPORT_ID, reportId);
		intent.putExtra(REPORT_TYPE_ID, reportTypeId);
		if (mode) {
			intent.putExtra(SELECT_REPORT, "true");
			activity.startActivityForResult(intent, SetLocation.SELECT_REPORT);
		} else {
			intent.putExtra(VIEW_ONLY, "true");
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) {
			return;
		}
		setContentView(R.layout.view_report);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		reportId = getIntent().getStringExtra(REPORT_ID);
		reportTypeId = getIntent().getStringExtra(REPORT_TYPE_ID);
		selectMode = getIntent().getStringExtra(SELECT_REPORT) != null;
		Log.d(TAG, "report " + reportId + ", type " + reportTypeId + ", select " + selectMode);

		// The report and its type's details are read off the UI thread; the reviews are built on it.
		new Thread() {
			public void run() {
				final Report report = new ReportParser().getReportFromServer(ViewReport.this, reportId);
				WorkingReportType wrt = null;
				if (report != null) {
					if (reportTypeId == null) {
						reportTypeId = report.getReportType();
					}
					// The full report type, with the detail types the review is made of.
					ReportType reportType = app.getReportType(reportTypeId, ViewReport.this);
					wrt = new WorkingReportType(reportType);
					// Built with this activity, so a OneToMany knows the report type of its entries.
					wrt.setDetails(DetailTypeWrapper.factory(reportType.getDetailType(), reportType.getWizard(), new HashMap<String, Detail>(), report, null, ViewReport.this));
					DetailTypeWrapper.setValues(wrt.getDetails(), report);
					report.setDetailWrappers(wrt.getDetails());
					// The app's working report type holds the viewed report: a OneToMany's Add and edit
					// buttons make it the owner of the reports they start.
					app.getWorkingReportType(reportTypeId).setReport(report);
				}
				final WorkingReportType working = wrt;
				runOnUiThread(new Runnable() {
					public void run() {
						show(report, working);
					}
				});
			}
		}.start();
	}

	private void show(Report report, WorkingReportType wrt) {
		if (isFinishing()) {
			return;
		}
		this.report = report;
		this.working = wrt;
		findViewById(R.id.view_report_progress).setVisibility(View.GONE);
		LinearLayout content = (LinearLayout) findViewById(R.id.view_report_content);
		if (report == null) {
			TextView message = new TextView(this);
			message.setText(R.string.view_report_not_found);
			content.addView(message);
			return;
		}
		String title = report.getCounter();
		if (title == null || title.trim().equals("")) {
			title = wrt.getReportType(this).getReportName();
		}
		setTitle(title);
		// The root's children are reviewed one by one; the root outline itself has no parent.
		for (DetailTypeWrapper detail : wrt.getDetails().getDetails()) {
			for (View view : detail.getReview(this)) {
				content.addView(view);
			}
		}
	}

	/** Shown again after a report started here (a OneToMany entry) returns. */
	@Override
	protected void onResume() {
		super.onResume();
		if (working != null) {
			((LinearLayout) findViewById(R.id.view_report_content)).removeAllViews();
			show(report, working);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A new report of the type must not take the viewed one's place.
		if (report != null && ((AppOrderApplication) getApplication()).getWorkingReportType(reportTypeId).getReport() == report) {
			((AppOrderApplication) getApplication()).getWorkingReportType(reportTypeId).setReport(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (selectMode) {
			getMenuInflater().inflate(R.menu.view_report, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.view_report_select) {
			Intent data = new Intent();
			data.putExtra("code", "selected");
			data.putExtra(REPORT_ID, reportId);
			setResult(RESULT_OK, data);
			finish();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
