/*
 * Section header of the report form. Its edit rows and its review rows are the same single title
 * row with the detail type's name, built only when getPhone is true.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

/**
 * Section header. The rows of the section go into the row's content layout.
 */
public class Title extends DetailTypeWrapper {

	public Title(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(Activity activity) {
		// setName is not used here, so this row never shows the required marker.
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_title_row, null);
		((TextView) row.findViewById(R.id.name)).setText(detailType.getName());
		return row;
	}

	@Override
	public List<View> getReview(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		// A detail type not shown on the phone gives an empty list, so the header is left out of
		// the review.
		if (detailType.getPhone()) {
			views.add(getRowWithName(activity));
		}
		return views;
	}
}
