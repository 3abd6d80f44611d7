/*
 * Tests the FAQ screen's download and display, the full-screen PDF screen and the RSS parser. The
 * screens are checked by counting the page views in pdf_content, and the parser by comparing the
 * rows it returns for a small feed.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.activity.FAQActivity;
import com.quaranix.pma.activity.PdfFullscreenActivity;
import com.quaranix.pma.constants.Constants;
import com.quaranix.pma.parser.XMLParser;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FaqPdfRssTest extends AppTestBase {

	/**
	 * PDFViewer adds one ImageView per rendered page to this layout, so the child count is the
	 * number of pages shown.
	 */
	private static int pages(Activity activity) {
		return ((LinearLayout) activity.findViewById(R.id.pdf_content)).getChildCount();
	}

	@Test
	public void faqActionViewDownloadsAndShowsTheFaqOrAsksToTryAgain() {
		BaseActivity base = AppStart.launch();
		// The FAQ menu item is reached through its action view, whose click starts FAQActivity.
		shadowOf(base).getOptionsMenu().findItem(R.id.action_faq).getActionView().performClick();
		Intent intent = shadowOf(base).getNextStartedActivity();
		assertEquals(FAQActivity.class.getName(), intent.getComponent().getClassName());

		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
		// The activity downloads faq.pdf into the app's faq folder and shows it; the test waits
		// until both pages are shown.
		AppStart.waitFor(() -> pages(faq) == 2);
		File folder = new File(Environment.getExternalStorageDirectory(),
				app().getString(R.string.app_name) + "/" + app().getString(R.string.tag_folder_faq));
		// Equal lengths show that the whole served file was saved.
		assertEquals(new File("stubs/content/faq.pdf").length(), new File(folder, "faq.pdf").length());

		// the copy left by the download above is not shown when this download fails
		withServerDown(() -> {
			FAQActivity failed = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
			AppStart.waitFor(() -> "Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, pages(failed));
		});
	}

	@Test
	public void faqClosedWhileDownloadingEndsQuietly() {
		// The folder is made beforehand; the download task is held while the activity is paused,
		// stopped and destroyed, then run, and the test passes if nothing throws.
		folder(R.string.tag_folder_faq).mkdirs();
		withBackgroundTasksHeld(() -> Robolectric.buildActivity(FAQActivity.class, new Intent(app(), FAQActivity.class))
				.setup().pause().stop().destroy());
	}

	@Test
	public void fullscreenPdfShowsThePathAndCloses() {
		Intent intent = new Intent(app(), PdfFullscreenActivity.class)
				.putExtra(Constants.TAG_PATH, new File("stubs/content/pdf/workshop-checklist.pdf").getAbsolutePath());
		PdfFullscreenActivity pdf = Robolectric.buildActivity(PdfFullscreenActivity.class, intent).setup().get();
		assertEquals(2, pages(pdf));
		// Two getParent calls climb from the page layout to the screen's root, whose first child
		// closes the screen when clicked.
		ViewGroup root = (ViewGroup) pdf.findViewById(R.id.pdf_content).getParent().getParent();
		root.getChildAt(0).performClick();
		assertTrue(pdf.isFinishing());
	}

	@Test
	public void rssFeedGivesOneRowPerItem() {
		String xml = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:bc=\"http://www.example.com/bc\">"
				+ "<channel><title>Feed</title>"
				+ "<item><title>Tape Basics</title><description>How to tape.</description><bc:titleid>1001</bc:titleid>"
				+ "<media:thumbnail height=\"90\" url=\"http://localhost:8765/t1.jpg\" width=\"120\"/>"
				+ "<media:thumbnail height=\"360\" url=\"http://localhost:8765/l1.jpg\" width=\"480\"/>"
				+ "<pubDate>Fri, 12 Jan 2024 00:00:00 GMT</pubDate></item>"
				+ "<item><title>Glue Application</title><description>Even layers.</description><bc:titleid>1003</bc:titleid>"
				+ "<media:thumbnail height=\"90\" url=\"http://localhost:8765/t3.jpg\" width=\"120\"/>"
				+ "<pubDate>Sun, 14 Jan 2024 00:00:00 GMT</pubDate></item></channel></rss>";

		// Each row holds title, description, title id, first thumbnail url, second thumbnail url
		// and date; an item with a single thumbnail gets that url in both image columns, as the
		// second row shows.
		List<List<String>> rows = new XMLParser().getVideoDetails(xml);

		assertEquals(Arrays.asList(
				Arrays.asList("Tape Basics", "How to tape.", "1001", "http://localhost:8765/t1.jpg",
						"http://localhost:8765/l1.jpg", "Fri, 12 Jan 2024 00:00:00 GMT"),
				Arrays.asList("Glue Application", "Even layers.", "1003", "http://localhost:8765/t3.jpg",
						"http://localhost:8765/t3.jpg", "Sun, 14 Jan 2024 00:00:00 GMT")), rows);
	}
}
