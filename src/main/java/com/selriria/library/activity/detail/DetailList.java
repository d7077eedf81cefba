/*
 * Lays out the current detail's children as rows inside the listDetail LinearLayout, rebuilding
 * all of them on every resume. A Title starts a section, and the rows after it are nested in that
 * title's content view. Other details add their views with alternating shading, numbering under a
 * Multiple parent, and a red name for a "permission granted" boolean that isn't set to yes. On the
 * first resume with no open report, a wizard or jumpStart first child is opened for editing.
 * proceed, which also runs when the progress dialog is cancelled, clears the report lists and
 * closes the screen, either returning a result or going home.
 */
package com.selriria.library.activity.detail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.BooleanDetail;
import com.selriria.library.detail.Multiple;
import com.selriria.library.detail.Title;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.SubmitResponder;
import com.selriria.library.utility.Utilities;

/**
 * Implements is screen on the 'detail' class.
 */
public class DetailList extends DetailActivity implements SubmitResponder, Progress.ProgressDialogListener {
    private static final String TAG = DetailList.class.toString();

    public static final String INITIAL_CREATE = "initialCreate";
    /**
     * True only until the first onResume finishes. It is restored from saved state and set false
     * when returning from a wizard, so the first child isn't opened again automatically.
     */
    private boolean initialCreate = true;

    /**
     * rowCount numbers rows across the whole list for the Multiple prefix. sectionRowCount
     * restarts at each Title so shading alternates within a section.
     */
    protected int rowCount = 0, sectionRowCount = 0;

