/*
 * Reads a user's UserSettings from the XML file named by UserSettings.fileName() in the files
 * directory, returning null when the file is missing or parsing throws.
 */
package com.selriria.library.xml;

import android.content.Context;

import com.selriria.library.domain.UserSettings;

import java.io.File;

public class SettingsParser extends Parser{
	
	public SettingsParser(){
		super();
		elementToClass.put("settings", UserSettings.class);
	}

	public UserSettings getSettings(Context context, String user){
		File f = new File(context.getFilesDir(), new UserSettings(user).fileName());
		UserSettings ud = null;
		if(!f.exists()) return ud;
		try{
			ud = (UserSettings)getObject(f.toURI());
		}catch(Exception e){
		}
		return ud;
	}
}
