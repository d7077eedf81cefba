/*
 * Extends the date detail to store a date with a time. The value is an "M/d/yy HH:mm" string in
 * UTC, chosen through a DateTimeSlider whose minute step comes from the "minuteInterval"
 * constraint. The display converts it to the device's time zone in 12-hour form, and getValue
 * keeps the calendar field in step with value so the slider reopens at the stored time.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.domain.DetailType;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeDetail extends DateDetail {
	/**
	 * The time the slider opens on. It is null until editing starts or getValue parses a value.
	 */
	private Calendar calendar = null;
	/**
	 * Separate from DateDetail's listener of the same name; the overridden editDate passes this
	 * one to the slider.
	 */
	private DateSlider.OnDateSetListener mDateSetListener = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
			value = sdf.format(selectedDate.getTime());
			sdf.setTimeZone(TimeZone.getDefault());
			dateValue.setText(getValueText(null));
			// Parses the new value back so the calendar field matches it the next time the slider
			// opens.
			getValue(null);
		}
	};

	public DateTimeDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	protected void editDate(Activity activity) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		String num = detailType.findConstraint("minuteInterval");
		// Defaults to 15-minute steps when the constraint is missing or not a number.
		int minuteInterval = 15;
		try {
			if (num != null) {
				minuteInterval = Integer.parseInt(num);
			}
		} catch (Exception ex) {
		}
		new DateTimeSlider(activity, mDateSetListener, calendar, minuteInterval)
				.show();
	}

	@Override
	public boolean getValue(Activity activity) {
		if (value == null || value.trim().equals("")) {
			return false;
		}

		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
			date = sdf.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date == null) {
			return false;
		}
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		return true;
	}

	private void setToNow() {
		calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		value = sdf.format(calendar.getTime());
	}

	@Override
	public String getValueText(Activity activity) {

		if ((value == null) || (value.equals("null"))) {
			setToNow();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		try {
			Date date = sdf.parse(value);
			sdf = new SimpleDateFormat("M/d/yy h:mm a");
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ("");
	}
}
