/*
 * Builds a two-button question dialog that cannot be dismissed without an answer, from values kept
 * in the fragment's arguments. newInstance packs the title, message, accept label and id into a
 * Bundle. onCreateDialog reads them back and wires the accept and Cancel buttons to the host
 * activity's listener, passing that id so one activity can tell several questions apart.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A question with Cancel and an accept button. The host activity hears the answer through
 * AlertCancelAcceptListener, with the id it passed.
 */
public class AlertCancelAccept extends DialogFragment {

	public interface AlertCancelAcceptListener {
		void onCancelAlertCancelAccept(int id);

		void onAcceptAlertCancelAccept(int id);
	}

	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String ACCEPT_LABEL = "acceptLabel";
	private static final String ID = "id";

	/**
	 * The values go in the arguments rather than fields because the framework re-creates a
	 * fragment with only its Bundle, for example after a rotation.
	 */
	public static AlertCancelAccept newInstance(String title, String message, String acceptLabel, int id) {
		AlertCancelAccept f = new AlertCancelAccept();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(ACCEPT_LABEL, acceptLabel);
		args.putInt(ID, id);
		f.setArguments(args);
		// An answer is required.
		f.setCancelable(false);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The id is read once and captured by both click handlers.
		final int id = getArguments().getInt(ID);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(TITLE))
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(getArguments().getString(ACCEPT_LABEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity is looked up at click time, not cached, so a recreated
						// activity still gets the answer. A host that is not a listener gets
						// nothing, and the dialog just closes.
						if (getActivity() instanceof AlertCancelAcceptListener) {
							((AlertCancelAcceptListener) getActivity()).onAcceptAlertCancelAccept(id);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() instanceof AlertCancelAcceptListener) {
							((AlertCancelAcceptListener) getActivity()).onCancelAlertCancelAccept(id);
						}
					}
				})
				.create();
	}
}
