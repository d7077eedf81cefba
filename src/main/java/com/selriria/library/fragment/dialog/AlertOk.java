/*
 * A one-button alert built from its arguments, the same way as AlertCancelAccept, except that the
 * caller decides whether it can be dismissed without pressing the button.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with one button. The host activity hears the button through AlertOkListener, with
 * the id it passed.
 */
public class AlertOk extends DialogFragment {

	public interface AlertOkListener {
		void onOkAlertOk(int id);
	}

	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String OK_LABEL = "okLabel";
	private static final String ID = "id";

	public static AlertOk newInstance(String title, String message, String okLabel, int id, boolean cancelable) {
		AlertOk f = new AlertOk();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(OK_LABEL, okLabel);
		args.putInt(ID, id);
		f.setArguments(args);
		// When cancelable, back or a touch outside closes the dialog without calling onOkAlertOk,
		// so the host cannot count on that callback to continue.
		f.setCancelable(cancelable);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(ID);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(TITLE))
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(getArguments().getString(OK_LABEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity is checked at click time, so a recreated activity receives
						// the id; a host that is not an AlertOkListener is ignored.
						if (getActivity() instanceof AlertOkListener) {
							((AlertOkListener) getActivity()).onOkAlertOk(id);
						}
					}
				})
				.create();
	}
}
