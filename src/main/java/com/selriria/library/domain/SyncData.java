/*
 * A per-user sync bean. The one-argument constructor sets only the user, so that fileName, which
 * is built from the user, is usable at once; the other fields stay null until set.
 */
package com.selriria.library.domain;

/**
 * What the fast sync tells the device: whether it may run, new versions of the app and of the
 * policies, and the configuration version of each report type. Saved per user.
 */
public class SyncData {

	private String user;
	/**
	 * Kept as a String, not a boolean, and not parsed here; callers decide how to read it.
	 */
	private String dontRun;
	private String newVersion;
	private String newVersionURL;
	private String privacyPolicyVersion;
	private String termsConditionsVersion;
	private String submitVersion;
	/**
	 * Null until set, unlike the list inside SyncReportTypes, which starts empty.
	 */
	private SyncReportTypes syncReportTypes;

	public SyncData() {
	}

	public SyncData(String userId) {
		this.user = userId;
	}

	public String fileName() {
		// User "u1" gives "sync-u1.xml"; with the no-argument constructor and no setUser call it
		// gives "sync-null.xml".
		return "sync-" + user + ".xml";
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getDontRun() {
		return dontRun;
	}

	public void setDontRun(String dontRun) {
		this.dontRun = dontRun;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getNewVersionURL() {
		return newVersionURL;
	}

	public void setNewVersionURL(String newVersionURL) {
		this.newVersionURL = newVersionURL;
	}

	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}

	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}

	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}

	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}

	public String getSubmitVersion() {
		return submitVersion;
	}

	public void setSubmitVersion(String submitVersion) {
		this.submitVersion = submitVersion;
	}

	public SyncReportTypes getSyncReportTypes() {
		return syncReportTypes;
	}

	public void setSyncReportTypes(SyncReportTypes syncReportTypes) {
		this.syncReportTypes = syncReportTypes;
	}
}
