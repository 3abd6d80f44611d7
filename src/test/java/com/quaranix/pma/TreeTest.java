/*
 * Tests TreeListViewActivity: expanding and collapsing category nodes, loading a leaf's media rows
 * online and offline, saving PDFs and videos from a row's download icon, and adding items to the
 * mail folder with its action-bar badge. Results are checked both in the on-screen list, through
 * names and row, and in the tables behind it (t_BCData_Tree, t_PDF, t_Video and t_Folder) through
 * rows, which joins each record's columns with a pipe. openDuctTape leaves the tree expanded down
 * to the Duct Tape leaf for the download and mail tests.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaranix.pma.activity.TreeListViewActivity;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TreeTest extends AppTestBase {

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> item(ListView list, int position) {
		// Each adapter item is a map from column name to a string value, which is why IsSaved is
		// compared as text.
		return (HashMap<String, String>) list.getAdapter().getItem(position);
	}

	private static String isSaved(TreeListViewActivity tree, String name) {
		// Finds the item by its displayed name, so the name must be on screen; otherwise indexOf
		// gives -1.
		return item(tree.findViewById(R.id.lvtree), names(tree).indexOf(name)).get("IsSaved");
	}

	private static int drawable(View row, int id) {
		// Returns the resource id the icon's drawable was created from, so tests can check which
		// download-state image is shown.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The folder count shown in the action bar (the menu's views are made anew on each invalidation). */
	private static String badge(TreeListViewActivity tree) {
		// Read fresh on every call, since a view obtained earlier may show an outdated count.
		View view = shadowOf(tree).getOptionsMenu().findItem(R.id.action_mail).getActionView();
		return ((TextView) view.findViewById(R.id.tvfolderitemcount)).getText().toString();
	}

	/** Opens the Adhesives tree down to the Duct Tape leaf and waits for its media rows. */
	private static TreeListViewActivity openDuctTape() {
		TreeListViewActivity tree = openTree("Adhesives");
		click(tree, "Tapes");
		click(tree, "Duct Tape");
		AppStart.waitFor(() -> names(tree).contains("Duct Tape Data Sheet"));
		return tree;
	}

	@Test
	public void nodesExpandCollapseAndLeafLoadsVideosByTagWithPdfs() {
		TreeListViewActivity tree = openTree("Adhesives");
		// Before any click, only the two top-level nodes are stored, both closed.
		assertEquals(Arrays.asList("Glues|0|node", "Tapes|0|node"),
				rows("SELECT Name,IsOpen,Type FROM t_BCData_Tree ORDER BY id"));

		click(tree, "Tapes");
		assertEquals(Arrays.asList("Glues", "Tapes", "Duct Tape", "Masking Tape"), names(tree));
		click(tree, "Duct Tape");
		AppStart.waitFor(() -> names(tree).contains("Duct Tape Data Sheet"));
		// The leaf's media rows are inserted right after it and before its sibling Masking Tape,
		// with videos first and the PDF last.
		assertEquals(Arrays.asList("Glues", "Tapes", "Duct Tape", "Masking Tape Tips", "Tape Basics",
				"Duct Tape Data Sheet", "Masking Tape"), names(tree));
		assertEquals(Arrays.asList("Masking Tape Tips|video", "Tape Basics|video", "Duct Tape Data Sheet|pdf"),
				rows("SELECT Name,Type FROM t_BCData_Tree WHERE Type<>'node' ORDER BY _id"));

		click(tree, "Tapes");
		// Collapsing Tapes removes its descendants and their media from the table as well, leaving
		// only the two top nodes.
		assertEquals(Arrays.asList("Glues|0", "Tapes|0"), rows("SELECT Name,IsOpen FROM t_BCData_Tree ORDER BY id"));
		assertEquals(Arrays.asList("Glues", "Tapes"), names(tree));
	}

	@Test
	public void offlineLeafGivesPdfsAndLinksWithToast() {
		TreeListViewActivity tree = openTree("Adhesives");
		goOffline();
		click(tree, "Tapes");
		click(tree, "Masking Tape");
		AppStart.waitFor(() -> names(tree).contains("Masking Tape Guide"));
		// Opening a leaf offline shows the not-connected toast but still lists stored PDFs and web
		// links.
		assertEquals(app().getString(R.string.toast_you_are_not_connected_to_Wi_fi), ShadowToast.getTextOfLatestToast());
		click(tree, "Duct Tape");
		AppStart.waitFor(() -> names(tree).contains("Duct Tape Data Sheet"));
		// The rows of both offline leaves remain, and no video row is present.
		assertEquals(Arrays.asList("Duct Tape Data Sheet|pdf", "Masking Tape Guide|weblinks"),
				rows("SELECT Name,Type FROM t_BCData_Tree WHERE Type<>'node' ORDER BY id"));
	}

	@Test
	public void downloadIconSavesPdfAndVideoWithProgress() {
		TreeListViewActivity tree = openDuctTape();

		View pdfRow = row(tree, "Duct Tape Data Sheet");
		pdfRow.findViewById(R.id.ivdownload).performClick();
		AppStart.waitFor(() -> "1".equals(isSaved(tree, "Duct Tape Data Sheet")));
		assertEquals("100%", ((TextView) pdfRow.findViewById(R.id.tvpercentage)).getText().toString());
		// loading_8 is the icon shown once the item is saved.
		assertEquals(R.drawable.loading_8, drawable(pdfRow, R.id.ivdownload));
		List<String> pdf = rows("SELECT Path,IsSaved FROM t_PDF WHERE Name='Duct Tape Data Sheet'");
		File saved = new File(pdf.get(0).split("\\|")[0]);
		assertEquals(folder(R.string.tag_folder_pdf), saved.getParentFile());
		assertEquals(new File("stubs/content/pdf/duct-tape-data-sheet.pdf").length(), saved.length());
		assertTrue(pdf.get(0).endsWith("|1"));
		// A freshly fetched row view must also show 100%, so that state has to come from the data
		// and not only from the old view.
		View shown = row(tree, "Duct Tape Data Sheet");
		assertEquals("100%", ((TextView) shown.findViewById(R.id.tvpercentage)).getText().toString());
		// a PDF already saved is not downloaded again
		shown.findViewById(R.id.ivdownload).performClick();
		// Gives queued work one pass before counting files; the folder must still hold exactly one
		// PDF.
		AppStart.waitFor(() -> true);
		assertEquals(1, folder(R.string.tag_folder_pdf).list((dir, n) -> n.endsWith(".pdf")).length);

		View videoRow = row(tree, "Tape Basics");
		videoRow.findViewById(R.id.ivdownload).performClick();
		AppStart.waitFor(() -> "1".equals(isSaved(tree, "Tape Basics")));
		assertEquals("100%", ((TextView) videoRow.findViewById(R.id.tvpercentage)).getText().toString());
		assertEquals(R.drawable.loading_8, drawable(row(tree, "Tape Basics"), R.id.ivdownload));
		// A single video row stores the stream URL, the local file, both images and the
		// description.
		List<String> video = rows("SELECT Url,Path,ThumbnailImage,LargeImage,Description FROM t_Video WHERE VideoId='1001'");
		assertEquals(1, video.size());
		String[] v = video.get(0).split("\\|");
		// As on the media screen, the medium rendition is the one saved.
		assertEquals("http://localhost:8765/videos/v1001-med.mp4", v[0]);
		File videos = folder(R.string.tag_folder_videos);
		assertEquals(new File("stubs/content/videos/v1001-med.mp4").length(), new File(v[1]).length());
		assertEquals(videos, new File(v[1]).getParentFile());
		assertEquals(new File("stubs/content/images/v1001-thumb.jpg").length(), new File(v[2]).length());
		assertEquals(new File("stubs/content/images/v1001-still.jpg").length(), new File(v[3]).length());
		assertEquals(videos, new File(v[3]).getParentFile());
		assertEquals("Picking the right tape for a surface and applying it without bubbles.", v[4]);
	}

	@Test
	public void downloadOfAVideoWithNoMp4RenditionEndsWithTheToast() {
		TreeListViewActivity tree = openTree("Adhesives");
		click(tree, "Glues");
		AppStart.waitFor(() -> names(tree).contains("Glue Cleanup"));
		row(tree, "Glue Cleanup").findViewById(R.id.ivdownload).performClick();
		// Glue Cleanup has no MP4 rendition; the download ends after its dialog closes, shows the
		// not-connected toast and leaves IsSaved at 0.
		AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app().getString(R.string.toast_you_are_not_connected_to_Wi_fi), ShadowToast.getTextOfLatestToast());
		assertEquals("0", isSaved(tree, "Glue Cleanup"));
	}

	@Test
	public void mailIconAddsToFolderOnceAndRaisesBadge() {
		TreeListViewActivity tree = openDuctTape();
		row(tree, "Duct Tape Data Sheet").findViewById(R.id.ivemail).performClick();
		AppStart.waitFor(() -> badge(tree).equals("1"));
		// The folder row records the category it was added under as Navigation and the language as
		// en.
		assertEquals(Arrays.asList("Duct Tape Data Sheet|pdf|Adhesives|en"),
				rows("SELECT Name,Type,Navigation,Language FROM t_Folder"));
		// The badge count is also stored in shared preferences named after the app, under
		// FolderItemCount.
		assertEquals(1, app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE)
				.getInt("FolderItemCount", 0));

		// A second add is refused with a toast, and neither the table nor the badge changes.
		row(tree, "Duct Tape Data Sheet").findViewById(R.id.ivemail).performClick();
		assertEquals(app().getString(R.string.toast_this_media_item_has_been_already_added_to_cart),
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows("SELECT Name FROM t_Folder").size());
		assertEquals("1", badge(tree));

		// a video is added once, though the catalogue gives three renditions
		row(tree, "Tape Basics").findViewById(R.id.ivemail).performClick();
		AppStart.waitFor(() -> badge(tree).equals("2"));
		assertEquals(Arrays.asList("Tape Basics|video|Adhesives"),
				rows("SELECT Name,Type,Navigation FROM t_Folder WHERE Type='video'"));
	}
}
