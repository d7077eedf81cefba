package com.selriria.library.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.Register2;
import com.selriria.library.activity.ReportList;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Downloader;
import com.selriria.library.xml.UserProfileParser;

/**
 * The System tab: the app's version, the signed-in user, a button that syncs the
 * configuration and records with the server, and buttons that open the app's report list and
 * registering.
 */
public class SystemFragment extends Fragment {
	private static final String TAG = SystemFragment.class.toString();

	public SystemFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.system_fragment, container, false);
		final FragmentActivity activity = getActivity();
		final AppOrderApplication app = (AppOrderApplication) activity.getApplication();

		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		((TextView) view.findViewById(R.id.system_version)).setText(getString(R.string.system_version, version));
		((TextView) view.findViewById(R.id.system_user)).setText(getString(R.string.system_user, userText(app)));

		final Button sync = (Button) view.findViewById(R.id.system_sync);
		final TextView message = (TextView) view.findViewById(R.id.system_sync_message);
		sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sync.setEnabled(false);
				message.setText(R.string.system_syncing);
				// sync() blocks on the network, so it runs off the UI thread.
				new Thread() {
					public void run() {
						final String msg = new Downloader(activity).sync(app);
						Log.i(TAG, "sync msg: " + msg);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								message.setText(msg);
								sync.setEnabled(true);
							}
						});
					}
				}.start();
			}
		});
		view.findViewById(R.id.system_reports).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, ReportList.class));
			}
		});
		view.findViewById(R.id.system_register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, Register2.class));
			}
		});
		return view;
	}

	/**
	 * The user's real name and e-mail from the profile when registered, else the startup data's
	 * real name, else the user id.
	 */
	private String userText(AppOrderApplication app) {
		StartupData startupData = app.getStartupData();
		UserProfile profile = new UserProfileParser().getUserProfile(getActivity());
		String name = profile.getName();
		// No startup data when Home opens after the privacy policy was declined: the profile's id.
		if ((name == null || name.trim().equals("")) && startupData != null) {
			name = startupData.getUserRealName();
		}
		if (name == null || name.trim().equals("")) {
			name = startupData != null ? startupData.getUser() : profile.getId();
		}
		if (profile.getEmail() != null && !profile.getEmail().trim().equals("")) {
			name = name + " (" + profile.getEmail() + ")";
		}
		return name;
	}
}
