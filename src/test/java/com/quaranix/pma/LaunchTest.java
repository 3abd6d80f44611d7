/*
 * Checks app start-up under Robolectric. One test launches the home screen through AppStart and
 * inspects its category tiles, navigation drawer, analytics log and storage folders. The other
 * builds the splash activity from the package's launch intent and checks that it hands over to
 * BaseActivity and finishes.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.WelcomeActivity;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestBase {

	@Test
	public void launcherOpensHomeWithDrawerTilesAnalyticsAndFolders() {
		BaseActivity base = AppStart.launch();

		// Expects exactly these two category names, in this order, read from the tvvideogroupname
		// views inside the grid container.
		assertEquals(Arrays.asList("Adhesives", "Safety"),
				AppStart.texts(base.findViewById(R.id.llgridcontainer), R.id.tvvideogroupname));
		ListView drawer = base.findViewById(R.id.left_drawer);
		// The drawer has five entries; the settings tests click positions 0, 1 and 4 of this list.
		assertEquals(5, drawer.getAdapter().getCount());
		// Analytics are observed only through log output that ShadowLog captures under the
		// Webtrends tag.
		assertTrue(ShadowLog.getLogsForTag("Webtrends").stream()
				.anyMatch(l -> l.msg.startsWith("onActivityStart")));
		// Each content folder must exist under a directory named after the app in external
		// storage, so launching alone is expected to create them.
		File root = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name));
		for (int folder : new int[] { R.string.tag_folder_videos, R.string.tag_folder_pdf,
				R.string.tag_folder_temp, R.string.tag_folder_folder, R.string.tag_folder_faq }) {
			assertTrue(new File(root, app().getString(folder)).isDirectory());
		}
	}

	@Test
	public void splashFinishesWhenItOpensTheMainScreen() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				app().getPackageManager().getLaunchIntentForPackage("com.quaranix.pma")).setup().get();
		// Advances the main looper's clock by one second so that delayed work posted by the splash
		// screen runs; before that, no next activity would have been started.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(BaseActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
