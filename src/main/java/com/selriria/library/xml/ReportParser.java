/*
 * Builds query URLs on the server base from the app_order_url string resource and turns the XML
 * replies into Report and Reports objects through the inherited getObjectFromUrl,
 * getObjectFromUrlRaw and getObject helpers, using the element table filled in the constructor.
 * The list fetches read page size, sort choice, scope, owner path and location from the
 * AppOrderApplication and its working report type, and some raise the application's
 * isDownloadingReports flag around the request. Two methods run a fetch on a new thread, store the
 * result in a WorkingReportType and broadcast a package-prefixed INTENT_REPORT_LIST_UPDATED action
 * so UI code can refresh. Other methods read saved records and single reports from the app's
 * private files directory.
 */
package com.selriria.library.xml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Utilities;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ReportParser extends Parser{
	private static final String TAG = ReportParser.class.toString();

	/**
	 * Registers which domain class each XML element name produces, so a top-level OpenReports or
	 * reports element yields Reports and nested report, detail, dateDetail and photo elements
	 * yield their own types.
	 */
	public ReportParser(){
		super(new String[]{"details", "notes", "photos"}, null);
		elementToClass.put("OpenReports", Reports.class);
		elementToClass.put("reports", Reports.class);
		elementToClass.put("dateDetail", DateDetail.class);
		elementToClass.put("report", Report.class);
		elementToClass.put("detail", Detail.class);
		elementToClass.put("photo", Photo.class);
	}
	/**
	 * Returns at once; the download runs on a new thread from offset 0, replaces the working
	 * report type's list and then broadcasts, so callers must wait for the broadcast rather than
	 * read the list right after this call.
	 */
	public void getReportsTask(final Activity activity, final String filter){
		Log.d(TAG, "starting getReportsTask");
		
		final AppOrderApplication app= (AppOrderApplication)activity.getApplication();

		Thread t = new Thread(){
			public void run(){
				Log.d(TAG, "running getReportsTask");
				 
				 String uid = app.getStartupData().getUser(); 
				 
				 Reports reports = getReportsFromServer(activity, app, uid, app.getReportType().getId()+"", 0L, filter, null);
				 // The list is stored before the broadcast is sent, so a receiver reading the
				 // working report type sees the new list.
				 app.getWorkingReportType().setReports(reports);
				 Intent updateUI = new Intent();
				 // The action is the package name with INTENT_REPORT_LIST_UPDATED appended
				 // directly, with no separator; receivers must register for exactly this
				 // concatenation.
				 updateUI.setAction(activity.getPackageName()+"INTENT_REPORT_LIST_UPDATED");
				 activity.sendBroadcast(updateUI);
			}
		};
		t.start();     
	}
	
	 /**
	  * Builds a getXmlListPlus request with page size from app.getPerPage(); search, owner-path
	  * and device-location parameters are appended only when present. The local named sort carries
	  * the owner-path "&op=" fragment. Unlike getReportsFromServer, this leaves the
	  * isDownloadingReports flag untouched.
	  */
	 public Reports getReportsFromServerPlus(Context ctx, AppOrderApplication app, String uid, String rtid,
			 Long offset, String filter){
		 
		String searchParam = "";
       	// Blank or whitespace-only filters count as no filter and add no search parameter.
       	if(filter != null && !filter.trim().equals("")){
       		searchParam = String.format("&search=%s", Utilities.encode(filter));
       	}
		int qty = app.getPerPage();
		
		String sort = "", dir = "";
		if(app.getWorkingReportType().getOwnerPath(app) != null){
    		sort = String.format("&op=%s",  app.getWorkingReportType().getOwnerPath(app));
		}
		String latParam = "";
		Location loc = app.getLocation();
		if(loc != null){
			latParam = String.format("&lat=%s&lon=%s", "" + loc.getLatitude(), "" + loc.getLongitude());
		}
		
		String urlStr=String.format(
				"%sreport/getXmlListPlus?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s",
				ctx.getString(R.string.app_order_url), uid, rtid, offset, qty, searchParam, dir, sort, latParam);
		Log.d(TAG, urlStr);
		return (Reports)getObjectFromUrl(urlStr);
	}
	
	 /**
	  * Offset 0 with no sort field or coordinates; a non-null qty overrides app.getPerPage().
	  */
	 public Reports getReportsFromServer(Context ctx, AppOrderApplication app, String uid, String rtid,
			 Integer qty, String filter){
		 return getReportsFromServer(ctx, app, uid, rtid, 0L, filter, null,
				null, null, qty);
	 }
	/**
	 * Leaves coordinates and page size null, so the full overload falls back to app.getPerPage().
	 */
	public Reports getReportsFromServer(Context ctx, AppOrderApplication app, String uid, String rtid,
			 Long offset, String filter, String sortField){
		return getReportsFromServer(ctx, app, uid, rtid,offset,  filter, sortField,
				 null,null, null);
	}
	/**
	 * Fetches up to 20 records of every scope around ll through getXmlList, raising
	 * isDownloadingReports for the duration; ll must be non-null since its fields are read
	 * directly.
	 */
	public Reports getRecordsFromServer(Activity activity, String rtid, LatLng ll){
		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		Log.d(TAG, "Setting isDownloadingReports true");
		app.setIsDownloadingReports(true);
		String uid = app.getStartupData().getUser();
		// Coordinates are concatenated as doubles, so values closer to zero than 0.001 print in
		// scientific form, e.g. 0.0001 becomes 1.0E-4.
		String latParam = String.format("&lat=%s&lon=%s", "" + ll.latitude, "" + ll.longitude);
		String scope =  "&scope=" + WorkingReportType.SCOPE_ALL;

		String urlStr=String.format(
				"%sreport/getXmlList?userid=%s&reportTypeId=%s&off=0&qty=20%s%s",
				activity.getString(R.string.app_order_url), uid, rtid, latParam, scope);
		Log.d(TAG, urlStr);
		Reports reports = (Reports)getObjectFromUrl(urlStr);
		Log.d(TAG, "Finished; Setting isDownloadingReports false");
		app.setIsDownloadingReports(false);
		return reports;

	}
	
	public Reports getPublicRecords(Activity activity, String rtid, LatLng ll, String filter){
		return getPublicRecords(activity, rtid, ll, filter, false);
	}
	/**
	 * Queries publicReports for the first 20 matches near ll; full adds "&full=true". Unlike the
	 * paged overload, the filter parameter is always sent.
	 */
	public Reports getPublicRecords(Activity activity, String rtid, LatLng ll, String filter, boolean full){

		// Java always supports UTF-8, so the empty catch only satisfies the checked exception.
		try {
			filter = URLEncoder.encode(filter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
       
		String fullStr = "";
		if(full) fullStr = "&full=true";
		String urlStr=String.format(
				"%sws/publicReports?rid=%s&off=0&qty=20&filter=%s&lat=%s&lon=%s%s",
				 activity.getString(R.string.app_order_url), rtid, filter,  "" + ll.latitude, "" + ll.longitude, fullStr);
		Log.d(TAG, urlStr);

		Reports reports = (Reports)getObjectFromUrl(urlStr);
		return reports;
	}
	/**
	 * Asks the server to delete one report for the current user and returns the raw reply, or null
	 * if the request throws; the password is passed to Utilities.readUrl separately from the query
	 * string.
	 */
	public String deleteReport(Activity activity, String reportId){
		AppOrderApplication app = (AppOrderApplication)activity.getApplication();
		String urlStr=String.format(
				"%sws/deleteReport?reportId=%s&uid=%s",
				 activity.getString(R.string.app_order_url),
				 reportId, 
				 app.getStartupData().getUser());	
		Log.d(TAG, "deleteReport reportId=" + reportId);
		String results = null;
		try {
			results = Utilities.readUrl(urlStr, "pwd=" + Utilities.encode(app.getStartupData().getPassword()));
		} catch (Exception e) {
		}
		return results;
	}
	public Reports getPublicRecords(Context context, String rtid, String filter, 
			String sort, boolean asc, int off, int qty){
		return getPublicRecords(context, rtid, filter, 
				sort, asc, off, qty, false);
	}
	/**
	 * Builds a paged publicReports query where a null filter or sort drops its parameter. Example:
	 * rtid 7, filter "red car", sort "name", asc false, off 20, qty 10 gives
	 * "publicReports?rid=7&off=20&qty=10&filter=red+car&sort=name&order=desc", with "&full=true"
	 * right after rid when full is set.
	 */
	public Reports getPublicRecords(Context context, String rtid, String filter, 
			String sort, boolean asc, int off, int qty, boolean full){
		String sortStr = "";
		String fullStr = "";
		if(full) fullStr = "&full=true";
		if(filter != null){
			try {
				filter = URLEncoder.encode(filter, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.toString());
			}
			// From here filter holds the whole query fragment, not the search text.
			filter = "&filter=" + filter;
		}else{
			filter = "";
		}
		if(sort != null){
			try {
				sort = URLEncoder.encode(sort, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.toString());
			}

			// order is sent only with a sort field; asc has no effect when sort is null.
			sortStr = "&sort="+sort+"&order=" + (asc?"asc":"desc");
		}

		String urlStr=String.format(
				"%sws/publicReports?rid=%s%s&off=%d&qty=%d%s%s",
				 context.getString(R.string.app_order_url), rtid, fullStr, off, qty, filter, sortStr);

		Reports reports = (Reports)getObjectFromUrl(urlStr);

		return reports;
	}
	/**
	 * Fetches one page of the user's own reports of type rtid; the encoded password goes to
	 * getObjectFromUrl separately from the URL.
	 */
	public Reports getMyReportsFromServer(Context ctx, String uid, String pwd, String rtid, int off, int qty){

		String urlStr=String.format(
				"%sws/myReports?uid=%s&rid=%s&off=%d&qty=%d",
				ctx.getString(R.string.app_order_url),
				uid, rtid, off, qty);
		Log.d(TAG, "myReports uid=" + uid + " rid=" + rtid + " off=" + off + " qty=" + qty);
		Reports reports = (Reports)getObjectFromUrl(urlStr, "pwd=" + Utilities.encode(pwd));

		return reports;
	}
	/**
	 * Sets isDownloadingReports before building the URL and clears it after the reply is parsed.
	 * Query parameters follow in this order: search, sort or location, zone, scope, owner path.
	 */
	public Reports getReportsFromServer(Context ctx, AppOrderApplication app, String uid, String rtid,
			 Long offset, String filter, String sortField,
			String lat, String lon, Integer qty){
		Log.d(TAG, "Downloading; Setting isDownloadingReports true");

		app.setIsDownloadingReports(true);
		String filterStr = "";
		
       	if(filter != null && !filter.trim().equals("")){
       		filterStr = String.format("&search=%s", Utilities.encode(filter));
       	}
		String sort;
    	LatLng yourLatLng = app.getLatLng();
       	// Example: lat "40.1" and lon "-3.7" give "&lat=40.1&lon=-3.7"; lon is read only when lat
       	// is non-null, and with no coordinates at all neither sort nor location is sent.
       	if(app.getWorkingReportType().getSort() == WorkingReportType.SORT_NEARBY){
       		// nearby sort: explicit coordinates win over the current position
       		if(lat != null){
       			sort = String.format("&lat=%s&lon=%s", lat, lon);
       		}else if(yourLatLng != null){
       			sort = String.format("&lat=%s&lon=%s", "" + yourLatLng.latitude, "" + yourLatLng.longitude);
       		}else{
       			sort = "";
       		}
       	}else{
       		// Any other sort value indexes WorkingReportType.SORT_SOLR, so it must lie within that
       		// array.
       		sort = String.format("&sort=%s", WorkingReportType.SORT_SOLR[app.getWorkingReportType().getSort()]);
       	}
       	// Example: qty 10 sends qty=10 whatever getPerPage returns.
       	int maxQty = app.getPerPage();
       	if(qty != null){
       		maxQty = qty;
       	}
       	// rt is dereferenced below, so getReportType must resolve rtid.
       	ReportType rt = app.getReportType(rtid, ctx);
       	String zone = "";
       	String scope = "";
		// Zone and scope exclude each other: a type with a zone record type sends only zone, any
		// other sends only scope.
		if(rt.getZoneRecordTypeId() != null){
			zone = String.format("&zone=%s",rt.getZone());
		}else{
			scope = String.format("&scope=%d", app.getWorkingReportType().getScope());
			// Types whose type is "record" ask for every scope, overriding the working scope just
			// set.
			if(rt.getType().equals("record")){
				scope = "&scope=" + WorkingReportType.SCOPE_ALL;
			}
		}
		
		String ownerPath = "";
		if(app.getWorkingReportType().getOwnerPath(app) != null){
			ownerPath = String.format("&op=%s",  app.getWorkingReportType().getOwnerPath(app));
		}
		String urlStr=String.format(
				"%sreport/getXmlList?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s%s",
				ctx.getString(R.string.app_order_url), uid, rtid, offset, maxQty, filterStr, sort, zone, scope,
						ownerPath);

		Log.d(TAG, urlStr);
		
		Reports reports = (Reports)getObjectFromUrl(urlStr);

		Log.d(TAG, "Finished; Setting isDownloadingReports false");
		app.setIsDownloadingReports(false);
		return reports;
	}
	/**
	 * Downloads every record of a type via getXmlRecords with the raw fetch; any exception there
	 * is printed and yields null.
	 */
	public Reports getFullReportsFromServer(Context ctx, String rtid) throws MalformedURLException, URISyntaxException{

		String urlStr=String.format(
				"%sreport/getXmlRecords?reportTypeId=%s",
				ctx.getString(R.string.app_order_url), rtid);
		Log.d(TAG, urlStr);
		Reports reports = null;
		try {
			reports = (Reports)getObjectFromUrlRaw(urlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reports;
	}
	/**
	 * Reads records saved for a type from a file named rtid plus ".records" in the files
	 * directory, or null when it does not exist.
	 */
	public Reports getFullReportsFromDisk(Context ctx, String rtid){
		File f = new File(ctx.getFilesDir(), rtid+ ".records");
		Reports reports = null;
		if(f.exists()){
			reports = (Reports)getObject(f.toURI());
			return reports;
		}
		return null;
	}
	/**
	 * Loads one saved report by file name from the files directory, or null when the file is
	 * missing.
	 */
	public Report getReportFromDisk(Context context, String fileName){
		File f = new File(context.getFilesDir(), fileName);
		Log.d(TAG, "xml__ read:" + f.getAbsolutePath() + " " + f.getName());

		Report report = null;
		if(f.exists()){
			report = (Report)getObject(f.toURI());
			return report;
		}
		return null;
	}
	/**
	 * Sends latitude, longitude and radius as one comma-joined loc value, e.g. loc=51.5,-0.1,500.
	 */
	public Reports getReportsAtLocation(Context ctx, String rtid, LatLng yourLatLng, int radius){
		String urlStr=String.format(
				"%sreport/getXmlListAtLocation?rtId=%s&loc=%s,%s,%d",
				ctx.getString(R.string.app_order_url), rtid, "" + yourLatLng.latitude, 
				"" + yourLatLng.longitude, radius);
		Log.d(TAG, urlStr);
		Reports reports = (Reports)getObjectFromUrl(urlStr);
		return reports;
		
	}
	public Report getReportFromServer(Context ctx, String id){

		String urlStr=String.format(
				"%sreport/getXml?id=%s",
				ctx.getString(R.string.app_order_url), id);
		Log.d(TAG, urlStr);
		Report report = (Report)getObjectFromUrl(urlStr);
		return report;
	}
	/**
	 * Requests a report prefilled from the record whose rtSelField has selFieldValue; both go into
	 * the URL without encoding.
	 */
	public Report getCopyFromRecordFromServer(Context ctx, String rtid, String rtSelField, String selFieldValue){

		String urlStr=String.format(
				"%sreport/getXmlForCopyFrom?rtId=%s&dtId=%s&selId=%s",
				ctx.getString(R.string.app_order_url), rtid, rtSelField, selFieldValue);
		Log.d(TAG, urlStr);
		Report report = (Report)getObjectFromUrl(urlStr);
		return report;
	}
	/**
	 * Background form of the paged getPublicRecords: the result goes into the WorkingReportType
	 * for rtid rather than the current one, and the broadcast carries REPORT_TYPE_ID so receivers
	 * know which list changed.
	 */
	public void getPublicReportsTask(final String rtid, final Activity activity, final String filter, final int off, final int qty,
			final String sort, final boolean asc){

		final AppOrderApplication app= (AppOrderApplication)activity.getApplication();

		Thread t = new Thread(){
			
			public void run(){

				Reports reports = getPublicRecords(activity, rtid, filter, 
						sort, asc, off, qty);
				WorkingReportType wrt = app.getWorkingReportType(rtid);
				wrt.setReports(reports);
				
				Intent updateUI = new Intent();
				updateUI.putExtra("REPORT_TYPE_ID", rtid);
				updateUI.setAction(activity.getPackageName()+"INTENT_REPORT_LIST_UPDATED");
				activity.sendBroadcast(updateUI);

				
			}
		};
		t.start();     
	}
	
}
