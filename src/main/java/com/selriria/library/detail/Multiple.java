/*
 * Models a repeating group of entries, usually MultipleInstance objects that each hold their own
 * copy of the child details. Each entry is edited on its own screen, and the add/edit loop runs
 * through that screen. When leaving, a MultipleInstance sets this parent's Action. resume then
 * drops blank entries and uses that action to start another addition, discard the abandoned one,
 * or close. setValue rebuilds the entries from stored details, and toXML writes each one back.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.R;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Multiple extends Outline {
	private static final String TAG = Multiple.class.toString();

	public Multiple(DetailType dt) {
		super(dt);
	}

	public enum Action {
		NONE, BACK, DONE, NEXT
	};

	/**
	 * getDetails returns this list, so callers see the entries rather than the outline's own
	 * children.
	 */
	protected List<DetailTypeWrapper> instances = new ArrayList<DetailTypeWrapper>();
	
	/**
	 * Counts resumes since customizeView last reset it. Only on the first resume does an empty
	 * list start an addition automatically.
	 */
	private int resumeCnt = 0;
	private Action action = Action.NONE;
	
	public void setAction(Action action) {
		this.action = action;
	}
	
	public List<DetailTypeWrapper> getDetails() {
		return instances;
	}

	public void toXML(StringBuilder buf) {
		buf.append(String.format("<Detail detailType=\"%d\">",
				getDetailType().getId()));
		if (getValue() != null) {
			buf.append("<![CDATA[");
			buf.append(getValue());
			buf.append("]]>");
		}
		for (DetailTypeWrapper d : getDetails()) {
			MultipleInstance i;
			// setValue can store a bare wrapper, so it is wrapped here, letting every entry
			// serialize through MultipleInstance.toXML.
			if (!(d instanceof MultipleInstance)) {
				i = new MultipleInstance(detailType, this);
				i.getDetails().add(d);
			} else {
				i = (MultipleInstance) d;
			}
			i.toXML(buf);
		}
		buf.append("</Detail>");
	}
	
	protected DetailTypeWrapper getCandidate(Map<String,Detail> values) {
		DetailTypeWrapper w;
		// Only a detail type with exactly one child gets a direct candidate; otherwise null tells
		// setValue to build a full instance.
		if (detailType.getDetailTypes().size()==1) {
			w = DetailTypeWrapper.factory(detailType.getDetailTypes().get(0), false, values, null, null, null);
		} else {
			return null;
		}
		return w;
	}
	
	protected void add(Activity activity) {
		// A fresh Multiple from the factory supplies new child details for the entry.
		Multiple candidate = (Multiple)DetailTypeWrapper.factory(detailType, false);

		MultipleInstance instance = new MultipleInstance(
				candidate.getDetailType(), this);
		instance.setAdding(true);
		instance.setDetails(candidate.getOriginalDetails());
		Log.d(TAG, String.format("%d", candidate.getDetails().size()));
		// The entry is added before the edit screen starts, so it is already in the list when
		// resume runs on return.
		instances.add(instance);
		
		Intent intent = instance.intent(activity);
		((AppOrderApplication)activity.getApplication()).getWorkingReportType().setCurrent(instance);
		activity.startActivityForResult(intent, DetailActivityCore.EDIT_DETAIL);

	}

	public void customizeView(AppCompatActivity activity) {		
		super.customizeView(activity);
		activity.getSupportActionBar().setTitle("Back");
		resumeCnt=0;
	}
	
	public void resume(Activity activity) {
		// The size is taken before blanks are cleared, so the BACK branch can tell whether the new
		// entry was already dropped.
		int entries = instances.size();
		clearBlanks(activity);
		// && binds tighter than ||, so this adds when the list is empty on the first resume, or
		// whenever the action is NEXT.
		if (instances.size()==0 && resumeCnt==0 || action.equals(Action.NEXT)) {
			add(activity);
		}
		// On BACK the last entry, the one being added, is removed before leaving, unless it was
		// blank and so already dropped.
		if (action.equals(Action.BACK)) {
			if (instances.size()>0 && instances.size()==entries) {
				instances.remove(instances.size()-1);
			}
			done(activity);
		}
		if (action.equals(Action.DONE)) {
			done(activity);
		}
		resumeCnt++;
	}
			
	private void done(Activity activity) {
		// The action is reset before leaving, so a later resume does not repeat it.
		action=Action.NONE;
		activity.onBackPressed();
	}

	private void clearBlanks(Activity activity) {
		List<DetailTypeWrapper> toDelete = new ArrayList<DetailTypeWrapper>();
		for (DetailTypeWrapper i : instances) {
			// Values are read into each entry first, so allBlank judges current input.
			i.setValue(activity);
			if (i.allBlank(activity)) {
				toDelete.add(i);
			}
		}
		// Removal happens in a second pass because removing while iterating instances would throw
		// ConcurrentModificationException.
		for (DetailTypeWrapper i : toDelete) {
			instances.remove(i);
		}
	}
	
	protected void setValue(Map<String, Detail> d, Report report) {
		if (d == null)
			return;
		// Stored details are keyed by the type id as a string, and each child Detail becomes one
		// entry.
		Detail detail = d.get(detailType.getId().toString());
		if (detail == null)
			return;
		for (Detail di : detail.getDetails()) {
			Map<String, Detail> dd = new HashMap<String, Detail>();
			makeValueMap(dd, di.getDetails());
			MultipleInstance i;
			DetailTypeWrapper candidate;
			candidate = getCandidate(dd);
			// A single-child type backed by an activity is stored directly, without a
			// MultipleInstance.
			if (candidate!=null && candidate instanceof ActivityDetailTypeWrapper) {
				instances.add(candidate);
				continue;
			}
			// Otherwise a full Multiple is built from the values; its details and the placeholder
			// report id move into a new MultipleInstance.
			Multiple candidate2 = (Multiple)DetailTypeWrapper.factory(detailType, false, dd, null, null, null);
			i = new MultipleInstance(candidate2.getDetailType(), this);
			i.setReportId(di.getPlaceholderReportId());
			i.setDetails(candidate2.getOriginalDetails());
			Log.d(TAG, String.format("%d", candidate2.getDetails().size()));
			instances.add(i);
		}
	}

	public String getValueText(Activity activity) {
		if (instances.size() == 0)
			return instances.size() + " entry";

		StringBuilder value = new StringBuilder();
		String eol = "";
		// Entries are numbered from 1 and separated by a blank line, for example "1. a\r\n\r\n2.
		// b".
		int count = 1;
		for (DetailTypeWrapper i : instances) {
			value.append(eol);
			value.append(String.format("%d. %s", count, i.getValueText(activity)));
			count++;
			eol = "\r\n\r\n";
		}
		return value.toString();
	}

	protected void customizeReview(View view) {
		Log.i(TAG,"removing right");			
		// The right and left ids come from the android.support.v4 R imported above, while name
		// comes from the app's own R.
		View right = view.findViewById( R.id.right);
		right.setVisibility(View.GONE);
		final LinearLayout left = (LinearLayout)view.findViewById(R.id.left);
		left.setGravity(Gravity.CENTER);
		final TextView name = (TextView)view.findViewById(com.selriria.AppOrder.R.id.name);
		name.setGravity(Gravity.CENTER);
	}
	
	public void reset(Context context) {
		super.reset(context);
		// A new list replaces the old one rather than clearing it.
		instances = new ArrayList<DetailTypeWrapper>();
	}

	@Override
	public boolean customizeMenu(AppCompatActivity activity, android.view.Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(com.selriria.AppOrder.R.menu.create_record, menu);			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getItemId() == com.selriria.AppOrder.R.id.createRecord) {
			add(activity);
			return true;
		}
		return false;
	}

	@Override
	public String required(Activity activity) {
		// Only a required group checks for at least one entry; the entries' contents are not
		// checked here.
		if (this.getDetailType().getRequired()==null || !this.getDetailType().getRequired()) {
			return null;
		}
		if (instances.size()==0) {
			return String.format("%s are required (at least one).", this.getDetailType().getName()); 
		}
		return null;
	}

	@Override
	protected void addFooter(Activity activity, List<View> places) {
		if (instances.size()==0) {
		}
	}
}
