package com.selriria.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.library.xml.UserProfileParser;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is the main activity.  It contains the cascade of methods that
 * are used to launch apporder.
 */
public class Startup extends AppCompatActivity implements AlertCancelAccept.AlertCancelAcceptListener, AlertOk.AlertOkListener
{
	/** Tag used for logging */
	private static final String TAG = Startup.class.toString();

	/**
	 * These request codes come back in onRequestPermissionsResult and choose what happens after
	 * the user answers.
	 */
	private static final int PERMISSION_RESULT_START_UP = 1;
	private static final int PERMISSION_RESULT_READ_PHONE_STATE = 2;
	private static final int PERMISSION_RESULT_READ_PHONE_STATE_MY_ON_CREATE = 3;

	/** Filename of the file storing the startup data file name of the last logged in user */
	public static final String LOGGED_IN_FILE = "loggedIn.txt";
	/** Filename of the file storing the version number of the application */
	private static final String VERSION_FN = "version.txt";
	/** Extra passed to this class to indicate if the splash should be suppressed */
	public static final String NO_SPLASH = "NO_SPLASH";
	/** Extra passed to this class to indicate if the video should be suppressed */
	public static final String NO_VIDEO = "NO_VIDEO";
	/** Extra passed to this class to indiciate if the saved user should be ignored */
	public static final String IGNORE_SAVED_USER = "IGNORE_SAVED_USER";

	/** Dialog enum */
	protected static final int DIALOG_QUIT = 1;
	/**
	 * Dialog ids are passed to DialogUtility and handed back to onOkAlertOk or
	 * onAcceptAlertCancelAccept to tell the callbacks apart.
	 */
	private static final int DIALOG_PRIVACY_POLICY = 2;
	private static final int DIALOG_TERMS_CONDITIONS = 3;
	private static final int DIALOG_DONT_RUN = 4;
	private static final int DIALOG_NEW_VERSION = 5;
	private static final int DIALOG_STARTUP_MESSAGE = 6;
	private static final int DIALOG_NO_CONNECTIVITY = 7;
	private static final int DIALOG_NO_GCM_ID = 8;
	private static final int DIALOG_STARTUP_ALERT = 9;
	private static final int DIALOG_PERMISSIONS_REQUEST = 10;

	/** Bool for showing privacy policy */
	protected boolean showPrivacyPolicy = true;
	/** Bool for showing terms */
	protected boolean showTermsConditions = true;
	/** Bool for showing startup messages */
	protected boolean showStartUpMessage = true;
	/** Id of the user being logged in */
	protected String id = "-1";
	/** Generic alert dialog */
	protected AlertDialog alertDialog;
	/** Generic progress dialog */
	protected ProgressDialog progressDialog;
	/** Flag for if the application has been downloaded and configured */
	protected boolean configured = false;
	/** Flag for if the sync has been cancelled */
	protected boolean syncCancelled = false;
	/** Startup data */
	protected StartupData startupData;
	/** Sync data */
	protected SyncData syncData;

	/** Handler to post things to */
	protected final Handler mHandler = new Handler();

	/** Flag to note if a dialog is currently active */
	private boolean showingDialog = false;

	/**
	 * Request code used when permissions are requested again from the
	 * permissions dialog.
	 */
	private int permissionsRequestCode = 0;

	/**
	 * The progress dialog is shown only when the NO_VIDEO extra is true. Otherwise this returns
	 * early, leaving the screen to the video.
	 */
	protected final Runnable mShowSyncingDialog = new Runnable()
	{
		public void run()
		{
			if (!getIntent().getBooleanExtra(NO_VIDEO, false))
			{
				return;
			}
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(Startup.this, null, getString(R.string.sync_msg));
		}
	};

	protected final Runnable mShowSyncingDialogForce = new Runnable()
	{
		public void run()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}

