package com.selriria.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import standin.server.ReportServer;

/**
 * What the tests need of the host: the reporting server stand-in on localhost:8080 (started once per JVM,
 * with a fresh state folder), and a wait that lets the main looper and the app's background threads run.
 */
public class TestHost {

	private static ReportServer server;

	public static synchronized ReportServer server() throws Exception {
		// Robolectric loads this class once per sandbox (one per graphics mode, SDK...): the
		// system property keeps it to one server per JVM; later sandboxes get null.
		if (server == null && System.getProperty("standin.server.state") == null) {
			File state = new File("target/server-state-" + System.nanoTime());
			server = ReportServer.start(8080, new File("stubs/server/data"), state);
			System.setProperty("standin.server.state", state.getPath());
		}
		return server;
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
