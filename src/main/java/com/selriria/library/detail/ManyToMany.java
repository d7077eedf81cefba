/*
 * Lets a detail refer to several reports of the referenced type at once, keeping the chosen report
 * ids in a set. Stored values look like [a,b]. setValue(map, parent) parses them into ids, the
 * checkboxes added by tweakView add and remove ids, and getValue writes the set back to value.
 * getValueText shows each chosen report's counter, one per line.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ManyToMany extends ManyToOne {
	/**
	 * Selected report ids; being a HashSet, the order getValue writes them in is not fixed.
	 */
	Set<String> ids = new HashSet<String>();

	public ManyToMany(DetailType detailType) {
		super(detailType);
	}

	protected void setValue(Map<String, Detail> map, Report parent) {
		super.setValue(map, parent);
		if (value!=null && !value.trim().equals("")) {
			// Drops the first and last characters (the brackets) and splits on commas: "[12, 7]"
			// gives 12 and 7 after trimming.
			String [] a = value.trim().substring(1, value.trim().length()-1).split(",");
			for (String s : a) {
				ids.add(s.trim());
			}
		}
	}


	/**
	 * Overridden empty; selection is made only through the checkboxes from tweakView.
	 */
	public void select(Report report, Activity activity) { 
	}

	/**
	 * Nothing is shown here; the set is just serialized into value.
	 */
	public void setValue(Activity activity) {
		getValue(activity); 
	}

	public boolean getValue(Activity activity) {
		StringBuilder sb = new StringBuilder();
		String comma = "";
		sb.append("[");
		for (String id  : ids) {
			sb.append(comma).append(id);
			comma = ",";
		}
		sb.append("]");
		value = sb.toString();
		return true;
	}
	
	/**
	 * Shows the row's checkbox, ticked when its report id is in ids, and keeps ids in step as the
	 * user toggles it.
	 */
	public void tweakView(View view, final Report report) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setChecked(ids.contains(report.getId().trim()));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(TAG, buttonView.isChecked()+": "+report.getId());
				if (buttonView.isChecked())
					ids.add(report.getId());
				else
					ids.remove(report.getId());
			}
		});
	}
	
	public void toXML(StringBuilder sb) {
		toXML_(sb);
	}

	/**
	 * Reads all reports of the referenced type from disk and lists each selected id as that
	 * report's counter, or as the id itself when no report matches, separated by CRLF.
	 */
	public String getValueText(Activity activity) {
		ReportParser reportParser = new ReportParser();
		Reports reports = reportParser.getFullReportsFromDisk(activity, detailType.getRefersTo());
		String comma = "";
		StringBuilder bs = new StringBuilder();
		for (String id  : ids) {
			Report report = reports.find(id);
			if (report!=null) {
				bs.append(comma).append(report.getCounter());
			}
			else
				bs.append(comma).append(id);
			comma = "\r\n";
		}
		return bs.toString();
	}

	@Override
	public void reset(Context context) {
		super.reset(context);
		// A fresh set, so no selection carries over after reset.
		ids = new HashSet<String>();
	}

}
