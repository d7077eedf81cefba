/*
 * Lets the user pick a day and returns it to the caller as an activity result. The caller passes a
 * "date" string extra, which Utilities.parseDate turns into the day preselected in the
 * CalendarView. The enter button and the action bar home item both call enter, which formats the
 * chosen day with Utilities.SDF, returns it under the same "date" key with RESULT_OK and finishes.
 */
package com.gardatec.android.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.utility.Utilities;

import java.util.Calendar;

public class CalendarActivity extends AppCompatActivity { 
	private static final String TAG = CalendarActivity.class.toString();	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_view);
        final CalendarView calendarView = (CalendarView) findViewById(R.id.base_view);
        
        Calendar cal = Calendar.getInstance();
        // Preselects the day passed in by the caller; the extra is read with no fallback, so it
        // must be present and parseable by Utilities.parseDate.
        cal.setTime(Utilities.parseDate(getIntent().getStringExtra("date")));
 
        calendarView.setSelectedDay(cal);
        fieldOfficerCore.styleActionBar("Pick Date");
        
        findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { enter(calendarView);}});  
	}

	private void enter(CalendarView calendarView){
        Calendar selectedCalendar = calendarView.getSelectedDay();
         
 		String date = Utilities.SDF.format(selectedCalendar.getTime());
 		Log.d(TAG, date);

        Intent returnIntent = new Intent();
 
        returnIntent.putExtra("date",date);
        setResult(RESULT_OK,returnIntent);
        finish();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Home behaves like the enter button, so going up also returns the selected day; every
    	// other item is passed to fieldOfficerCore and its answer is returned.
    	if (item.getItemId() == android.R.id.home)
    		enter((CalendarView) findViewById(R.id.base_view));
    	else
    		return fieldOfficerCore.onOptionsItemSelected(item);
 		
		return true;
    }
}
