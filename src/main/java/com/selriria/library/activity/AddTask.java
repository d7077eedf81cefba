/*
 * Asks the user for a task and hands it back to the caller. start passes the name-only flag;
 * onCreate reads it, hides the date controls when it is set, and lets the date button open
 * CalendarActivity, whose answer onActivityResult writes back onto the button. done checks the
 * name, builds the task XML from the name and the button's text, stores it on the app's current
 * working report type and finishes with the name as the result.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gardatec.android.calendar.CalendarActivity;
import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Utilities;

import java.util.Date;

/**
 * Asks for a task: its name and, unless started name only, its date, picked with
 * CalendarActivity (extra "date", M/d/yy). Answers RESULT_OK with
 * extra NAME, and gives the working report type the task as XML
 * (&lt;dateDetail&gt;&lt;name&gt;…&lt;/name&gt;&lt;date&gt;M/d/yy&lt;/date&gt;&lt;/dateDetail&gt;).
 */
public class AddTask extends AppCompatActivity {
	private static final String TAG = AddTask.class.toString();

	public static final String NAME = "NAME";
	/**
	 * Read only in onCreate; when absent it defaults to false, so the date is asked for.
	 */
	private static final String NAME_ONLY = "NAME_ONLY";
	private static final int PICK_DATE = 1;

	private boolean nameOnly;

	/**
	 * @param nameOnly true asks for the name alone, false for the name and the date
	 */
	public static void start(Activity activity, boolean nameOnly, int requestCode) {
		Intent intent = new Intent(activity, AddTask.class);
		intent.putExtra(NAME_ONLY, nameOnly);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// When the app's state was lost, wasKilled has already started Startup and finished this
		// activity, so no layout is set.
		if (app.wasKilled(this)) {
			return;
		}
		setContentView(R.layout.add_task);
		setTitle(R.string.add_task_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nameOnly = getIntent().getBooleanExtra(NAME_ONLY, false);
		final Button date = (Button) findViewById(R.id.add_task_date);
		// The button's text is the date itself: shown, passed to the calendar and copied into the
		// XML in done; it starts at today.
		date.setText(Utilities.SDF.format(new Date()));
		date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AddTask.this, CalendarActivity.class);
				// The calendar gets the current text so it can open at the date already chosen.
				intent.putExtra("date", date.getText().toString());
				startActivityForResult(intent, PICK_DATE);
			}
		});
		if (nameOnly) {
			findViewById(R.id.add_task_date_label).setVisibility(View.GONE);
			findViewById(R.id.add_task_date).setVisibility(View.GONE);
		}
		findViewById(R.id.add_task_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});
	}

	private void done() {
		String name = ((EditText) findViewById(R.id.add_task_name)).getText().toString().trim();
		// Trimmed first, so a name of only spaces counts as empty.
		if (name.equals("")) {
			Toast.makeText(this, R.string.add_task_name_required, Toast.LENGTH_SHORT).show();
			findViewById(R.id.add_task_name).requestFocus();
			return;
		}
		StringBuilder xml = new StringBuilder("<dateDetail><name>");
		// Escapes characters such as < and & so the name can't break the XML elements around it.
		xml.append(TextUtils.htmlEncode(name)).append("</name>");
		if (!nameOnly) {
			xml.append("<date>").append(((Button) findViewById(R.id.add_task_date)).getText()).append("</date>");
		}
		xml.append("</dateDetail>");
		Log.d(TAG, xml.toString());
		((AppOrderApplication) getApplication()).getWorkingReportType().setTaskXml(xml.toString());

		Intent data = new Intent();
		data.putExtra(NAME, name);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the previous date on the button.
		if (requestCode == PICK_DATE && resultCode == RESULT_OK) {
			((Button) findViewById(R.id.add_task_date)).setText(data.getStringExtra("date"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing without setResult answers RESULT_CANCELED, so the caller gets no name.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
