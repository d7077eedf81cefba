package com.selriria.library.activity.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.domain.ReportType;

import java.util.List;

/**
 * The navigation menu of a home screen: a panel at the left edge listing the report types of the
 * startup data. Choosing one makes it the app's report type and tells the screens with the
 * INTENT_REPORT_LIST_CRITERIA_CHANGED broadcast.
 */
public class SlidingMenu {
	private static final String TAG = SlidingMenu.class.toString();

	private AppCompatActivity host;
	private AlertDialog dialog = null;

	public SlidingMenu(AppCompatActivity host) {
		this.host = host;
	}

	public void toggle() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			return;
		}
		show();
	}

	private void show() {
		final AppOrderApplication app = (AppOrderApplication) host.getApplication();
		final List<ReportType> reportTypes = app.getStartupData().getReportTypes().getReportTypes();
		CharSequence[] names = new CharSequence[reportTypes.size()];
		int checked = -1;
		for (int i = 0; i < reportTypes.size(); i++) {
			names[i] = reportTypes.get(i).getName();
			if (app.getReportType() != null && reportTypes.get(i).getId().equals(app.getReportType().getId())) {
				checked = i;
			}
		}
		dialog = new AlertDialog.Builder(host)
				.setTitle(R.string.sliding_menu_title)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						choose(app, reportTypes.get(which));
					}
				})
				.create();
		// Shown as a panel along the left edge, like a drawer.
		dialog.getWindow().setGravity(Gravity.LEFT | Gravity.TOP);
		dialog.show();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = host.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
	}

	private void choose(AppOrderApplication app, ReportType chosen) {
		Log.i(TAG, "report type chosen: " + chosen.getId() + " " + chosen.getName());
		if (app.getReportType() != null && chosen.getId().equals(app.getReportType().getId())) {
			return;
		}
		app.setReportType(app.getReportType(chosen.getId() + "", host));
		host.sendBroadcast(new Intent(host.getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
	}

	/**
	 * The report type changed and the form below is rebuilt: it edits the new root from now on.
	 */
	public void reportTypeChanged() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (host instanceof DetailActivityCoreHolder) {
			((DetailActivityCoreHolder) host).getCore().reloadDetail();
		}
	}
}
