/*
 * Phone-number variant of NumberDetail: its review row shows the value with a call button that
 * opens the dialer. Its required check accepts only a value that is exactly ten characters after
 * trimming and parses as a long.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class PhoneDetail extends NumberDetail {
	private static final String TAG = PhoneDetail.class.toString();

	public PhoneDetail(DetailType detailType) {
		super(detailType);
	}
	
	public List<View> getReview(final AppCompatActivity activity){
		ViewGroup list_line = (ViewGroup) View.inflate(activity,R.layout.detail_edit_row, null);
		((TextView)list_line.findViewById(R.id.name)).setText(getDetailType().getName());
		((TextView)list_line.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
		if (isRequired()){
			list_line.findViewById(R.id.required).setVisibility(View.VISIBLE);
		}
		((TextView)list_line.findViewById(R.id.value)).setText(getValueText(activity));
		ImageButton button = (ImageButton) list_line.findViewById(R.id.button);
		button.setImageResource(android.R.drawable.ic_menu_call);
		button.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = getValueText(activity);
				String callerId = detailType.findConstraint("blockCallerId");
				// When the blockCallerId constraint is exactly "On", "*67" is prefixed to the
				// number. ACTION_DIAL only fills in the dialer, so the user still confirms the
				// call.
				if (callerId != null && callerId.equals("On"))
					number = "*67" + number;
				
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ number));
				activity.startActivity(intent);
			}
		});	
		List<View> list = new ArrayList<View>();
		list.add(list_line);
		return list;
	}
	
	/**
	 * Example: "5551234567" is ten characters and parses, so it returns true. "555-123-45" has ten
	 * characters but fails to parse, leaving number null, so it returns false. Null or any other
	 * length also gives false.
	 */
	private boolean isValidPhoneNumber(String value) {
		if (value == null)
			return(false);
		if (value.trim().length() != 10)
			return(false);
		Long number = null;
		try {
			number = Long.parseLong(value.trim());
		} catch (Exception e) { }
		if (number != null)
			return(true);
		return(false);
	}
	
	@Override
	 public String required(Activity activity) {
		// A detail that is not required passes even with an invalid value. The check reads the
		// stored value field, not the text shown in the view.
		if (!detailType.getRequired())
			return(null);
		Log.i(TAG,"required:" + value);
		if (!isValidPhoneNumber(value)){
			return("A valid phone number is required to receive updates or notices");
		}
		return null;
	}

	
}
