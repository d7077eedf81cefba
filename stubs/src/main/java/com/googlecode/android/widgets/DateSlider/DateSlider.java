// Stand-in for the DateSlider library's class of the same name (com.googlecode.android.widgets.DateSlider,
// not served by a Maven repository): a dialog built in code around the pickers of a subclass, with
// Set and Cancel buttons. Set calls the listener with the picked time and closes; Cancel only closes.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final OnDateSetListener onDateSetListener;

	protected DateSlider(Context context, OnDateSetListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.onDateSetListener = listener;
	}

	/** The time picked so far. */
	public abstract Calendar getTime();

	/** Shows the pickers above a row of Cancel and Set buttons. */
	protected void setPickers(View pickers) {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pickers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button set = new Button(context);
		set.setText("Set");
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDateSetListener != null) {
					onDateSetListener.onDateSet(DateSlider.this, getTime());
				}
				dismiss();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(set, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}
}
