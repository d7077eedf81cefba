/*
 * Captures a report for upload and sends it as a multipart POST. The public constructor reads the
 * app's working report type and builds one child upload for each record it refers to. One private
 * constructor reads a working report type; the other restores what save() wrote to a properties
 * file named by the uuid. save, send and delete are separate calls, so a saved file stays until
 * delete runs, and loadSaved picks up any such files. reportId parses the server's answer.
 */
package com.selriria.library.domain;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.utility.Utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A report to submit, captured from the working report type when the user submits: its fields,
 * XML, photo and audio files, and the records created with it. It is saved to a file while it is
 * being sent, so an upload cut off by the app's death is sent again at the next start.
 */
public class UploadReport {

	private static final String TAG = UploadReport.class.toString();

	private static final String FILE_PREFIX = "upload-";
	private static final String FILE_SUFFIX = ".properties";
	/**
	 * send writes this between parts and, with a trailing "--", after the last part; the
	 * Content-Type header announces the same value.
	 */
	private static final String BOUNDARY = "----AppOrderUpload7MA4YWxkTrZu0gW";

	private final Context context;
	/**
	 * Insertion-ordered, so fields are saved and sent in the order the constructor puts them. Null
	 * values stay in the map, but save and send skip them.
	 */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	/**
	 * Parallel to photoOrientations: index i of one matches index i of the other, and save and
	 * send rely on the two having equal length.
	 */
	private final List<String> photos = new ArrayList<String>();
	private final List<String> photoOrientations = new ArrayList<String>();
	private final List<String> audioFiles = new ArrayList<String>();
	/**
	 * Parallel to audioFiles: each entry is the name sent as the part's filename for the device
	 * file at the same index.
	 */
	private final List<String> audioNames = new ArrayList<String>();
	/**
	 * Filled only by the public constructor; restored uploads and child records have no records.
	 */
	private final List<UploadReport> records = new ArrayList<UploadReport>();
	private WorkingReportType workingReportType;
	private String title;
	/**
	 * Always false for restored uploads, because save does not store it.
	 */
	private boolean record;

	/**
	 * Delegates first, so workingReportType is set before the loop reads its referenced records.
	 * Each child is built by the private constructor, so it gets no children of its own.
	 */
	public UploadReport(Activity activity, AppOrderApplication app) {
		this(activity, app, app.getWorkingReportType());
		for (WorkingReportType r : workingReportType.getRefersToRecords()) {
			records.add(new UploadReport(activity, app, r));
		}
	}

	private UploadReport(Context context, AppOrderApplication app, WorkingReportType wrt) {
		this.context = context;
		this.workingReportType = wrt;
		ReportType rt = wrt.getReportType(context);
		Report report = wrt.getReport();
		// A report without a uuid gets a random one, written back to the report so a later upload
		// of the same report reuses it; with no report, the uuid lives only in the fields.
		String uuid = report != null ? report.getUuid() : null;
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			if (report != null) {
				report.setUuid(uuid);
			}
		}
		String ownerPath = wrt.getOwnerPath(app);
		List<Report> owners = wrt.getOwners();

		// The password goes into the fields, so save writes it to the properties file and send
		// posts it with every upload.
		fields.put("userId", app.getStartupData().getUser());
		fields.put("pwd", app.getStartupData().getPassword());
		// rt.getId() must be non-null here, or the toString call throws.
		fields.put("reportTypeId", rt.getId().toString());
		fields.put("uuid", uuid);
		fields.put("startTime", wrt.getStartTime());
		fields.put("close", String.valueOf(wrt.isClose()));
		fields.put("performBy", wrt.getPerformBy());
		fields.put("taskXml", wrt.getTaskXml());
		fields.put("parent", wrt.getParent());
		fields.put("ownerPath", ownerPath);
		// An entry opened by OneToMany.edit knows its owner; its working report type's owners may not.
		fields.put("owningReport", report != null && report.getOwningReport() != null ? report.getOwningReport()
				: owners.size() > 0 ? owners.get(owners.size() - 1).getId() : null);
		// An edited report replaces the stored one with this id.
		fields.put("reportId", report != null ? report.getId() : null);
		// Coordinates are added only when a location is known; otherwise the keys are absent
		// rather than null.
		if (app.getLocation() != null) {
			fields.put("latitude", "" + app.getLocation().getLatitude());
			fields.put("longitude", "" + app.getLocation().getLongitude());
		}
		fields.put("xml", wrt.toXML(context));
		title = rt.getReportName();
		// The literal comes first, so a null type gives false instead of throwing.
		record = "record".equals(rt.getType());

