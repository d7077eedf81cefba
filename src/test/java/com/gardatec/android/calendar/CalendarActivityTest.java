/*
 * Launches the calendar screen with a date extra and checks three things: the passed day is
 * highlighted, a tapped day replaces the day in the returned M/d/yy date, and leaving by the Up
 * button also returns the tapped day.
 */
package com.gardatec.android.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.AppOrder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	/**
	 * setup() runs the activity through create, start and resume, so its grid of days is laid out
	 * when this returns.
	 */
	private CalendarActivity start(String date) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class).putExtra("date", date);
		return Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search in child order for a text view showing exactly this text. Only views with
	 * a tag count, so untagged text with the same digits is passed over. Null comes back when none
	 * matches.
	 */
	private static TextView day(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getTag() != null) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = day(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void pickDay() {
		CalendarActivity calendar = start("3/9/27");
		View month = calendar.findViewById(R.id.base_view);
		assertEquals(0xFF1976D2, ((ColorDrawable) day(month, "9").getBackground()).getColor());
		day(month, "20").performClick();
		calendar.findViewById(R.id.enter).performClick();
		assertEquals("3/20/27", shadowOf(calendar).getResultIntent().getStringExtra("date"));

		calendar = start("12/31/26");
		day(calendar.findViewById(R.id.base_view), "1").performClick();
		shadowOf(calendar).clickMenuItem(android.R.id.home);
		assertEquals("12/1/26", shadowOf(calendar).getResultIntent().getStringExtra("date"));
	}
}
