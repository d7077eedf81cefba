package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.ManyToMany;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a record of the type the detail refers to, from the records stored on the device. The
 * detail filters the list (owner, previous field, typed text) and decides what a tap does.
 */
public class SelectRecord extends DetailActivity {
	private static final String TAG = SelectRecord.class.toString();

	protected ManyToOne manyToOne;
	private Reports records;
	private EditText filterText;
	private boolean autoComplete;
	private boolean typedValue;
	private boolean picked = false;
	private RecordAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.select_record);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) return;

		manyToOne = (ManyToOne) core.getDetail();
		core.addDescription(this, (LinearLayout) findViewById(R.id.selectRecordDescription));
		records = getRecords();
		Log.d(TAG, "records of " + manyToOne.getDetailType().getRefersTo() + ": " + records.getReports().size());

		// The typed text only narrows the list when the detail asks for autocomplete.
		filterText = (EditText) findViewById(R.id.filterText);
		autoComplete = manyToOne.getDetailType().constraintEquals("autoComplete", "true");
		// A multiple choice keeps its value as a list of ids, never as typed text.
		typedValue = !(manyToOne instanceof ManyToMany);
		if (autoComplete) {
			if (typedValue && manyToOne.getId() == null && manyToOne.getValue() != null) {
				filterText.setText(manyToOne.getValue());
			}
			filterText.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					update();
				}
			});
		} else {
			filterText.setVisibility(View.GONE);
		}

		adapter = new RecordAdapter();
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Report report = adapter.getItem(position);
				Log.i(TAG, "selected " + report.getId() + " " + report.getCounter());
				picked = true;
				manyToOne.select(report, SelectRecord.this);
			}
		});
	}

	/**
	 * The records of the referred type saved by the last sync; none when nothing was saved.
	 */
	protected Reports getRecords() {
		Reports reports = new ReportParser().getFullReportsFromDisk(this, manyToOne.getDetailType().getRefersTo());
		if (reports == null) {
			reports = new Reports();
		}
		return reports;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (manyToOne != null) {
			update();
		}
	}

	/**
	 * Text typed without picking a record becomes the value; it is sent as a new record.
	 */
	@Override
	protected void onPause() {
		if (manyToOne != null && autoComplete && typedValue && !picked) {
			String text = filterText.getText().toString().trim();
			if (text.length() > 0 && !text.equals(manyToOne.getValue())) {
				manyToOne.setId(null);
				manyToOne.setValue(text);
			}
		}
		super.onPause();
	}

	private void update() {
		Reports shown = manyToOne.filter(records, this, filterText.getText().toString());
		adapter.setReports(shown == null ? new ArrayList<Report>() : shown.getReports());
	}

	private class RecordAdapter extends BaseAdapter {
		private List<Report> reports = new ArrayList<Report>();

		void setReports(List<Report> reports) {
			this.reports = reports;
			notifyDataSetChanged();
		}

		public int getCount() {
			return reports.size();
		}

		public Report getItem(int position) {
			return reports.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.select_record_row, parent, false);
			}
			Report report = reports.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(report.getCounter());
			TextView address = (TextView) convertView.findViewById(R.id.address);
			if (report.getAddress() == null || report.getAddress().trim().length() == 0) {
				address.setVisibility(View.GONE);
			} else {
				address.setText(report.getAddress());
				address.setVisibility(View.VISIBLE);
			}
			// A reused row must not report the new row's state to the previous record.
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setVisibility(View.GONE);
			manyToOne.tweakView(convertView, report);
			return convertView;
		}
	}
}
