package com.quaranix.pma;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.quaranix.pma.stubs.AppStart;
import com.quaranix.pma.stubs.ContentServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Common ground of the tests: the stand-in server on loopback with the media API routed to it, and
 * a fresh database singleton for each test's fresh app folders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static ContentServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = ContentServer.start(AppStart.PORT);
		}
		AppStart.routeMediaApi();
	}

	@Before
	public void resetSingletons() {
		ReflectionHelpers.setStaticField(DataBaseManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(DataBaseManager.class, "mDataBase", null);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the step with the stand-in server down, so that the app's downloads fail with an I/O error. */
	protected static void withServerDown(Runnable step) {
		server.stop();
		try {
			step.run();
		} finally {
			server = ContentServer.start(AppStart.PORT);
		}
	}

	protected static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
