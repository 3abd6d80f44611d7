/*
 * Tests how the app builds and refreshes its data: the database copied and migrated on first use,
 * server data imported when online, bundled files imported when offline or when the download
 * fails, and the home grid built from level-one categories. Each test starts from the fresh
 * database singleton AppTestBase sets up, and relaunch resets it again so that a later launch
 * reopens the files and preferences left behind instead of reusing objects in memory.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.TreeListViewActivity;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class DataRefreshTest extends AppTestBase {

	/**
	 * The preferences file named after the app, where the tests read the data versions and the
	 * contact fields that imports write.
	 */
	private static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/**
	 * Clearing the singletons first makes the next launch open the database again, as a new
	 * process would, while the files and preferences from the earlier launch stay.
	 */
	private BaseActivity relaunch() {
		resetSingletons();
		return AppStart.launch();
	}

	@Test
	public void firstStartCopiesAndMigratesDatabaseAndLaterStartKeepsIt() {
		// The first call to instance() creates the database; the test expects the file under the
		// app's databases folder and db_ver 3 in the default preferences.
		DataBaseManager.instance();
		assertTrue(new File(app().getApplicationInfo().dataDir, "databases/database").isFile());
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app()).getInt("db_ver", 0));
		assertTrue(rows("SELECT name FROM pragma_table_info(\'t_BCData_Tree\')").containsAll(
				Arrays.asList("Thumbnail", "LargeImage", "Language")));
		assertTrue(rows("SELECT name FROM pragma_table_info(\'t_PDF\')").containsAll(Arrays.asList("Thumbnail", "Language")));
		assertTrue(rows("SELECT name FROM pragma_table_info(\'t_Video_Temp\')").containsAll(Arrays.asList("Thumbnail", "LargeImage")));
		assertTrue(rows("SELECT name FROM pragma_table_info(\'t_Notification\')").contains("Language"));
		// The exact, name-ordered list also proves that no other table starting with t_WebLink was
		// made.
		assertEquals(Arrays.asList("t_WebLink", "t_WebLink_Temp"),
				rows("SELECT name FROM sqlite_master WHERE name LIKE 't_WebLink%' ORDER BY name"));

		// A row written before the reset must still be there after it, which shows that a later
		// start neither copies the database again nor makes t_WebLink twice.
		ContentValues row = new ContentValues();
		row.put("Name", "Kept");
		row.put("Language", "en");
		DataBaseManager.instance().insert("t_PDF", row);
		resetSingletons();
		assertEquals(Arrays.asList("en"), rows("SELECT Language FROM t_PDF WHERE Name='Kept'"));
		assertEquals(1, rows("SELECT name FROM sqlite_master WHERE name='t_WebLink'").size());
	}

	@Test
	public void onlineLoadImportsServedDataThenSkipsSameVersionAndOfflineKeepsIt() {
		AppStart.launch();
		assertEquals("1.1", prefs().getString("BCDataVersion", ""));
		assertEquals(1, rows("SELECT Name FROM t_PDF WHERE Name='Glue Safety Sheet'").size());
		assertEquals("support@example.com,sales@example.com,", prefs().getString("ContactUsToAddress_en", ""));
		assertEquals("Consulta sobre el catalogo", prefs().getString("ContactUsSubject_es", ""));

		// Local edits to the data and to a preference are the marks that show whether the second
		// launch imported again; with the server still at 1.1 both must survive.
		DataBaseManager.instance().sqlCommand("UPDATE t_BCData SET Name='Changed' WHERE Name='Adhesives'");
		prefs().edit().putString("ContactUsSubject_en", "Kept").commit();
		relaunch();
		assertEquals(1, rows("SELECT Name FROM t_BCData WHERE Name='Changed'").size());
		assertEquals("Kept", prefs().getString("ContactUsSubject_en", ""));

		// Offline, the version stays 1.1 and the bundled 1.0 data is not imported, so the home
		// grid shows the edited name.
		goOffline();
		BaseActivity base = relaunch();
		assertEquals("1.1", prefs().getString("BCDataVersion", ""));
		assertEquals(Arrays.asList("Changed", "Safety"),
				AppStart.texts(base.findViewById(R.id.llgridcontainer), R.id.tvvideogroupname));
		assertEquals("Kept", prefs().getString("ContactUsSubject_en", ""));
	}

	/**
	 * Only the bundled files are available here: version 1.0, contact version 1 with one address,
	 * and the served-only PDF absent.
	 */
	@Test
	public void offlineFirstLoadImportsBundledFiles() {
		goOffline();
		BaseActivity base = AppStart.launch();
		assertEquals("1.0", prefs().getString("BCDataVersion", ""));
		assertEquals("1", prefs().getString("ContactUsVersion", ""));
		assertEquals("support@example.com,", prefs().getString("ContactUsToAddress_en", ""));
		assertEquals(0, rows("SELECT Name FROM t_PDF WHERE Name='Glue Safety Sheet'").size());
		assertEquals(1, rows("SELECT Name FROM t_PDF WHERE Name='Glue Selection Guide'").size());
		assertEquals(Arrays.asList("Adhesives", "Safety"),
				AppStart.texts(base.findViewById(R.id.llgridcontainer), R.id.tvvideogroupname));
	}

	@Test
	public void ioErrorOnlineImportsBundledFiles() {
		// With the server stopped the download fails with an I/O error, and the app is expected to
		// fall back to the bundled files just as when offline.
		withServerDown(() -> AppStart.launch());
		assertEquals("1.0", prefs().getString("BCDataVersion", ""));
		assertEquals("1", prefs().getString("ContactUsVersion", ""));
	}

	@Test
	public void homeGridShowsEnabledLevelOneCategoriesOfLanguageInRowsOfFourAndOpensTree() {
		BaseActivity base = AppStart.launch();
		DataBaseManager db = DataBaseManager.instance();
		// Six categories: four enabled English ones, one disabled and one Spanish; only the four
		// enabled English ones join the two imported tiles, giving six.
		for (String[] c : new String[][] { { "C3", "en", "1" }, { "C4", "en", "1" }, { "C5", "en", "1" },
				{ "C6", "en", "1" }, { "Off", "en", "0" }, { "Otra", "es", "1" } }) {
			ContentValues v = new ContentValues();
			v.put("Level", 1);
			v.put("Name", c[0]);
			v.put("Language", c[1]);
			v.put("IsEnable", c[2]);
			v.put("Division", 3);
			v.put("CoverImage", "Safety Gear.png");
			db.insert("t_BCData", v);
		}
		ListView drawer = base.findViewById(R.id.left_drawer);
		// Drawer item 0 rebuilds the home screen, so the grid is filled again from the rows just
		// inserted.
		drawer.performItemClick(null, 0, 0);
		AppStart.waitFor(() -> AppStart.texts(base.findViewById(R.id.llgridcontainer), R.id.tvvideogroupname).size() == 6);

		// The grid container's first child holds one layout per row; six tiles in rows of four
		// give a row of 4 and a row of 2.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) base.findViewById(R.id.llgridcontainer)).getChildAt(0)).getChildAt(0);
		assertEquals(2, rows.getChildCount());
		assertEquals(4, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		assertEquals(2, ((ViewGroup) rows.getChildAt(1)).getChildCount());
		assertEquals(Arrays.asList("Adhesives", "Safety", "C3", "C4", "C5", "C6"),
				AppStart.texts(rows, R.id.tvvideogroupname));
		ImageView first = ((ViewGroup) rows.getChildAt(0)).getChildAt(0).findViewById(R.id.ivvideogroupimage);
		ImageView second = ((ViewGroup) rows.getChildAt(0)).getChildAt(1).findViewById(R.id.ivvideogroupimage);
		assertEquals(R.drawable.tapesandglue, shadowOf(first.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.safetygear, shadowOf(second.getDrawable()).getCreatedFromResId());

		// Tapping the first tile starts TreeListViewActivity for a result with request code 102,
		// passing the category's name and its database _id.
		first.performClick();
		ShadowActivity.IntentForResult started = shadowOf(base).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(102, started.requestCode);
		assertEquals(TreeListViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Adhesives", intent.getStringExtra("Name"));
		assertEquals(rows("SELECT _id FROM t_BCData WHERE Name='Adhesives' AND Language='en'").get(0),
				intent.getStringExtra("_id"));
		assertFalse(intent.getStringExtra("_id").isEmpty());
	}
}
