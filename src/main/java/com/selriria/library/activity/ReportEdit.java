/*
 * Edit screen for one report, built on DetailList, with the report's state kept in the
 * application's working report type. onCreate reads the report type and report ids, resets the
 * perform-by and task values and builds the detail views; addViews can add a perform-by spinner
 * and a task row. Results from child activities are queued in onActivityResult and handled in
 * onResume after super.onResume has run, and menu taps are ignored until 500 ms after each resume.
 * Save and close both copy the detail values, check proceed and start an upload, differing only in
 * the close flag. With home screen setting 3 a sliding menu is created and a broadcast receiver
 * rebuilds the screen when the report list criteria change.
 */
package com.selriria.library.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.domain.User;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.ActivityResult;

import java.util.ArrayList;
import java.util.List;

public class ReportEdit extends DetailList {

    public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";
    public static final String REPORT_ID = "REPORT_ID";

    private static final String TAG = ReportEdit.class.toString();
    private String task = "";
    private TextView taskValue;
    public static final int GET_TASK_NAME = 1;
    private String reportTypeId = "";
    private String reportId = "";

    // onActivityResult get's called before onResume.  save the requests and process them in onResume
    List<ActivityResult> activityResults = new ArrayList<ActivityResult>();
    protected SlidingMenu slidingMenu = null;
    /**
     * Shares the value 1 with GET_TASK_NAME, but this one is only compared in
     * onRequestPermissionsResult and the other only against activity results, so the two never
     * meet.
     */
    public static final int PERMISSION_RESULT_CAMERA = 1;
    /**
     * Set by a delayed post after onResume and cleared in onPause; onOptionsItemSelected ignores
     * menu taps while it is false.
     */
    boolean resumeComplete = false;

