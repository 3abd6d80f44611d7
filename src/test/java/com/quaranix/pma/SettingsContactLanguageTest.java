/*
 * Exercises the drawer pages reached from home. These are Settings, with version labels, category
 * switches and notifications both online and offline; Contact Us, which builds a mailto intent
 * from imported contact data; and Spanish locale filtering, both at launch and after a
 * configuration change while running. Pages are opened by clicking drawer positions directly: 0
 * for home, 1 for settings and 4 for contact. The notification tests overwrite t_Notification
 * titles and reopen Settings to show that stored rows are kept.
 */
package com.quaranix.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quaranix.pma.activity.BaseActivity;
import com.quaranix.pma.stubs.AppStart;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SettingsContactLanguageTest extends AppTestBase {

	private static ListView openSettings(BaseActivity base) {
		((ListView) base.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		// Lets the fragment in, so the text waited for is the new page's.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification text is filled in asynchronously, so the wait is for non-empty text,
		// not just for the view to exist.
		AppStart.waitFor(() -> base.findViewById(R.id.tvnotifications) != null
				&& ((TextView) base.findViewById(R.id.tvnotifications)).getText().length() > 0);
		ListView list = base.findViewById(R.id.lvvideogroup);
		// Without this, Robolectric does not lay out the list's rows, and getChildAt would return
		// null.
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(BaseActivity base, int id) {
		return ((TextView) base.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsShowVersionsNotificationsAndSwitchHidesCategory() {
		BaseActivity base = AppStart.launch();
		ListView list = openSettings(base);
		// Both version labels carry a leading space before the number.
		assertEquals(" 1.0", text(base, R.id.tvappversion));
		assertEquals(" 1.1", text(base, R.id.tvbcdataversion));
		assertEquals(Arrays.asList("Adhesives", "Safety"), AppStart.texts(list, R.id.tvvideogroup));
		assertTrue(text(base, R.id.tvnotifications).startsWith("New safety videos"));
		DataBaseManager.instance().sqlCommand("UPDATE t_Notification SET Title='Kept'");
		// Reopening Settings must keep the edited title; a filled t_Notification is not imported
		// over again.
		list = openSettings(base);
		assertTrue(text(base, R.id.tvnotifications).startsWith("Kept"));

		Switch adhesives = list.getChildAt(0).findViewById(R.id.switchvideogroup);
		assertTrue(adhesives.isChecked());
		// Clicking the switch writes IsEnable=0 for that category straight to t_BCData.
		adhesives.performClick();
		Cursor c = DataBaseManager.instance().select("SELECT IsEnable FROM t_BCData WHERE Name='Adhesives'");
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();

		((ListView) base.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		// Back on home, the disabled category is gone, leaving a single tile.
		AppStart.waitFor(() -> base.findViewById(R.id.llgridcontainer) != null && tiles(base).size() == 1);
		assertEquals(Arrays.asList("Safety"), tiles(base));
	}

	@Test
	public void settingsOfflineShowBundledNotifications() {
		goOffline();
		BaseActivity base = AppStart.launch();
		openSettings(base);
		String notes = text(base, R.id.tvnotifications);
		// Offline, the notifications come from the bundled data, which starts with Welcome and
		// lacks the online-only entry.
		assertTrue(notes.startsWith("Welcome"));
		assertFalse(notes.contains("New safety videos"));
		DataBaseManager.instance().sqlCommand("UPDATE t_Notification SET Title='Kept'");
		openSettings(base);
		assertTrue(text(base, R.id.tvnotifications).startsWith("Kept"));
	}

	@Test
	public void leavingSettingsBeforeOfflineUpdateRunsStillImportsBundledNotifications() {
		goOffline();
		BaseActivity base = AppStart.launch();
		// the notification update waits until the user has gone back to Home
		withBackgroundTasksHeld(() -> {
			((ListView) base.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
			shadowOf(Looper.getMainLooper()).idle();
			((ListView) base.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertTrue(rows("SELECT Title FROM t_Notification").get(0).startsWith("Welcome"));
	}

	@Test
	public void contactUsSendsMailtoWithImportedContactData() {
		BaseActivity base = AppStart.launch();
		((ListView) base.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		Intent mail = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Recipients, subject, body, cc and bcc all come from imported contact data, with spaces
		// encoded as %20.
		assertEquals("mailto:support@example.com,sales@example.com,?subject=Product%20catalogue%20question"
				+ "&body=Hello,%20I%20have%20a%20question%20about:&cc=catalogue@example.com&bcc=archive@example.com",
				mail.getData().toString());
	}

	@Test
	@Config(qualifiers = "es")
	public void spanishLocaleFiltersHomeSettingsAndContactByLanguage() {
		BaseActivity base = AppStart.launch();
		assertEquals(Arrays.asList("Adhesivos", "Seguridad"), tiles(base));
		((ListView) base.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		assertTrue(shadowOf(base).getNextStartedActivity().getData().toString()
				.contains("subject=Consulta%20sobre%20el%20catalogo&body=Hola,"));
		ListView list = openSettings(base);
		assertEquals(Arrays.asList("Adhesivos", "Seguridad"), AppStart.texts(list, R.id.tvvideogroup));
		assertTrue(text(base, R.id.tvnotifications).startsWith("Nuevos videos de seguridad"));
	}

	@Test
	public void deviceLanguageChangedWhileRunningReloadsHomeInSpanish() {
		ActivityController<BaseActivity> controller = AppStart.launchController();
		BaseActivity base = controller.get();
		assertEquals(Arrays.asList("Adhesives", "Safety"), tiles(base));
		Configuration spanish = new Configuration(base.getResources().getConfiguration());
		spanish.setLocale(new Locale("es"));
		// Applies the locale change during a full pause, stop, start and resume cycle.
		controller.pause().stop().configurationChange(spanish).start().resume();
		AppStart.waitFor(() -> base.findViewById(R.id.llgridcontainer) != null
				&& tiles(base).equals(Arrays.asList("Adhesivos", "Seguridad")));
		// The same instance is kept, so the activity handles the locale change itself rather than
		// being recreated.
		assertTrue(controller.get() == base);
	}
}
