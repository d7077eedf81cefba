package com.selriria.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.utility.Utilities;

import java.util.Calendar;

/**
 * Asks for a task: its name and, unless started name only, its date. Answers RESULT_OK with
 * extra NAME, and gives the working report type the task as XML
 * (&lt;dateDetail&gt;&lt;name&gt;…&lt;/name&gt;&lt;date&gt;M/d/yy&lt;/date&gt;&lt;/dateDetail&gt;).
 */
public class AddTask extends AppCompatActivity {
	private static final String TAG = AddTask.class.toString();

	public static final String NAME = "NAME";
	private static final String NAME_ONLY = "NAME_ONLY";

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
		if (app.wasKilled(this)) {
			return;
		}
		setContentView(R.layout.add_task);
		setTitle(R.string.add_task_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nameOnly = getIntent().getBooleanExtra(NAME_ONLY, false);
		Calendar today = Calendar.getInstance();
		((DatePicker) findViewById(R.id.add_task_date)).updateDate(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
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
		if (name.equals("")) {
			Toast.makeText(this, R.string.add_task_name_required, Toast.LENGTH_SHORT).show();
			findViewById(R.id.add_task_name).requestFocus();
			return;
		}
		StringBuilder xml = new StringBuilder("<dateDetail><name>");
		xml.append(TextUtils.htmlEncode(name)).append("</name>");
		if (!nameOnly) {
			DatePicker picker = (DatePicker) findViewById(R.id.add_task_date);
			Calendar date = Calendar.getInstance();
			date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			xml.append("<date>").append(Utilities.SDF.format(date.getTime())).append("</date>");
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
