/*
 * A wait dialog whose title, message, cancel label and id live in the fragment's arguments.
 * onCreateDialog lays out a spinning ProgressBar beside the message inside an AlertDialog. Both
 * the cancel button and a back or outside cancel go through cancelled, which passes the id to the
 * host when the host implements ProgressDialogListener.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A wait dialog with a spinning wheel and a cancel button. Cancelling (button or back) tells the
 * host through ProgressDialogListener when the host implements it.
 */
public class Progress extends DialogFragment {

	public interface ProgressDialogListener {
		void onCancelProgressDialog(int id);
	}

	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String CANCEL_LABEL = "cancelLabel";
	private static final String ID = "id";

	public static Progress newInstance(String title, String message, String cancelLabel, int id) {
		Progress f = new Progress();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(CANCEL_LABEL, cancelLabel);
		args.putInt(ID, id);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 16 dp converted to pixels, used around the layout and between the wheel and the text.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(getActivity()));
		TextView message = new TextView(getActivity());
		message.setText(getArguments().getString(MESSAGE));
		message.setPadding(pad, 0, 0, 0);
		layout.addView(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(TITLE))
				.setView(layout);
		// A null label leaves the button out; back still cancels, because the dialog stays
		// cancelable by default.
		if (getArguments().getString(CANCEL_LABEL) != null) {
			builder.setNegativeButton(getArguments().getString(CANCEL_LABEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelled();
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// onCancel covers back and outside touches. A button click dismisses rather than cancels,
		// so cancelled runs once per cancel and is never called twice.
		cancelled();
	}

	private void cancelled() {
		if (getActivity() instanceof ProgressDialogListener) {
			((ProgressDialogListener) getActivity()).onCancelProgressDialog(getArguments().getInt(ID));
		}
	}
}