			// This is skipped while another alert is up, so the syncing notice never covers a
			// policy, terms or error dialog.
			if (! showingDialog) DialogUtility.showAlertOk(Startup.this, "Syncing...", getString(R.string.sync_msg), DIALOG_STARTUP_ALERT, true);
		}
	};

	protected final Runnable mShowConfiguringDialog = new Runnable()
	{
		public void run()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			DialogUtility.showAlertOk(Startup.this, "Configuring...", getString(R.string.configure_msg), DIALOG_STARTUP_ALERT, true);
		}
	};

	protected final Runnable mHideConfiguringDialog = new Runnable()
	{
		public void run()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
	};

	protected final Runnable mShowConfiguringDialog2 = new Runnable()
	{
		public void run()
		{
			if (alertDialog != null)
			{
				alertDialog.dismiss();
			}
			DialogUtility.showAlertOk(Startup.this, "Configuring...", getString(R.string.configure_msg), DIALOG_STARTUP_ALERT, true);
		}
	};

	protected final Runnable mHideConfiguringDialog2 = new Runnable()
	{
		public void run()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
	};

	final Runnable mShowPrivacyPolicyDialog = new Runnable()
	{
		public void run()
		{
			// showingDialog stays true until the user answers, which keeps mShowSyncingDialogForce
			// from stacking on top of this dialog.
			showingDialog = true;
			DialogUtility.showAlertCancelAccept(Startup.this, "Privacy Policy", startupData.getPrivacyPolicy(), DIALOG_PRIVACY_POLICY);
		}
	};

	final Runnable mShowPermissionsExplanation = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			DialogUtility.showAlertOk(Startup.this, "Permissions Required", getString(R.string.startup_permissions_explanation), DIALOG_PERMISSIONS_REQUEST, false);
		}
	};

	final Runnable mShowPermissionsExplanationAlertCancelAccept = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			DialogUtility.showAlertCancelAccept(Startup.this, getString(R.string.startup_permissions_alert_cancel_accept_title), getString(R.string.startup_permissions_alert_cancel_accept_msg), getString(R.string.permissions_explanation_accept_open_settings), DIALOG_PERMISSIONS_REQUEST);
		}
	};

	final Runnable mShowTermsConditionDialog = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			DialogUtility.showAlertCancelAccept(Startup.this, "Terms and Conditions", startupData.getTermsConditions(), DIALOG_TERMS_CONDITIONS);
		}
	};

	final Runnable mShowStartupMsgDialog = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			DialogUtility.showAlertOk(Startup.this, "Alert", startupData.getAppStartupMessage(), DIALOG_STARTUP_MESSAGE, true);
		}
	};

	final Runnable mShowNewVersionDialog = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			String msg = syncData.getDontRun();
			String title  = "New Version";
			String accept = "Update";
			Log.d(TAG, "dontRunURL: "+syncData.getNewVersionURL());
			if ("true".equals(syncData.getNewVersion()))
			{
				title = "New Application";
				accept = "Download";
				msg = "A new application is replacing this one.  Please download it from the Play Store.";
			}

			DialogUtility.showAlertOk(Startup.this, title, msg, accept, DIALOG_NEW_VERSION, true);
		}
	};

	final Runnable mShowDontRunDialog = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			DialogUtility.showAlertOk(Startup.this, "Exiting Application", syncData.getDontRun(), DIALOG_DONT_RUN, true);
		}
	};

	/**
	 * Show and alert dialog for connectivity problems
	 */
	protected void showNoConnectivityDialog()
	{
		showingDialog = true;
		DialogUtility.showAlertCancelAccept(this, "No Connectivity", "Unable to communicate with the internet.", "Retry", DIALOG_NO_CONNECTIVITY);
	}

	/**
	 * Show GCM dialog for if there is no GCM id found for this device
	 */
	protected void showNoGCMIdDialog()
	{
		showingDialog = true;
		DialogUtility.showAlertOk(this, "No GCM Id", "Your device does not have a valid GCM Id.", DIALOG_NO_GCM_ID, false);
	}

	/**
	 * Get the version name of this application
	 * @return version name
	 */
	private String getVersionName()
	{
		String version = "";
		try
		{
			// Prefixing with "" always yields a String. The result is "" when the package info
			// cannot be read.
			version = ""+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			//just try
		}
		return version;
	}

	/**
	 * Get the version code of this application
	 * @return version code
	 */
	private String getVersionCode()
	{
		String version = "";
		try
		{
			version = ""+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			//just try
		}
		return version;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreate()");

		// Window features must be requested before any content is set, which is why this comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		try {
			// A failure to start Crashlytics is logged, and startup carries on without it.
			Fabric.with(this, new Crashlytics());
		} catch (Exception ex) {
			Log.e(TAG, "Crashlytics could not start!!!");
			ex.printStackTrace();
		}

		getSupportActionBar().hide();

		if (!getIntent().getBooleanExtra(NO_SPLASH, false))
		{
			Log.d(TAG, "Setting content view");
			setContentView(R.layout.splash);
		}

		if (!getIntent().getBooleanExtra(NO_VIDEO, false))
		{
			playVideo();
		}

		startAnimation();
	}

	/** 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The startup flow starts only after creation has finished, so the splash layout is
		// already in place.
		myOnCreateTask();
	}

	/**
	 * Checks the version and the phone state permission on a background thread,
	 * then either continues with myOnCreate() or requests the permissions.
	 */
	protected void myOnCreateTask()
	{
		Log.d(TAG, "myonCreate");
		// This runs on a worker thread because myOnCreate() makes blocking network calls (GCM
		// registration, startup and sync downloads). Any UI work it triggers has to be posted back
		// through mHandler or runOnUiThread.
		new Thread()
		{
			public void run()
			{
				String versionName = getVersionName();
				String fn = Utilities.createFile(Startup.this, VERSION_FN);
				String oldVersionName = Utilities.readFileOrNull(fn);

				Log.d(TAG, "Version Name: "+versionName);
				Log.d(TAG, "Version FN: "+fn);
				Log.d(TAG, "Old Version Name: "+oldVersionName);

				// This comparison only affects logging. Nothing else here depends on it.
				if (!versionName.equals(oldVersionName))
				{
					Log.i(TAG, "New version name!!!!");
				}
				else
				{
					Log.i(TAG, "Still on version "+versionName);
				}

				if (ContextCompat.checkSelfPermission(Startup.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				{
					Log.d(TAG, "We have permission, calling myOnCreate()");
					myOnCreate();
				}
				else
				{
					Log.d(TAG, "Requesting startup permissions");
					requestStartupPermissions();
				}

			}
		}.start();
	}

	/**
	 * Check for google play services
	 * RETURN true if available, or false if not and display dialogs
	 */
	private boolean checkGooglePlayServices()
	{
		final int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (googlePlayServicesCheck)
		{
			case ConnectionResult.SUCCESS:
				return true;

			case ConnectionResult.SERVICE_DISABLED:
			case ConnectionResult.SERVICE_INVALID:
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				// The check can run on a worker thread, so the error dialog is posted to the UI
				// thread. Closing it by either dismiss or cancel ends the activity.
				runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck, Startup.this, 0);
							dialog.setOnDismissListener(
								new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss (DialogInterface dialog)
									{
										Startup.this.finish();
									}
								}
							);
							dialog.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel (DialogInterface dialog)
									{
										Startup.this.finish();
									}
								}
							);
							dialog.show();
						}
					}
				);

		}

		// Result codes not listed above also return false, but show no dialog.
		return false;
	}

	/**
	 * Where the action starts
	 */
	protected void myOnCreate()
	{
		Log.d(TAG, "343 GCM ID: "+getGcmRegId());
		Log.d(TAG, "Checking for IGNORE_SAVED_USER: "+getIntent().getBooleanExtra(IGNORE_SAVED_USER, false));
		Log.d(TAG, "Id: "+id);

		// When this returns false, any error dialog it showed ends the activity.
		if(! checkGooglePlayServices()){
			return;
		}

		if(getIntent().getBooleanExtra(IGNORE_SAVED_USER, false) || !haveSavedUser())
		{
			Log.d(TAG, "No saved user; getting original ID");
			id = getOriginalId();
			Log.d(TAG, "Original ID: "+id);
			Log.d(TAG, "isCitizenApp: "+Utilities.isCitizenApp(this));

			// Only citizen apps create an unregistered user on the server when no id is saved.
			if(id == null && Utilities.isCitizenApp(this))
			{
				Log.d(TAG, "id is null and this is a citizen app; creating an un-registered user and getting the id...");

				String gcmRegId = getGcmRegId();
				// A missing GCM id blocks startup only when the require_push_notification string
				// is "true".
				if(gcmRegId == null && getString(R.string.require_push_notification).equals("true"))
				{
					showNoGCMIdDialog();
					updateGcmRegId();
					Log.d(TAG, "355 GCM ID: " + gcmRegId);
				}

				UserProfile user = new StartupDataParser().createUnRegisteredUser(this,gcmRegId);
				if(user == null  || user.getId() == null)
				{
					showNoConnectivityDialog();
					return;
				}

				id = user.getId();
				Parser.saveXml(this, user);
				Log.d(TAG, "UserProfile id: " + id);
				Log.d(TAG, "365 GCM ID: " + gcmRegId);
			}

			configure1(this);
		}
	}

	protected void updateGcmRegId()
	{
		UserProfileParser userParser = new UserProfileParser();
		UserProfile userProfile = userParser.getUserProfile(this);
		if(userProfile==null) userProfile = new UserProfile();

		// The GCM id is refreshed only when the stored app version code differs from the installed
		// one. For example, stored "41" with installed 42 re-registers and then stores "42", so
		// later launches of 42 skip this.
		if(!getVersionCode().equals(userProfile.getAppVersion()))
		{
			String gcmRegId = getGcmRegId();
			if(gcmRegId == null && getString(R.string.require_push_notification).equals("true"))
			{
				showNoConnectivityDialog();
				return;
			}
			userProfile.setGcmRegId(gcmRegId);
			// If the userid is null then it cannot be updated on server
			if(userProfile.getId() != null)
			{
				userParser.updateGcmId(this, userProfile);
			}
			userProfile.setAppVersion(getVersionCode());
			Parser.saveXml(this, userProfile);
		}
	}

	private String getOriginalId()
	{
		UserProfile userProfile = new UserProfileParser().getUserProfile(this);
		if (userProfile == null)
		{
			return null;
		}
		return userProfile.getId();
	}

	private String getGcmRegId()
	{
		// register for google cloud messaging
		String regId = null;
		try
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// register() blocks on the network, so this must not run on the main thread. It
			// returns null when registration throws IOException.
			regId = gcm.register(getString(R.string.google_project_id));
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error :" + e.getMessage());
		}
		return regId;
	}

	/**
	 * Is there a saved user record?
	 * 
	 * @return true if there is a saved user
	 */
	protected  boolean haveSavedUser()
	{
		getSavedStartupData(this);
		if (startupData != null && syncData == null)
		{
			Log.d(TAG, "startupdata not null, but syncdata is");
			Log.d(TAG, "startupData filename: "+startupData.fileName());
			Log.d(TAG, "startupData app name: "+startupData.getAppName());
			downloadSyncData();
		}
		if (startupData == null ||  syncData == null)
		{
			Log.d(TAG, "no saved login");
			return false;
		}

		int user = -1;
		try
		{
			user = Integer.parseInt(startupData.getUser());
		}
		catch (Exception e)
		{
			//not an integer
		}
		// The saved user must parse as a non-negative integer. The default "-1" and any text that
		// is not a number leave user at -1 and count as no saved user.
		if (user <= -1 || startupData.getUser() == null)
		{
			return false;
		}

		// A password stored as the literal text "null" counts as missing, the same as a real null.
		if (startupData.getPassword() == null || startupData.getPassword().equals("null"))
		{
			return false;
		}

		// Returning true stops the caller from configuring, and the posted dialog ends the
		// activity.
		if (dontRun())
		{
			return true;
		}
		Log.i(TAG, "Welcome back "+startupData.getUser());

		// The restart count only changes in memory here. It reaches disk whenever startupData is
		// next saved.
		startupData.setRestarts(startupData.getRestarts()+1);

		// An already configured app goes straight to proceedStep1. An app that is not configured
		// downloads its configuration first, with beenThere true.
		configured = new Downloader(this).configured(syncData);
		if (configured)
		{
			Log.i(TAG, "was configured");
			if (syncCancelled)
			{
				Log.d(TAG, "sync Cancelled");
				return true;
			}

			// See if we have permission to read the device phone state
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				Log.d(TAG, "We have permission, proceeding...");
				// A policy, terms or message dialog that is shown goes on through accepted() once
				// answered.
				if (!showStartUpMessages())
				{
					accepted();
				}
			}
			else
			{
				// We do not have permission to read the device phone state.
				// Prompt the user for permission.
				Log.d(TAG, "We need permission, requesting...");
				// On a grant, this request's result runs accepted(). On a denial, the same
				// permissions are requested again, unless the user chose not to be asked again.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, PERMISSION_RESULT_READ_PHONE_STATE);
			}
		}
		else
		{
			Log.i(TAG, "need configuring");
			configureTask(true);
		}
		return true;
	}

	/**
	 * Download the sync data from the server and save it in the syncData field
	 * and on disk.
	 */
	protected void downloadSyncData() {
		LatLng latLng = ((AppOrderApplication) getApplication()).getLatLng();
		String lat = null;
		String lng = null;
		if (latLng != null)
		{
			lat = Double.toString(latLng.latitude);
			lng = Double.toString(latLng.longitude);
		}

		syncData = new SyncDataParser().fromServer(this, id, lat, lng);
		Parser.saveXml(this, syncData);
	}

	/** Once the terms and conditions have been accepted, we can call proceedStep1()
	 * if we have already been configured, or download the app and syncData */
	private void accepted()
	{
		if (configured)
		{
			// proceedStep1 syncs over the network, and accepted() is called on the UI thread.
			new Thread()
			{
				public void run()
				{
					proceedStep1();
				}
			}.start();
		}
		else
		{
			configureTask2();
		}
	}

	/**
	 * Update the terms and conditions
	 */
	private void setTermsConditionsInSync(Context context)
	{
		UserSettings settings = getUserSettings(context);
		String startupVersion = startupData.getTermsConditionsVersion();
		// The sync version is preferred. The startup version is used only when no sync data has
		// been loaded.
		settings.setTermsConditionsVersion(syncData != null ? syncData.getTermsConditionsVersion() : startupVersion);
		Parser.saveXml(context, settings);
	}

	/**
	 * Update the privacy policy
	 */
	private void setPrivacyPolicyInSync(Context context)
	{
		UserSettings settings = getUserSettings(context);
		String startupVersion = startupData.getPrivacyPolicyVersion();
		settings.setPrivacyPolicyVersion(syncData != null ? syncData.getPrivacyPolicyVersion() : startupVersion);
		Parser.saveXml(context, settings);
	}

	private void downloadAudioTask()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String fn = String.format("%s-submit.mp3", getString(R.string.app_id));

				Log.d(TAG, "Getting new submit audio");
				String urlstr = String.format("%sr/audio/%s", getString(R.string.app_order_url), fn);
				Log.d(TAG, urlstr);
				try
				{
					URL url = new URL(urlstr);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(false);
					c.connect();

					FileOutputStream fos = new FileOutputStream(getFileStreamPath(fn));

					InputStream in = c.getInputStream();

					byte[] buffer = new byte[1024];
					int len1 = 0;
					while ((len1 = in.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len1);
					}
					fos.close();
					// The submit version is recorded only after the whole file has been written,
					// so a failed download is retried on a later launch.
					startupData.setLastSubmitVersion(syncData.getSubmitVersion());
					Parser.saveXml(Startup.this, startupData);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Configure is the first phase of configure, we have not accepted the terms
	 * so we download the app and sync data and display the terms, so that
	 * phase 2 can be called.
	 */
	protected void configure1(Activity context)
	{
		Log.d(TAG, "Calling configure1");
		LatLng latLng = ((AppOrderApplication) getApplication()).getLatLng();
		String lat = null;
		String lng = null;
		// Coordinates are sent only when both are non-zero. For example, (0.0, 0.0) or (12.5, 0.0)
		// is sent as no location at all.
		if (latLng != null && (Math.abs(latLng.latitude) > 0.0 && Math.abs(latLng.longitude) != 0.0))
		{
			lat = Double.toString(latLng.latitude);
			lng = Double.toString(latLng.longitude);
		}

		mHandler.post(mShowSyncingDialog);

		showPrivacyPolicy = true;
		showTermsConditions = true;

		startupData = new StartupDataParser().getUserStartupDataFromServer(context, id);
		Log.d(TAG, "startupData: "+startupData);
		// The server copy's user field is replaced with the local id, which may have just been
		// created as an unregistered user.
		if (startupData != null && id != null)
		{
			startupData.setUser(id);
		}

		syncData = new SyncDataParser().fromServer(context, id, lat, lng);
		if (startupData == null || syncData == null)
		{
			showNoConnectivityDialog();
			return;
		}
		//save this until we can get past downloading the app and accepting the terms
		saveUser();
		if (dontRun())
		{
			return;
		}
		// A dialog was posted, so configuring resumes from the dialog callbacks
		// (onAcceptAlertCancelAccept / onOkAlertOk), not here.
		if (showStartUpMessages())
		{
			return;
		}

		// If we didn't show any messages, then we're good to continue with the configuration.
		configureTask(false);
	}

	/**
	 * Save the startup and sync data
	 */
	protected void saveUser()
	{
		setUserNameAndPassword();
		Parser.saveXml(this, startupData);
		Parser.saveXml(this, syncData);
	}

	/**
	 * Download the configuration and proceed to step 1
	 * @param beenThere
	 */
	protected void configure2(boolean beenThere)
	{
		Downloader downloader = new Downloader(this);
		try
		{
			if (beenThere)
			{
				mHandler.post(mShowSyncingDialog);
			}
			else
			{
				mHandler.post(mShowConfiguringDialog);
			}
			// If the download throws, proceedStep1 is skipped and the user gets the retry dialog,
			// which restarts the flow from myOnCreateTask().
			downloader.configure(syncData);
			proceedStep1();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showNoConnectivityDialog();
		}
	}

	protected void configureTask(final boolean beenThere)
	{
		// configure2 posts its own dialog as well, picking the syncing or configuring dialog from
		// beenThere.
		mHandler.post(mShowConfiguringDialog);
		new Thread()
		{
			public void run()
			{
				configure2(beenThere);
			}
		}.start();
	}

	protected void configureTask2()
	{
		mHandler.post(mShowConfiguringDialog);
		configureTask(false);
	}

	/**
	 * Set the username and password in the startup data
	 */
	protected void setUserNameAndPassword()
	{
		UserProfileParser parser = new UserProfileParser();
		UserProfile user = parser.getUserProfile(this);
		startupData.setPassword(user.getPassWord());
	}

	/**
	 * Show privacy policy, terms and startup messages
	 * @return true if a dialog was shown
	 */
	protected boolean showStartUpMessages()
	{
		// Documents are shown one at a time, in this order: privacy policy, terms, then startup
		// message. Each accept or OK clears its flag and calls this again. Only when it returns
		// false does the flow go on to accepted().
		if (showPrivacyPolicy && startupData.getPrivacyPolicy() != null)
		{
			Log.i(TAG, "show privacy policy");
			mHandler.post(mShowPrivacyPolicyDialog);
			return true;
		}
		if (showTermsConditions && startupData.getTermsConditions() != null)
		{
			Log.i(TAG, "show terms and conditions");
			mHandler.post(mShowTermsConditionDialog);
			return true;
		}
		if (showStartUpMessage && startupData.getAppStartupMessage() != null)
		{
			mHandler.post(mShowStartupMsgDialog);
			Log.i(TAG, "show startup message");
			return true;
		}
		Log.i(TAG, "show no messages");
		return false;
	}

	/**
	 * Display don't run error message
	 * @return true if the application must not run
	 */
	protected boolean dontRun()
	{
		// An empty or blank dontRun message means the app may run. Otherwise the saved sync data
		// is deleted, so the next launch has to fetch it fresh, and the dialog that is posted ends
		// the activity.
		if (syncData.getDontRun() == null || syncData.getDontRun().trim().equals(""))
		{
			return false;
		}
		Parser.deleteXml(this, syncData);
		if (syncData.getNewVersion() != null && syncData.getNewVersion().equals("true"))
		{
			mHandler.post(mShowNewVersionDialog);
		}
		else
		{
			mHandler.post(mShowDontRunDialog);
		}
		return true;
	}

	/**
	 * We have sync data, sync the data then call step 2
	 */
	protected void proceedStep1()
	{
		Log.i(TAG, "proceedStep1()");
		AppOrderApplication app = (AppOrderApplication) getApplication();
		app.setStartupData(startupData);
		// This file holds the startup data file name. getSavedStartupData() reads it back to find
		// the last logged in user on the next launch.
		File file = new File(getFilesDir(), LOGGED_IN_FILE);
		Utilities.writeStringToFile(file, startupData.fileName());
		
		app.restoreBackgroundUpload();
				
		app.setReportType();

		//start location service
		Intent intent = new Intent(this, LocationService.class);
		startService(intent);

		Downloader downloader = new Downloader(this);
		// sync() is called here directly, so proceedStep1 must be called off the main thread, as
		// every caller in this class does.
		String msg = downloader.sync(app);

		Log.i(TAG, "sync msg: " + msg);
		startSyncService();
		updateGcmRegId();
		proceedStep2();	
	}

	/**
	 * Start the sync service
	 */
	protected void startSyncService()
	{
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);		
	}

	/**
	 * Start the home class
	 */
	protected void proceedStep2()
	{
		// The audio download runs on its own thread. Startup does not wait for it before moving
		// on.
		downloadAudioTask();

		AppOrderApplication application = (AppOrderApplication) getApplication();
		Log.d(TAG, "proceedStep2(): "+application.getWorkingReportType());
		if (application.getWorkingReportType() != null)
		{
			application.setReportType(application.getWorkingReportType().getReportType(this));
			application.getWorkingReportType().start();
			application.setReportTypeAndDetailWrappers(application.getReportType(), null);
		}

		if(Utilities.getHomeClass(this).equals(Home.class))
		{
			Log.d(TAG, "normal citizen");
			if (application.getWorkingReportType() != null)
			{
				application.getWorkingReportType().getCurrent().start(this);
			}
		}
		else
		{
			if(getResources().getString(R.string.hold_splash).equalsIgnoreCase("true"))
			{
				Log.i(TAG, "splash held checked true");

				try
				{
					// hold_splash_interval is in milliseconds, so "2000" holds the splash for two
					// seconds. A value that is not an integer means no wait.
					Thread.sleep(Integer.parseInt(getResources().getString(R.string.hold_splash_interval)));
				}
				catch (Exception e)
				{
					//interval may not be integer
				}
			}
			Log.d(TAG, "citizen with a home screen, gcm intent: "+getIntent().getStringExtra("GCM_INTENT"));
			// The original intent is copied so its extras reach the home screen. GCM_INTENT is
			// normalised to "true" whenever it is present.
			Intent intent = new Intent(getIntent());
			if (getIntent().getStringExtra("GCM_INTENT") != null)
			{
				intent.putExtra("GCM_INTENT", "true");
			}
			intent.setClass(this, Utilities.getHomeClass(this));
			// With CLEAR_TOP and SINGLE_TOP, an existing home instance is reused instead of a
			// second one being stacked.
			intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// finish() keeps Startup out of the back stack, whichever branch above ran.
		finish();
	}

	/**
	 * Recover the saved user from the disk
	 * 
	 * @param context
	 */
	protected void getSavedStartupData(Context context)
	{
		// These values are reset first, so any early return leaves both data objects null and both
		// documents marked for display.
		syncData = null;
		startupData = null;
		showPrivacyPolicy = true;
		showTermsConditions = true;
		File file = new File(context.getFilesDir(), LOGGED_IN_FILE);
		if (!file.exists())
		{
			return;
		}
		String fn;

		try
		{
			fn = Utilities.readFile(file.getPath());
		}
		catch (IOException e)
		{
			return;
		}
		Log.d(TAG, "getting startupdata");
		startupData = new StartupDataParser().getStartupDataFromDisk(context, fn);
		if (startupData == null)
		{
			return;
		}
		id = startupData.getUser();
		((AppOrderApplication) getApplication()).setStartupData(startupData);
		// The sync data file name comes from the user id, so it only matches startup data saved
		// for the same user.
		String filter = new SyncData(startupData.getUser()).fileName();
		syncData = new SyncDataParser().fromDisk(context, filter);
		if (syncData == null)
		{
			return;
		}
		UserSettings settings = getUserSettings(context);
		// The privacy policy or terms are shown again whenever the server's version string differs
		// from the one last accepted in the user's settings.
		showPrivacyPolicy = !syncData.getPrivacyPolicyVersion().equals(settings.getPrivacyPolicyVersion());
		showTermsConditions = !syncData.getTermsConditionsVersion().equals(settings.getTermsConditionsVersion());
		return;
	}

	/**
	 * Get the usersettings object from disk
	 * 
	 * @param context
	 * @return the saved settings, or new settings if none were saved
	 */
	private UserSettings getUserSettings(Context context) 
	{
		SettingsParser sp = new SettingsParser();
		UserSettings settings = sp.getSettings(context, startupData.getUser());
		// On first use, default settings are created and saved, so later comparisons always have a
		// settings file.
		if (settings == null)
		{
			settings = new UserSettings(startupData.getUser());
			Parser.saveXml(context, settings);
		}
		return settings;
	}

	/**
	 * Hook for playing a video; does nothing here
	 */
	protected void playVideo()
	{
	}

	/**
	 * Noop
	 */
	protected void startAnimation()
	{
	}

	/**
	 * Request show permissions dialog
	 */
	void showPermissionExplanation()
	{
		Log.d(TAG, "Calling showPermissionExplanation()");

		mHandler.post(mShowPermissionsExplanationAlertCancelAccept);
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onCancelAlertCancelAccept(int id)
	{
		if (Utilities.getHomeClass(this) != null)
		{
			Log.d(TAG, "Skipping Startup and launching Home");
			startActivity(new Intent("com.selriria.StartCitizenHome"));
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onAcceptAlertCancelAccept(int id)
	{
		showingDialog = false;
		switch(id)
		{
			case DIALOG_PRIVACY_POLICY:
				setPrivacyPolicyInSync(this);
				showPrivacyPolicy = false;
				if (!showStartUpMessages())
				{
					accepted();
				}
				break;
			case DIALOG_TERMS_CONDITIONS:
				setTermsConditionsInSync(this);
				showTermsConditions = false;
				if (!showStartUpMessages())
				{
					accepted();
				}
				break;
			case DIALOG_NO_CONNECTIVITY:
				// Retry runs the whole startup check again from the beginning.
				myOnCreateTask();
				break;
			case DIALOG_PERMISSIONS_REQUEST:
				Log.d(TAG, "Requesting startup permissions");
				openSettings(this);
				break;
		}
	}

	void openSettings(Activity activity)
	{
		if ( activity == null )
			return;

		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
		// The activity is recreated so the permission check runs again when the user returns from
		// Settings.
		recreate();
	}

	private void requestStartupPermissions()
	{
		Log.d(TAG, "Calling requestStartupPermissions");
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, PERMISSION_RESULT_START_UP);
	}

	@Override
	public void onOkAlertOk (int id)
	{
		showingDialog = false;
		switch(id)
		{
			case DIALOG_QUIT:
				finish();
				break;
			case DIALOG_DONT_RUN:
				finish();
				break;
			case DIALOG_NEW_VERSION:
				Intent browse = new Intent(Intent.ACTION_VIEW);
				String urlApp = getPackageName();
				// A new version URL longer than one character is used as given. Otherwise the Play
				// Store page for this package is opened.
				if (syncData.getNewVersionURL() != null && syncData.getNewVersionURL().length() > 1)
				{
					browse.setData(Uri.parse(syncData.getNewVersionURL()));
				}
				else
				{
					browse.setData(Uri.parse(String.format("market://details?id=%s", urlApp)));
				}

				startActivity(browse);
				finish();
				break;
			case DIALOG_STARTUP_ALERT:
				// NOOP
				break;
			case DIALOG_NO_GCM_ID:
				// NOOP
				break;
			case DIALOG_STARTUP_MESSAGE:
				showStartUpMessage = false;

				// The current alert is hidden before the next message is shown, or before the flow
				// continues.
				DialogUtility.hideAlertOk(this);
				if (!showStartUpMessages())
				{
					accepted();
				}
				break;
			case DIALOG_PERMISSIONS_REQUEST:
				DialogUtility.hideAlertOk(this);
				// Request startup permissions again
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, permissionsRequestCode);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.d(TAG, "PERMISSION REQUEST RESULT");
		switch (requestCode)
		{
			case PERMISSION_RESULT_START_UP:
				// Only the first requested permission, READ_PHONE_STATE, decides the outcome.
				// Recreating the activity re-runs onPostCreate, and with it the permission check
				// and the whole startup flow.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Log.d(TAG, "Granted, calling recreate();");

					recreate();
				}
				else
				{
					showPermissionExplanation();
				}
				break;

				case PERMISSION_RESULT_READ_PHONE_STATE_MY_ON_CREATE:
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
					{
						showPermissionExplanation();
					}
					else
					{
						Log.d(TAG, "Granted");

						recreate();
					}
					break;

				case PERMISSION_RESULT_READ_PHONE_STATE:
					Log.d(TAG, "PERMISSION_RESULT_READ_PHONE_STATE");
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Log.d(TAG, "Granted");
						// accepted() starts its own thread for the network work.
						accepted();
					}
					else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
					{
						Log.d(TAG, "Denied");
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, PERMISSION_RESULT_READ_PHONE_STATE);
					}
					else
					{
						// Denied for good: asking again would be denied at once, so the way to the
						// settings is offered instead.
						showPermissionExplanation();
					}
					break;
			}
	}
}
