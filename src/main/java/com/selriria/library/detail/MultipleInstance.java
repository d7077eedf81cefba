/*
 * Models one entry of a Multiple, edited on its own screen. It must be given a Multiple as parent,
 * because leaving the screen casts the parent and sets its Action, which the parent's resume then
 * acts on. The constructor copies the parent's creating flag. The adding flag marks an entry that
 * has not been saved yet: it shows "Adding" in the title and makes Home ask whether to save.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class MultipleInstance extends Outline {

	private String reportId;
	private boolean adding=false;

	public MultipleInstance(DetailType dt, DetailTypeWrapper parent) {
		super(dt);
		this.parent = parent;
		this.creating = parent.isCreating();
	}

	public void setAdding(boolean adding) {
		this.adding = adding;
	}
	
	public String required(Activity activity) {
		// A blank entry never reports missing fields; the parent's clearBlanks drops it on resume.
		if (allBlank(activity)) return null;
		return super.required(activity);
	}
	
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	
	@Override
	public void customizeView(AppCompatActivity activity) {
		String adding = String.format("Adding %s", detailType.getName());
		String editing = "Editing";
		String title = this.adding ? adding : editing;
		activity.getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean customizeMenu(AppCompatActivity activity, android.view.Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.delete_multiple, menu);
		inflater.inflate(R.menu.save, menu);			
		
		return true;
	}

	private void nextOrDone(final Activity activity, final boolean next) {
		// Values are read first, so the required check sees the current input.
		setValue(activity);
		String required = required(activity);
		if (required!=null) {
			// On a missing value the alert is shown, the screen stays open and the parent's action
			// is unchanged.
			requiredMissingAlert(activity, required);
		} else {
			// Marking the entry saved before going back means NEXT makes the parent open a new
			// entry, and DONE makes it close.
			adding = false;
			((Multiple)parent).setAction(next ? Multiple.Action.NEXT : Multiple.Action.DONE);
			activity.onBackPressed();
		}		
	}
	
	private void home(final Activity activity) {
		((Multiple)parent).setAction(adding ? Multiple.Action.BACK : Multiple.Action.NONE);
		if (adding==true) {
			new AlertDialog.Builder(activity)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle("Attention")
			.setMessage("If you've entered data and want to save it select 'Save'. Select 'Cancel' to cancel this addition.")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					nextOrDone(activity, false);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.onBackPressed();
				}
			})
			.show();
		} else {
			activity.onBackPressed();
		}		
	}
	
	public boolean onOptionsItemSelected(final Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			home(activity);
			return true;
		}
		// Save and done behave the same way; only add_another asks the parent for another entry.
		if (id == R.id.save) {
			nextOrDone(activity, false);
			return true;			
		}
		if (id == R.id.add_another) {
			nextOrDone(activity, true);
			return true;			
		}
		if (id == R.id.done) {
			nextOrDone(activity, false);
			return true;			
		}
		return false;
	}




}
