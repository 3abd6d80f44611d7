/*
 * Loads notification messages from a property-list feed into the t_Notification table, but only
 * when the feed's Version differs from the one stored in shared preferences. parseNotification
 * reads the stream to text through DataManager, parses it with xmlwise, empties the table with
 * clearTables, then inserts one row per notification. The new version is saved only after every
 * insert, so a failure keeps the old version and the next call starts over.
 */
package com.quaranix.pma.parser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quaranix.pma.DataBaseManager;
import com.quaranix.pma.R;
import com.quaranix.pma.utils.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xmlwise.Plist;

public class NotificationParser {

	private Context context;
	private DataBaseManager dataBase = DataBaseManager.instance();
	private String appName;

	public NotificationParser(Context ct) {
		this.context = ct;
		// The app name doubles as the shared-preferences file name read and written in
		// parseNotification.
		appName = context.getString(R.string.app_name);

	}

	public void parseNotification(InputStream is) {
		try {
			HashMap<?, ?> hashMap = (HashMap<?, ?>) Plist
					.objectFromXml(DataManager
							.getStringFromNotificationInputStream(is));

			SharedPreferences sharedpreference = context.getSharedPreferences(
					appName, Context.MODE_PRIVATE);

			// "0" is the default before any feed is stored, so a first feed with any other Version
			// is loaded.
			String localnotificationVersion = sharedpreference.getString(
					"NotificationVersion", "0");
			String notificationVersion = String.valueOf((Integer) hashMap
					.get("Version"));

			// The comparison is on strings: Version 3 becomes "3", which equals a stored "3", so
			// that feed is skipped.
			if (!localnotificationVersion.equals(notificationVersion)) {
				
				clearTables();
							

				// The resource flag selects the feed shape: a Languages list of per-language
				// notification groups, or one top-level Notifications list.
				if (context.getResources().getBoolean(
						 R.bool.MultiLanguageFunctionality)) {
					
					
					ArrayList<?> Languages = (ArrayList<?>) hashMap.get("Languages");
						
					Object[] LanguageObj = Languages.toArray();					
										
					List<HashMap<?, ?>> languageobjects = new ArrayList<HashMap<?, ?>>();
					 
				
					for (int i = 0; i < LanguageObj.length; i++) {
						
						languageobjects.add((HashMap<?, ?>) LanguageObj[i]);
					}
					
					for (int lanCounter = 0; lanCounter < languageobjects.size(); lanCounter++) {
						
						String languageCode =  (String) languageobjects.get(lanCounter).get("LanguageCode");											 
						
												
						ArrayList<?> NotificationGroups = (ArrayList<?>) languageobjects.get(lanCounter).get("Notifications"); 						
										
						Object[] NotificationGroupsObj = NotificationGroups.toArray();
						
						List<HashMap<?, ?>> notifiationobjects = new ArrayList<HashMap<?, ?>>();
						
						for (int i = 0; i < NotificationGroupsObj.length; i++) {
							
							notifiationobjects.add((HashMap<?, ?>) NotificationGroupsObj[i]);
						}
						
						for (int i = 0; i < notifiationobjects.size(); i++) {
							
							HashMap<?, ?> Notification = notifiationobjects.get(i);
													
							ContentValues values = new ContentValues();
							values.put("Title",
									(String) Notification.get("Title"));
							values.put(
									"Description",
									(String) Notification.get("Description"));
							values.put("Time",
									(String) Notification.get("Time"));
							
							// Tags each row with its group's code so one table holds every
							// language; the single-list branch leaves Language unset.
							values.put("Language",languageCode);
							dataBase.insert("t_Notification", values);
							
							
						}
						
						}
						
						
					}else {

						ArrayList<?> Notifications = (ArrayList<?>) hashMap
								.get("Notifications");
						Object[] NotificationsObj = Notifications.toArray();

						for (int i = 0; i < NotificationsObj.length; i++) {

							@SuppressWarnings("unchecked")
							HashMap<?, ?> Notification = ((HashMap<?, ?>) NotificationsObj[i]);

							ContentValues values = new ContentValues();
							values.put("Title",
									(String) Notification.get("Title"));
							values.put(
									"Description",
									(String) Notification.get("Description"));
							values.put("Time",
									(String) Notification.get("Time"));
							dataBase.insert("t_Notification", values);
						}
					}

					SharedPreferences.Editor editor = sharedpreference.edit();
					editor.putString("NotificationVersion", notificationVersion);
					editor.commit();
				}

			} catch (Exception e) {
				// Any cast, lookup or database failure ends the parse here, and rows already
				// inserted after the clear stay.
				Log.d("XML Parse ERROR", "" + e);
			}

		}

	

	

	public void clearTables() {
		dataBase.sqlCommand("DELETE FROM t_Notification");
	}

}
