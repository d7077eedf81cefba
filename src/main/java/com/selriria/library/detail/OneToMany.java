/*
 * Links a detail to a second report type, the one named by detailType.getRefersTo(), and borrows
 * that type's child detail types so the inherited Multiple rendering can show each stored
 * instance. In review mode every instance header gets an edit button, and an "Add" button is
 * appended after the list. Edit and add both switch the application's working report type, keep
 * the previous one as the return target and start the child report. For adds, createProcess later
 * wraps the child's details in a new MultipleInstance and appends it to the matching wrapper of
 * the supplied report.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.detail.interfaces.ReturnToProcess;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import java.util.ArrayList;
import java.util.List;

public class OneToMany extends Multiple {
	private static final String TAG = OneToMany.class.toString();
	
	/**
	 * Stays null until resolved from the application, either in the constructor or in
	 * customizeView; edit dereferences it without a check.
	 */
	ReportType reportType = null;

	public OneToMany(DetailType detailType, Activity activityThis) {
		super(detailType);
		if (activityThis != null){
			reportType = ((AppOrderApplication)activityThis.getApplication()).getReportType(detailType.getRefersTo(),activityThis);
			// Replaces the children of the passed detailType with those of the referenced report
			// type, so the inherited code renders the referenced type's fields.
			detailType.setDetailTypes(reportType.getDetailType().getDetailTypes());
		}
	}

	@Override
	public void customizeView(final AppCompatActivity activity) {
		// Covers construction with a null activity: the type is resolved here, before
		// super.customizeView, so the children are set before anything is drawn.
		if (reportType == null){
			reportType = ((AppOrderApplication)activity.getApplication()).getReportType(detailType.getRefersTo(),activity);
			detailType.setDetailTypes(reportType.getDetailType().getDetailTypes());
		}
		super.customizeView(activity);

	}


	/* (non-Javadoc)
	 * @see com.selriria.library.detail.Multiple#getViews(android.support.v7.app.AppCompatActivity)
	 */
	@Override
	public List<View> getViews(final AppCompatActivity activity) {
		// When not creating, no edit views are produced; existing instances are reached through
		// the headers in the review instead.
		if (creating){
			return super.getViews(activity);
		}
		else{
			return new ArrayList<View>();
		}
	}

	/* (non-Javadoc)
	 * @see com.selriria.library.detail.Multiple#header(android.app.Activity, int)
	 */
	@Override
	protected View header(final Activity activity, final int index) {
		View list_line = View.inflate(activity,R.layout.horizontal_edit_line,null);

		View buttonEdit = list_line.findViewById(R.id.editButton);

		// A negative index means no instance stands behind this header (indexOf gave -1), so the
		// edit button is hidden.
		if (index < 0)
			buttonEdit.setVisibility(View.GONE);

		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG,"click " + index);
				edit(activity,index);
			}

			
		});
		return list_line;

	}

	private void edit(Activity activity, int index){
		AppOrderApplication appOrder = (AppOrderApplication) activity.getApplication();
		WorkingReportType returnTo = appOrder.getWorkingReportType();
		MultipleInstance instance;
		Log.d(TAG,"Index: " + index);

		// An index that is out of range, or an element that is not a MultipleInstance, is logged
		// and the click is ignored.
		try{

			instance = (MultipleInstance) instances.get(index);	
		} catch(Throwable t){
			Log.e(TAG,"Stacktrace: " + Log.getStackTraceString(t));
			return;
		}
		// Rebuilds a Report from the stored instance: same report id, the referenced type's id,
		// and as owner the current working report's report, or null if it has none.
		Report report = new Report();
		report.setId(instance.getReportId());
		report.setReportType(reportType.getId().toString());
		report.setOwningReport(returnTo.getReport() == null ? null : returnTo.getReport().getId());
		DetailTypeWrapper details = DetailTypeWrapper.factory(reportType.getDetailType(),false);
		details.setDetails(instance.getDetails());
		report.setDetailWrappers(details);

		// returnTo was captured before this switch replaces the working type. The return process
		// is set to null so finishing an edit does not append a second instance.
		appOrder.setWorkingReportType(reportType.getId().toString());
		WorkingReportType workingReportType = appOrder.getWorkingReportType();
		workingReportType.setReport(report);
		workingReportType.start();
		workingReportType.setReturnTo(returnTo);
		workingReportType.setReturnToProcess(null);
		workingReportType.setDetails(report.getDetailWrappers());
		workingReportType.setCurrent(report.getDetailWrappers());
		workingReportType.getCurrent().start(activity);
	}

	/* (non-Javadoc)
	 * @see com.selriria.library.detail.Multiple#getReview(android.support.v7.app.AppCompatActivity)
	 */
	@Override
	public List<View> getReview(final AppCompatActivity activity) {
		List<View> list = super.getReview(activity);

		// The add row is appended after the inherited review rows, so it always comes last.
		View list_add = View.inflate(activity, R.layout.list_add_button, null);
		TextView text = (TextView) list_add.findViewById(R.id.addText);
		text.setVisibility(View.VISIBLE);
		text.setText("Add " + detailType.getName());
		ImageButton add = (ImageButton) list_add.findViewById(R.id.addButton);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				add_(activity);
			}
		});
		list.add(list_add);
		return list;
	}

	/**
	 * Handed to the child working type by add_; doIt wraps the child's details in a new instance
	 * and adds it under this detail type's id in the given report.
	 */
	ReturnToProcess createProcess = new ReturnToProcess(){

		@Override
		public void doIt(AppOrderApplication appOrder,Report report) {
			DetailTypeWrapper details = appOrder.getWorkingReportType().getDetails();
			MultipleInstance instance = new MultipleInstance(detailType,OneToMany.this);
			instance.setDetails(details.getDetails());
			DetailTypeWrapper wrapper = report.getDetailWrappers().findDetailTypeById(detailType.getId());
			wrapper.getDetails().add(instance);
		}
	};

	private void add_(AppCompatActivity activity) {
		Log.i(TAG,"add");
		AppOrderApplication appOrder = (AppOrderApplication) activity.getApplication();
		WorkingReportType returnTo = appOrder.getWorkingReportType();
		// The previous working type is read before this switch so it can become the return target.
		appOrder.setWorkingReportType(detailType.getRefersTo());
		WorkingReportType workingReportType = appOrder.getWorkingReportType();
		workingReportType.setReturnTo(returnTo);
		workingReportType.setReturnToProcess(createProcess);
		// The new child report starts with no details.
		workingReportType.setDetails(null); // start with no details.
		// The owner chain is rebuilt: the previous type's owners first, then its own report, so
		// the child sees its full ancestry in order.
		workingReportType.clearOwners();
		for (Report o : returnTo.getOwners()){
			workingReportType.getOwners().add(o);
		}
		workingReportType.getOwners().add(returnTo.getReport());

		new FieldOfficerCore(activity).startNewReport(activity);

	}



}
