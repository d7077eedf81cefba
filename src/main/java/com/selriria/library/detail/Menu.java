/*
 * Models a selection detail whose options are themselves groups of details. Picking an option
 * saves the choice, then either opens that option's first child for editing or advances the
 * wizard. Review, views, reading and writing values, and the required checks all go through
 * getSelectedDetails. Because of that, only the chosen option's children take part in them.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.activity.detail.Select;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Menu extends SelectOne {
	private static final String TAG = Menu.class.toString();
	
	public Menu(DetailType dt) {
		super(dt);
		activityClass=Select.class;
	}

	@Override
	public void select(int which, Activity activity, View v) {
		// The choice is saved first, so the selection and getSelectedDetails already reflect it
		// below.
		saveSelection(activity, which);
		DetailTypeWrapper d = details.get(which);
		if (wizard) {
			if (d==null) return;
			// An option with children opens its first child through EDIT_DETAIL, after making that
			// child the working report type's current detail. An option without children just
			// moves the wizard on.
			if (d.getDetails().size()>0) {
				Intent intent = d.getDetails().get(0).intent(activity);			
				((AppOrderApplication)activity.getApplication()).getWorkingReportType().setCurrent(d.getDetails().get(0));
				activity.startActivityForResult(intent, DetailActivityCore.EDIT_DETAIL);
			} else {
				next(activity);
			}
		} else {
			activity.finish();
		}

	}

	public List<View> getReview(AppCompatActivity activity) {
		List<View> result = super.getReview(activity);
		if (getSelectionWrapper()!=null) {
			for (DetailTypeWrapper w : getSelectionWrapper().getDetails()) {
				for (View v : w.getReview(activity)) {
					result.add(v);
				}
			}
		}
		return result;
	}
	
	public List<DetailTypeWrapper> getSelectedDetails() {
		List<DetailTypeWrapper> result = new ArrayList<DetailTypeWrapper>();
		// With nothing selected the result is an empty list.
		if (getSelection()==null) return result;
		if (getSelectionWrapper()!=null) {
			// Takes the chosen wrapper's own selected details, so nested selections are followed
			// down.
			result = getSelectionWrapper().getSelectedDetails();
		}		
		return result; 
	}
	
	public List<View> getViews(AppCompatActivity activity) {
		List<View> result = super.getViews(activity);
		for (DetailTypeWrapper w : getSelectedDetails()) {
			for (View v : w.getViews(activity)) {
				result.add(v);
			}
		}
		return result;
	}		
	
	public boolean getValue(Activity activity) {
		super.getValue(activity);
		for (DetailTypeWrapper d : getSelectedDetails()) {
			// Only children that use DetailView are read here; the others are handled by their own
			// activities.
			if (d.getActivityClass().equals(DetailView.class)) {
				d.getValue(activity);
			}
		}
		
		return true;
	}

	public void setValue(Activity activity) {
		super.setValue(activity);
		for (DetailTypeWrapper d : getSelectedDetails()) {
			if (d.getActivityClass().equals(DetailView.class)) {
				// Same DetailView-only rule as getValue, applied when writing values out.
				d.setValue(activity);
			}
		}		
	}
	
	public String required(Activity activity) {

		Log.d(TAG,"required() called");
		Log.d(TAG,"DetailType: " + this.getDetailType().getName());
		Log.d(TAG,"required: " + this.getDetailType().getRequired());
		Log.d(TAG,"isHideInCreate: " + this.getDetailType().isHideInCreate());
		Log.d(TAG,"isHideInEdit: " + this.getDetailType().isHideInEdit());
		String ret = super.required(activity);	
		
		// The Menu's own message is discarded when it is not required, or when it is hidden in
		// either create or edit.
		if (this.getDetailType().getRequired()==null || !this.getDetailType().getRequired()) {
			ret = null;
		}
		if (this.getDetailType().isHideInEdit()) {
			ret = null;
		}
		if (this.getDetailType().isHideInCreate()) {
			ret = null;
		}
		Log.d(TAG, "required (super): " + ret);

		// Each selected child's result replaces ret, and the loop stops at the first non-null
		// message. So the Menu's own result only survives when no child is selected.
		for (DetailTypeWrapper d : getSelectedDetails()) {
			Log.d(TAG, "required: dw:" + d.getDetailType().getName());
			// These log calls run the child checks again, so required runs more than once per
			// child on each call.
			Log.d(TAG,"required: " + d.getDetailType().getName() + ": " + d.required(activity));
			Log.d(TAG,"requiredupto: " + d.required(activity, d));
			ret = d.required(activity);
			Log.d(TAG, "required (ret): " + ret);
			if (ret!=null)
				break;
		}		
		return ret;
	}
	
	
	@Override
	public String required(Activity activity, DetailTypeWrapper end) {
		// Reaching the end wrapper returns the FOUND_UP_TO_DETAIL marker. Otherwise the Menu's own
		// check runs first, then the selected children, stopping at the first non-null result.
		if (this.equals(end)) {
			return FOUND_UP_TO_DETAIL;
		}
		
		String ret = super.required(activity,end);	
		if (ret!=null) {
			return ret;
		}

		for (DetailTypeWrapper d : getSelectedDetails()) {
			ret = d.required(activity, end);
			if (ret!=null)
				break;
		}		
		return ret;		
			
	}
}
