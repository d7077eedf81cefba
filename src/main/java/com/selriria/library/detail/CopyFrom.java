/*
 * A ManyToOne detail that fills its child details from a report picked from another report type.
 * select builds a WorkingReportType for the chosen report, copies each of its details into the
 * child with the same detail type id, then closes the picker. The selectedRecord flag links select
 * to the next setValue call, so the copied values are not overwritten by reading the child views.
 * The value text joins the children's non-blank texts.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import java.util.List;

public class CopyFrom extends ManyToOne {
	ReportType copyFromReportType;
	/**
	 * Set by select and cleared by the next setValue call, which then skips reading the child
	 * views.
	 */
	boolean selectedRecord = false;
	public CopyFrom(DetailType detailType) {
		super(detailType);
	}

	@Override
	public void setValue(Activity activity) {
		super.setValue(activity);
		if(this.selectedRecord) {
			this.selectedRecord = false;
			return;
		}
		// On a normal save, only the selected children edited through DetailView are read back
		// from their views.
		for (DetailTypeWrapper dtw : getSelectedDetails()) {
			if(dtw.getActivityClass().equals(DetailView.class)) {
				dtw.setValue(activity);
			}
		}
	}

	@Override
	public List<View> getViews(AppCompatActivity activity) {
		// The children's views are added after the base views. getValue then loads each child's
		// stored value into its freshly built views.
		List<View> listViews = super.getViews(activity);
		
		for (DetailTypeWrapper dtw : details ) {
			List<View> dtwViews = dtw.getViews(activity);
			for (View view : dtwViews ) {
				listViews.add(view);
			}
			dtw.getValue(activity);
		}
		
		return (listViews);
	}

	@Override
	public void select(Report report, Activity activity) {
		selectedRecord = true;
		WorkingReportType wrt = new WorkingReportType(getReportType(activity),
				report);
		for( DetailTypeWrapper dtw : wrt.getDetails().getDetails()) {
			// Detail types in the source report with no matching child are skipped.
			DetailTypeWrapper toDtw = findChild(dtw.getDetailType().getId());
			if(toDtw == null) continue;
			toDtw.copy(dtw);
		}
		
		activity.finish();
	}
	
	private ReportType getReportType(Activity activity) {
		// Looked up once from the detail type's refersTo id, then cached.
		if(copyFromReportType == null) {
			String typeId = getDetailType().getRefersTo();
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			copyFromReportType = app.getReportType(typeId, activity);
		}
		return (copyFromReportType);
	}
	
	/**
	 * Linear search by detail type id; returns null when no child matches.
	 */
	DetailTypeWrapper findChild(Long id) {
		for(DetailTypeWrapper child : details) {
			if(child.getDetailType().getId().equals(id)) {
				return(child);
			}
		}
		return(null);
	}
	
	public String getValueText(Activity activity) {
		StringBuilder builder = new StringBuilder();
		String separator = "";
		for (DetailTypeWrapper dtw : getDetails()) {
			String valueText = dtw.getValueText(activity);
			// For example, child texts "A", "  " and "B" give "A, B".
			if (valueText != null && !valueText.trim().equals("")) {
				builder.append(separator);
				builder.append(valueText);
				separator = ", ";
			}
		}
		return (builder.toString());
	}

	public void toXML(StringBuilder buffer) {
		toXML_(buffer);
		
	}

}
