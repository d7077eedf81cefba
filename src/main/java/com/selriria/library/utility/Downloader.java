package com.selriria.library.utility;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.ReportTypeParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads the configuration (the full report types) and the record lists the forms pick from.
 */
public class Downloader {

	private static final String TAG = Downloader.class.toString();

	private final Context context;

	public Downloader(Context context) {
		this.context = context;
	}

	/**
	 * True when every report type the sync data lists is saved on the device in the same version.
	 */
	public boolean configured(SyncData syncData) {
		ReportTypeParser parser = new ReportTypeParser();
		for (SyncReportType srt : syncReportTypes(syncData)) {
			if (!new File(context.getFilesDir(), reportTypeFileName(srt.getId())).exists()) {
				Log.i(TAG, "not configured, missing report type " + srt.getId());
				return false;
			}
			ReportType rt = parser.getReportTypeFromDisk(context, srt.getId());
			if (rt == null || !equal(rt.getVersion(), srt.getVersion())) {
				Log.i(TAG, "not configured, report type " + srt.getId() + " changed");
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloads each report type the sync data lists and saves it as "reportType-<id>.xml".
	 * Throws when the server cannot be reached.
	 */
	public void configure(SyncData syncData) throws Exception {
		for (SyncReportType srt : syncReportTypes(syncData)) {
			String url = String.format("%sreportType/getXml?id=%s&userId=%s",
					context.getString(R.string.app_order_url), srt.getId(), Utilities.encode(syncData.getUser()));
			Log.i(TAG, url);
			String xml = Utilities.readUrl(url);
			if (!xml.contains("<reportType")) {
				throw new Exception("no report type " + srt.getId() + " in the answer: " + xml);
			}
			Utilities.writeStringToFile(new File(context.getFilesDir(), reportTypeFileName(srt.getId())), xml);
		}
	}

	/**
	 * Downloads the records of every "record" type and of every type a configured form refers to,
	 * saving each list as "<id>.records". Blocks; returns a message for the log.
	 */
	public String sync(AppOrderApplication app) {
		if (app.getStartupData() == null || app.getStartupData().getReportTypes() == null) {
			return "no startup data";
		}
		Set<String> ids = new LinkedHashSet<String>();
		ReportTypeParser parser = new ReportTypeParser();
		for (ReportType light : app.getStartupData().getReportTypes().getReportTypes()) {
			String id = light.getId().toString();
			if ("record".equals(light.getType())) {
				ids.add(id);
			}
			if (new File(context.getFilesDir(), reportTypeFileName(id)).exists()) {
				ReportType rt = parser.getReportTypeFromDisk(context, id);
				if (rt != null && rt.getDetailType() != null) {
					addRefersTo(rt.getDetailType(), ids);
				}
			}
		}
		int synced = 0;
		ReportParser reportParser = new ReportParser();
		for (String id : ids) {
			try {
				Reports reports = reportParser.getFullReportsFromServer(context, id);
				if (reports != null) {
					reports.setReportTypeId(id);
					Parser.saveXml(context, reports);
					synced++;
				}
			} catch (Exception e) {
				Log.e(TAG, "sync " + id + ": " + e);
			}
		}
		return String.format("synced %d of %d record lists", synced, ids.size());
	}

	/**
	 * The records of a type saved by sync, or null.
	 */
	public static Reports getRecords(Context context, String reportTypeId) {
		return new ReportParser().getFullReportsFromDisk(context, reportTypeId);
	}

	private static void addRefersTo(DetailType dt, Set<String> ids) {
		if (dt.getRefersTo() != null && dt.getRefersTo().trim().length() > 0 && !dt.getRefersTo().equals("null")) {
			ids.add(dt.getRefersTo().trim());
		}
		for (DetailType child : dt.getDetailTypes()) {
			addRefersTo(child, ids);
		}
	}

	private static List<SyncReportType> syncReportTypes(SyncData syncData) {
		if (syncData == null || syncData.getSyncReportTypes() == null || syncData.getSyncReportTypes().getSyncReportTypes() == null) {
			return new ArrayList<SyncReportType>();
		}
		return syncData.getSyncReportTypes().getSyncReportTypes();
	}

	private static String reportTypeFileName(String id) {
		return "reportType-" + id + ".xml";
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