    /**
     * On a criteria-change broadcast this updates the sliding menu, starts LocationService,
     * restarts the working report type, sets the report type again, rebuilds the screen through
     * configureReportType(null) and then calls onResume directly, so the queued results and the
     * resume delay run again.
     */
    private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppOrderApplication app = (AppOrderApplication) getApplication();
            if (ReportEdit.this.slidingMenu != null) {
                ReportEdit.this.slidingMenu.reportTypeChanged();
            }
            Log.d(TAG, "Starting LocationService");
            startService(new Intent(ReportEdit.this, LocationService.class));
            app.getWorkingReportType().start();
            app.setReportType(app.getReportType());
            app.setReportTypeAndDetailWrappers(app.getReportType(), null);
            configureReportType(null);
            onResume();
        }
    };

    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        // The lint suppression is there because the two-argument parent onCreate is called instead
        // of the one-argument one.
        super.onCreate(savedInstanceState, R.layout.list_detail);

        final AppOrderApplication app = (AppOrderApplication) getApplication();

        reportTypeId = getIntent().getStringExtra(REPORT_TYPE_ID);
        reportId = getIntent().getStringExtra(REPORT_ID);

        // Returning here skips registering the receiver and leaves slidingMenu null, which is why
        // onDestroy checks slidingMenu before unregistering.
        if (app.wasKilled(this)) {
            return;
        }

        configureReportType(savedInstanceState);

        // The null check comes first because comparing a null Integer with 3 would unbox it and
        // throw.
        if (app.getSettings().getHomeScreen() != null && app.getSettings().getHomeScreen() == 3) {
            slidingMenu = new SlidingMenu(this);
            registerReceiver(mReportListCriteriaChanged, new IntentFilter(getApplication().getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
        }

    }

    @Override
    protected void onDestroy() {
        // The receiver is registered with the sliding menu (home screen setting 3).
        if (slidingMenu != null) {
            unregisterReceiver(mReportListCriteriaChanged);
        }
        super.onDestroy();
    }

    protected void addViews() {
        super.addViews();

        LinearLayout ll = (LinearLayout) findViewById(R.id.listDetail);
        final AppOrderApplication app = (AppOrderApplication) getApplication();
        WorkingReportType workingReportType = app.getWorkingReportType();

        // The perform-by row appears only for a performable report type when the working report
        // type has no report yet; the null check keeps the Boolean from unboxing null.
        if (app.getReportType().getPerformable() != null && app.getReportType().getPerformable() && app.getWorkingReportType().getReport() == null) {
            addPerformBy(ll, app);
        }

        // The task row appears only when the working report type has no refers-to field id and its
        // report type is task based and allows creating a task.
        if (workingReportType.getRefersToFieldId() == null && workingReportType.getReportType(this).getTaskBased() && workingReportType.getReportType(this).getMayCreateTaskWhenCreating()) {
            addTaskCreateButton(ll);
        }
    }

    private void addPerformBy(LinearLayout ll, final AppOrderApplication app) {
        ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.spinner_row, null);

        ((TextView) vg.findViewById(R.id.name)).setText("Perform By");

        final Spinner spinner = (Spinner) vg.findViewById(R.id.spinner);

        final ReportType reportType = app.getWorkingReportType().getReportType(this);
        // The spinner lists the report type's performers; choosing one stores that user's id as
        // perform-by, and until a choice is made perform-by keeps the null set in
        // configureReportType.
        final ArrayAdapter uaa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, reportType.getUsers().getPerformers());
        uaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(uaa);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                User user = (User) uaa.getItem(pos);
                app.getWorkingReportType().setPerformBy(user.getId());
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        ll.addView(vg);
        // sectionRowCount counts rows across the screen for alternating backgrounds, so every
        // added row must increment it.
        setBackgroundColor(vg, sectionRowCount);
        sectionRowCount++;
    }

    private void addTaskCreateButton(LinearLayout ll) {

        // Reuses the detail edit row layout: its button is removed and the arrow changed, and
        // tapping the right-hand area opens AddTask with GET_TASK_NAME, whose result arrives
        // through the activityResults queue.
        ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.detail_edit_row, null);
        ((TextView) vg.findViewById(R.id.name)).setText("Activity");
        ((TextView) vg.findViewById(R.id.value)).setText(this.task);
        // Kept so onActivityResultPostResume can write the returned task name into this row.
        taskValue = (TextView) vg.findViewById(R.id.value);
        LinearLayout ll2 = (LinearLayout) vg.findViewById(android.support.v4.R.id.right);
        ll2.removeView(vg.findViewById(R.id.button));
        ImageView iv = (ImageView) vg.findViewById(R.id.right_arrow);
        iv.setImageResource(R.drawable.go_next);

        vg.findViewById(android.support.v4.R.id.right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "add task");
                AddTask.start(ReportEdit.this, false, GET_TASK_NAME);
            }
        });

        ll.addView(vg);
        setBackgroundColor(vg, sectionRowCount);
        sectionRowCount++;
    }

    // be careful what you change here.
    // onActivityResult get's called before onResume.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only queued here, because the views they touch are rebuilt in onResume,
        // which runs after this.
        activityResults.add(new ActivityResult(requestCode, resultCode, data));
    }

    /**
     * Handles queued results in arrival order. For DetailActivityCore.EDIT_DETAIL the "quick"
     * extra picks save or close, and any other value is ignored.
     */
    private void onActivityResultPostResume() {
        for (ActivityResult ar : activityResults) {
            if (ar.requestCode == DetailActivityCore.EDIT_DETAIL) {
                if (ar.data != null && ar.data.getStringExtra("quick") != null && ar.data.getStringExtra("quick").equals("save")) {
                    save();
                } else if (ar.data != null && ar.data.getStringExtra("quick") != null && ar.data.getStringExtra("quick").equals("close")) {
                    close();
                }
            } else if (ar.requestCode == GET_TASK_NAME && ar.resultCode == RESULT_OK) {
                task = ar.data.getStringExtra(AddTask.NAME);
                // The row was built in super.onResume, before the name arrived.
                taskValue.setText(task);
                Log.d(TAG, "Task:" + task);
                AppOrderApplication app = (AppOrderApplication) getApplication();
                if (app.getWorkingReportType().getTaskXml() != null) {
                    Log.d(TAG, app.getWorkingReportType().getTaskXml());
                }
            }
        }
        // A new list replaces the old one after the loop instead of removing items during
        // iteration.
        activityResults = new ArrayList<ActivityResult>();
    }

    private void showSubmitWarning(String protest) {
        Toast.makeText(this, protest, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the on-screen values into the detail and uploads only if proceed accepts them, with
     * close set to false; the returned value is handed to core.setWaitingOnUpload.
     */
    private void save() {
        Log.i(TAG, "hi save()");
        core.getDetail().setValue(this);
        if (core.getDetail().proceed(this)) {
            AppOrderApplication app = (AppOrderApplication) getApplication();
            app.getWorkingReportType().setClose(false);
            core.setWaitingOnUpload(app.upload(this, new UploadReport(this, app)));
        }
        Log.i(TAG, "bye save()");
    }

    /**
     * Same as save() except that the working report type's close flag is set to true before the
     * upload.
     */
    private void close() {
        core.getDetail().setValue(this);
        if (core.getDetail().proceed(this)) {
            AppOrderApplication app = (AppOrderApplication) getApplication();
            app.getWorkingReportType().setClose(true);
            core.setWaitingOnUpload(app.upload(this, new UploadReport(this, app)));
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        AppOrderApplication app = (AppOrderApplication) getApplication();
        DetailTypeWrapper root = app.getWorkingReportType().getDetails().getRoot();
        Log.d(TAG, "Root: " + root);
        Log.d(TAG, "Root inputFormatWarning: " + root.getInputFormatWarning());

        mi.inflate(R.menu.create_report, menu);
        // When the report type has a save-close activity, the close and camera menus are added and
        // the submit item is retitled "Save".
        if (app.getReportType().getSaveCloseActivity() != null) {
            mi.inflate(R.menu.close_report, menu);
            mi.inflate(R.menu.camera, menu);
            MenuItem item = menu.findItem(R.id.submit);
            if (item != null) {
                item.setTitle("  Save  ");
            }
        }
        // A root input format warning of "error", in any letter case, hides submit.
        if (root.getInputFormatWarning() != null && root.getInputFormatWarning().equalsIgnoreCase("error")) {
            menu.findItem(R.id.submit).setVisible(false);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "status bar button, resumeComplete=" + resumeComplete);
        // Returning true consumes the tap, so menu items do nothing in the first 500 ms after a
        // resume.
        if (!resumeComplete) {
            return true;
        }

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // needed for sliding menu
            if (slidingMenu != null) {
                slidingMenu.toggle();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.close) {
            close();
            return true;
        } else if (itemId == R.id.quit) {
            Log.d(TAG, "quit pressed");
            this.finish();
            return true;
        } else if (itemId == R.id.camera) {
            // Without camera permission this only asks for it; the photo detail is then opened
            // from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCameraDetailType(this);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_RESULT_CAMERA);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void startCameraDetailType(Activity activity) {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // Looks up a detail of type "photo"; a report type without one makes the camera button do
        // nothing.
        DetailTypeWrapper dtw = app.getWorkingReportType().getDetails().findDetailTypeByType("photo");
        Log.d(TAG, "dtw: " + dtw);
        if (dtw != null) {
            dtw.editMe(activity);
        }

    }

    protected void onPause() {
        // Cleared here so menu taps made while paused or just resuming are ignored until
        // setResumeComplete fires again.
        resumeComplete = false;
        super.onPause();
    }

    public void onResume() {

        Log.i(TAG, "hi resume()");

        AppOrderApplication app = (AppOrderApplication) getApplication();
        // add from another report
        if (app.getWorkingReportType().getCopyFromReport() != null) {
            DetailTypeWrapper.setValues(core.getDetail(), app.getWorkingReportType().getCopyFromReport());
            app.getWorkingReportType().setCopyFromReport(null);
        }

        DetailTypeWrapper root = core.getDetail().getRoot();
        Log.d(TAG, "Has Submit warning: " + root.hasSubmitWarning());
        Log.d(TAG, "Submit warning: " + root.getSubmitWarning());
        if (root.hasSubmitWarning()) {
            showSubmitWarning(root.getSubmitWarning());
        }

        // The queued activity results are handled only after this call, because it rebuilds the
        // rows that they update.
        super.onResume();

        onActivityResultPostResume();
        Log.i(TAG, "bye resume()");

        ReportEdit.this.setResumeComplete();
    }

    private void setResumeComplete() {
        // The Handler is created during onResume on the main thread, so the flag is set on that
        // thread 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReportEdit.this.resumeComplete = true;
            }
        }, 500);
    }

    /**
     * No call to super, so this class writes nothing into outState.
     */
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void configureReportType(Bundle savedInstanceState) {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // Perform-by and task XML are reset before myOnCreate builds the screen, so values from an
        // earlier report are not carried over.
        app.getWorkingReportType().setPerformBy(null);
        app.getWorkingReportType().setTaskXml(null);

        myOnCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_RESULT_CAMERA) {
            // Only the first grant result is read, matching the single camera permission requested
            // above; on a grant the photo detail opens right away along with a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraDetailType(this);
                Toast.makeText(this, "Permission Granted.  Press the camera button again to open the Photo Preview", Toast.LENGTH_LONG).show();
            }
        }
    }
}
