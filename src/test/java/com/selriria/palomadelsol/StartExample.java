/*
 * Runs a single test loop until 90 seconds pass or 4 seconds go by with nothing new. Each turn
 * idles the main looper and handles at most one event, checked in this order: a new permission
 * request, a newly started activity, then a newly shown dialog. Handling an event resets the quiet
 * clock. launch builds and prints an activity, texts gathers the visible text of a view tree, and
 * print numbers each capture and writes its PNG. The seen set stops a request or dialog from being
 * handled twice.
 */
package com.selriria.palomadelsol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selriria.library.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start (README): plays the host for the app and nothing more. Launches the manifest's launcher
 * activity, lets the main looper and the app's threads run, answers the permission request as a user
 * granting it, follows each activity the app starts, and prints the title and texts of each screen and
 * dialog, with a PNG of it in target/screens/. With -Dstart.accept=true (the default) it presses the
 * button of the privacy policy, terms and startup message dialogs. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	/**
	 * Dialog titles whose positive button is pressed when accepting; each is matched against the
	 * first text found in the dialog.
	 */
	private static final List<String> ANSWERED = Arrays.asList("Privacy Policy", "Terms and Conditions", "Alert");

	private final Application app = RuntimeEnvironment.getApplication();
	private final File screens = new File("target/screens");
	/**
	 * Counts captures so that PNG names start with a two-digit sequence number.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		TestHost.server();
		boolean accept = Boolean.parseBoolean(System.getProperty("start.accept", "true"));
		screens.mkdirs();
		// Earlier PNGs are removed so the folder holds only this run's captures.
		for (File f : screens.listFiles()) {
			f.delete();
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> screen = launch(intent);
		Set<Object> seen = new HashSet<Object>();
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 90000;
		// Stops at whichever comes first: 90 seconds from the start, or 4 seconds without a
		// handled event.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 4000) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity activity = screen.get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			Dialog dialog = ShadowDialog.getLatestDialog();
			Intent next;
			// seen.add is false for a request already answered, so the last request is skipped on
			// later turns once it has been handled.
			if (request != null && seen.add(request)) {
				System.out.println("\n== permission request: " + Arrays.toString(request.requestedPermissions) + " -> granted");
				shadowOf(app).grantPermissions(request.requestedPermissions);
				// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
				// every permission is reported as granted.
				int[] granted = new int[request.requestedPermissions.length];
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
			} else if ((next = shadowOf(app).getNextStartedActivity()) != null) {
				ActivityInfo info = next.resolveActivityInfo(app.getPackageManager(), 0);
				// An intent that resolves to no activity, or to another package, is only logged.
				// The continue skips the quiet-clock reset.
				if (info == null || !info.packageName.equals(app.getPackageName())) {
					System.out.println("\n== started outside the app: " + next);
					continue;
				}
				screen = launch(next);
			} else if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
				// The first text of the dialog's view tree is taken as its title.
				List<String> texts = texts(dialog.getWindow().getDecorView(), new ArrayList<String>());
				String title = texts.isEmpty() ? "" : texts.get(0);
				print("dialog on " + activity.getClass().getSimpleName(), title, texts, dialog.getWindow().getDecorView());
				// The positive button is looked up only on AlertDialogs.
				if (accept && ANSWERED.contains(title) && dialog instanceof AlertDialog) {
					System.out.println("-> pressing " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			} else {
				// Nothing new happened: wait briefly so the app's threads can run. The continue
				// leaves the quiet clock running.
				Thread.sleep(50);
				continue;
			}
			quietSince = System.currentTimeMillis();
		}
		// A final idle so that pending main-looper work is done before the last screen is printed.
		shadowOf(Looper.getMainLooper()).idle();
		print("last screen " + screen.get().getClass().getSimpleName(), String.valueOf(screen.get().getTitle()), texts(screen.get().getWindow().getDecorView(),
				new ArrayList<String>()), screen.get().getWindow().getDecorView());
	}

	private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		// The class comes from resolving the intent through the package manager, so the intent
		// must resolve. setup takes the activity through create, start and resume and makes it
		// visible.
		Class<? extends Activity> c = Class.forName(intent.resolveActivityInfo(app.getPackageManager(), 0).name)
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Activity a = controller.get();
		print("activity " + c.getSimpleName(), String.valueOf(a.getTitle()), texts(a.getWindow().getDecorView(),
				new ArrayList<String>()), a.getWindow().getDecorView());
		return controller;
	}

	private static List<String> texts(View v, List<String> out) {
		// A hidden view and everything under it are skipped.
		if (!v.isShown()) {
			return out;
		}
		// Any TextView with text, buttons included, is taken as it stands; an empty one adds
		// nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof WebView) {
			// A WebView is reported by the URL it last loaded, not by its content.
			out.add("[web page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private void print(String what, String title, List<String> texts, View view) throws Exception {
		// Each run of characters other than letters and digits becomes one underscore. For
		// example, capture 3 with what "activity Home" and title "Home" is named
		// 03-activity_Home_Home.png.
		String name = String.format("%02d-%s.png", ++shots, (what + " " + title).replaceAll("[^A-Za-z0-9]+", "_"));
		System.out.println("\n== " + what + ": " + title + "  (" + name + ")");
		for (String t : texts) {
			System.out.println("   | " + t.replace("\n", "\n   | "));
		}
		// A view not yet laid out is measured at exactly 1080 wide and at most 1920 high, so that
		// the bitmap gets a size.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// PNG is lossless, so the quality of 100 passed to compress makes no difference to the
		// file.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
