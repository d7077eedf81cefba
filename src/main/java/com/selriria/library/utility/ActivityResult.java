package com.selriria.library.utility;

import android.content.Intent;

/**
 * An activity result kept until the activity can handle it.
 */
public class ActivityResult {

	public int requestCode;
	public int resultCode;
	public Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
