/*
 * Tests the folder page, which lists tree items picked for mailing, and the saved media page,
 * which lists downloaded files; both are opened from BaseActivity's drawer. The helpers share
 * base, tree and treeIntent: openTapes sets all three, and addToFolder and leaveTree need it to
 * have run first. Grid contents are read by building each cell through the grid's adapter, so they
 * follow the adapter's current list rather than laid-out views.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.MediaViewActivity;
import com.quaranix.pma.activity.TreeListViewActivity;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCloseGuard;

public class FolderSavedMediaTest extends AppTestBase {

	/**
	 * Set by openTapes, or directly by tests that never open the tree.
	 */
	private BaseActivity base;
	private TreeListViewActivity tree;
	private Intent treeIntent;

	/** Opens the Adhesives tree and expands Tapes, Duct Tape and Masking Tape. */
	private void openTapes() {
		base = AppStart.launch();
		tapTile(base, "Adhesives");
		treeIntent = shadowOf(base).getNextStartedActivityForResult().intent;
		tree = Robolectric.buildActivity(TreeListViewActivity.class, treeIntent).setup().get();
		// Expanding a row adds its children once they are loaded, so the test waits for a known
		// leaf before going deeper.
		click(tree, "Tapes");
		click(tree, "Duct Tape");
		AppStart.waitFor(() -> names(tree).contains("Duct Tape Data Sheet"));
		click(tree, "Masking Tape");
		AppStart.waitFor(() -> names(tree).contains("Masking Tape Guide"));
	}

	/** Closes the tree screen and hands its result back to BaseActivity, as the back key does. */
	private void leaveTree() {
		tree.finish();
		// Handing the tree's result code and intent to base lets it update, for example the folder
		// badge, as it would after the back key.
		shadowOf(base).receiveResult(treeIntent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
		AppStart.waitFor(() -> true);
	}

	/**
	 * Position 2 opens the folder page and 3 the saved media page; a view built by the adapter is
	 * passed so the click handler gets a real row.
	 */
	private void openPage(int position) {
		ListView drawer = base.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		AppStart.waitFor(() -> true);
	}

	private List<String> gridNames(int gridId) {
		GridView grid = base.findViewById(gridId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((TextView) cell(gridId, i).findViewById(R.id.tvname)).getText().toString());
		}
		return names;
	}

	private View cell(int gridId, int i) {
		GridView grid = base.findViewById(gridId);
		return grid.getAdapter().getView(i, null, grid);
	}

	/**
	 * The item count shown on the mail action view, which the tests use as the folder badge.
	 */
	private String badge() {
		return ((TextView) shadowOf(base).getOptionsMenu().findItem(R.id.action_mail).getActionView()
				.findViewById(R.id.tvfolderitemcount)).getText().toString();
	}

	/**
	 * Each email icon tap adds one row to t_Folder; the wait counts all rows, so it assumes the
	 * folder starts empty.
	 */
	private void addToFolder(String... names) {
		for (String name : names) {
			row(tree, name).findViewById(R.id.ivemail).performClick();
		}
		AppStart.waitFor(() -> rows("SELECT * FROM t_Folder").size() == names.length);
		leaveTree();
	}

	/**
	 * In edit mode this only takes the cell out of the grid; rows change only when Done is
	 * pressed.
	 */
	private void deleteCell(int gridId, String name) {
		cell(gridId, gridNames(gridId).indexOf(name)).findViewById(R.id.ivdelete).performClick();
	}

	@Test
	public void folderPageListsTreeItemsAndMailsThem() {
		openTapes();
		addToFolder("Tape Basics", "Duct Tape Data Sheet", "Masking Tape Guide");
		openPage(2);

		assertEquals(Arrays.asList("Duct Tape Data Sheet", "Masking Tape Guide", "Tape Basics"), gridNames(R.id.gvfolder));
		// The category shown for a folder item is the top tree category it was picked under.
		assertEquals("Adhesives", ((TextView) cell(R.id.gvfolder, 0).findViewById(R.id.tvcategory)).getText().toString());
		base.findViewById(R.id.btemail).performClick();
		Intent mail = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Product media", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Only the prefix of the video URL is fixed, so the whole URL is read back from t_Folder
		// to look for it in the mail text.
		String video = rows("SELECT Url FROM t_Folder WHERE Name='Tape Basics'").get(0);
		assertTrue(video, video.startsWith("http://localhost:8765/videos/v1001-"));
		for (String part : new String[] { "Videos:", "Tape Basics", video, "PDFs:", "Duct Tape Data Sheet",
				"http://localhost:8765/pdf/duct-tape-data-sheet.pdf", "WebLinks:", "Masking Tape Guide",
				"http://localhost:8765/links/masking-tape-guide.html" }) {
			assertTrue(part, text.contains(part));
		}
		// The mail text groups items under Videos, PDFs and WebLinks, in that order.
		assertTrue(text.indexOf("Videos:") < text.indexOf("PDFs:") && text.indexOf("PDFs:") < text.indexOf("WebLinks:"));
	}

	@Test
	public void folderEditCancelRestoresAndDoneDeletesRowsAndLowersBadge() {
		openTapes();
		addToFolder("Duct Tape Data Sheet", "Masking Tape Guide");
		assertEquals("2", badge());
		((View) shadowOf(base).getOptionsMenu().findItem(R.id.action_mail).getActionView()).performClick();
		AppStart.waitFor(() -> base.findViewById(R.id.gvfolder) != null);
		// Delete icons stay hidden until edit mode is turned on.
		assertEquals(View.GONE, cell(R.id.gvfolder, 0).findViewById(R.id.ivdelete).getVisibility());

		base.findViewById(R.id.btedit).performClick();
		assertEquals(View.VISIBLE, cell(R.id.gvfolder, 0).findViewById(R.id.ivdelete).getVisibility());
		assertEquals(View.VISIBLE, base.findViewById(R.id.btdone).getVisibility());
		deleteCell(R.id.gvfolder, "Duct Tape Data Sheet");
		assertEquals(Arrays.asList("Masking Tape Guide"), gridNames(R.id.gvfolder));
		// Cancel brings back the cell removed in edit mode and leaves both rows in t_Folder.
		base.findViewById(R.id.btcancel).performClick();
		assertEquals(Arrays.asList("Duct Tape Data Sheet", "Masking Tape Guide"), gridNames(R.id.gvfolder));
		assertEquals(2, rows("SELECT * FROM t_Folder").size());

		base.findViewById(R.id.btedit).performClick();
		deleteCell(R.id.gvfolder, "Duct Tape Data Sheet");
		// Done deletes the removed row, lowers the badge to 1 and hides the Done button again.
		base.findViewById(R.id.btdone).performClick();
		AppStart.waitFor(() -> "1".equals(badge()));
		assertEquals(Arrays.asList("Masking Tape Guide"), gridNames(R.id.gvfolder));
		assertEquals(0, rows("SELECT * FROM t_Folder WHERE Name='Duct Tape Data Sheet'").size());
		assertEquals(1, rows("SELECT * FROM t_Folder").size());
		assertEquals(View.GONE, base.findViewById(R.id.btdone).getVisibility());
	}

	@Test
	public void savedMediaPageListsOpensAndDeletesSavedFiles() {
		openTapes();
		row(tree, "Duct Tape Data Sheet").findViewById(R.id.ivdownload).performClick();
		// The PDF counts as downloaded once its row has IsSaved=1; the video once its row shows
		// 100%.
		AppStart.waitFor(() -> rows("SELECT * FROM t_PDF WHERE Name='Duct Tape Data Sheet' AND IsSaved=1").size() == 1);
		row(tree, "Tape Basics").findViewById(R.id.ivdownload).performClick();
		AppStart.waitFor(() -> "100%".equals(((TextView) row(tree, "Tape Basics").findViewById(R.id.tvpercentage)).getText().toString()));
		leaveTree();
		// The saved paths come from the database rows, and all three files must exist before the
		// page is opened.
		File video = new File(rows("SELECT Path FROM t_Video WHERE VideoId='1001'").get(0));
		File thumb = new File(rows("SELECT ThumbnailImage FROM t_Video WHERE VideoId='1001'").get(0));
		File pdf = new File(rows("SELECT Path FROM t_PDF WHERE Name='Duct Tape Data Sheet'").get(0));
		assertTrue(video.isFile() && thumb.isFile() && pdf.isFile());
		openPage(3);

		assertEquals(Arrays.asList("Tape Basics", "Duct Tape Data Sheet"), gridNames(R.id.gvsavedmedia));
		// Tapping a saved item's name opens MediaViewActivity for a result with request code 101,
		// passing its name, type, id, saved flag and path.
		cell(R.id.gvsavedmedia, 0).findViewById(R.id.tvname).performClick();
		ShadowActivity.IntentForResult started = shadowOf(base).getNextStartedActivityForResult();
		Intent open = started.intent;
		assertEquals(101, started.requestCode);
		assertEquals(MediaViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Tape Basics", open.getStringExtra("Name"));
		assertEquals("video", open.getStringExtra("Type"));
		assertEquals("1001", open.getStringExtra("ItemId"));
		assertEquals("1", open.getStringExtra("IsSaved"));
		assertEquals(video.getPath(), open.getStringExtra("Path"));

		base.findViewById(R.id.btedit).performClick();
		deleteCell(R.id.gvsavedmedia, "Tape Basics");
		assertEquals(Arrays.asList("Duct Tape Data Sheet"), gridNames(R.id.gvsavedmedia));
		// Cancel restores both cells and removes no file.
		base.findViewById(R.id.btcancel).performClick();
		assertEquals(2, gridNames(R.id.gvsavedmedia).size());
		assertTrue(video.isFile());

		base.findViewById(R.id.btedit).performClick();
		deleteCell(R.id.gvsavedmedia, "Tape Basics");
		deleteCell(R.id.gvsavedmedia, "Duct Tape Data Sheet");
		// Done with both cells removed empties the grid, hides Edit, drops the video row and
		// deletes the video and its thumbnail; the PDF row is only marked as no longer saved.
		base.findViewById(R.id.btdone).performClick();
		assertEquals(0, ((GridView) base.findViewById(R.id.gvsavedmedia)).getAdapter().getCount());
		assertEquals(View.GONE, base.findViewById(R.id.btedit).getVisibility());
		assertEquals(0, rows("SELECT * FROM t_Video").size());
		assertFalse(video.exists() || thumb.exists());
		assertEquals("0", rows("SELECT IsSaved FROM t_PDF WHERE Name='Duct Tape Data Sheet'").get(0));
		// the Spanish row shares the downloaded file, so it stays until that row lets go of it
		assertEquals("1", rows("SELECT IsSaved FROM t_PDF WHERE Name='Ficha de cinta americana'").get(0));
		assertTrue(pdf.isFile());
	}

	@Test
	public void folderRowWithoutTypeIsShownAndDeleted() {
		base = AppStart.launch();
		// A folder row with only a name and language and no type must still be listed and
		// deletable.
		ContentValues row = new ContentValues();
		row.put("Name", "No Type");
		row.put("Language", "en");
		DataBaseManager.instance().insert("t_Folder", row);
		openPage(2);
		assertEquals(Arrays.asList("No Type"), gridNames(R.id.gvfolder));
		base.findViewById(R.id.btedit).performClick();
		deleteCell(R.id.gvfolder, "No Type");
		base.findViewById(R.id.btdone).performClick();
		assertEquals(0, rows("SELECT * FROM t_Folder").size());
	}

	@Test
	public void savedMediaGridFillsLeaveNoCursorOpen() {
		base = AppStart.launch();
		openPage(3);
		// a cursor left open keeps its window on CloseGuard's list
		int open = ShadowCloseGuard.getErrors().size();
		// Each Cancel fills the saved media grid again from a cursor; an unchanged error count
		// means every one of those cursors was closed.
		base.findViewById(R.id.btcancel).performClick();
		base.findViewById(R.id.btcancel).performClick();
		assertEquals(open, ShadowCloseGuard.getErrors().size());
	}
}
