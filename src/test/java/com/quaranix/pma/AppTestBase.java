package com.quaranix.pma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.TreeListViewActivity;

import com.quaranix.pma.stubs.AppStart;
import com.quaranix.pma.stubs.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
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

	/** Runs the step with the background tasks it starts held back, then runs them and lets them post their results. */
	protected static void withBackgroundTasksHeld(Runnable step) {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		step.run();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The names on the home screen's tiles, in screen order. */
	protected static List<String> tiles(Activity base) {
		return AppStart.texts(base.findViewById(R.id.llgridcontainer), R.id.tvvideogroupname);
	}

	/** Taps the image of the home tile with this name. */
	protected static void tapTile(Activity base, String name) {
		List<View> images = new ArrayList<View>();
		collect(base.findViewById(R.id.llgridcontainer), R.id.ivvideogroupimage, images);
		images.get(tiles(base).indexOf(name)).performClick();
	}

	/** Taps the home tile of a category and builds the tree screen from the intent the app started. */
	protected static TreeListViewActivity openTree(String category) {
		BaseActivity base = AppStart.launch();
		tapTile(base, category);
		return Robolectric.buildActivity(TreeListViewActivity.class,
				shadowOf(base).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The names of the tree screen's rows, in list order. */
	protected static List<String> names(TreeListViewActivity tree) {
		ListView list = tree.findViewById(R.id.lvtree);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("Name"));
		}
		return names;
	}

	/** The tree row with this name, as the list draws it. */
	protected static View row(TreeListViewActivity tree, String name) {
		ListView list = tree.findViewById(R.id.lvtree);
		return list.getAdapter().getView(names(tree).indexOf(name), null, list);
	}

	/** Taps the tree row with this name. */
	protected static void click(TreeListViewActivity tree, String name) {
		ListView list = tree.findViewById(R.id.lvtree);
		int position = names(tree).indexOf(name);
		list.performItemClick(row(tree, name), position, position);
	}

	private static void collect(View root, int id, List<View> found) {
		if (root.getId() == id) {
			found.add(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			collect(((ViewGroup) root).getChildAt(i), id, found);
		}
	}

	/** The rows a query gives, their columns joined by '|'. */
	protected static List<String> rows(String sql) {
		Cursor c = DataBaseManager.instance().select(sql);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) {
				row.append('|').append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	/** One of the app's folders on external storage. */
	protected static File folder(int name) {
		return new File(Environment.getExternalStorageDirectory(),
				app().getString(R.string.app_name) + "/" + app().getString(name));
	}
}
