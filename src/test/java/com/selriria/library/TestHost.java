package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Downloader;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import standin.server.ReportServer;

/**
 * What the tests need of the host: the reporting server stand-in on localhost:8080 (one per JVM,
 * with a fresh state folder), and a wait that lets the main looper and the app's background threads run.
 * Robolectric's sandboxes each have their own statics, so the running server is known JVM-wide through
 * the system properties; a sandbox that did not start it stops it and starts its own on the same state.
 */
public class TestHost {

	private static final String STOP = "testhost.stop", STATE = "testhost.state", SETTINGS = "testhost.settings";
	private static final Path DATA = Paths.get("stubs/server/data");

	private static ReportServer server;
	private static Runnable stop;

	/** The server with the shipped app settings. */
	public static ReportServer server() throws Exception {
		return server(new String[0]);
	}

	/** The server with these app settings ("key=value", e.g. "dontRun=Closed") over the shipped ones. */
	public static synchronized ReportServer server(String... settings) throws Exception {
		Properties jvm = System.getProperties();
		String wanted = String.join("\n", settings);
		if (server != null && jvm.get(STOP) == stop && wanted.equals(jvm.get(SETTINGS))) {
			return server;
		}
		stop();
		Path data = DATA;
		if (settings.length > 0) {
			data = Files.createTempDirectory(Paths.get("target"), "server-data-");
			try (Stream<Path> files = Files.walk(DATA)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Files.copy(p, data.resolve(DATA.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// later keys win when the properties are read
			Files.write(data.resolve("app.properties"), ("\n" + wanted + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		}
		if (jvm.getProperty(STATE) == null) {
			jvm.setProperty(STATE, "target/server-state-" + System.nanoTime());
		}
		server = ReportServer.start(8080, data.toFile(), new File(jvm.getProperty(STATE)));
		stop = server::stop;
		jvm.put(STOP, stop);
		jvm.setProperty(SETTINGS, wanted);
		return server;
	}

	/** Stops the running server: the app finds nothing on localhost:8080 until server() is called. */
	public static synchronized void stop() {
		Object running = System.getProperties().remove(STOP);
		if (running != null) {
			((Runnable) running).run();
		}
	}

	/**
	 * A new unregistered user, signed in as Startup does once the policies are accepted: the profile
	 * and startup data kept, the configuration downloaded, the records synced, the app's report type set.
	 */
	public static UserProfile signIn(AppOrderApplication app) throws Exception {
		server();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		StartupDataParser parser = new StartupDataParser();
		UserProfile user = parser.createUnRegisteredUser(app, "gcm");
		Parser.saveXml(app, user);
		StartupData startupData = parser.getUserStartupDataFromServer(app, user.getId());
		startupData.setUser(user.getId());
		startupData.setPassword(user.getPassWord());
		app.setStartupData(startupData);
		new Downloader(app).configure(new SyncDataParser().fromServer(app, user.getId()));
		new Downloader(app).sync(app);
		app.setReportType();
		return user;
	}

	/** The request lines the server printed while job ran (passwords show there as "pwd=***"). */
	public static String requests(Callable<?> job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			job.call();
		} finally {
			System.setOut(out);
		}
		out.print(log.toString("UTF-8"));
		return log.toString("UTF-8");
	}

	/** Runs the main looper until the condition holds; fails after 15 seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
