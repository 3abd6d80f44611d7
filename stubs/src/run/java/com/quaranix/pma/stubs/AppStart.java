package com.quaranix.pma.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quaranix.pma.R;
import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on this machine. Robolectric stands for the device: the launcher intent opens
 * WelcomeActivity, the splash hands over to BaseActivity, the first-load refresh runs against the
 * stand-in content server on loopback, and the home screen is printed. Run through README's start
 * command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static final int PORT = 8765;

	public static void main(String[] args) {
		ContentServer server = ContentServer.start(PORT);
		routeMediaApi();
		Result result = JUnitCore.runClasses(AppStart.class);
		server.stop();
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Points the JVM's proxy setting at the stand-in server, so the media API's address reaches it. */
	public static void routeMediaApi() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
	}

	/**
	 * Starts the app as the launcher does and returns BaseActivity once the splash has handed over
	 * and the first-load refresh has drawn the home grid.
	 */
	public static BaseActivity launch() {
		return launchController().get();
	}

	/** The same start, giving the controller that drives BaseActivity's life cycle. */
	public static ActivityController<BaseActivity> launchController() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quaranix.pma");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// Robolectric keeps each start on two lists; this clears both, so the next start read is the app's next.
		shadowOf(welcome).clearNextStartedActivities();
		ActivityController<BaseActivity> base = Robolectric.buildActivity(BaseActivity.class, next).setup();
		ViewGroup grid = base.get().findViewById(R.id.llgridcontainer);
		waitFor(() -> grid.getChildCount() > 0);
		return base;
	}

	/** Runs the main looper, letting background tasks post their results, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the TextViews with this id below the view, in screen order. */
	public static List<String> texts(View root, int id) {
		List<String> found = new ArrayList<String>();
		if (root.getId() == id && root instanceof TextView) {
			found.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}

	@Test
	public void start() {
		Activity base = launch();
		System.out.println("Title:  " + ((TextView) base.getActionBar().getCustomView()
				.findViewById(R.id.actionbar_title)).getText());
		ListView drawer = base.findViewById(R.id.left_drawer);
		List<Object> pages = new ArrayList<Object>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			pages.add(drawer.getAdapter().getItem(i));
		}
		System.out.println("Drawer: " + pages);
		System.out.println("Tiles:  " + texts(base.findViewById(R.id.llgridcontainer), R.id.tvvideogroupname));
	}
}
