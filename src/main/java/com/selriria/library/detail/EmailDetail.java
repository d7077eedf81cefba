/*
 * Shows an email-address detail as a review row whose send button opens the device's mail chooser,
 * addressed to the stored value. When the inherited details list holds templates, a dialog lets
 * the user pick one. The template's name becomes the subject. Its description becomes the body
 * after fillInTemplate swaps placeholder tokens for values from sibling details, the working
 * report, the startup user data and the report's date details. Editing reuses the inherited row
 * but switches the keyboard to email-address input.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class EmailDetail extends StringDetail {
	private final static String TAG = EmailDetail.class.toString();

	public EmailDetail(final DetailType detailType) {
		super(detailType);
	}

	/**
	 * Builds a one-row list: bold name, required marker when isRequired, current value, and a send
	 * button whose listener chooses between a blank mail and the template dialog.
	 */
	public List<View> getReview(final AppCompatActivity activity) {
		final ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		TextView name = (TextView) row.findViewById(R.id.name);
		name.setText(detailType.getName());
        ((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
        if (isRequired())
            row.findViewById(R.id.required).setVisibility(View.VISIBLE);
		((TextView) row.findViewById(R.id.value)).setText(getValueText(activity));

		ImageButton button = (ImageButton) row.findViewById(R.id.button);

		button.setImageResource(android.R.drawable.ic_menu_send);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no templates the dialog is skipped and a mail carrying only the recipient
				// is started.
				if (details.size()>0) {
					final List<CharSequence> items = new ArrayList<CharSequence>();
					// Blank sits at index 0, so template i in details appears as choice i+1.
					items.add("Blank");
					for (DetailTypeWrapper wrapper : details)
						items.add(wrapper.getDetailType().getName());
					CharSequence[] choices = items.toArray(new CharSequence[items.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    	builder.setTitle("Template");
					builder.setItems(choices, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int item) {
			    			if (item==0)
			    				createEmail(activity, null, null);
			    			else {
			    				// Subtracting one undoes the Blank offset: choosing item 2 selects
			    				// details.get(1).
			    				DetailType detailType = details.get(item-1).getDetailType();
			    				Log.d(TAG, detailType.getName()+" "+detailType.getDescription() );		    				
			    				createEmail(activity, detailType.getName(), fillInTemplate(detailType.getDescription(), activity));		    
			    			}	
			    		}
			    	});
		    
			    	AlertDialog alert = builder.create();
			    	alert.show();
				}
				else
					createEmail(activity, null, null);		
			}				
		});
		
		List<View> views = new ArrayList<View>();
		views.add(row);
		return views;
	}

	/**
	 * Replaces placeholders in passes and returns the new string. Each loop finds the first
	 * occurrence of its token, reads the id written right after it, and replaces every occurrence
	 * of token plus that id, so a loop runs once per distinct id.
	 */
	private String fillInTemplate(String template, Activity activity) {
		AppOrderApplication application = (AppOrderApplication) activity.getApplication();
		String s = template;
		int start;
		while ((start=s.indexOf("#mvalue#"))>=0) {
			// 8 is the length of "#mvalue#". The Scanner with a non-digit delimiter reads the
			// digit run after the token: for "Hi #mvalue#42 x" it yields 42, and every
			// "#mvalue#42" then becomes that sibling's value text.
			Scanner sc = new Scanner(s.substring(start+8));
			sc.useDelimiter("\\D+");
			Long id = sc.nextLong();
			Log.i(TAG, "id:"+id);
		    // #mvalue# ids are looked up among this detail's own parent wrappers, while the next
		    // two tokens use the working report; an unknown id becomes NOT FOUND.
		    DetailTypeWrapper wrapper = parent.findDetailTypeById(id);
		    if (wrapper  != null) 
				s = s.replace("#mvalue#"+id, wrapper.getValueText(activity));
			else
				s = s.replace("#mvalue#"+id, "NOT FOUND");
		}
		
		while ((start=s.indexOf("#description#"))>=0) {
			// 13 is the length of "#description#".
			Scanner sc = new Scanner(s.substring(start+13));
			sc.useDelimiter("\\D+");
			Long id = sc.nextLong();
			Log.i(TAG, "id:"+id);
			String description = "NOT FOUND";
			// Without a working report, or when the id is not among its wrappers, the token
			// becomes NOT FOUND.
			if (application.getWorkingReportType().getReport()!=null) {
				DetailTypeWrapper wrapper = application.getWorkingReportType().getReport().getDetailWrappers().findDetailTypeById(id);
			    if (wrapper  != null) 
					description = wrapper.getValueTextPlusDescription(activity);
			}
			s = s.replace("#description#"+id, description);
		}
		while ((start=s.indexOf("#value#"))>=0) {
			// 7 is the length of "#value#"; this token gives the value text only, without the
			// description.
			Scanner sc = new Scanner(s.substring(start+7));
			sc.useDelimiter("\\D+");
			Long id = sc.nextLong();
			Log.i(TAG, "id:"+id);
			String valueText = "NOT FOUND";
			if (application.getWorkingReportType().getReport()!=null) {
				DetailTypeWrapper wrapper = application.getWorkingReportType().getReport().getDetailWrappers().findDetailTypeById(id);
				if (wrapper != null)
					valueText = wrapper.getValueText(activity);
				Log.i(TAG,"s:" +valueText);
			}
			s = s.replace("#value#"+id, valueText);
		}
		
		// Replaced only when a real name is known; otherwise #userRealName# stays in the text.
		if (application.getStartupData().getUserRealName()!=null)
			s = s.replace("#userRealName#", application.getStartupData().getUserRealName());
		if (application.getWorkingReportType().getReport()!=null) {
			// Each date detail's name wrapped in # marks is replaced by its date, e.g. #Due# for a
			// date detail named Due.
			for (DateDetail dateDetail : application.getWorkingReportType().getReport().getDateDetails()) {
				s = s.replace(String.format("#%s#",dateDetail.getName()), dateDetail.getDate());
			}
		}
		return s;
	}

	/**
	 * Follows getParent links until a wrapper with no parent and returns it; returns w itself when
	 * it has no parent.
	 */
	DetailTypeWrapper findRoot(DetailTypeWrapper w) {
		DetailTypeWrapper root = w;
		while (root.getParent()!=null) 
			root = root.getParent();
		return root;
	}
	
	/**
	 * The recipient is always this detail's value text. Subject and body are added only when
	 * non-null, which is how the Blank choice yields an empty message.
	 */
	private void createEmail(Activity activity, String subject, String text) {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getValueText(activity) });
		if (subject!=null)
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if (text!=null)
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public ViewGroup getRowWithName(Activity activity) {
		// editText is set up by the inherited getRowWithName, so the input type can only be
		// changed after that call.
		ViewGroup row = super.getRowWithName(activity);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | 
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return row;
	}


}
