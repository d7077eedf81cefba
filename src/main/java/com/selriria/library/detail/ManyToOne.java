/*
 * Models a detail that refers to another record: it keeps the chosen record's id next to the
 * displayed value, which is that record's counter. The constructor picks the selection activity
 * depending on whether the detail type names a filterFrom detail. filter narrows a candidate
 * Reports list for that screen, and select stores the picked Report and then either closes the
 * screen or moves the wizard on. toXML writes the reference back out.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.SelectRecord;
import com.selriria.library.activity.detail.SelectRecord2;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;

import java.util.List;
import java.util.Map;

public class ManyToOne extends ActivityDetailTypeWrapper {
	final static String TAG = ManyToOne.class.toString();

	private String id = null;

	public ManyToOne(DetailType dt) {
		super(dt);
		Log.d(TAG, String.format("****filterForm:[%s]", dt.getFilterFrom()));		
		final String filterFrom = dt.getFilterFrom();
		// Blank, whitespace-only or literal "null" text all count as no filter source, so for
		// example " null " trims to "null" and gives SelectRecord.
		if (filterFrom==null || filterFrom.trim().equals("") || filterFrom.trim().equals("null")) {
			activityClass = SelectRecord.class;
		} else {
			activityClass = SelectRecord2.class;			
		}
	}

	@Override
	public void setValue(android.app.Activity activity) {
		Log.i(TAG, "setValue:" + this.detailType.getName());
		final AppOrderApplication application = (AppOrderApplication)activity.getApplication();
		// This branch only logs; no value is filled in here.
		if (application.getReportType().getZoneRecordTypeId()!=null && application.getReportType().getZoneRecordTypeId().equals(this.detailType.getRefersTo()) && (value==null || value.trim().equals(""))) {
			Log.i(TAG,"need to initialize");
		}
		// The following detail's choices depend on this one, so its id and value are cleared.
		// getNext() is cast to ManyToOne, so the following detail must be one.
		if (this.detailType.getFilterFollowing()!=null && this.detailType.getFilterFollowing()) {
			ManyToOne next = (ManyToOne)this.getNext();
			next.setId(null);
			next.setValue((String)null);
		}		
		return;
	}
	
	public ManyToOne findFilterFrom() {		
		// Searches from the root for the detail whose id is stored in filterFrom; the cast
		// requires that detail to be a ManyToOne.
		return (ManyToOne)this.getRoot().findDetailTypeById(this.detailType.getFilterFrom());
	}

	public void select(Report r, Activity activity) {
		// The id is what gets serialized, and the counter is what the user sees.
		this.setId(r.getId());
		this.setValue(r.getCounter());
		if (!this.wizard) {
			activity.finish();
		} else {
			this.next(activity);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void toXML(StringBuilder buf) {
		// Text typed without a chosen record is sent as a new reference, so value "Acme" with a
		// null id writes refersTo="new". With no value and no id, nothing is written.
		if (value!=null && !value.trim().equals("") && this.id==null) {
			this.id="new";
		}
		if (id==null) return;
		buf.append(String.format("<Detail detailType=\"%d\" refersTo=\"%s\"/>", this.getDetailType().getId(), this.id));
	}

	protected void setValue(Map<String, Detail> d, Report report) {
		super.setValue(d, report);
		Log.i(TAG, "setValue");
		// super fills detail from the stored map; its refersTo restores the id of the chosen
		// record.
		if (detail!=null) {
			this.id = detail.getRefersTo();
		}
	}
	
	private Reports filterFromOwner(Reports rs, Activity activity) {
		Reports reports = new Reports();						
		Report current = null;
		List<Report> owners = ((AppOrderApplication)activity.getApplication()).getWorkingReportType().getOwners();
		// With no owners the input list is returned as is. Otherwise only the last owner is
		// matched, and reports with no owning report are dropped.
		if (owners.size()==0) return rs;
		current = owners.get(owners.size()-1);			
		for (Report r : rs.getReports()) {
			if (r.getOwningReport()==null) {
				Log.i(TAG,"no owner");
				continue;
			}
			if (r.getOwningReport().equals(current.getId())) {
				reports.getReports().add(r);
			}
		}
		return reports;
	}
	
	private Reports filterFromPrevious(Reports rs, Activity activity, ManyToOne my) {
		Reports reports = new Reports();			
		Log.i(TAG,"filter from previous: " + detailType.getId());				
		for (Report r : rs.getReports()) {
			// Keeps reports that refer to the record chosen in the previous detail.
			if (r.findRefersTo(my.getId())!=null) {
				reports.getReports().add(r);
			}			
		}		
		return reports;
	}
	
	private Reports filterForAutoComplete(Reports rs, String v) {
		if (rs==null) return null;
		Reports reports = new Reports();			
		Log.i(TAG,"filter from previous: " + getDetailType().getId());				
		if (v==null) v="";
		for (Report r : rs.getReports()) {
			// Empty text keeps every report unless the startBlank constraint is true, in which
			// case it keeps none. Otherwise the match is a case-insensitive prefix on the counter,
			// so "ac" keeps "Acme".
			if (v.length()==0) {
				if (!getDetailType().constraintEquals("startBlank", "true")) {
					reports.getReports().add(r);
				}
			} else if (v.length()>0 && r.getCounter().toLowerCase().startsWith(v.toLowerCase())) {
				reports.getReports().add(r);				
			}
		}		
		return reports;
	}
	
	public Reports filter(Reports rs, Activity activity, String v) {
		Log.i(TAG,v);		
		Reports reports = rs;
		// The steps run in order: owner, then previous selection, then autoComplete. Each step
		// works on the output of the one before it.
		if (detailType.getFromOwner()) {
			reports = filterFromOwner(rs,activity);
		}
		DetailTypeWrapper previous = getPrevious();
		if (previous!=null && Boolean.TRUE.equals(previous.getDetailType().getFilterFollowing())) {
			reports = filterFromPrevious(reports,activity, (ManyToOne)previous);
		}		
		if (getDetailType().constraintEquals("autoComplete", "true")) {
			reports = filterForAutoComplete(reports, v);
		}
		return reports;
	}

	@Override
	public void customizeView(AppCompatActivity activity) {
		if (activity==null) return;
		// Hides the header view if the layout has one.
		View view = activity.findViewById(R.id.header);
        if (view==null) return;
        view.setVisibility(View.GONE);        
	}

	@Override
	public boolean getValue(Activity activity) {
		// Nothing is read from the activity, and the result is always false.
		return false;
	}

	public void tweakView(View v, Report r) {
	}
		
}
