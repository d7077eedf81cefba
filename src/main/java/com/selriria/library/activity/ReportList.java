/*
 * Report list screen for the current report type, filled through an endless adapter that wraps a
 * ReportAdapter. On create it either runs a search (for a search intent, or when the working
 * report type has no reports yet) or shows the reports already held, restoring their search text.
 * Tapping a row opens ViewReport for that report, and update() rebinds the adapter and restarts
 * appending. A sliding menu is created only when home screen setting 1 is selected.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.adapter.EndlessUpdate;
import com.selriria.library.adapter.ReportAdapter;
import com.selriria.library.adapter.ReportEndlessAdapter;
import com.selriria.library.domain.Report;
import com.selriria.library.fragment.dialog.Progress;

public class ReportList extends ReportListCore implements Progress.ProgressDialogListener, EndlessUpdate {

    private static final String TAG = ReportList.class.toString();
    private ReportEndlessAdapter adapter;
    private boolean cancel;

    @Override
    protected boolean isHomeScreen(AppOrderApplication app) {
        // Missing settings or a missing home screen value both give false; only the value 1 makes
        // this the home screen.
        if (app.getSettings() != null && app.getSettings().getHomeScreen() != null) {
            return (app.getSettings().getHomeScreen() == 1);
        } return false;
    }

    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "Calling onCreate()");
        super.onCreate(savedInstanceState);

        final AppOrderApplication app = (AppOrderApplication) getApplication();
        // When wasKilled is true the layout, adapter and listeners are never set up.
        if (app.wasKilled(this)) {
            return;
        }

        setContentView(R.layout.report_list);

        app.setReportType();

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setTextFilterEnabled(true);
        adapter = new ReportEndlessAdapter(this, this, new ReportAdapter(this, null));

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Report report = (Report) adapter.getItem(pos);

                // Any value in the "mode" extra, even an empty string, turns mode on; only a
                // missing extra turns it off.
                boolean mode = getIntent().getStringExtra("mode") != null;
                ViewReport.view(ReportList.this, report.getId(), report.getReportType(), mode);
            }
        });
        app.setReturnHere(ReportList.class);

        fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());

        parentId = getIntent().getStringExtra("parentId");
        final Intent intent = getIntent();

        setSearchText("");
        findViewById(R.id.cancelSearch).setVisibility(View.GONE);

        if (isHomeScreen(app)) {
            slidingMenu = new SlidingMenu(this);
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setSearchText(intent.getStringExtra(SearchManager.QUERY));
            search();
        } else if (app.getWorkingReportType(reportTypeId).getReports() == null) {
            Log.d(TAG, "no reports");
            search();
        } else {
            setSearchText(app.getWorkingReportType(reportTypeId).getReports().getSearchText());
            Log.d(TAG, "reports");
            lv.setAdapter(adapter);
            lv.invalidate();
            appendUpdate();
            adapter.notifyDataSetChanged();
        }

        onCreateCommon(savedInstanceState);
    }

    protected void update() {
        ListView lv = (ListView) findViewById(android.R.id.list);
        // Clearing the adapter before setting it again makes the ListView drop its current rows,
        // and restartAppending lets the endless adapter load more again.
        lv.setAdapter(null);
        lv.setAdapter(adapter);
        lv.invalidate();
        appendUpdate();
        adapter.restartAppending();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called back through EndlessUpdate as results are appended, and directly from onCreate and
     * update, to refresh the results message.
     */
    public void appendUpdate() {
        resultsMsg();
    }

    public void onDestroy() {

        Log.d(TAG, "Calling onDestroy()");

        super.onDestroy();
    }

    public void onCancelProgressDialog(int id) {
        // Sets the cancel flag and shows a toast; the download is not stopped here.
        cancel = true;
        Toast.makeText(this, "Downloading in the background.", Toast.LENGTH_SHORT).show();
    }

    protected void reportTypeChanged() {
        // Passes reportTypeId to the adapter so it loads reports for the type now selected.
        adapter.setReportTypeId(reportTypeId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }
}
