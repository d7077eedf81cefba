package com.selriria.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selriria.library.activity.Startup;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.DrawableManager;
import com.selriria.library.utility.SubmitResponder;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportTypeParser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application's state while it runs: the signed-in user's startup data and settings, the
 * working report type of each report type and the current one, the last location fix, and the
 * uploads.
 */
public class AppOrderApplication extends Application {

	private static final String TAG = AppOrderApplication.class.toString();

	private static final int PER_PAGE = 20;

	private static final int DIALOG_UPLOAD_FAILED = 9001;

	private StartupData startupData;
	private final Map<String, UserSettings> settings = new HashMap<String, UserSettings>();
	private final Map<String, WorkingReportType> workingReportTypes = new HashMap<String, WorkingReportType>();
	private WorkingReportType workingReportType;
	private ReportType reportType;
	private Location location;
	private final Map<String, String> uuidToId = Collections.synchronizedMap(new HashMap<String, String>());
	private final DrawableManager drawableManager = new DrawableManager();
	private Class<?> returnHere;
	private boolean downloadingReports;

	public StartupData getStartupData() {
		return startupData;
	}

	public void setStartupData(StartupData startupData) {
		this.startupData = startupData;
	}

	/**
	 * The signed-in user's settings; null before sign-in.
	 */
	public UserSettings getSettings() {
		if (startupData == null) {
			return null;
		}
		return getSettings(startupData.getUser());
	}

	/**
	 * One instance per user, read from disk once; new settings are saved at once.
	 */
	public synchronized UserSettings getSettings(String user) {
		UserSettings us = settings.get(user);
		if (us == null) {
			us = new SettingsParser().getSettings(this, user);
			if (us == null) {
				us = new UserSettings(user);
				Parser.saveXml(this, us);
			}
			settings.put(user, us);
		}
		return us;
	}

	/**
	 * The app's report type, as chosen by setReportType.
	 */
	public ReportType getReportType() {
		return reportType;
	}

	/**
	 * The report type with its detail types: the startup data's entry, read in full from the
	 * configuration on disk when the entry has none. Null for an unknown id.
	 */
	public ReportType getReportType(String reportTypeId, Context context) {
		ReportType rt = findReportType(reportTypeId);
		if (rt == null || rt.getDetailType() == null) {
			ReportType full = new ReportTypeParser().getReportTypeFromDisk(context, reportTypeId);
			if (full != null) {
				return full;
			}
		}
		return rt;
	}

	private ReportType findReportType(String reportTypeId) {
		if (startupData == null || startupData.getReportTypes() == null || reportTypeId == null) {
			return null;
		}
		for (ReportType rt : startupData.getReportTypes().getReportTypes()) {
			if (reportTypeId.equals(rt.getId().toString())) {
				return rt;
			}
		}
		return null;
	}

	/**
	 * Chooses the first report type of the startup data that is not a "record" type and makes its
	 * working report type the current one.
	 */
	public void setReportType() {
		if (reportType != null) {
			// A type already chosen (the first one, or one picked in the sliding menu) stays.
			workingReportType = getWorkingReportType(reportType.getId().toString());
			return;
		}
		if (startupData == null || startupData.getReportTypes() == null) {
			return;
		}
		for (ReportType rt : startupData.getReportTypes().getReportTypes()) {
			if (!"record".equals(rt.getType())) {
				reportType = rt;
				workingReportType = getWorkingReportType(rt.getId().toString());
				return;
			}
		}
	}

