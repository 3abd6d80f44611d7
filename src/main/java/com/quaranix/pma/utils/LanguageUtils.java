/*
 * Reports "es" when the device locale's language is Spanish and "en" for any other language, so
 * only these two codes are returned.
 */
package com.quaranix.pma.utils;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

	public static String getCurrentLanguageCode(Context context) {

		Locale current = context.getResources().getConfiguration().locale;
		String languageCode;

		if (current.getLanguage().equalsIgnoreCase("es")) {
			languageCode = "es";
		} else {
			languageCode = "en";
		}

		return languageCode;
	}
}
