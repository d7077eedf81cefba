/*
 * Calls the server's application, userLocation and pendingUser endpoints to create or look up
 * users, register accounts, check in a location and fetch startup or sync data, parsing XML
 * replies into StartupData and its nested types through the element table set in the constructor.
 * Device-bound calls take a device id from TelephonyManager and replace it with
 * Settings.Secure.ANDROID_ID when the imei_or_android_id resource equals "android_id". Plain-text
 * replies come back through getData and are stripped of a prefix or wrapping tags. The
 * string-returning network methods catch exceptions and return null instead of throwing.
 * getStartupDataFromDisk reads a saved copy from the files directory.
 */
package com.selriria.library.xml;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Constraint;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.PunchClockStatuses;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.ReportTypes;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Utilities;

import java.io.File;

public class StartupDataParser extends Parser{

    private static final String TAG = StartupDataParser.class.toString();
    /**
     * Request code handed to ActivityCompat.requestPermissions and echoed back in the activity's
     * permission result.
     */
    private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 1;

    /**
     * Maps the startup document and its nested punch clock statuses, report types, detail types
     * and constraints to their classes.
     */
    public StartupDataParser(){
        super(new String[]{"reportTypeId"}, new String[0][]);

        elementToClass.put("startup", StartupData.class);
        elementToClass.put("punchClockStatuses", PunchClockStatuses.class);
        elementToClass.put("punchClockStatus", PunchClockStatus.class);
        elementToClass.put("reportTypes", ReportTypes.class);
        elementToClass.put("reportType", ReportType.class);
        elementToClass.put("detailType", DetailType.class);
        elementToClass.put("constraint", Constraint.class);
    }

    /**
     * Asks xmlCreateUser for a new account tied to this device and push registration id. A reply
     * such as "success:42, k9" becomes a UserProfile with id 42 and password k9; any other reply
     * is logged and yields null.
     */
    public UserProfile createUnRegisteredUser(Context ctx, String gcmRegId){
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String  userDeviceId = tm.getDeviceId();
        Log.d(TAG, "String Entry: " + ctx.getResources().getString(R.string.imei_or_android_id));
        Log.d(TAG, "userDeviceId: " + userDeviceId);

        // The resource setting decides whether the telephony id or ANDROID_ID is sent.
        if (ctx.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
                userDeviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);

        String urlStr = String.format(
                "%s" +
                "application/xmlCreateUser" +
                "?appId=%s" +
                "&&udid=%s" +
                "&type=android"+
                "&pnId=%s",
                ctx.getString(R.string.app_order_url),
                ctx.getString(R.string.app_id),
                userDeviceId,
                gcmRegId);

        Log.i(TAG, "createUnRegisteredUser url: " + urlStr);
        UserProfile up = null;
        try {
            String response = getData(urlStr);
            if(response.startsWith("success:")){
                String data = response.replace("success:", "");
                // The split tolerates spaces around the comma; fewer than two tokens throws at
                // tokens[1], which the catch turns into null.
                String[] tokens = data.split("\\s*,\\s*");
                up = new UserProfile();
                up.setGcmRegId(gcmRegId);
                up.setId(tokens[0]);
                up.setPassWord(tokens[1]);
            }else{
                Log.e(TAG, response);
            }

        }catch(Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return null;
        }

        return up;
    }
    /**
     * userId defaults to "-1" without startup data. The device id is sent with an "android:"
     * prefix, and only a reply starting "user:" is returned, minus that prefix; any other reply or
     * a failed request gives null.
     */
    @Deprecated
    public String getUnRegisteredUserFromServer(Context ctx, StartupData startupData, String gcmRegId){


        String userId ="-1";
        if(startupData != null){
            userId = startupData.getUser();
        }
        String response = null;
        Log.d(TAG, "String Entry: " + ctx.getResources().getString(R.string.imei_or_android_id));
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String  userDeviceId = tm.getDeviceId();
        Log.d(TAG, "userDeviceId: " + userDeviceId);

        if (ctx.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
                userDeviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);
        String urlStr = String.format(
                "%s" +
                "application/xmlUnRegisteredUser" +
                "?appId=%s" +
                "&userId=%s" +
                "&udid=android:%s" +
                "&type=android"+
                "&pnId=%s",
                ctx.getString(R.string.app_order_url),
                ctx.getString(R.string.app_id),
                userId,
                        userDeviceId,
                gcmRegId);
        Log.i(TAG, urlStr);
        try {
            response = getData(urlStr);
            if(response.startsWith("user:")){
                response = response.replace("user:", "");
            }else{
                Log.e(TAG, response);
                response = null;
            }

        }catch(Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Fetches StartupData via xmlUserStartup with app version, app id and device id. Without
     * READ_PHONE_STATE it casts context to Activity to request the permission, so such callers
     * must pass an Activity, and this call proceeds with ANDROID_ID since the request completes
     * asynchronously.
     */
    public StartupData getUserStartupDataFromServer(Context context, String userID){

        Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));

        String  userDeviceId;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "Requesting permission");
            ActivityCompat.requestPermissions((Activity)context, new String[]{ Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_REQUEST_READ_PHONE_STATE);
            userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }else{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            userDeviceId = tm.getDeviceId();
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);

