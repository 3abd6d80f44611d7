/*
 * Reads a property-list XML of contact-form settings and stores them as strings in the app's
 * shared preferences, but only when the document's "Version" differs from the stored
 * "ContactUsVersion". In multi-language mode, each language's "Contact Information" dictionary is
 * written under keys suffixed with "_" and its LanguageCode; otherwise the keys have no suffix.
 * The version is written through the same editor as the data, so both are committed together or
 * not at all.
 */
package com.quaranix.pma.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quaranix.pma.ApplicationContextProvider;
import com.quaranix.pma.R;
import com.quaranix.pma.utils.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xmlwise.Plist;

public class ContactUsParser {

	private SharedPreferences sharedpreference;
	private Context context;
	private String appName;

	/**
	 * The app name names the shared-preferences file used for both reading and writing.
	 */
	public ContactUsParser(Context ct) {
		context = ApplicationContextProvider.getContext();
		appName = context.getString(R.string.app_name);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void parseContactUs(InputStream is) {
		try {

			String xmlStr = DataManager.getStringFromInputStream(is);
			HashMap<?, ?> contactusMap = (HashMap) Plist.objectFromXml(xmlStr);

			sharedpreference = context.getSharedPreferences(appName, Context.MODE_PRIVATE);

			// A first run reparses unless the feed's version is "0"; a missing Version compares as
			// "null".
			String previousVersion = sharedpreference.getString("ContactUsVersion", "0");
			String newVersion = String.valueOf(contactusMap.get("Version"));

			if (!previousVersion.equals(newVersion)) {
				if (context.getResources().getBoolean(R.bool.MultiLanguageFunctionality)) {
					ArrayList Languages = (ArrayList) contactusMap.get("Languages");
					Object[] LanguageObj = Languages.toArray();

					List<HashMap<?, ?>> languageobjects = new ArrayList<HashMap<?, ?>>();
					for (Object aLanguageObj : LanguageObj) {
						languageobjects.add((HashMap) aLanguageObj);
					}
					// One editor collects the values for all languages and is committed once. If
					// anything fails before the commit, nothing is written and the next call
					// retries.
					SharedPreferences.Editor editor = sharedpreference.edit();

					for (int lanCounter = 0; lanCounter < languageobjects.size(); lanCounter++) {
						String languageCode = (String) languageobjects.get(lanCounter).get("LanguageCode");

						HashMap<?, ?> contactInformationMap = (HashMap<?, ?>) languageobjects.get(lanCounter).get("Contact Information");

						// For example, language code "fr" gives the key "ContactUsSubject_fr".
						editor.putString("ContactUsSubject_" + languageCode, (String) contactInformationMap.get("Subject"));
						editor.putString("ContactUsWindowTitle_" + languageCode, (String) contactInformationMap.get("Window_Title"));

						// In this layout To_Address is an array, joined with a trailing comma:
						// ["a","b"] becomes "a,b,".
						ArrayList<String> toAddresses = (ArrayList<String>) contactInformationMap.get("To_Address");
						String toAdd = "";
						for (String toAddress : toAddresses) {
							toAdd += toAddress + ",";
						}
						editor.putString("ContactUsToAddress_" + languageCode, toAdd);
						editor.putString("ContactUsCcAddress_" + languageCode, (String) contactInformationMap.get("Cc_Address"));
						editor.putString("ContactUsBCcAddress_" + languageCode, (String) contactInformationMap.get("BCc_Address"));
						editor.putString("ContactUsEmailBody_" + languageCode, (String) contactInformationMap.get("Email_Body"));
					}
					editor.putString("ContactUsVersion", String.valueOf(contactusMap.get("Version")));

					editor.commit();
				} else {
					HashMap<?, ?> contactInformationMap = (HashMap<?, ?>) contactusMap.get("Contact Information");
					SharedPreferences.Editor editor = sharedpreference.edit();

					editor.putString("ContactUsSubject", (String) contactInformationMap.get("Subject"));
					editor.putString("ContactUsWindowTitle", (String) contactInformationMap.get("Window_Title"));
					// In the single-language layout To_Address is read as one string rather than
					// an array.
					editor.putString("ContactUsToAddress", (String) contactInformationMap.get("To_Address"));
					editor.putString("ContactUsCcAddress", (String) contactInformationMap.get("Cc_Address"));
					editor.putString("ContactUsBCcAddress", (String) contactInformationMap.get("BCc_Address"));
					editor.putString("ContactUsEmailBody", (String) contactInformationMap.get("Email_Body"));
					editor.putString("ContactUsVersion", String.valueOf(contactusMap.get("Version")));
					editor.commit();
				}
			}

		}

		catch (Exception e) {
			// Any failure is logged and swallowed, and the stored values and version stay as they
			// were.
			Log.d("XML Parse ERROR", "" + e);
		}

	}

}
