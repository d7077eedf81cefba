/*
 * Shows a yes/no detail as a checkbox. It is added to the base row's right container, next to an
 * icon that turns into a red warning when the detail has a submit warning. The value is stored as
 * the string "YES" or "NO". setValue copies the checkbox state into it, and getValue copies it
 * back into the checkbox.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class BooleanDetail extends DetailTypeWrapper {
	private CheckBox checkBox;

	public BooleanDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup viewGroup = super.getRowWithName(activity);

		checkBox = new CheckBox(activity);
		checkBox.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		checkBox.setGravity(Gravity.LEFT);
		checkBox.setId(R.id.checkBox);
		ViewGroup right = (ViewGroup) viewGroup.findViewById(android.support.v4.R.id.right);
		// The checkbox sits in the base row's "right" container.
		right.addView(checkBox);
		
		ImageView imageView = (ImageView) viewGroup.findViewById(android.support.v4.R.id.icon);
		setIcon(activity, imageView, this);
		return (viewGroup);
	}

	@Override
	public boolean getValue(Activity activity) {
		if (checkBox == null) {
			return false;
		}
		if (value == null) {
			return false;
		}
		if (detailType.getPhone()) {
			checkBox.setChecked(value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true"));
			return true;
		}
		return false;
	}

	@Override
	public void setValue(Activity activity) {
		// Before the row is built there is no checkbox, so the stored value is left as it is.
		if (checkBox == null) {
			return;
		}
		value = value(checkBox.isChecked());
	}

	@Override
	public void setValue(boolean b) {
		value = value(b);
	}

	public static Boolean value(String value) {
		// Case-sensitive and exact: only "YES" gives true, so "yes" or "true" give false here,
		// unlike getValue.
		return value.equals("YES");
	}

	private void setIcon(Activity activity, ImageView imageView, DetailTypeWrapper dtw) {
		Log.d("BooleanDetail", "dtw Type: " +  dtw.getDetailType().getType());
		Log.d("BooleanDetail", "imageView: " + imageView);
		if(imageView == null) {
			return;
		}
		// The icon is shown only when there is a warning; otherwise it is removed from the layout.
		if(dtw.hasSubmitWarning()) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(activity.getDrawable(R.drawable.ic_warning_red_24dp));
		} else {
			imageView.setVisibility(View.GONE);
		}
		
		return;
	}

	public static String value(boolean b) {
		return b ? "YES" : "NO";
	}
}
