/*
 * Drives MediaViewActivity for each media type reachable from the category tree. It covers PDF
 * pages and saving; video details, playback, rendition choice, saving and full-screen toggling;
 * web links; and the analytics event that needs a location fix. Each test opens a tree, taps rows
 * until the tree starts the media screen for a result, and then builds that screen from the
 * captured intent with media(). Offline behaviour is checked by calling goOffline partway through
 * a test and reopening the same item, so the second screen sees what the first one stored.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaranix.pma.activity.MediaViewActivity;
import com.quaranix.pma.activity.TreeListViewActivity;
import com.quaranix.pma.stubs.AppStart;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class MediaViewTest extends AppTestBase {

	/**
	 * Must match the toast the media screen shows when there is no connection; it is compared as
	 * literal text, not through a string resource.
	 */
	private static final String NOT_CONNECTED = "You are not connected to the internet.";

	/** Taps the tree rows with these names in turn; returns the media-screen intent the last tap starts. */
	private static Intent open(TreeListViewActivity tree, String... names) {
		// Each name is waited for before it is tapped, since expanding a row can fill in its
		// children asynchronously; a child only appears after its parent has been tapped, so order
		// matters.
		for (String name : names) {
			AppStart.waitFor(() -> names(tree).contains(name));
			click(tree, name);
		}
		// Returns only the activity started by the last tap; getNextStartedActivityForResult
		// removes it from the queue, so a later open() on the same tree sees only newer starts.
		AppStart.waitFor(() -> shadowOf(tree).peekNextStartedActivityForResult() != null);
		return shadowOf(tree).getNextStartedActivityForResult().intent;
	}

	private static MediaViewActivity media(Intent intent) {
		// setup() takes the screen through create, start, resume and visible, so loading has
		// already begun when it is returned.
		return Robolectric.buildActivity(MediaViewActivity.class, intent).setup().get();
	}

	@Test
	public void pdfRowShowsPagesSavesTheFileAndOfflineShowsTheSavedCopy() {
		TreeListViewActivity tree = openTree("Adhesives");
		Intent intent = open(tree, "Glues", "Glue Selection Guide");
		MediaViewActivity media = media(intent);
		LinearLayout pages = media.findViewById(R.id.pdf_content);
		// The sample PDF renders as two pages, each an ImageView child of pdf_content.
		AppStart.waitFor(() -> pages.getChildCount() == 2);
		assertTrue(pages.getChildAt(0) instanceof ImageView);
		// The save button's tag serves as the saved flag; the string true means the file is
		// stored.
		assertEquals("true", media.findViewById(R.id.btsave).getTag());
		assertEquals("100%", ((TextView) media.findViewById(R.id.tvpercentage)).getText().toString());
		// ItemId travels in the intent as a string and is parsed to match the numeric _id column.
		Cursor pdf = DataBaseManager.instance().select("SELECT Path,IsSaved FROM t_PDF WHERE _id="
				+ Integer.parseInt(intent.getStringExtra("ItemId")));
		pdf.moveToFirst();
		// Column 1 is IsSaved; a value of 1 marks the PDF as downloaded.
		assertEquals(1, pdf.getInt(1));
		File saved = new File(pdf.getString(0));
		assertTrue(saved.isFile());
		assertEquals(folder(R.string.tag_folder_pdf), saved.getParentFile());

		goOffline();
		// Reuses the same tree activity; only the leaf row is tapped because its parent rows are
		// still expanded.
		MediaViewActivity offline = media(open(tree, "Glue Selection Guide"));
		// Shown at once from the saved file: no download runs offline.
		assertEquals(2, ((LinearLayout) offline.findViewById(R.id.pdf_content)).getChildCount());
		assertEquals("true", offline.findViewById(R.id.btsave).getTag());
	}

	@Test
	public void pdfScreenClosedWhileDownloadingEndsQuietly() {
		Intent intent = open(openTree("Adhesives"), "Glues", "Glue Selection Guide");
		// Holding background tasks lets the screen go through pause, stop and destroy while its
		// download is still pending; the test passes as long as nothing throws.
		withBackgroundTasksHeld(() -> Robolectric.buildActivity(MediaViewActivity.class, intent).setup().pause().stop().destroy());
	}

	@Test
	public void videoRowShowsDetailsPlaysSavesTheSecondSmallestRenditionAndTogglesFullScreen() {
		MediaViewActivity media = media(open(openTree("Adhesives"), "Glues", "Glue Application"));
		assertEquals("Glue Application", ((TextView) media.findViewById(R.id.tvvideoname)).getText().toString());
		assertEquals("Spreading glue in a thin even layer for a strong bond.",
				((TextView) media.findViewById(R.id.tvvideodescription)).getText().toString());
		// The expected date uses the same pattern in the default locale and time zone, so the
		// expected text depends on the machine running the test.
		assertEquals("Last modified: " + new SimpleDateFormat("MMM dd,yyyy").format(new Date(1705190400000L)),
				((TextView) media.findViewById(R.id.tvvideopubdate)).getText().toString());
		// Waits until the latest dialog has been dismissed before any button is touched.
		AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		VideoView video = media.findViewById(R.id.bcvideo);
		ShadowVideoView player = shadowOf(video);
		media.findViewById(R.id.btplay).performClick();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// Before saving, playback streams from the stub server; the rendition is pinned down by
		// the saved row below.
		assertTrue(player.getVideoPath().startsWith("http://localhost:8765/videos/v1003-"));

		media.findViewById(R.id.btsave).performClick();
		DataBaseManager db = DataBaseManager.instance();
		// Both conditions are required, because the row alone does not show that the button has
		// been marked as saved.
		AppStart.waitFor(() -> db.select("SELECT * FROM t_Video WHERE VideoId='1003'").getCount() == 1
				&& "true".equals(media.findViewById(R.id.btsave).getTag()));
		Cursor row = db.select("SELECT Path,Url FROM t_Video WHERE VideoId='1003'");
		row.moveToFirst();
		// Of the renditions offered for this video, the medium one is stored, which the test name
		// calls the second smallest.
		assertEquals("http://localhost:8765/videos/v1003-med.mp4", row.getString(1));
		File file = new File(row.getString(0));
		assertEquals(folder(R.string.tag_folder_videos), file.getParentFile());
		// The saved size is compared with the stub file under stubs/content, relative to the
		// working directory.
		assertEquals(new File("stubs/content/videos/v1003-med.mp4").length(), file.length());
		media.findViewById(R.id.btplay).performClick();
		// Once the video is saved, Play switches from the stream URL to the local file path.
		assertEquals(file.getPath(), player.getVideoPath());

		View full = media.findViewById(R.id.btfullscreen);
		full.performClick();
		// The tag names the mode the next click switches to: normalscreen while full screen is
		// showing, and fullscreen after returning, when the action bar is visible again.
		assertEquals("normalscreen", full.getTag());
		assertFalse(media.getActionBar().isShowing());
		full.performClick();
		// The return to normal screen is checked only after a second of looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("fullscreen", full.getTag());
		assertTrue(media.getActionBar().isShowing());

		goOffline();
		media.findViewById(R.id.btplay).performClick();
		// With the file saved but no connection, Play still shows the not-connected toast.
		assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoWithOneRenditionSavesThatOne() {
		MediaViewActivity media = media(open(openTree("Adhesives"), "Glues", "Glue Drying Times"));
		AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		media.findViewById(R.id.btsave).performClick();
		DataBaseManager db = DataBaseManager.instance();
		AppStart.waitFor(() -> db.select("SELECT * FROM t_Video WHERE VideoId='1005'").getCount() == 1);
		Cursor row = db.select("SELECT Url FROM t_Video WHERE VideoId='1005'");
		row.moveToFirst();
		// This video has a single MP4 rendition, and the stored URL is its plain name with no size
		// suffix.
		assertEquals("http://localhost:8765/videos/v1005.mp4", row.getString(0));
	}

	@Test
	public void webLinkRowLoadsTheLinkOnlineAndWarnsOffline() {
		Intent intent = open(openTree("Safety"), "Gloves", "Glove Sizing Chart");
		WebView web = media(intent).findViewById(R.id.webview);
		// The link is loaded directly into the screen's own WebView.
		assertEquals("http://localhost:8765/links/glove-sizing-chart.html", shadowOf(web).getLastLoadedUrl());

		goOffline();
		MediaViewActivity offline = media(intent);
		assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
		// Offline, the toast appears and the WebView has no URL loaded at all.
		assertNull(shadowOf((WebView) offline.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void openMediaScreenSendsAccessedEventOnlyWithALocationFix() {
		Intent intent = open(openTree("Safety"), "Gloves", "Glove Sizing Chart");
		media(intent);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// With no last known location, no Accessed event is logged, even after a second of idle
		// time.
		assertFalse(ShadowLog.getLogsForTag("Webtrends").stream().anyMatch(l -> l.msg.contains("Accessed")));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.25);
		fix.setTime(System.currentTimeMillis());
		// Sets a GPS last known location on the shadow LocationManager before the screen is opened
		// again.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		media(intent);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// The event carries the coordinates exactly as set, and its message ends with the media
		// type weblinks followed by Accessed.
		assertTrue(ShadowLog.getLogsForTag("Webtrends").stream().anyMatch(l -> l.msg.contains("latitude=45.5")
				&& l.msg.contains("longitude=-73.25") && l.msg.endsWith("weblinks Accessed)")));
	}
}
