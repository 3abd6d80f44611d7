/*
 * Covers the search box on the home and tree screens. Results replace the category grid, result
 * tiles open the tree or media screen with the expected extras, and submitting an empty box brings
 * the categories back. A search typed inside a tree is returned to home as an activity result. The
 * search box is reached through the shadow's options menu, and started activities are captured
 * from the shadow's queue rather than launched.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.SearchView;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.MediaViewActivity;
import com.quaranix.pma.activity.TreeListViewActivity;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SearchTest extends AppTestBase {

	private static SearchView searchView(Activity activity) {
		// The SearchView is the action view of the action_search menu item, so it exists only
		// after the options menu has been created.
		return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
	}

	private static void waitForTile(Activity base, String name) {
		AppStart.waitFor(() -> tiles(base).contains(name));
	}

	/** The last activity started for a result, once it is one of this class. */
	private static IntentForResult nextStarted(Activity activity, Class<?> cls) {
		// Peeks first so that unrelated starts are not removed; only once the newest start targets
		// the wanted class is it taken off the queue.
		AppStart.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null && cls.getName()
				.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void searchShowsMatchesAndVideosOnceAndTilesOpenTreeAndMedia() {
		BaseActivity base = AppStart.launch();
		searchView(base).setQuery("safety", true);
		waitForTile(base, "Workshop Safety");
		// The matching category comes first, then the matching media items, each listed once; the
		// test waits for Workshop Safety, which is the last entry in the full list.
		assertEquals(Arrays.asList("Safety", "Glue Safety Sheet", "Safety Goggles Fit", "Workshop Safety"), tiles(base));

		tapTile(base, "Safety");
		IntentForResult tree = nextStarted(base, TreeListViewActivity.class);
		// A search tile opens the tree with request code 102 and with From set to Search.
		assertEquals(102, tree.requestCode);
		assertEquals("Safety", tree.intent.getStringExtra("Name"));
		assertEquals("Search", tree.intent.getStringExtra("From"));

		tapTile(base, "Safety Goggles Fit");
		IntentForResult media = nextStarted(base, MediaViewActivity.class);
		assertEquals("video", media.intent.getStringExtra("Type"));
		assertEquals("2001", media.intent.getStringExtra("ItemId"));
		assertEquals("tokenB", media.intent.getStringExtra("Token"));
		assertEquals("Safety Goggles Fit", media.intent.getStringExtra("Name"));
		assertEquals("Checking the seal and strap of safety goggles.", media.intent.getStringExtra("Description"));
		File root = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name));
		// Opening a video tile also saves its large still in the temp folder, named after the
		// ItemId with an _L.jpg suffix, here 2001_L.jpg.
		File still = new File(root, app().getString(R.string.tag_folder_temp) + "/2001_L.jpg");
		assertEquals(new File("stubs/content/images/v2001-still.jpg").length(), still.length());

		// submitting an empty box clears it: the category grid comes back
		searchView(base).setQuery("", true);
		waitForTile(base, "Adhesives");
		assertEquals(Arrays.asList("Adhesives", "Safety"), tiles(base));
	}

	@Test
	public void searchInTreeReturnsHomeWithResults() {
		BaseActivity base = AppStart.launch();
		tapTile(base, "Adhesives");
		IntentForResult request = nextStarted(base, TreeListViewActivity.class);
		TreeListViewActivity tree = Robolectric.buildActivity(TreeListViewActivity.class, request.intent).setup().get();
		searchView(tree).setQuery("tape", true);
		// Submitting a query in the tree does not search there; instead the tree finishes with
		// RESULT_OK and puts the query in SearchText.
		assertTrue(tree.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tree).getResultCode());
		Intent result = shadowOf(tree).getResultIntent();
		assertEquals("tape", result.getStringExtra("SearchText"));

		// Robolectric does not deliver the result on its own, so it is passed to home by hand
		// along with the original request intent.
		shadowOf(base).receiveResult(request.intent, shadowOf(tree).getResultCode(), result);
		// Lets home handle the result on the main looper before the test waits for tiles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitForTile(base, "Tape Basics");
		assertEquals(Arrays.asList("Duct Tape Data Sheet", "Masking Tape Guide", "Masking Tape Tips", "Tape Basics"),
				tiles(base));
	}
}
