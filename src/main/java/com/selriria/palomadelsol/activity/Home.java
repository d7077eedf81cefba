/*
 * Top-level screen that builds a tabbed pager and dials a phone number after a confirmed dialog.
 * onCreate hides the up affordance and adds seven tabs to the inherited mTabsAdapter, each pairing
 * a label with a fragment class. The Report tab's call buttons open cancel/accept dialogs with
 * request codes 1 and 2, and the accept callback here turns that code into a dial intent.
 */
package com.selriria.palomadelsol.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.selriria.library.activity.Pager;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.SystemFragment;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.palomadelsol.R;
import com.selriria.palomadelsol.fragment.About;
import com.selriria.palomadelsol.fragment.Contacts;
import com.selriria.palomadelsol.fragment.Report;
import com.selriria.palomadelsol.fragment.Resources;
import com.selriria.palomadelsol.fragment.Tips;

public class Home extends Pager implements AlertCancelAccept.AlertCancelAcceptListener { 
	FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
 	 
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(false);

    	// Tabs appear in the order they are added, so Home comes first; its fragment is named in
    	// full because it shares this activity's simple name.
    	mTabsAdapter.addTab(actionBar.newTab().setText("Home"), com.selriria.palomadelsol.fragment.Home.class, null);

    	mTabsAdapter.addTab(actionBar.newTab().setText("About"), About.class, null);	
    	mTabsAdapter.addTab(actionBar.newTab().setText("Contacts"), Contacts.class, null);		
    	mTabsAdapter.addTab(actionBar.newTab().setText("Resources"), Resources.class, null);
    	mTabsAdapter.addTab(actionBar.newTab().setText("Tips"), Tips.class, null);
    	mTabsAdapter.addTab(actionBar.newTab().setText("Report"), Report.class, null);
    	mTabsAdapter.addTab(actionBar.newTab().setText("System"), SystemFragment.class, null);
    	 
	}

	@Override
	public void onCancelAlertCancelAccept(int requestCode) {	
	}

	@Override
	public void onAcceptAlertCancelAccept(int requestCode) {
		// Code 1 dials number_1 and any other code dials number_2; ACTION_DIAL only opens the
		// dialer with the number filled in, and cancel does nothing.
		if (requestCode == 1)
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.number_1))));
		else
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.number_2))));
		
	}
}