        // Runs after the permission branch, so the resource setting can still replace a telephony
        // id with ANDROID_ID.
        if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
                userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        Log.d(TAG, "userDeviceId: " + userDeviceId);
        String urlStr = String.format(
                "%sapplication/xmlUserStartup?appVersion=%s&appId=%s&userId=%s&udid=android:%s&type=android",
                context.getString(R.string.app_order_url), context.getString(R.string.app_version),
                context.getString(R.string.app_id), userID, userDeviceId);
        Log.i(TAG, urlStr);

        return (StartupData)super.getObjectFromUrl(urlStr);
    }

    /**
     * Same query shape as the startup fetch but against xmlUserSync, reading the telephony id
     * without checking or requesting READ_PHONE_STATE.
     */
    public StartupData getUserSyncDataFromServer(Context context, String userId){

        Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String  userDeviceId = tm.getDeviceId();
        Log.d(TAG, "userDeviceId: " + userDeviceId);

        if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
                userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);
        String urlStr = String.format(
                "%sapplication/xmlUserSync?appVersion=%s&appId=%s&userId=%s&udid=android:%s&type=android",
                context.getString(R.string.app_order_url), context.getString(R.string.app_version),
                context.getString(R.string.app_id), userId, userDeviceId);

        return (StartupData)super.getObjectFromUrl(urlStr);
    }

    /**
     * Returns null when the file is missing or parsing throws; the exception is only logged.
     */
    public StartupData getStartupDataFromDisk(Context context, String filename){
        File sdfile = new File(context.getFilesDir(), filename);
        Log.d(TAG, sdfile.getAbsolutePath());
        Log.d(TAG, "Can Read file: " + sdfile.canRead());

        Log.d(TAG, "sdfile: " + sdfile.toString());

        if(!sdfile.exists()){
            Log.i(TAG, filename + " not found.");
            return null;
        }
        StartupData startupData = null;
        try{
            startupData = (StartupData)getObject(sdfile.toURI());
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
        return startupData;
    }
    /**
     * Resolves a user id first through the application's findUser and only on a miss from the
     * getUserId endpoint. The encoded password goes to getData separately from the URL, and the
     * userid tags are stripped, so "<userid>17</userid>" yields "17".
     */
    public String getUserId(Context context, String username, String password){
        AppOrderApplication app = (AppOrderApplication)context.getApplicationContext();
        String uid = app.findUser(username, password);

        if(uid != null){
            Log.i(TAG, "found user startup data");
            return uid;
        }
        Log.i(TAG, "hitting server for a user id");
        String urlStr = String.format(
                "%sapplication/getUserId?username=%s",
                context.getString(R.string.app_order_url),
                Utilities.encode(username));
        Log.i(TAG, "getUserId username=" + username);
        String results = null;
        try {
            results = getData(urlStr, "password=" + Utilities.encode(password));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Log.i(TAG, "Server says: [" + results + "]");
        results = results.replace("<userid>", "").replace("</userid>", "");
        return results;
    }
    /**
     * loc must be non-null; the checkin reply is only logged and failures are swallowed.
     */
    public void checkin(Context context, String userId, Location loc){
        String urlStr = String.format(
                "%suserLocation/checkin?userId=%s&lat=%s&lon=%s&acc=%s",
                context.getString(R.string.app_order_url),
                userId, loc.getLatitude()+"", loc.getLongitude()+"", loc.getAccuracy()+"");
        try {
            String response = getData(urlStr);
            Log.i(TAG, response);
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
    }
    /**
     * url is a path and query appended directly to the server base; returns the raw reply or null
     * on any exception.
     */
    public String send(Context context, String url){
        String urlStr = String.format("%s%s",
                context.getString(R.string.app_order_url),
                url);
        Log.i(TAG, urlStr);
        String results = null;
        try {
            results = getData(urlStr);
        } catch (Exception e) {
            return null;
        }
        return results;
    }
    /**
     * Submits a pending registration to register2 and returns the raw reply, or null on exception.
     * Query fields: p1 email, p2 password, p4 full name, p5 phone, p6 user type, p7 user role, p8
     * the user app id unencoded, p9 push id, p10 the demo flag as "true" or "false".
     */
    public String register2(Context context, String emailAddress, String password, String nickname, String fullName, String phone, String googleRegId, boolean demo){
        String uap = context.getString(R.string.user_app_id);
        String userType = context.getString(R.string.user_type);
        String userRole = context.getString(R.string.user_role);
        String urlStr = String.format(
                        "%spendingUser/register2?p1=%s&p2=%s&p4=%s&p5=%s&p6=%s&p7=%s&p8=%s&p9=%s&p10=%s",
                context.getString(R.string.app_order_url),
                Utilities.encode(emailAddress),
                Utilities.encode(password),
                Utilities.encode(fullName),
                Utilities.encode(phone),
                Utilities.encode(userType),
                Utilities.encode(userRole),
                uap,
                Utilities.encode(googleRegId),
                demo?"true":"false"
        );
        Log.i(TAG, "register2 email=" + emailAddress);
        String results = null;
        try {
            // p3, the password Register2 hands in as nickname, goes in the body
            results = getData(urlStr, "p3=" + Utilities.encode(nickname));
        } catch (Exception e) {
            return null;
        }
        return results;
    }

    /**
     * Query fields: p1 user app id, p2 email, p4 nickname behind the username_prefix resource and
     * a colon, p5 full name, p6 device id, p7 clone app id; a non-null code adds "&code=". The
     * encoded password goes to getData separately as p3. Returns the raw reply or null on
     * exception.
     */
    public String register(Context context, String emailAddress, String password, String nickname, String fullName, String code){
        String userDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        Log.d(TAG, "userDeviceId: " + userDeviceId);

        if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
                userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);
        String userNamePrefix = context.getString(R.string.username_prefix);
        String uap = context.getString(R.string.user_app_id);
        String cloneAppId = context.getString(R.string.clone_app_id);
        String urlStr = String.format(
                        "%spendingUser/register?p1=%s&p2=%s&p4=%s&p5=%s&p6=%s&p7=%s",
                        context.getString(R.string.app_order_url),
                        uap,
                        Utilities.encode(emailAddress),
                        userNamePrefix+":"+ Utilities.encode(nickname),
                        Utilities.encode(fullName),
                        userDeviceId,
                        cloneAppId
                        );
        if(code != null){
            urlStr += "&code=" + Utilities.encode(code);
        }
        Log.i(TAG, "register email=" + emailAddress);
        String results = null;
        try {
            results = getData(urlStr, "p3=" + Utilities.encode(password));
        } catch (Exception e) {
            return null;
        }
        return results;
    }

    /**
     * Fetches a user's description and strips the userDescription tags from the reply; null if the
     * request throws.
     */
    public String getUserDescription(Context context, String userId){
        String urlStr = String.format(
                        "%sapplication/getUserDescription?id=%s",
                context.getString(R.string.app_order_url),
                userId
        );
        Log.i(TAG, urlStr);
        String results = null;
        try {
            results = getData(urlStr);
        } catch (Exception e) {
            return null;
        }
        results = results.replace("<userDescription>", "").replace("</userDescription>", "");
        return results;
    }
}
