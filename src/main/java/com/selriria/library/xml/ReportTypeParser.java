package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.library.domain.Constraint;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;

import java.io.File;

/**
 * The full report types (with their detail type trees), as downloaded by the configuration and
 * saved as "reportType-<id>.xml".
 */
public class ReportTypeParser extends Parser {
	private static final String TAG = ReportTypeParser.class.toString();

	public ReportTypeParser() {
		super();
		elementToClass.put("reportType", ReportType.class);
		elementToClass.put("detailType", DetailType.class);
		elementToClass.put("constraint", Constraint.class);
		elementToClass.put("users", Users.class);
		elementToClass.put("user", User.class);
	}

	/**
	 * The saved full report type, or null when it was never downloaded or cannot be read.
	 */
	public ReportType getReportTypeFromDisk(Context context, String reportTypeId) {
		File f = new File(context.getFilesDir(), "reportType-" + reportTypeId + ".xml");
		if (!f.exists()) {
			Log.i(TAG, f.getName() + " not found.");
			return null;
		}
		return (ReportType) getObject(f.toURI());
	}
}
