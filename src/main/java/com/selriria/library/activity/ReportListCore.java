package com.selriria.library.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.activity.detail.SetLocation;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.ReportParser;

/**
 * Base of the report list screens: the searched report type, the search text and its
 * download, the results count, and the broadcasts that refresh the list.
 */
public abstract class ReportListCore extends AppCompatActivity {
	private static final String TAG = ReportListCore.class.toString();

	protected FieldOfficerCore fieldOfficerCore;
	protected String parentId;
	/** The report type listed; the current report type when the screen is created */
	protected String reportTypeId;
	protected SlidingMenu slidingMenu;

	private String searchText = "";

	/**
	 * A finished download: the progress dialog goes and the list shows the new reports.
	 */
	private BroadcastReceiver mReportListUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "report list updated");
			DialogUtility.hideProgressDialog(ReportListCore.this);
			update();
		}
	};

	/**
	 * The sliding menu changed the report type or the criteria: the list follows the current
	 * report type and is searched again.
	 */
	private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			reportTypeId = app.getReportType().getId() + "";
			Log.d(TAG, "criteria changed, report type " + reportTypeId);
			slidingMenu.reportTypeChanged();
			reportTypeChanged();
			search();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fieldOfficerCore = new FieldOfficerCore(this);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// With the app killed there is no current report type; the subclass returns at once.
		if (app.getReportType() != null) {
			reportTypeId = app.getReportType().getId() + "";
		}
		registerReceiver(mReportListUpdated, new IntentFilter(getPackageName() + "INTENT_REPORT_LIST_UPDATED"));
	}

	/**
	 * Wires the search field and the clear button, and listens to the sliding menu when there
	 * is one. Called at the end of the subclass's onCreate, once the layout is set.
	 */
	protected void onCreateCommon(Bundle savedInstanceState) {
		EditText search = (EditText) findViewById(R.id.searchText);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					setSearchText(v.getText().toString());
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.cancelSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSearchText("");
				search();
			}
		});
		if (slidingMenu != null) {
			registerReceiver(mReportListCriteriaChanged, new IntentFilter(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
		}
		resultsMsg();
	}

	/**
	 * True when this list is the app's home screen (it then has the sliding menu).
	 */
	protected boolean isHomeScreen(AppOrderApplication app) {
		return false;
	}

	/**
	 * Shows the text in the search field; the clear button shows while there is a text.
	 */
	protected void setSearchText(String text) {
		searchText = text == null ? "" : text;
		((EditText) findViewById(R.id.searchText)).setText(searchText);
		findViewById(R.id.cancelSearch).setVisibility(searchText.trim().equals("") ? View.GONE : View.VISIBLE);
	}

	/**
	 * Downloads the first page of reports of reportTypeId that match the search text, off the
	 * UI thread. The reports replace the working report type's list and come on screen; the
	 * list-updated broadcast follows.
	 */
	protected void search() {
		final AppOrderApplication app = (AppOrderApplication) getApplication();
		final String rtid = reportTypeId;
		final String text = searchText;
		Log.d(TAG, "search " + rtid + " for \"" + text + "\"");
		DialogUtility.showProgressDialog(this, getString(R.string.report_list_searching_title),
				getString(R.string.report_list_searching), getString(R.string.report_list_cancel));
		new Thread() {
			public void run() {
				final Reports reports = new ReportParser().getReportsFromServer(ReportListCore.this, app,
						app.getStartupData().getUser(), rtid, 0L, text, null);
				if (reports == null) {
					Log.d(TAG, "no reports downloaded");
					runOnUiThread(new Runnable() {
						public void run() {
							DialogUtility.hideProgressDialog(ReportListCore.this);
							Toast.makeText(ReportListCore.this, R.string.report_list_no_connectivity, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				reports.setReportTypeId(rtid);
				reports.setSearchText(text);
				final Intent updateUI = new Intent();
				updateUI.putExtra("REPORT_TYPE_ID", rtid);
				updateUI.setAction(getPackageName() + "INTENT_REPORT_LIST_UPDATED");
				// Replaced and shown in one step on the UI thread: the list never lays out rows it
				// was not told of. The broadcast refreshes the other open lists.
				runOnUiThread(new Runnable() {
					public void run() {
						app.getWorkingReportType(rtid).setReports(reports);
						update();
						sendBroadcast(updateUI);
					}
				});
			}
		}.start();
	}

	/**
	 * Refreshes the list from the working report type's reports.
	 */
	protected abstract void update();

	/**
	 * Called when reportTypeId changed.
	 */
	protected void reportTypeChanged() {
	}

	/**
	 * Shows "N results" from the server's total for the loaded reports.
	 */
	protected void resultsMsg() {
		TextView results = (TextView) findViewById(R.id.results);
		Reports reports = ((AppOrderApplication) getApplication()).getWorkingReportType(reportTypeId).getReports();
		if (reports == null || reports.getQty() == null) {
			results.setText("");
			return;
		}
		int qty = reports.getQty().intValue();
		results.setText(getResources().getQuantityString(R.plurals.report_list_results, qty, qty));
	}

	/**
	 * A report picked in select mode (ViewReport) is the answer of this list too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SetLocation.SELECT_REPORT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && slidingMenu != null) {
			slidingMenu.toggle();
			return true;
		}
		return fieldOfficerCore.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReportListUpdated);
		if (slidingMenu != null) {
			unregisterReceiver(mReportListCriteriaChanged);
		}
		super.onDestroy();
	}
}
