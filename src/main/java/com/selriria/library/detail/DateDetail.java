/*
 * A date detail. Its row shows the date as text, with a button that opens a DatePickerDialog.
 * mYear, mMonth and mDay hold the date the picker opens on; they start at today and are moved to
 * the stored date by getValue. Picking a date writes value through Utilities.SDF and refreshes the
 * row text. The text itself re-reads value as an "M/d/yy" date in UTC and shows it at noon in the
 * device's time zone.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateDetail extends DetailTypeWrapper {
	protected int mYear;
	protected int mMonth;
	protected int mDay;
	/**
	 * Set by getRowWithName; the picker listener writes the new text into it.
	 */
	protected TextView dateValue;

	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// monthOfYear is zero-based, as in Calendar, so it is stored and passed back to the
			// picker as is.
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			Calendar c = new GregorianCalendar(mYear, mMonth, mDay);
			value = Utilities.SDF.format(c.getTime());
			dateValue.setText(getValueText(null));
		}
	};

	public DateDetail(DetailType detailType) {
		super(detailType);
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public ViewGroup getRowWithName(final Activity activity) {

		final ViewGroup viewGroup = (ViewGroup) View.inflate(activity,
				R.layout.detail_edit_row, null);
		if (isRequired()) {
			viewGroup.findViewById(R.id.required)
					.setVisibility(View.VISIBLE);
		}
		TextView textView = (TextView) viewGroup
				.findViewById(R.id.name);
		textView.setText(getDetailType().getName());

		// Kept in a field so the picker listener can update it later.
		dateValue = (TextView) viewGroup.findViewById(R.id.value);
		dateValue.setText(getValueText(activity));

		ImageButton button = (ImageButton) viewGroup
				.findViewById(R.id.button);
		button.setImageResource(android.R.drawable.ic_menu_day);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDate(activity);
			}
		});

		return viewGroup;
	}

	protected void editDate(Activity activity) {
		new DatePickerDialog(activity, mDateSetListener, mYear, mMonth, mDay)
				.show();
	}

	/**
	 * Left empty: the picker listener writes value directly when a date is chosen.
	 */
	@Override
	public void setValue(Activity activity) {
	}

	@Override
	public boolean getValue(Activity activity) {
		if (value == null) {
			return false;
		}
		if (value.trim().equals("")) {
			return false;
		}
		Date date = null;

		try {
			date = Utilities.SDF.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date == null) {
			return false;
		}
		Calendar calendar = new GregorianCalendar(mYear, mMonth, mDay);
		calendar.setTime(date);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		return true;
	}

	@Override
	public String getValueText(Activity activity) {
		// The literal text "null" is treated like a missing value.
		if ((value == null) || (value.equals("null"))) {
			return ("");
		}

		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		try {
			Date date = sdf.parse(value);
			Calendar calendar = new GregorianCalendar(
					TimeZone.getTimeZone("Etc/UTC"));
			calendar.setTime(date);
			// Moving to noon UTC keeps the same calendar day for time-zone offsets of up to 12
			// hours either way. Midnight UTC would show the previous day in a zone eight hours
			// behind, while noon shows 04:00 on the same day.
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			sdf = new SimpleDateFormat("M/d/yy");
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return ("");
	}
}
