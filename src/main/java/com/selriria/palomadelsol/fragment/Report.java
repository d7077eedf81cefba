/*
 * Report tab with two call buttons and a button that starts a new report. The call buttons show
 * cancel/accept dialogs through DialogUtility with request codes 1 and 2 and leave the dialing to
 * the host activity's accept callback. The report button resets the working report type's details
 * on the application and then starts a new report.
 */
package com.selriria.palomadelsol.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.utility.DialogUtility;
import com.selriria.palomadelsol.R;

public class Report extends Fragment {
	private static final String TAG = Report.class.toString();
	private static final String MSG_Street = "If this is an emergency, call 911. Press \"Call\" to report urgent street problems.";
	private static final String MSG_Police = "If this is an emergency, call 911. Press \"Call\" to report non-emergency Police Issues.";
	
	protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore((AppCompatActivity)getActivity());
    public static final int ALPHA = 287;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.citizen_report, container, false);
		
 		// Request code 1 must match the code that Home maps to number_1; code 2 falls to Home's
 		// else branch and dials number_2.
 		view.findViewById(R.id.call_street).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogUtility.showAlertCancelAccept(getActivity(), "Urgent Problems", MSG_Street, "Call", 1); }
		});
		view.findViewById(R.id.call_police).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogUtility.showAlertCancelAccept(getActivity(), "Non-emergency Police Issues", MSG_Police, "Call", 2); } 
		});

    	// Details are cleared before startNewReport so the new report starts without earlier
    	// details, and FieldOfficerCore is built from the activity as it is at click time.
    	view.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((AppOrderApplication)getActivity().getApplication()).getWorkingReportType().setDetails(null);
 				new FieldOfficerCore((AppCompatActivity)getActivity()).startNewReport(getActivity()); 
			}
		});
		

		return view;
    }
}
