package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * Edits an inline detail on its own screen, e.g. a wizard step. The rows are the ones the detail
 * shows in the report form; the core loads and stores their values.
 */
public class DetailView extends DetailActivity {
	private static final String TAG = DetailView.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.detail_view);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) return;

		DetailTypeWrapper detail = core.getDetail();
		LinearLayout content = (LinearLayout) findViewById(R.id.detailView);
		core.addDescription(this, content);
		for (View v : detail.getViews(this)) {
			content.addView(v);
		}
		Log.d(TAG, "editing " + detail.getDetailType().getName() + ": " + content.getChildCount() + " rows");
	}
}
