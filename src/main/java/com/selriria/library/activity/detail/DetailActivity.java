/*
 * Abstract base screen that hands its lifecycle, options-menu and activity-result callbacks on to
 * a DetailActivityCore. Subclasses choose their layout by calling onCreate(Bundle, int) directly;
 * the one-argument onCreate uses base_detail. The core is built with this activity when the field
 * is initialised and is given the activity again before core.onCreate runs.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;

/**
 * Implements is screen on the 'detail' class.
 */
public abstract class DetailActivity extends AppCompatActivity implements DetailActivityCoreHolder {
    private static final String TAG = DetailActivity.class.toString();

    protected DetailActivityCore core = new DetailActivityCore(this);

    /**
     * Left for subclasses; DetailList clears it when its progress dialog is cancelled.
     */
    protected boolean waitingOnUpload = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.base_detail);
    }

    public void onCreate(Bundle icicle, int layoutId) {
        super.onCreate(icicle);

        AppOrderApplication app = (AppOrderApplication) getApplication();
        // When the app was killed, the core never gets onCreate, but onResume and the other
        // callbacks below still pass calls on to it.
        if (app.wasKilled(this)) return;

        core.setActivity(this);
        core.onCreate(layoutId);

	}

    @Override
    protected void onResume() {
        super.onResume();
        core.onResume();
    }

    @Override
    protected void onPause() {

        // The core pauses before the framework's own pause handling.
        core.onPause();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return core.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The core gets the first chance to handle a menu item; unhandled items fall back to the
        // framework.
        if (core.onOptionsItemSelected(menuItem)) return true;
        return super.onOptionsItemSelected(menuItem);
    }

    public DetailActivityCore getCore() {
        return core;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        core.onActivityResult(requestCode, resultCode, data);
	}

}