		DetailTypeWrapper details = wrt.getDetails();
		// The cast assumes the detail found for type "photo" is a Photos; a null result skips
		// photo capture.
		Photos p = (Photos) details.findDetailTypeByType("photo");
		if (p != null) {
			for (int i = 0; i < p.getImages().size(); i++) {
				photos.add(p.getImages().get(i));
				// There may be fewer orientations than images, and missing or null entries become
				// "0": three images with orientations [90] give ["90", "0", "0"]. This keeps
				// photoOrientations the same length as photos.
				Object orientation = i < p.getPhotoOrientations().size() ? p.getPhotoOrientations().get(i) : null;
				photoOrientations.add(orientation == null ? "0" : orientation.toString());
			}
		}
		for (AudioRecorder a : details.getAudioRecorders()) {
			if (a.getAudioFile() != null) {
				audioFiles.add(a.getAudioFile());
				// The sent name comes from the detail type id, so id 42 gives "42.3gpp". Recorders
				// without a file are skipped, so both lists stay aligned.
				audioNames.add(a.getDetailType().getId() + ".3gpp");
			}
		}
	}

	/**
	 * Rebuilds an upload from save()'s properties. Keys starting with "field." lose that
	 * six-character prefix, and photos and audio are read by index from 0 up to the first missing
	 * one. title is restored; workingReportType, records and record are not.
	 */
	private UploadReport(Context context, Properties saved) {
		this.context = context;
		for (String key : saved.stringPropertyNames()) {
			if (key.startsWith("field.")) {
				fields.put(key.substring(6), saved.getProperty(key));
			}
		}
		// Reading stops at the first gap; save writes indexes without gaps from 0, so every saved
		// entry is read back.
		for (int i = 0; saved.getProperty("photo." + i) != null; i++) {
			photos.add(saved.getProperty("photo." + i));
			photoOrientations.add(saved.getProperty("photoOrientation." + i));
		}
		for (int i = 0; saved.getProperty("audio." + i) != null; i++) {
			audioFiles.add(saved.getProperty("audio." + i));
			audioNames.add(saved.getProperty("audioName." + i));
		}
		title = saved.getProperty("title");
	}

	/**
	 * The report's id from the server's answer "success:<id>"; null for any other answer.
	 */
	public static String reportId(String answer) {
		// "success: 123" gives "123" after trim; "failed:..." or null gives null, and "success:"
		// alone gives an empty string.
		if (answer == null || !answer.startsWith("success:")) {
			return null;
		}
		return answer.substring("success:".length()).trim();
	}

	/**
	 * The uploads saved by save() and not yet deleted.
	 */
	public static List<UploadReport> loadSaved(Context context) {
		List<UploadReport> ret = new ArrayList<UploadReport>();
		// listFiles returns null when the directory cannot be listed; that case gives an empty
		// result.
		File[] files = context.getFilesDir().listFiles();
		if (files == null) {
			return ret;
		}
		for (File f : files) {
			// Reads only names that match file(), for example "upload-<uuid>.properties".
			if (!f.getName().startsWith(FILE_PREFIX) || !f.getName().endsWith(FILE_SUFFIX)) {
				continue;
			}
			try {
				Properties saved = new Properties();
				InputStream in = new FileInputStream(f);
				try {
					saved.load(in);
				} finally {
					in.close();
				}
				ret.add(new UploadReport(context, saved));
			} catch (IOException e) {
				Log.e(TAG, "loadSaved " + f + ": " + e);
			}
		}
		return ret;
	}

	/**
	 * The records created with this report; they are sent first.
	 */
	public List<UploadReport> getRecords() {
		return records;
	}

	/**
	 * Null for an upload restored from its file.
	 */
	public WorkingReportType getWorkingReportType() {
		return workingReportType;
	}

	/**
	 * Read from the fields, so restored uploads keep their uuid; file() depends on it.
	 */
	public String getUuid() {
		return fields.get("uuid");
	}

	public String getTitle() {
		return title;
	}

	public boolean isRecord() {
		return record;
	}

	/**
	 * Writes the fields under a "field." prefix, skipping nulls, and writes photos and audio by
	 * index. This overwrites any earlier file for the same uuid. Write errors are logged, not
	 * thrown.
	 */
	public void save() {
		Properties saved = new Properties();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (e.getValue() != null) {
				saved.setProperty("field." + e.getKey(), e.getValue());
			}
		}
		for (int i = 0; i < photos.size(); i++) {
			saved.setProperty("photo." + i, photos.get(i));
			// Properties.setProperty throws on null, which is why nulls are checked for fields and
			// title; capture always fills orientations with a value.
			saved.setProperty("photoOrientation." + i, photoOrientations.get(i));
		}
		for (int i = 0; i < audioFiles.size(); i++) {
			saved.setProperty("audio." + i, audioFiles.get(i));
			saved.setProperty("audioName." + i, audioNames.get(i));
		}
		if (title != null) {
			saved.setProperty("title", title);
		}
		try {
			OutputStream out = new FileOutputStream(file());
			try {
				saved.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "save " + file() + ": " + e);
		}
	}

	public void delete() {
		// If the file is already gone, File.delete just returns false.
		file().delete();
	}

	private File file() {
		// The uuid names the file, so two uploads with the same uuid share one file.
		return new File(context.getFilesDir(), FILE_PREFIX + getUuid() + FILE_SUFFIX);
	}

	/**
	 * POSTs the report as multipart/form-data to report/wsUpload and returns the server's answer,
	 * "success:<id>" or "failed:<message>". Throws when the server cannot be reached.
	 */
	public String send() throws IOException {
		String url = context.getString(R.string.app_order_url) + "report/wsUpload";
		Log.i(TAG, "upload " + getUuid() + " to " + url);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 15 seconds to connect and 120 seconds to wait for data.
		con.setConnectTimeout(15000);
		con.setReadTimeout(120000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		// Chunked streaming sends the body in 8192-byte chunks without buffering it all, so large
		// photos need not fit in memory and no total length is needed in advance.
		con.setChunkedStreamingMode(8192);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		try {
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			// Part order is the fields, then each photo followed by its orientation, then the
			// audio files, then the closing boundary.
			for (Map.Entry<String, String> e : fields.entrySet()) {
				if (e.getValue() != null) {
					writeField(out, e.getKey(), e.getValue());
				}
			}
			for (int i = 0; i < photos.size(); i++) {
				// Photos are read from the app's private files by their stored name; a missing
				// file throws FileNotFoundException out of send.
				writeFile(out, "photo", photos.get(i), "image/jpeg", context.getFileStreamPath(photos.get(i)));
				writeField(out, "photoOrientation", photoOrientations.get(i));
			}
			for (int i = 0; i < audioFiles.size(); i++) {
				writeFile(out, "audio", audioNames.get(i), "audio/3gpp", context.getFileStreamPath(audioFiles.get(i)));
			}
			out.writeBytes("--" + BOUNDARY + "--\r\n");
			// Closing the stream ends the request body before the response code is read.
			out.close();

			int code = con.getResponseCode();
			// For codes of 400 and up the error stream is read; it may be null, which gives an
			// empty answer. Such codes are thrown as an IOException such as "HTTP 500 ...", so
			// only answers below 400 are returned.
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			String answer = in == null ? "" : Utilities.readStream(in).trim();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + answer);
			}
			Log.i(TAG, "upload answer: " + answer);
			return answer;
		} finally {
			// Runs on success and on exception alike, so the connection is released either way.
			con.disconnect();
		}
	}

	/**
	 * Each part is a boundary line, a Content-Disposition header with the name, a text/plain
	 * header, a blank line, the value as UTF-8 bytes, then CRLF. writeBytes keeps only the low
	 * byte of each char, so names must be ASCII; the value itself is fully encoded.
	 */
	private static void writeField(DataOutputStream out, String name, String value) throws IOException {
		out.writeBytes("--" + BOUNDARY + "\r\n");
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
		out.write(value.getBytes("UTF-8"));
		out.writeBytes("\r\n");
	}

	/**
	 * Streams the file in 8192-byte blocks instead of loading it whole. The file name goes into
	 * the header through writeBytes, so it too must be ASCII.
	 */
	private static void writeFile(DataOutputStream out, String name, String fileName, String type, File file) throws IOException {
		out.writeBytes("--" + BOUNDARY + "\r\n");
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n");
		out.writeBytes("Content-Type: " + type + "\r\n\r\n");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// Ends when read returns -1 at end of file; a read into a non-empty buffer returns at
			// least one byte before then, so testing > 0 is enough.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		out.writeBytes("\r\n");
	}
}
