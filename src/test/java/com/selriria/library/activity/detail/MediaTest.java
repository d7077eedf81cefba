/*
 * Drives a new report's photo, voice-note and video details through the app's own screens under
 * Robolectric, each test starting from a freshly opened form. Setup boots Startup without splash
 * or video, waits for Home and starts a new report. child() then does the activity manager's part,
 * building each screen the app launches while pausing the form. back() tears a screen down and
 * hands its result to the form before resuming it. Tests find rows by label through the view tree,
 * submit through the app's upload path, and check the outcome both in the parsed server report and
 * in the ViewReport screen.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.TestHost;
import com.selriria.library.activity.Startup;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.AudioRecorder;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.UploadReport;
import com.selriria.library.xml.ReportParser;
import com.selriria.palomadelsol.activity.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** Photos, audio and video details of a new report, from the form's row to the submitted report's review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
	/**
	 * The application under test; setup casts it so the tests can reach its upload queue,
	 * uuid-to-id map and working report type.
	 */
	private AppOrderApplication app;
	/**
	 * The open report form, which every helper reads rows from; it stays null until setup reaches
	 * it, so child() skips pausing it while Home is being opened.
	 */
	private ActivityController<ReportEdit> form;

	@Before
	public void openNewReport() throws Exception {
		TestHost.server();
		app = (AppOrderApplication) RuntimeEnvironment.getApplication();
		// Granting these up front keeps the camera, recorder and location paths from stopping at a
		// permission prompt.
		shadowOf(app).grantPermissions(permission.CAMERA, permission.RECORD_AUDIO, permission.READ_PHONE_STATE,
				permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		// setup() runs create, start and resume; skipping splash and video lets Startup go
		// straight on to Home.
		Robolectric.buildActivity(Startup.class, new Intent(app, Startup.class).putExtra(Startup.NO_SPLASH, true).putExtra(Startup.NO_VIDEO, true)).setup();
		AppCompatActivity home = child(Home.class).get();
		// This only launches the form; child() then picks up the started intent and builds it.
		new FieldOfficerCore(home).startNewReport(home);
		form = child(ReportEdit.class);
	}

	/** Waits until the app starts that screen (accepting startup documents meanwhile), then runs it over the form. */
	private <T extends Activity> ActivityController<T> child(Class<T> cls) throws Exception {
		// A one-element array, because the lambda cannot assign a local; it keeps the matching
		// intent once found, even if later rounds see other launches.
		Intent[] next = {null};
		TestHost.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Any alert the app shows on the way, such as a startup document, is accepted with its
			// positive button so the launch can go on.
			if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
			return next[0] != null;
		});
		// The form is paused before the child is built, so it is not resumed while another screen
		// is on top.
		if (form != null) form.pause();
		// The child is built from the very intent the app started, so its extras are the ones the
		// app put there.
		return Robolectric.buildActivity(cls, next[0]).setup();
	}

	/** The screen ends (back, unless it finished itself); the form gets its result and resumes. */
	private void back(ActivityController<?> screen) {
		// A screen that already called finish() keeps its own result; only a screen still open
		// gets the back press, which sets its back result.
		if (!screen.get().isFinishing()) screen.get().onBackPressed();
		screen.pause().stop().destroy();
		// The result goes to the form before it resumes, as on a device. It is keyed by the
		// child's launch intent, which is what the form started it for result with.
		shadowOf(form.get()).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		form.resume();
	}

	/** The row (detail_edit_row) of the named detail. */
	private static View row(View v, String name) {
		// A name label's great-grandparent is the whole row. The search is depth first and returns
		// the first label whose text matches, or null if none does.
		if (v.getId() == R.id.name && name.equals(((TextView) v).getText().toString())) return (View) v.getParent().getParent().getParent();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	private View row(String name) {
		return row(form.get().findViewById(R.id.listDetail), name);
	}

	private static String value(View row) {
		return ((TextView) row.findViewById(R.id.value)).getText().toString();
	}

	/** Sends the form as its Submit does; the submitted report's id. */
	private String submit() throws Exception {
		// Built from the form's current state, the upload carries a uuid; the app maps that uuid
		// to the server's report id once the upload lands.
		UploadReport upload = new UploadReport(form.get(), app);
		app.upload(form.get(), upload);
		// Polls until the map holds an id for this upload's uuid, so callers never get null.
		TestHost.await(() -> app.getUuidToId().get(upload.getUuid()) != null);
		return app.getUuidToId().get(upload.getUuid());
	}

	/** The submitted report's review, as ViewReport shows it. */
	private ViewReport view(String id) throws Exception {
		// The review loads its content after it starts, so the view is returned only once the
		// content group has children.
		ViewReport.view(form.get(), id, null, false);
		ViewReport view = child(ViewReport.class).get();
		TestHost.await(() -> ((ViewGroup) view.findViewById(R.id.view_report_content)).getChildCount() > 0);
		return view;
	}

	/** Opens the camera from a photo row button or thumbnail; the device makes its preview surface. */
	private ActivityController<CameraPreview> camera(View button) throws Exception {
		button.performClick();
		ActivityController<CameraPreview> camera = child(CameraPreview.class);
		Preview preview = preview(camera.get());
		// These callbacks are called by hand with a 480 by 800 surface, so the preview's camera is
		// opened and sized before any button is pressed.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 480, 800);
		return camera;
	}

	private static Preview preview(CameraPreview camera) {
		// The preview is the first child of the activity's content frame.
		return (Preview) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void photosAreTakenRetakenAndSent() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		// Orientation 90 on camera 0 is what the first photo records and the sent report carries
		// back as "90".
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Photos photos = (Photos) app.getWorkingReportType().getDetails().findDetailTypeByType("photo");
		for (int n = 1; n <= 2; n++) {
			ActivityController<CameraPreview> shot = camera(row("Photos").findViewById(R.id.button));
			CameraPreview camera = shot.get();
			Camera.Parameters parameters = preview(camera).mCamera.getParameters();
			// The asserts below show zoom moving in steps of 5, clamped at this maximum: seven
			// presses would reach 35, yet zoom stays at 30, and one zoom-out gives 25.
			parameters.set("max-zoom", 30);
			camera.findViewById(R.id.flash_button).performClick();
			// One press of the flash button must leave the flash off.
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
			ViewGroup zoom = (ViewGroup) camera.findViewById(R.id.zoom_controls);
			for (int i = 0; i < 7; i++) zoom.getChildAt(1).performClick();
			assertEquals(30, parameters.getZoom());
			zoom.getChildAt(0).performClick();
			assertEquals(25, parameters.getZoom());
			camera.findViewById(R.id.camera_button).performClick();
			TestHost.await(camera::isFinishing);
			back(shot);
			Thread.sleep(2);
		}
		View row = row("Photos");
		assertEquals("2 photos", value(row));
		// The images list is in the order taken: index 0 is the first photo and index 1 the
		// second.
		String older = photos.getImages().get(0), newer = photos.getImages().get(1);
		assertEquals(Integer.valueOf(90), photos.getPhotoOrientations().get(0));

		// The second thumbnail is the older photo: a retake replaces it and deletes its file.
		ViewGroup thumbnails = (ViewGroup) ((ViewGroup) row.findViewById(R.id.left)).getChildAt(2);
		// Thumbnail 0 must show a decoded picture.
		assertNotNull(((ImageView) thumbnails.getChildAt(0)).getDrawable());
		// Clicking a thumbnail opens the camera again, in retake mode for that photo rather than
		// adding a third.
		ActivityController<CameraPreview> retake = camera(thumbnails.getChildAt(1));
		retake.get().findViewById(R.id.camera_button).performClick();
		TestHost.await(retake.get()::isFinishing);
		back(retake);
		// The replaced photo's file is gone, the new one takes its place at index 0, and the other
		// photo is untouched.
		assertFalse(app.getFileStreamPath(older).exists());
		assertTrue(app.getFileStreamPath(photos.getImages().get(0)).exists());
		assertEquals(newer, photos.getImages().get(1));

		String id = submit();
		Report sent = new ReportParser().getReportFromServer(app, id);
		assertEquals(2, sent.getPhotos().size());
		// The sent report keeps both photos and their orientation.
		assertEquals("90", sent.getPhotos().get(1).getOrientation());
		assertEquals("2 photos", value(row(view(id).findViewById(R.id.view_report_content), "Photos")));
	}

	@Test
	public void audioIsRecordedPlayedDeletedSentAndPlayedFromTheServer() throws Exception {
		// Every clip reports a 1000 ms duration and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] played = {null};
		// Only players created off the main thread are kept. The recorder screen's own players set
		// this back to null, so a non-null value can only come from the review's background
		// playback.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = Looper.getMainLooper().isCurrentThread() ? null : player);
		AudioRecorder audio = (AudioRecorder) app.getWorkingReportType().getDetails().findDetailTypeByType("audio");
		row("Voice note").findViewById(R.id.right).performClick();
		ActivityController<DetailAudioRecorder> screen = child(DetailAudioRecorder.class);
		DetailAudioRecorder recorder = screen.get();
		TextView time = (TextView) recorder.findViewById(R.id.record_time);
		// The record progress bar's maximum is fixed by the screen.
		assertEquals(1500, ((ProgressBar) recorder.findViewById(R.id.audio_record_progress)).getMax());
		byte[] sound = "#!AMR\n sound".getBytes();
		String recorded = null;
		// Two takes: the first is recorded, played, paused and deleted; the second is kept and is
		// what the form and the review must show.
		for (int take = 0; take < 2; take++) {
			recorder.findViewById(R.id.audio_record).performClick();
			Files.write(new File(app.getFilesDir(), audio.getAudioFile()).toPath(), sound); // the microphone's part
			// The counter text changes once at least one second has been counted, so the stop
			// press below never catches a zero-length take.
			TestHost.await(() -> time.getText().toString().matches("[1-9]\\d* of 30 seconds"));
			recorder.findViewById(R.id.audio_record).performClick();
			recorded = audio.getSeconds() + " of 30 seconds"; // a busy machine may count past 1
			assertTrue(audio.getSeconds() >= 1);
			if (take == 0) {
				recorder.findViewById(R.id.audio_play).performClick();
				// Play starts the recorder's player, and the second press stops it before delete.
				assertTrue(recorder.player.isPlaying());
				recorder.findViewById(R.id.audio_play).performClick();
				File file = new File(app.getFilesDir(), audio.getAudioFile());
				// Delete removes the file and disables play until a new take exists.
				recorder.findViewById(R.id.audio_delete).performClick();
				assertFalse(file.exists());
				assertFalse(recorder.findViewById(R.id.audio_play).isEnabled());
			}
		}
		back(screen);
		assertEquals(recorded, value(row("Voice note")));

		ViewReport view = view(submit());
		View review = row(view.findViewById(R.id.view_report_content), "Voice note");
		assertEquals(recorded, value(review));
		review.findViewById(R.id.button).performClick();
		// The clip is fetched and played off the UI thread.
		TestHost.await(() -> played[0] != null && played[0].isPlaying());
		// The review downloads the clip into the cache file "mediafile"; its bytes must equal
		// those written for the take.
		assertArrayEquals(sound, Files.readAllBytes(new File(app.getCacheDir(), "mediafile").toPath()));
	}

	@Test
	public void videoIsPickedDescribedAndReviewedWithItsThumbnail() throws Exception {
		YouTubeVideo video = (YouTubeVideo) app.getWorkingReportType().getDetails().findDetailTypeByType("youTubeVideo");
		row("Video").findViewById(R.id.right).performClick();
		ActivityController<DetailYouTubeVideo> screen = child(DetailYouTubeVideo.class);
		screen.get().findViewById(R.id.pickVideo).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		String path = app.getFilesDir() + "/swing.mp4";
		// The picker's result is delivered straight to the video screen, as a file URI under the
		// app's files directory.
		shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		String title = "Broken swing by the east gate of Paloma Park"; // a long title still leaves the row's label its room
		((EditText) screen.get().findViewById(R.id.title)).setText(title);
		back(screen);
		// The detail stores its value as "###", title, "###", description, and the row shows title
		// and description on two lines; the description reads "none" here.
		assertEquals("###" + title + "###none", video.getValue());
		assertEquals(title + "\nnone", value(row("Video")));

		// The retriever is given this path's width, height and 2000 ms duration, and a frame at 1
		// s; the retriever's frame times are in microseconds.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addFrame(path, 1000000L, frame);
		// The form's own review of the detail must build a thumbnail from that frame.
		View review = video.getReview(form.get()).get(0);
		assertNotNull(((ImageView) review.findViewById(R.id.thumbnail)).getDrawable());
		assertEquals(title, ((TextView) review.findViewById(R.id.title)).getText().toString());

		review = row(view(submit()).findViewById(R.id.view_report_content), "Video");
		assertEquals(title, ((TextView) review.findViewById(R.id.title)).getText().toString());
		assertEquals("none", ((TextView) review.findViewById(R.id.description)).getText().toString());
		// A positive width means the long title did not squeeze the row's name label out.
		assertTrue(review.findViewById(R.id.name).getWidth() > 0);
	}

	/** A clip the server does not have: the loading dialog closes and the user is told. */
	@Test
	public void audioThatFailsToDownloadIsReported() throws Exception {
		// A detail of type 1023 whose clip name "none" does not exist on the server, so fetching
		// it must fail.
		com.selriria.library.domain.Detail clip = new com.selriria.library.domain.Detail();
		clip.setDetailType("1023");
		clip.setAudioClip("none");
		Report report = new Report();
		report.getDetails().add(clip);
		// The audio detail type's wrapper is built over this report alone, read-only, and its
		// first review view gives the play button.
		View play = com.selriria.library.detail.detail.DetailTypeWrapper.factory(app.getWorkingReportType().getDetails()
				.findDetailTypeByType("audio").getDetailType(), false, report).getReview(form.get()).get(0).findViewById(R.id.button);
		play.performClick();
		// A download in progress shows a loading dialog; the test waits for it to close before
		// checking the toast.
		TestHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Unable to play audio file.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = NoSmoothZoom.class)
	public void zoomWithoutSmoothZoomGoesBackToNone() throws Exception {
		// A camera info with default fields, enough for the preview to open camera 0.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraPreview camera = camera(row("Photos").findViewById(R.id.button)).get();
		Camera.Parameters parameters = preview(camera).mCamera.getParameters();
		// With a maximum of 10, one zoom-in reaches 5 and one zoom-out returns to 0, although
		// startSmoothZoom throws.
		parameters.set("max-zoom", 10);
		ViewGroup zoom = (ViewGroup) camera.findViewById(R.id.zoom_controls);
		zoom.getChildAt(1).performClick();
		assertEquals(5, parameters.getZoom());
		zoom.getChildAt(0).performClick();
		assertEquals(0, parameters.getZoom());
	}

	/** A camera without smooth zoom, whose startSmoothZoom fails as a device's does. */
	@org.robolectric.annotation.Implements(Camera.class)
	public static class NoSmoothZoom extends ShadowCamera {
		@org.robolectric.annotation.Implementation
		protected void startSmoothZoom(int value) {
			// Throws only while the camera's parameters report no smooth-zoom support.
			if (!getParameters().isSmoothZoomSupported()) throw new RuntimeException("start smooth zoom failed");
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = BusyMicrophone.class)
	public void aBusyMicrophoneLeavesTheRecorderReady() throws Exception {
		row("Voice note").findViewById(R.id.right).performClick();
		DetailAudioRecorder recorder = child(DetailAudioRecorder.class).get();
		recorder.findViewById(R.id.audio_record).performClick();
		// After the failed start the recorder must not count itself as recording.
		assertFalse(recorder.recording);
	}

	/** A microphone in use by another app: the recorder's start fails as on a device. */
	@org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
	public static class BusyMicrophone extends org.robolectric.shadows.ShadowMediaRecorder {
		@org.robolectric.annotation.Implementation
		protected void start() {
			// Every start throws, whatever the recorder was set up with.
			throw new RuntimeException("start failed.");
		}
	}
}
