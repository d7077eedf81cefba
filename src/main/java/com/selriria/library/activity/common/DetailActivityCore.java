package com.selriria.library.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.Wizard;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.UploadReport;

/**
 * The engine behind every DetailActivity: the screen edits the working report type's current
 * detail, loads its values into the views on resume and reads them back on pause.
 */
public class DetailActivityCore {
	private static final String TAG = DetailActivityCore.class.toString();

	/**
	 * The request code used to edit a detail or step through a wizard.
	 */
	public static final int EDIT_DETAIL = 300;
	/**
	 * Result extra: "save" or "close" asks the report form to save or close the report.
	 */
	private static final String QUICK = "quick";

	private AppCompatActivity activity;
	private DetailTypeWrapper detail;
	private boolean waitingOnUpload = false;
	/**
	 * Set when the working report type's details are rebuilt under this screen (a report type
	 * chosen in the SlidingMenu). The next getDetail takes the new current detail.
	 */
	private boolean reload = false;

	/**
	 * Created in a field initializer, before the activity is attached, so the activity is only
	 * kept here.
	 */
	public DetailActivityCore(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	/**
	 * Sets the layout first, so the screen can look up its views right after, then takes the
	 * detail that the caller made current before starting this screen.
	 */
	public void onCreate(int layout) {
		activity.setContentView(layout);
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		detail = app.getWorkingReportType().getCurrent();
		Log.d(TAG, "onCreate: " + detail.getDetailType().getName());
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(detail.getDetailType().getName());
		}
		detail.customizeView(activity);
	}

	/**
	 * Loads the values into the views. A Multiple also adds, removes or leaves entries here.
	 */
	public void onResume() {
		if (detail == null) return;
		getDetail().getValue(activity);
		if (detail instanceof Multiple) {
			((Multiple) detail).resume(activity);
		}
	}

	public void onPause() {
		if (detail == null) return;
		detail.setValue(activity);
	}

	/**
	 * The menu is always shown; the detail adds its own items. A wizard step also gets Next and,
	 * when the report type has Save and Close, quick Save and Close of the whole report.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (detail == null) return true;
		detail.customizeMenu(activity, menu);
		if (isWizardStep()) {
			menu.add(Menu.NONE, R.id.wizardNext, Menu.NONE, R.string.wizard_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			if (app.getWorkingReportType().getReportType(activity).getSaveCloseActivity() != null) {
				menu.add(Menu.NONE, R.id.quickSave, Menu.NONE, R.string.quick_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(Menu.NONE, R.id.quickClose, Menu.NONE, R.string.quick_close).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}

	/**
	 * A detail below a Wizard, or any detail of a wizard report type except the root.
	 */
	private boolean isWizardStep() {
		if (detail.getParent() == null) return false;
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		if (app.getWorkingReportType().getReportType(activity).getWizard()) return true;
		for (DetailTypeWrapper p = detail.getParent(); p != null; p = p.getParent()) {
			if (p instanceof Wizard) return true;
		}
		return false;
	}

	/**
	 * The detail gets the first chance, because some details handle home themselves. Otherwise
	 * home stores the values and leaves the screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (detail == null) return false;
		if (detail.onOptionsItemSelected(activity, item)) return true;
		if (item.getItemId() == android.R.id.home) {
			detail.setValue(activity);
			activity.finish();
			return true;
		}
		if (item.getItemId() == R.id.submit) {
			submit();
			return true;
		}
		if (item.getItemId() == R.id.wizardNext) {
			detail.setValue(activity);
			String required = detail.required(activity);
			if (required != null) {
				detail.requiredMissingAlert(activity, required);
			} else {
				detail.next(activity);
			}
			return true;
		}
		if (item.getItemId() == R.id.delete_multiple) {
			// An entry of a Multiple is deleted from its own screen.
			detail.getParent().getDetails().remove(detail);
			activity.finish();
			return true;
		}
		if (item.getItemId() == R.id.quickSave || item.getItemId() == R.id.quickClose) {
			detail.setValue(activity);
			Intent result = new Intent();
			result.putExtra(QUICK, item.getItemId() == R.id.quickSave ? "save" : "close");
			activity.setResult(Activity.RESULT_OK, result);
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * The report form's Submit (labelled Save when the type also has Close): the values are
	 * stored and checked, then the report is sent and stays open.
	 */
	private void submit() {
		detail.setValue(activity);
		if (detail.proceed(activity)) {
			AppOrderApplication app = (AppOrderApplication) activity.getApplication();
			app.getWorkingReportType().setClose(false);
			setWaitingOnUpload(app.upload(activity, new UploadReport(activity, app)));
		}
	}

	/**
	 * A screen started for EDIT_DETAIL edited another detail, which was current meanwhile; this
	 * screen's detail becomes current again. A "quick" save or close is passed up until it
	 * reaches the report form, which edits the root.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != EDIT_DETAIL || detail == null) return;
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		app.getWorkingReportType().setCurrent(detail);
		String quick = data == null ? null : data.getStringExtra(QUICK);
		Log.d(TAG, "onActivityResult: " + detail.getDetailType().getName() + " quick: " + quick);
		if (quick != null && detail.getRoot() != detail) {
			detail.setValue(activity);
			Intent result = new Intent();
			result.putExtra(QUICK, quick);
			activity.setResult(resultCode, result);
			activity.finish();
		}
	}

	public DetailTypeWrapper getDetail() {
		if (reload) {
			reload = false;
			WorkingReportType wrt = ((AppOrderApplication) activity.getApplication()).getWorkingReportType();
			if (wrt.getCurrent() != null && wrt.getCurrent() != detail) {
				detail = wrt.getCurrent();
				Log.d(TAG, "reloaded: " + detail.getDetailType().getName());
				ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(detail.getDetailType().getName());
				}
				detail.customizeView(activity);
				activity.supportInvalidateOptionsMenu();
			}
		}
		return detail;
	}

	/**
	 * Called before the working report type's details are rebuilt for another report type.
	 */
	void reloadDetail() {
		reload = true;
	}

	/**
	 * The detail type's description heads the content, unless it is blank or the text "null".
	 */
	public void addDescription(Activity a, LinearLayout content) {
		String description = getDetail().getDetailType().getDescription();
		if (description == null || description.trim().length() == 0 || description.trim().equals("null")) {
			return;
		}
		TextView textView = new TextView(a);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, a.getResources().getDisplayMetrics());
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(description);
		content.addView(textView);
	}

	/**
	 * True while an upload started from this screen runs.
	 */
	public void setWaitingOnUpload(boolean waitingOnUpload) {
		Log.d(TAG, "waiting on upload: " + waitingOnUpload);
		this.waitingOnUpload = waitingOnUpload;
	}
}
