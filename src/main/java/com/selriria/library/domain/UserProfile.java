/*
 * Holds the device user's account as plain mutable properties, and fileName gives the fixed file
 * name the profile is saved under.
 */
package com.selriria.library.domain;

/**
 * The device user's account, saved as userProfile.xml.
 */
public class UserProfile {

	private String id;
	private String passWord;
	private String gcmRegId;
	private String appVersion;
	private String name;
	private String email;
	private String phone;
	private String username;

	/**
	 * Every field starts null, so code that reads a profile which was never filled in, such as
	 * SystemFragment's userText, has to handle a null name, email or id.
	 */
	public UserProfile() {
	}

	/**
	 * The name uses no field, so the device has one profile file, unlike UserSettings, whose file
	 * name includes the user id.
	 */
	public String fileName() {
		return "userProfile.xml";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getGcmRegId() {
		return gcmRegId;
	}

	public void setGcmRegId(String gcmRegId) {
		this.gcmRegId = gcmRegId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
