/*
 * Groups child detail wrappers under one heading that opens in a DetailList activity. Value
 * transfer is forwarded only to children shown inline (DetailView activity, Menu or CopyFrom).
 * required and suggested return the first non-null message from a child. getValueText joins the
 * non-blank child texts. Rendering depends on the phone and displayOnly flags and the "display"
 * constraint, and subclasses adjust it through customizeReview, header and addFooter.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Outline extends ActivityDetailTypeWrapper {
	private static final String TAG = Outline.class.toString();
	
	public Outline(DetailType detailType) {
		super(detailType);
		activityClass = DetailList.class;
	}



	/**
	 * Get all the subelements if they are a DetailView, Menu or CopyFrom
	 */
	
	@Override
	public boolean getValue(Activity activity) {
		// Children that have some other activity class and are neither Menu nor CopyFrom are
		// skipped here.
		for (DetailTypeWrapper wrapper : getDetails()){
			if (wrapper.getActivityClass().equals(DetailView.class) || (wrapper instanceof Menu) 
					|| (wrapper instanceof CopyFrom)  )	
				wrapper.getValue(activity);
		}
		// Returns true whatever the children return.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.selriria.library.detail.detail.DetailTypeWrapper#setValue(android.app.Activity)
	 */
	@Override
	public void setValue(Activity activity) {
		for (DetailTypeWrapper wrapper : getDetails()){
			if (wrapper.getActivityClass().equals(DetailView.class) || (wrapper instanceof Menu)
					|| (wrapper instanceof CopyFrom)  )
				wrapper.setValue(activity);
		}		
		// After pushing values to the children, the outline's own value is cleared to the empty
		// string.
		value = "";
	}
	/**
	 * If phone=true, show a header row followed by the reviews of all child details.
	 */
	@Override
	public List<View> getReview(final AppCompatActivity activity){
		List<View> list = new ArrayList<View>();
		// With phone off the list stays empty, so the outline and its children add nothing to the
		// review.
		if (detailType.getPhone() ){
			Log.i(TAG,parent.getDetailType().getType() + " - " + getDetailType().getType() + " - " + getDetailType().getName() );
			View detailRow = getRowWithNameValue(activity);

			// Inside a Multiple, the parent's header for this child's position replaces the row;
			// the cast relies on Multiple being an Outline subtype, and OneToMany's header gets -1
			// when this child is not in the list.
			if (Multiple.class.isAssignableFrom(getParent().getClass()))
				detailRow = ((Outline) parent).header(activity, parent.getDetails().indexOf(this));
			else {
				((TextView) detailRow.findViewById(R.id.name)).setTextAppearance(activity,R.style.boldText);
				customizeReview(detailRow);
			}
			list.add(detailRow);
			getChildReviews(activity, list);

		}
		return list;
	}

	protected void customizeReview(View detailRow) {
		// Allow customization
	}
	/**
	 * Default header is a thin divider line; subclasses such as OneToMany return an edit line
	 * instead.
	 */
	protected View header( Activity activity, int index) {
		return View.inflate(activity,R.layout.horizontal_line_thin, null);

	}

	protected void getChildReviews(AppCompatActivity activity, List<View> list) {
		for (DetailTypeWrapper w : getDetails()){
			List<View> childList = w.getReview(activity);
			for (View v : childList){
				list.add(v);
			}
		}
	}

	@Override
	public List<View> getViews(final AppCompatActivity activity){
		String displayOutlineElement = detailType.findConstraint("display");
		List<View> list;
		// Only the exact string "3" selects displayAll; a missing constraint or any other value
		// uses the inherited views.
		if (displayOutlineElement != null && displayOutlineElement.equals("3")){ // display all
			list = displayAll(activity);
		}
		else{
			list =  super.getViews(activity);
		}
		// The footer hook runs on both paths; by default it adds nothing.
		addFooter(activity,list);
		return list;
	}

	protected	 void addFooter(Activity activity, List<View> list) {
		
	}

	private List<View> displayAll(final AppCompatActivity activity){
		ViewGroup viewgroup;
		List<View> list = new ArrayList<View>();
		// Display-only outlines show nothing when every child is blank, otherwise only the review
		// rows.
		if (detailType.getDisplayOnly()){
			if (allBlank(activity))
				return list;
			List<View> views = getReview(activity);	
			list.addAll(views);
		}
		else if (detailType.getPhone()){
			viewgroup = (ViewGroup) View.inflate(activity,R.layout.detail_edit_row_outline,null);

			setName(viewgroup);
			maybeAddIcon(activity,viewgroup);
			maybeAddInfo(viewgroup, activity);

			LinearLayout layout = (LinearLayout) viewgroup.findViewById(R.id.right);
			// The row's own button is removed and the right side made unclickable, so a tap
			// anywhere opens the outline's activity through the row listener.
			layout.removeView(viewgroup.findViewById(R.id.button));
			layout.setClickable(false);
			
			ImageView rightArrow = (ImageView) viewgroup.findViewById(R.id.right_arrow);
			rightArrow.setImageResource(R.drawable.go_next);

			viewgroup.setOnClickListener(getActivitySelectedListener());

			if (!allBlank(activity)){ 	// if not allBlank()
				List<View> views = getReview(activity);	
				for (View v : views){
					View vRight = v.findViewById(R.id.right);
					// Child review rows are nested inside the outline row with their right parts
					// unclickable, so taps reach the outline row.
					vRight.setClickable(false);
					viewgroup.addView(v);
				}
			}
			list.add(viewgroup);
		}

		// When both displayOnly and phone are false, the list comes back empty.
		return list;
	}

	/* (non-Javadoc)
	 * @see com.selriria.library.detail.detail.ActivityDetailTypeWrapper#required(android.app.Activity)
	 */
	@Override
	public String required(Activity activity) {
		String message = null;
		for (DetailTypeWrapper wrapper : getDetails()){
			message = wrapper.required(activity);		
			if (message != null){
				return (message);
			}
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.selriria.library.detail.detail.ActivityDetailTypeWrapper#required(android.app.Activity, com.selriria.library.detail.detail.DetailTypeWrapper)
	 */
	@Override
	public String required(Activity activity, DetailTypeWrapper me) {
		// Depth-first search that stops at the first non-null message; reaching me yields
		// FOUND_UP_TO_DETAIL. Example: for children A, me, B with A returning null, the result is
		// FOUND_UP_TO_DETAIL and B is never checked.
		if (this.equals(me)){
			return FOUND_UP_TO_DETAIL;
		}
		String message = null;
		for (DetailTypeWrapper wrapper : getDetails()){
			message = wrapper.required(activity, me);

			if (message != null){
				return (message);
			}
		}

		return null;
	}
	/* (non-Javadoc)
	 * @see com.selriria.library.detail.detail.ActivityDetailTypeWrapper#suggested()
	 */
	@Override
	public String suggested() {
		String message = null;
		for (DetailTypeWrapper wrapper : getDetails()){
			message = wrapper.suggested();

			if (message != null){
				return (message);
			}
		}
		return (message);
	}
	

	 /**
	  * Blank and null child texts are skipped, and the delimiter is only added once one text has
	  * been written. Example: "Smith", "  ", "555" gives "Smith, 555".
	  */
	 public String getValueText(final Activity activity) {
		 StringBuilder text = new StringBuilder();
		 String valueText = "";
		 String delimiter = "";
		 for (DetailTypeWrapper wrapper : getDetails()){
			 valueText = wrapper.getValueText(activity);
			 if (valueText != null && !valueText.trim().equals("")){
				 text.append(delimiter);
				 text.append(valueText);
				 delimiter = ", ";
			 }
		 }
	     return text.toString();
	}

	@Override
	protected int getIcon() {
		return R.drawable.ic_menu_more;
	}
}
