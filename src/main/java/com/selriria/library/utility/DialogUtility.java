package com.selriria.library.utility;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.detail.Location;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.fragment.dialog.Progress;

/**
 * Shows and hides the app's dialogs. Each is a support DialogFragment added to the activity's
 * support fragment manager on the UI thread; answers go to the listener the activity implements,
 * with the id the caller passed.
 */
public class DialogUtility {

	private static final String TAG = DialogUtility.class.toString();

	private static final String ALERT_OK = "alertOk";
	private static final String ALERT_CANCEL_ACCEPT = "alertCancelAccept";
	private static final String ALERT_CANCEL = "alertCancel";
	private static final String PROGRESS = "progress";
	private static final String EDIT_LOCATION = "editLocation";

	/**
	 * cancelable: whether back or a touch outside closes the alert without OK.
	 */
	public static void showAlertOk(FragmentActivity activity, String title, String message, int id, boolean cancelable) {
		showAlertOk(activity, title, message, "OK", id, cancelable);
	}

	public static void showAlertOk(FragmentActivity activity, String title, String message, String okLabel, int id, boolean cancelable) {
		show(activity, AlertOk.newInstance(title, message, okLabel, id, cancelable), ALERT_OK);
	}

	public static void hideAlertOk(Activity activity) {
		hide(activity, ALERT_OK);
	}

	public static void showAlertCancelAccept(FragmentActivity activity, String title, String message, int id) {
		showAlertCancelAccept(activity, title, message, "Accept", id);
	}

	public static void showAlertCancelAccept(FragmentActivity activity, String title, String message, String acceptLabel, int id) {
		show(activity, AlertCancelAccept.newInstance(title, message, acceptLabel, id), ALERT_CANCEL_ACCEPT);
	}

	/**
	 * A wait message with a Cancel button.
	 */
	public static void showAlertCancel(Activity activity, String message) {
		show(activity, Progress.newInstance(null, message, "Cancel", 0), ALERT_CANCEL);
	}

	public static void hideAlertCancel(Activity activity) {
		hide(activity, ALERT_CANCEL);
	}

	/**
	 * Cancelling calls the activity's Progress.ProgressDialogListener, if it is one, with id 0.
	 */
	public static void showProgressDialog(Activity activity, String title, String message, String cancelLabel) {
		show(activity, Progress.newInstance(title, message, cancelLabel, 0), PROGRESS);
	}

	public static void hideProgressDialog(Activity activity) {
		hide(activity, PROGRESS);
	}

	/**
	 * Edits the address of core's Location detail; states may be null.
	 */
	public static void showEditLocationDialog(Activity activity, ArrayAdapter<CharSequence> states, DetailActivityCore core) {
		Location location = core.getDetail() instanceof Location ? (Location) core.getDetail() : null;
		show(activity, EditLocation.newInstance(location, states), EDIT_LOCATION);
	}

	private static void show(final Activity activity, final DialogFragment dialog, final String tag) {
		if (!(activity instanceof FragmentActivity)) {
			Log.e(TAG, "not a FragmentActivity: " + activity);
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
				if (fm.isDestroyed()) {
					return;
				}
				Fragment old = fm.findFragmentByTag(tag);
				if (old instanceof DialogFragment) {
					((DialogFragment) old).dismissAllowingStateLoss();
				}
				fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
				try {
					// Lets a hide right after the show find the dialog.
					fm.executePendingTransactions();
				} catch (IllegalStateException e) {
					// Shown from inside a fragment transaction: the dialog is added when it ends.
					Log.d(TAG, "show " + tag + " deferred: " + e);
				}
			}
		});
	}

	private static void hide(final Activity activity, final String tag) {
		if (!(activity instanceof FragmentActivity)) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
				if (fm.isDestroyed()) {
					return;
				}
				Fragment f = fm.findFragmentByTag(tag);
				if (f instanceof DialogFragment) {
					((DialogFragment) f).dismissAllowingStateLoss();
				}
			}
		});
	}
}
