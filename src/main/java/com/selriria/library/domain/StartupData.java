/*
 * A bean for one user's startup data. fileName names the file after the user field, so the user
 * must be set before the name is used. It nests the report type and punch clock status wrappers,
 * and both stay null until set.
 */
package com.selriria.library.domain;

/**
 * The user's startup data from the server: login, texts shown at startup and the (light) report
 * types. Saved per user.
 */
public class StartupData {

	private String user;
	/**
	 * UploadReport copies this value into the "pwd" field of each upload, so it is also written to
	 * that upload's saved file.
	 */
	private String password;
	private String appName;
	private String appStartupMessage;
	private String privacyPolicy;
	private String privacyPolicyVersion;
	private String termsConditions;
	private String termsConditionsVersion;
	private String lastSubmitVersion;
	private String userRealName;
	/**
	 * Primitive, so it starts at 0 and cannot be unset.
	 */
	private int restarts;
	/**
	 * Primitive, so a fresh object reads as not registered.
	 */
	private boolean registered;
	/**
	 * Boxed, so null means no coordinates are known; unboxing it while null throws.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * Null until set, unlike the list inside ReportTypes, which starts empty.
	 */
	private ReportTypes reportTypes;
	private PunchClockStatuses punchClockStatuses;

	public StartupData() {
	}

	public String fileName() {
		// User "u1" gives "startup-u1.xml"; a null user gives "startup-null.xml", which every
		// object without a user shares.
		return "startup-" + user + ".xml";
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppStartupMessage() {
		return appStartupMessage;
	}

	public void setAppStartupMessage(String appStartupMessage) {
		this.appStartupMessage = appStartupMessage;
	}

	public String getPrivacyPolicy() {
		return privacyPolicy;
	}

	public void setPrivacyPolicy(String privacyPolicy) {
		this.privacyPolicy = privacyPolicy;
	}

	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}

	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}

	public String getTermsConditions() {
		return termsConditions;
	}

	public void setTermsConditions(String termsConditions) {
		this.termsConditions = termsConditions;
	}

	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}

	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}

	public String getLastSubmitVersion() {
		return lastSubmitVersion;
	}

	public void setLastSubmitVersion(String lastSubmitVersion) {
		this.lastSubmitVersion = lastSubmitVersion;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public int getRestarts() {
		return restarts;
	}

	public void setRestarts(int restarts) {
		this.restarts = restarts;
	}

	public boolean getRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public ReportTypes getReportTypes() {
		return reportTypes;
	}

	public void setReportTypes(ReportTypes reportTypes) {
		this.reportTypes = reportTypes;
	}

	public PunchClockStatuses getPunchClockStatuses() {
		return punchClockStatuses;
	}

	public void setPunchClockStatuses(PunchClockStatuses punchClockStatuses) {
		this.punchClockStatuses = punchClockStatuses;
	}
}
