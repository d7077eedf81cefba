package com.selriria.library.activity;

import android.util.Log;

import com.selriria.library.domain.UserProfile;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.UserProfileParser;

/**
 * Sign-in screen: runs the startup as Startup does, for a user known by a username.
 * Subclasses (Register2) set username and id before calling configure1.
 */
public class Login extends Startup {
	private static final String TAG = Login.class.toString();

	/** Username of the user being signed in; null when none was typed */
	protected String username;

	/**
	 * The signed-in user's id, username and password (the server's startup data carries it) go
	 * into the saved user profile, so the next launch finds this user; then the password is taken
	 * from the profile as Startup does. The app version is cleared, so Startup.updateGcmRegId sends
	 * the device's GCM id for the new id.
	 */
	@Override
	protected void setUserNameAndPassword() {
		if (username != null) {
			UserProfileParser parser = new UserProfileParser();
			UserProfile user = parser.getUserProfile(this);
			user.setId(id);
			user.setUsername(username);
			user.setPassWord(startupData.getPassword());
			user.setAppVersion(null);
			Parser.saveXml(this, user);
			Log.d(TAG, "saved username " + username + " for id " + id);
		}
		super.setUserNameAndPassword();
	}
}