    @Override
	public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.list_detail);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.wasKilled(this)) return;
        myOnCreate(savedInstanceState);
	}

    protected void myOnCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            initialCreate = savedInstanceState.getBoolean(INITIAL_CREATE);
        }
        if (getIntent().getStringExtra(DetailTypeWrapper.RETURN_FROM_WIZARD) != null) {
            initialCreate = false;
        }
    }

    protected void addViews() {
        DetailTypeWrapper detail = core.getDetail();
        // The counters restart because addViews rebuilds every row on each resume.
        rowCount = sectionRowCount = 0;
        LinearLayout content = (LinearLayout) findViewById(R.id.listDetail);
        content.removeAllViews();
        core.addDescription(this, content);
        Log.d(TAG, "class: " + getLocalClassName());
        // With no lower container, rows go straight into content until the first Title appears.
        addViewsCore(detail, content, null);
    }

    protected void addViewsCore(DetailTypeWrapper detailTypeWrapper, LinearLayout content, LinearLayout lowerContent) {
        // Only logged here; it doesn't change which rows are shown.
        Boolean isCreate = detailTypeWrapper.getRoot().isCreating();
        LinearLayout subLayout = lowerContent;

        Log.d(TAG, "addViewsCore: " + isCreate.toString());
        Log.d(TAG, "addViewsCore: Class: " + getLocalClassName());
        for (DetailTypeWrapper detail : detailTypeWrapper.getDetails()) {
            Log.d(TAG, "addViewsCore: " + detail.getDetailType().getName() + "; hideInCreate: " + detail.getDetailType().isHideInCreate() + "; hideInEdit: " + detail.getDetailType().isHideInEdit());

            if (detail instanceof Title) {
                sectionRowCount = 0;
                View rowWithName = detail.getRowWithName(this);
                content.addView(rowWithName);
                // Rows after this Title are nested in its content view until the next Title; rows
                // before any Title go into content.
                subLayout = (LinearLayout) rowWithName.findViewById(R.id.content);
            } else {
                    for (View v : detail.getViews(this)) {
                        Log.d(TAG, "dww name: " + detail.getDetailType().getName());
                        Log.d(TAG, "dww value: " + detail.getValue());


                        Log.d(TAG, "dtt Name: " + ((TextView) v.findViewById(R.id.name)).getText().toString());
                        Log.d(TAG, "dtt right: " + v.findViewById(android.support.v4.R.id.right));
                        Log.d(TAG, "dtt right checkBox: " + v.findViewById(android.support.v4.R.id.right).findViewById(R.id.checkBox));
                        Log.d(TAG, "dtt checkBox: " + v.findViewById(R.id.checkBox));
                        Log.d(TAG, "dtt value: " + v.findViewById(R.id.value));

                        if (detail instanceof BooleanDetail) {
                            BooleanDetail bd = (BooleanDetail) detail;
                            if (bd.getDetailType().getName().equalsIgnoreCase("permission granted")) {
                                // The name turns red when the value is null, the text "null", or
                                // "no" or "false" in any letter case.
                                if (bd.getValue() == null || "null".equals(bd.getValue()) ||
                                        (bd.getValue() != null && !"null".equals(bd.getValue()) &&
                                                (bd.getValue().equalsIgnoreCase("no") || bd.getValue().equalsIgnoreCase("false")))) {
                                    ((TextView) v.findViewById(R.id.name)).setTextColor(getResources().getColor(R.color.red));
                                }
                            }
                        }

                        // The number comes from rowCount, which runs across the whole list, so the
                        // third row added anywhere gets "3. ".
                        if (detailTypeWrapper instanceof Multiple) {
                            ((TextView) v.findViewById(R.id.name)).setText((rowCount + 1) + ". " + ((TextView) v.findViewById(R.id.name)).getText());
                        }
                        if (subLayout != null)
                            subLayout.addView(v);
                        else
                            content.addView(v);
                        // Shading follows sectionRowCount: even rows are transparent and odd rows
                        // get black at alpha 0x10, so each section starts unshaded.
                        setBackgroundColor(v, sectionRowCount);
                        ++rowCount;
                        ++sectionRowCount;
                    }

            }
        }

    }

    protected void setBackgroundColor(View v, int count) {
        if ((count % 2) == 0) {
            v.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // The color is an ARGB int: a faint black overlay.
            v.setBackgroundColor(0x10000000);
        }
    }

    @Override
    protected void onResume() {
        // The rows are rebuilt before the core's resume handling runs.
        addViews();
        super.onResume();
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // Automatic editing of the first child happens only on the first resume and only when no
        // report is open.
        if (initialCreate && app.getWorkingReportType().getReport() == null) {
            if (core.getDetail().getDetails().size() > 0) {

                String type = core.getDetail().getDetails().get(0).getDetailType().getType();
                String  subType = core.getDetail().getDetails().get(0).getDetailType().getSubType();
                // A missing subType becomes "" so the equals check below can't fail on null.
                if (subType == null) {
                    subType = "";
                }
                if (type.equals("wizard") || subType.equals("jumpStart")) {
                    core.getDetail().getDetails().get(0).editMe(this);
                }

            }
        }
        // Cleared here so later resumes, such as returning from that editor, don't open it again.
        initialCreate = false;
    }

    @Override
    public void onBackPressed() {

        // The detail may take the back press itself, in which case the screen stays.
        if (core.getDetail().interceptBackButton(this, false)) return;
        super.onBackPressed();
    }

    /**
     * Runs on the thread that built the activity. Each message carries a TextView in obj and its
     * new text under "text" in the data bundle, so other threads can update labels through it.
     */
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message item) {
              TextView v = (TextView) item.obj;
              v.setText((String) item.getData().get("text"));
      }
    };

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void processResponse(String response) {
    }

    @Override
    public void proceed(String title) {
        AppOrderApplication app = (AppOrderApplication) getApplication();

        Log.d(TAG, "proceed closed:" + app.getWorkingReportType().isClose());
        // Both report lists are cleared before any branch, including the early finish just below.
        app.getWorkingReportType().setReports(null);
        app.getWorkingReportType().setReports_map(null);

        if (app.getWorkingReportType().isJustFinishOnSubmit()) {
            finish();
            return;
        }


        // With a report open, it is marked stale and RESULT_OK returns with a "submit" extra.
        if (app.getWorkingReportType().getReport() != null) { // we've got a report up ... let's go back to it
            app.getWorkingReportType().getReport().setStale(true);
            // reload the report
            Intent data = new Intent();
            data.putExtra("submit", "submit");
            setResult(RESULT_OK, data);
        } else { // otherwise we're going to home
            // If not registered, the app is either reset or the default home screen is started
            // above a cleared stack; if registered, the result code is 1.
            if (!app.getStartupData().getRegistered()) {
                if (getString(R.string.home_class).equals("Home")) {
                    app.reset(this);
                } else {
                    Log.i(TAG, "startActivity");
                    final Intent data = new Intent(this, Utilities.getDefaultHomeClass(this));
                    data.putExtra("submit", "submit");
                    data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(data);
                }
            } else {
                setResult(1);
            }
        }

        // Every path that reaches here closes the screen after setting its result or starting
        // home.
        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // Saved so a recreated screen doesn't repeat the first-time auto-open.
        savedInstanceState.putBoolean(INITIAL_CREATE, initialCreate);
        super.onSaveInstanceState(savedInstanceState);
    }

  	@Override
    public void onCancelProgressDialog(int id) {

  		// A cancelled upload dialog is handled like a finished submit; proceed doesn't use its
  		// title argument.
  		waitingOnUpload = false;
  		proceed(null);
  	}

    }
