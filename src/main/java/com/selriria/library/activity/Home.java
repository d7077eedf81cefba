package com.selriria.library.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

/**
 * The home of an app without a home screen: the report form is the home, so this opens the
 * working report's form and goes away.
 */
public class Home extends AppCompatActivity {
	private static final String TAG = Home.class.toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) {
			return;
		}
		Log.d(TAG, "opening the report form");
		new FieldOfficerCore(this).startNewReport(this);
		finish();
	}
}
