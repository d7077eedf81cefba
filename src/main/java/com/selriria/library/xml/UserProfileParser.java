/*
 * Loads the locally stored user profile and sends profile changes to the server. getUserProfile
 * reads userProfile.xml from app storage through the inherited getObject and falls back to an
 * empty UserProfile when the file is absent. Both update methods build URLs on app_order_url and
 * pass the encoded password to Utilities.readUrl as a separate argument. They treat a reply that
 * starts with success as accepted.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Utilities;

import java.io.File;

public class UserProfileParser extends Parser {
	private static final String TAG = UserProfileParser.class.toString();

	public UserProfileParser() {
		super(null, null);
		elementToClass.put("userProfile", UserProfile.class);
	}

	public UserProfile getUserProfile(Context context) {
		UserProfile userProfile = new UserProfile();
		File file = new File(context.getFilesDir(), "userProfile.xml");

		Log.d(TAG, "xml__ read:" + file.getAbsolutePath() + " " + file.getName());

		if (file.exists()) { userProfile = (UserProfile)getObject(file.toURI());}

		return userProfile;
	}

	public boolean updateGcmId(Context context, UserProfile userProfile){
		boolean success = false;
		String url = String.format("%suser/wsUpdatePnId?id=%s&device=android&pnId=%s", 
				context.getString(R.string.app_order_url),
				userProfile.getId(), 
				Utilities.encode(userProfile.getGcmRegId())
		);
		Log.d(TAG, url);
		// Any exception leaves the response null, which is reported as false, the same as a reply
		// that does not start with success.
		String responseMessage = null;
		try{	
			responseMessage = Utilities.readUrl(url, "pwd=" + Utilities.encode(userProfile.getPassWord()));
		} catch(Exception e){
		}

		if (responseMessage != null && responseMessage.startsWith("success"))
			success = true;

		return success;
		
	}
	
	public String updateUser(String userId, String userPwd, Context context, UserProfile userProfile){
   		String url = String.format("%suser/wsUpdate?id=%s&name=%s&email=%s&phone=%s", 
   				context.getString(R.string.app_order_url),
   				userId, 
   				Utilities.encode(userProfile.getName()), 
   				Utilities.encode(userProfile.getEmail()), 
   				Utilities.encode(userProfile.getPhone()));
   		Log.d(TAG, url);
   		String message = null;
   		try{	
   			message = Utilities.readUrl(url, "pwd=" + Utilities.encode(userPwd));
   		} catch(Exception e){
   			e.printStackTrace();
   		}
   		
   		// Returns null on success and otherwise a message for display: a fixed text when no reply
   		// arrived, or else the server's own reply, which is also logged when it starts with
   		// failed:.
   		if (message == null)
   			return "Sever unresponsive";
   		
   		if (message.startsWith("failed:")){
   			Log.e(TAG, "response:" + message);
   			return message;
   		} 
   			
   		if (message.startsWith("success"))
			return null;

   		return message;
	}
}
