package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;

import com.selriria.library.activity.detail.Select;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

/**
 * Single choice picked in the Select activity. The options are the children; the value is the
 * chosen option's name.
 */
public class SelectOne extends DetailTypeWrapper {

	public SelectOne(DetailType detailType) {
		super(detailType);
		activityClass = Select.class;
	}

	/**
	 * Called by Select when option which is tapped. Outside a wizard the Select screen closes;
	 * inside one the next step opens.
	 */
	public void select(int which, Activity activity, View v) {
		saveSelection(activity, which);
		if (wizard) {
			next(activity);
		} else {
			activity.finish();
		}
	}

	protected void saveSelection(Activity activity, int which) {
		value = details.get(which).getDetailType().getName();
	}

	/**
	 * The chosen option's name, or null.
	 */
	public String getSelection() {
		return valid(value) ? value : null;
	}

	/**
	 * The chosen option, or null.
	 */
	public DetailTypeWrapper getSelectionWrapper() {
		for (DetailTypeWrapper option : details) {
			if (option.getDetailType().getName().equals(value)) {
				return option;
			}
		}
		return null;
	}

	/**
	 * The options are choices, not values, so none of them is written with this detail.
	 */
	public List<DetailTypeWrapper> getSelectedDetails() {
		return new ArrayList<DetailTypeWrapper>();
	}
}
