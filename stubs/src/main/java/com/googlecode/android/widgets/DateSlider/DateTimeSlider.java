// Stand-in for the DateSlider library's class of the same name (a modified copy that takes a minute
// interval): a date and time dialog built in code. A line at the top shows the picked time; below it
// "-" and "+" buttons step the day, the hour (0-23, on the same day) and the minute (in steps of
// minuteInterval, on the same hour). The picked Calendar has the initial Calendar's time zone; its
// minutes are rounded down to the interval and its seconds are zero.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps one Calendar that each step button changes in place, after which all four labels are
 * rewritten from it; the constructor and getTime both clone it, so neither the caller's initial
 * Calendar nor one already given to the listener changes later. minuteInterval is clamped to 1-60:
 * with 15 there are 4 minute steps (59 / 15 + 1), so "-" at minute 0 gives (0 - 1 + 4) % 4 * 15 =
 * 45, and with 60 the minute stays 0.
 */
public class DateTimeSlider extends DateSlider {
	private final Calendar time;
	private final int minuteInterval;
	private final TextView header;
	private final TextView dayText;
	private final TextView hourText;
	private final TextView minuteText;

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initial, int minuteInterval) {
		super(context, listener);
		this.minuteInterval = Math.max(1, Math.min(60, minuteInterval));
		time = initial == null ? Calendar.getInstance() : (Calendar) initial.clone();
		time.set(Calendar.MINUTE, time.get(Calendar.MINUTE) / this.minuteInterval * this.minuteInterval);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		header = text(context, 18);
		dayText = text(context, 16);
		hourText = text(context, 16);
		minuteText = text(context, 16);

		LinearLayout dayRow = row(context);
		dayRow.addView(step(context, "-", "Previous day", Calendar.DAY_OF_MONTH, -1));
		dayRow.addView(dayText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		dayRow.addView(step(context, "+", "Next day", Calendar.DAY_OF_MONTH, 1));

		LinearLayout hourRow = row(context);
		hourRow.addView(step(context, "-", "Earlier hour", Calendar.HOUR_OF_DAY, -1));
		hourRow.addView(hourText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		hourRow.addView(step(context, "+", "Later hour", Calendar.HOUR_OF_DAY, 1));

		LinearLayout minuteRow = row(context);
		minuteRow.addView(step(context, "-", "Earlier minute", Calendar.MINUTE, -1));
		minuteRow.addView(minuteText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		minuteRow.addView(step(context, "+", "Later minute", Calendar.MINUTE, 1));

		LinearLayout pickers = new LinearLayout(context);
		pickers.setOrientation(LinearLayout.VERTICAL);
		pickers.addView(header);
		pickers.addView(dayRow);
		pickers.addView(hourRow);
		pickers.addView(minuteRow);
		setPickers(pickers);
		showTime();
	}

	private static TextView text(Context context, int sp) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setPadding(8, 16, 8, 16);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		return text;
	}

	private static LinearLayout row(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private Button step(Context context, String label, String description, final int field, final int amount) {
		Button button = new Button(context);
		button.setText(label);
		button.setContentDescription(description);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(field, amount);
			}
		});
		return button;
	}

	private void step(int field, int amount) {
		if (field == Calendar.DAY_OF_MONTH) {
			time.add(Calendar.DAY_OF_MONTH, amount);
		} else if (field == Calendar.HOUR_OF_DAY) {
			time.set(Calendar.HOUR_OF_DAY, (time.get(Calendar.HOUR_OF_DAY) + amount + 24) % 24);
		} else {
			int steps = 59 / minuteInterval + 1;
			int index = time.get(Calendar.MINUTE) / minuteInterval;
			time.set(Calendar.MINUTE, (index + amount + steps) % steps * minuteInterval);
		}
		showTime();
	}

	@Override
	public Calendar getTime() {
		return (Calendar) time.clone();
	}

	private void showTime() {
		header.setText(format("EEE, MMM d, yyyy h:mm a"));
		dayText.setText(format("EEE, MMM d, yyyy"));
		hourText.setText(format("HH 'h'"));
		minuteText.setText(format("mm 'min'"));
	}

	private String format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(time.getTimeZone());
		return format.format(time.getTime());
	}
}
