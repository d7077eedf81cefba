/*
 * Fetches SyncData either from a saved XML file in app storage or from server endpoints built on
 * the app_order_url string resource. The constructor registers element-to-class mappings in the
 * inherited elementToClass map, so the inherited getObject and getObjectFromUrl can turn syncData,
 * syncReportTypes and syncReportType elements into objects. The fetch methods then only build a
 * file or URL and cast the result.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.domain.SyncReportTypes;

import java.io.File;

public class SyncDataParser extends Parser {
	private static final String TAG = SyncDataParser.class.toString();
	
	public SyncDataParser(){
		elementToClass.put("syncData", SyncData.class);
		elementToClass.put("syncReportTypes", SyncReportTypes.class);
		elementToClass.put("syncReportType", SyncReportType.class);
	}
	
	
	public SyncData fromDisk(Context context, String fileName){
		File file = new File(context.getFilesDir(), fileName);
		// A missing file and any exception while reading or casting both yield null, so callers
		// must check for it.
		if (!file.exists()){ 
			Log.i(TAG, fileName + " not found.");
			return null;
		}
		SyncData syncData = null;
	    try { 
	    	syncData = (SyncData)getObject(file.toURI());
	    } catch (Exception e) { Log.e(TAG, e.toString());}
	    return syncData;
	}
	
	/**
	 * Passes null coordinates, which String.format writes into the URL as the text null.
	 */
	public SyncData fromServer(Context context, String userId) { 
		return fromServer(context, userId, null, null);
	}
	
	public SyncData userLocationIsInServiceArea(Context context, String userId, String serviceAreaId, String lat, String lon){
		String appOrderUrl = context.getString(R.string.app_order_url);		
		String url = String.format("%sreportType/userLocationIsOutOfServiceArea?userId=%s&id=%s&lat=%s&lon=%s", appOrderUrl, userId, serviceAreaId, lat, lon);
		return (SyncData) getObjectFromUrl(url);
	}

	public SyncData fromServer(Context context, String userId, String lat, String lon) { 
		// The telephony device id is read first and is replaced by ANDROID_ID only when the
		// imei_or_android_id resource equals android_id.
		String imeiOrAndroidId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();		
		if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id"))
			imeiOrAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				
		// These stay as undetermined if the package lookup fails, so the request is still sent.
		String versionName = "undetermined";
		String versionCode = "undetermined";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {}

		 
		String appOrderUrl = context.getString(R.string.app_order_url);
 
 		String url = String.format("%sapplication/xmlUserFastSync?package=%s&version=%s&vid=%s&userId=%s&udid=%s&dt=2&lat=%s&lon=%s",
 			appOrderUrl, 
 			context.getPackageName(), 
 			versionName, 
 			versionCode,
			userId, 
			imeiOrAndroidId, 
			lat,
			lon);
 		
 		return (SyncData) getObjectFromUrl(url);
	}

}
