/*
 * Lets a list of reports keep loading more rows from the server as the user scrolls. It plugs into
 * the EndlessAdapter base. cacheInBackground asks the server for the next page, starting at the
 * wrapped adapter's current row count. appendCachedData then moves that page into the report list
 * held by the application's working report type and tells endlessUpdate to refresh. The two calls
 * share the moreReports field: the first fills it and the second empties it. getPendingView
 * supplies the placeholder row with a spinning throbber that is shown while a page loads.
 */
package com.selriria.library.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;
import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.List;

public class ReportEndlessAdapter extends EndlessAdapter {
	private static final String TAG = ReportEndlessAdapter.class.toString();
	/**
	 * Built in the constructor: one full turn around the view's centre every 600 ms, repeating
	 * without end.
	 */
	private RotateAnimation rotate = null;
    /**
     * After getPendingView runs, this points at the throbber inside the placeholder row, which is
     * the view startProgressAnimation rotates.
     */
    private View pendingView = null;
	protected Activity activity;
	protected EndlessUpdate endlessUpdate;
	protected Reports moreReports;
	private String parentId = null;
	private String reportTypeId;

	public ReportEndlessAdapter(Activity activity, EndlessUpdate endlessUpdate,
			ReportAdapter wrapped) {
		super(wrapped);
		// Copies the type id from the wrapped adapter so both start in sync; setReportTypeId keeps
		// them in sync later.
		this.reportTypeId = ((ReportAdapter) getWrappedAdapter()).getReportTypeId();
		this.activity = activity;
		this.endlessUpdate = endlessUpdate;
		rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setDuration(600);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setRepeatCount(Animation.INFINITE);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View getPendingView(ViewGroup parent) {
		// Reuses the normal report row layout for the placeholder. It hides the detail-select area
		// and shows the throbber instead.
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_row, null);
		pendingView = row.findViewById(R.id.detailSelectLayout);
		pendingView.setVisibility(View.GONE);
		pendingView = row.findViewById(R.id.throbber);
		pendingView.setVisibility(View.VISIBLE);
        startProgressAnimation();
        
        return(row);
	}

	@Override
	protected boolean cacheInBackground() {
		Log.i(TAG, "cacheInBackground()");
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		if(app.getWorkingReportType(reportTypeId).getReports() == null) {
			Log.i(TAG, "app.getWorkingReportType(reportTypeId).getReports() == null");
			return(false);
		}
		Long qty = app.getWorkingReportType(reportTypeId).getReports().getQty();
        Long count = Long.valueOf(getWrappedAdapter().getCount());
        
        // For example, with 50 rows shown and a quantity of 50, nothing is fetched.
        if(count >= qty) {
        	Log.i(TAG, String.format("%d >= %d", count, qty));
        	return(false);
        }
        
		ReportParser reportParser = new ReportParser();
		String user = app.getStartupData().getUser();
		
		// count is used as the starting offset, so the server returns the rows after those already
		// shown. The current search text is sent along with it.
		moreReports = reportParser.getReportsFromServer(activity, 
				app, 
				user, 
				getReportAdapter().getReportTypeId(), 
				count,
				app.getWorkingReportType(reportTypeId).getReports().getSearchText(),
				parentId);
		
		// Takes the server's fresh total in place of the cached one.
		qty = moreReports.getQty();
		
		// For example, with count 20, a page of 20 and qty 50, 40 < 50 gives true. A page of 30
		// gives 50 < 50, which is false.
		boolean hasMore = count + moreReports.getReports().size() < qty;
		Log.i(TAG, String.format("%d, %d, %d, %b", count, moreReports.getReports().size(), qty, hasMore));
		return (hasMore);
	}

	@Override
	protected void appendCachedData() {
		// Does nothing unless cacheInBackground left a page in moreReports.
		if(moreReports == null) return;
		
		Log.i(TAG,  "appendCachedData()" );
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		Long qty = moreReports.getQty();
		
		// A total below 1 means the server has nothing; the page is dropped without any update.
		if(qty < 1) {
			moreReports = null;
			return;
		}
        
		Long count = Long.valueOf(getWrappedAdapter().getCount());
		// New rows go into the list owned by the application's working report type, not straight
		// into an adapter.
		List<Report> reports = app.getWorkingReportType(reportTypeId).getReports().getReports();
		if(count < qty) {
			for( Report report : moreReports.getReports()) {
				reports.add(report);
			}
		}	
		// Clears the page so a repeat call does not add the same rows twice.
		moreReports = null;
		endlessUpdate.appendUpdate();
	}
	
	void startProgressAnimation() {
        if (pendingView != null) {
            pendingView.startAnimation(rotate);
        }
    }

	protected ReportAdapter getReportAdapter() {
		return ((ReportAdapter) getWrappedAdapter());
	}

	public String getReportTypeId() {
		return reportTypeId;
	}

	/**
	 * Also updates the wrapped adapter so both keep the same type id.
	 */
	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
		getReportAdapter().setReportTypeId(reportTypeId);
	}
}