	/**
	 * Makes reportType the app's report type and its working report type the current one.
	 */
	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
		this.workingReportType = getWorkingReportType(reportType.getId().toString());
	}

	/**
	 * Builds the current working report type's form for reportType, read in full when needed.
	 */
	public void setReportTypeAndDetailWrappers(ReportType reportType, String parent) {
		ReportType full = reportType;
		if (full.getDetailType() == null) {
			full = getReportType(reportType.getId().toString(), this);
		}
		this.reportType = full;
		getWorkingReportType().setDetailWrappers(full, parent, this);
	}

	public WorkingReportType getWorkingReportType() {
		// Without startup data (Home opened after Cancel) a blank one, so the Report button reaches wasKilled.
		return workingReportType == null && startupData == null ? new WorkingReportType(null) : workingReportType;
	}

	/**
	 * The working report type of a report type, created on first use. Its form is built when it
	 * is first asked for its report type.
	 */
	public synchronized WorkingReportType getWorkingReportType(String reportTypeId) {
		WorkingReportType wrt = workingReportTypes.get(reportTypeId);
		if (wrt == null) {
			ReportType rt = findReportType(reportTypeId);
			if (rt == null) {
				rt = new ReportTypeParser().getReportTypeFromDisk(this, reportTypeId);
				if (rt != null) {
					// WorkingReportType reads the detail types from disk when it needs them.
					rt.setDetailType(null);
				}
			}
			wrt = new WorkingReportType(rt);
			workingReportTypes.put(reportTypeId, wrt);
		}
		return wrt;
	}

	public void setWorkingReportType(String reportTypeId) {
		this.workingReportType = getWorkingReportType(reportTypeId);
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Kept by LocationService.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	public LatLng getLatLng() {
		if (location == null) {
			return null;
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * When the process was restarted after being killed, the startup data is gone: the app starts
	 * over at Startup and the activity finishes.
	 */
	public boolean wasKilled(Activity activity) {
		if (startupData != null) {
			return false;
		}
		Log.i(TAG, "app was killed, restarting from " + activity.getClass().getSimpleName());
		Intent intent = new Intent(activity, Startup.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
		return true;
	}

	/**
	 * Starts a new report of the app's report type with a fresh form.
	 */
	public void reset(Activity activity) {
		setReportType();
		WorkingReportType wrt = getWorkingReportType();
		setReportTypeAndDetailWrappers(wrt.getReportType(activity), null);
		wrt.clearOwners();
		wrt.start();
		wrt.getCurrent().start(activity);
	}

	/**
	 * Sends the report on a background thread while a Progress dialog shows. The answer goes to
	 * the activity's SubmitResponder on the UI thread; a failure is shown in an alert. Returns
	 * true: the activity now waits on the upload.
	 */
	public boolean upload(final Activity activity, final UploadReport upload) {
		final WorkingReportType wrt = upload.getWorkingReportType();
		final boolean justFinish = wrt.isJustFinishOnSubmit();
		// A report started from an owning report goes back to the owner's screen.
		if (wrt.getReturnTo() != null) {
			wrt.setJustFinishOnSubmit(true);
		}
		for (UploadReport r : upload.getRecords()) {
			r.save();
		}
		upload.save();
		DialogUtility.showProgressDialog(activity, "Submit", "Sending " + (upload.getTitle() == null ? "report" : upload.getTitle()) + "...", "Cancel");
		new Thread() {
			@Override
			public void run() {
				String answer = null;
				for (UploadReport r : upload.getRecords()) {
					String a = send(r);
					if (UploadReport.reportId(a) == null) {
						answer = a;
						upload.delete();
						break;
					}
				}
				if (answer == null) {
					answer = send(upload);
				}
				final String result = answer;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						uploaded(activity, upload, result, justFinish);
					}
				});
			}
		}.start();
		return true;
	}

	private void uploaded(Activity activity, UploadReport upload, String answer, boolean justFinish) {
		DialogUtility.hideProgressDialog(activity);
		WorkingReportType wrt = upload.getWorkingReportType();
		WorkingReportType returnTo = wrt.getReturnTo();
		SubmitResponder responder = activity instanceof SubmitResponder && !activity.isFinishing() ? (SubmitResponder) activity : null;
		if (UploadReport.reportId(answer) == null) {
			wrt.setJustFinishOnSubmit(justFinish);
			if (responder != null) {
				responder.processResponse(answer);
			}
			if (activity instanceof FragmentActivity && !activity.isFinishing()) {
				String message = answer.startsWith("failed:") ? answer.substring("failed:".length()) : answer;
				DialogUtility.showAlertOk((FragmentActivity) activity, "Submit failed", message, DIALOG_UPLOAD_FAILED, true);
			}
			return;
		}
		wrt.saveLast(this);
		if (returnTo != null && wrt.getReturnToProcess() != null && returnTo.getReport() != null) {
			wrt.getReturnToProcess().doIt(this, returnTo.getReport());
		}
		if (responder != null) {
			responder.processResponse(answer);
			responder.proceed(upload.getTitle());
		}
		wrt.setJustFinishOnSubmit(justFinish);
		if (returnTo != null) {
			wrt.setReturnTo(null);
			wrt.setReturnToProcess(null);
			workingReportType = returnTo;
			// The child's form made its type the app's one (FieldOfficerCore.startNewReport).
			reportType = returnTo.getReportType(this);
		}
	}

	/**
	 * Sends one upload and deletes its file. On success the new id is kept for the report's UUID,
	 * and a new record is added to the records on the device.
	 */
	private String send(UploadReport upload) {
		String answer;
		try {
			answer = upload.send();
		} catch (IOException e) {
			Log.e(TAG, "upload " + upload.getUuid() + ": " + e);
			answer = "failed:Unable to reach the server.";
		}
		upload.delete();
		String id = UploadReport.reportId(answer);
		if (id != null) {
			uuidToId.put(upload.getUuid(), id);
			if (upload.isRecord() && upload.getWorkingReportType() != null && upload.getWorkingReportType().getReport() == null) {
				addRecord(upload.getWorkingReportType(), id);
			}
		}
		return answer;
	}

	private void addRecord(WorkingReportType wrt, String id) {
		Report added = wrt.toReport(this);
		uuidToId.put(added.getUuid(), id);
		Reports records = Downloader.getRecords(this, wrt.getReportType(this).getId().toString());
		if (records == null) {
			return;
		}
		for (Report r : records.getReports()) {
			if (added.getUuid().equals(r.getUuid())) {
				r.setId(id);
			}
		}
		Parser.saveXml(this, records);
	}

	/**
	 * Sends again, in the background, the uploads the app was sending when it died.
	 */
	public void restoreBackgroundUpload() {
		final List<UploadReport> saved = UploadReport.loadSaved(this);
		if (saved.isEmpty()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				for (UploadReport u : saved) {
					Log.i(TAG, "background upload " + u.getUuid() + ": " + send(u));
				}
			}
		}.start();
	}

	/**
	 * The id of a user saved on this device with these credentials (user id or real name, and
	 * password), or null.
	 */
	public String findUser(String username, String password) {
		File[] files = getFilesDir().listFiles();
		if (files == null || username == null || password == null) {
			return null;
		}
		StartupDataParser parser = new StartupDataParser();
		for (File f : files) {
			if (!f.getName().startsWith("startup-") || !f.getName().endsWith(".xml")) {
				continue;
			}
			StartupData sd = parser.getStartupDataFromDisk(this, f.getName());
			if (sd != null && password.equals(sd.getPassword())
					&& (username.equals(sd.getUser()) || username.equalsIgnoreCase(sd.getUserRealName()))) {
				return sd.getUser();
			}
		}
		return null;
	}

	/**
	 * Server ids of the reports uploaded while the app runs, by report UUID.
	 */
	public Map<String, String> getUuidToId() {
		return uuidToId;
	}

	public int getPerPage() {
		return PER_PAGE;
	}

	public DrawableManager getDrawableManager() {
		return drawableManager;
	}

	public Class<?> getReturnHere() {
		return returnHere;
	}

	public void setReturnHere(Class<?> returnHere) {
		this.returnHere = returnHere;
	}

	public boolean isDownloadingReports() {
		return downloadingReports;
	}

	public void setIsDownloadingReports(boolean downloadingReports) {
		this.downloadingReports = downloadingReports;
	}
}
