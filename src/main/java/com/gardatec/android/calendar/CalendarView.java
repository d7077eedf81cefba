/*
 * Shows one month as a grid the user picks a day from. The constructor builds all views once
 * through build. showMonth then moves month to the first of the selected day's month, and fill
 * writes numbers, highlight and bold into the fixed cells. The previous and next buttons shift
 * month and call fill. Tapping a day copies its date into selectedDay and calls fill again, so
 * each change is followed by a repaint of the same views.
 */
package com.gardatec.android.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A month of days to pick one from: a header with the previous and next month buttons, a row
 * of weekday names and six weeks of days. Tapping a day selects it.
 */
public class CalendarView extends LinearLayout {
	private static final String TAG = CalendarView.class.toString();
	/**
	 * Six rows fit every month: the latest start column is 6, and 6 + 31 = 37 cells is within 6 ×
	 * 7 = 42.
	 */
	private static final int WEEKS = 6;
	private static final int SELECTED_COLOR = 0xFF1976D2;

	/** The selected day */
	private Calendar selectedDay = Calendar.getInstance();
	/** The first day of the month shown */
	private Calendar month = Calendar.getInstance();

	private TextView title;
	/**
	 * Indexed [week row][column], column 0 being the locale's first day of the week; created by
	 * build, rewritten by fill.
	 */
	private TextView[][] days = new TextView[WEEKS][7];

	/**
	 * build must run before showMonth, as fill writes into title and days; selectedDay starts as
	 * now, so the current month shows first.
	 */
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		build(context);
		showMonth(selectedDay);
	}

	public void setSelectedDay(Calendar day) {
		// Copied so later changes to the caller's Calendar don't move the selection.
		selectedDay = (Calendar) day.clone();
		showMonth(selectedDay);
	}

	public Calendar getSelectedDay() {
		return (Calendar) selectedDay.clone();
	}

	private void build(Context context) {
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		Button prev = new Button(context);
		prev.setText("<");
		prev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// month stays on day 1, so adding a month never clamps the day the way March 31
				// minus a month would land on February 28 or 29.
				month.add(Calendar.MONTH, -1);
				fill();
			}
		});
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				fill();
			}
		});
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(18);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		header.addView(prev, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Weight 1 with zero width lets the title take the width the two buttons leave.
		header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Weekday names, starting on the locale's first day of the week.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int first = month.getFirstDayOfWeek();
		LinearLayout weekdays = new LinearLayout(context);
		weekdays.setOrientation(HORIZONTAL);
		for (int i = 0; i < 7; i++) {
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			// getShortWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7); with Monday
			// first (first = 2), i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday in the last column.
			name.setText(names[(first - 1 + i) % 7 + 1]);
			name.setPadding(0, pad, 0, pad);
			weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// One listener for all cells: the tag that fill sets tells which day was tapped, and fill
		// disables the blank cells, whose tag is null.
		OnClickListener dayClicked = new OnClickListener() {
			public void onClick(View v) {
				Calendar day = (Calendar) month.clone();
				day.set(Calendar.DAY_OF_MONTH, (Integer) v.getTag());
				// Keeps the time of day of the selected day, only the date changes.
				selectedDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
				Log.d(TAG, "selected " + selectedDay.getTime());
				fill();
			}
		};
		for (int w = 0; w < WEEKS; w++) {
			LinearLayout week = new LinearLayout(context);
			week.setOrientation(HORIZONTAL);
			for (int d = 0; d < 7; d++) {
				TextView day = new TextView(context);
				day.setGravity(Gravity.CENTER);
				day.setTextSize(16);
				day.setPadding(0, pad, 0, pad);
				day.setOnClickListener(dayClicked);
				days[w][d] = day;
				week.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private void showMonth(Calendar day) {
		month = (Calendar) day.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		fill();
	}

	/**
	 * Writes the days of the month shown into the grid; cells before the first and after the
	 * last day stay blank.
	 */
	private void fill() {
		title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
		Calendar today = Calendar.getInstance();
		// Blank columns before day 1: a month starting Wednesday (4) with Sunday first (1) gives
		// (4 - 1 + 7) % 7 = 3, with Monday first 2; adding 7 keeps the left operand non-negative.
		int offset = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
		// The actual length, so February gets 29 cells in leap years.
		int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Year and month must both match, so the same month of another year shows no selection.
		boolean selectedMonth = month.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR)
				&& month.get(Calendar.MONTH) == selectedDay.get(Calendar.MONTH);
		boolean todayMonth = month.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& month.get(Calendar.MONTH) == today.get(Calendar.MONTH);
		for (int w = 0; w < WEEKS; w++) {
			for (int d = 0; d < 7; d++) {
				TextView cell = days[w][d];
				// With offset 3, row 0 column 3 gives 0 + 3 - 3 + 1 = 1, and row 1 column 0 gives
				// 7 - 3 + 1 = 5.
				int dayOfMonth = w * 7 + d - offset + 1;
				if (dayOfMonth < 1 || dayOfMonth > length) {
					cell.setText("");
					cell.setTag(null);
					// Disabled, so a tap on a blank cell doesn't reach dayClicked.
					cell.setEnabled(false);
					cell.setBackgroundColor(Color.TRANSPARENT);
					continue;
				}
				cell.setText(Integer.toString(dayOfMonth));
				cell.setTag(dayOfMonth);
				cell.setEnabled(true);
				boolean selected = selectedMonth && dayOfMonth == selectedDay.get(Calendar.DAY_OF_MONTH);
				cell.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
				cell.setTextColor(selected ? Color.WHITE : Color.BLACK);
				cell.setTypeface(todayMonth && dayOfMonth == today.get(Calendar.DAY_OF_MONTH)
						? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			}
		}
	}
}
