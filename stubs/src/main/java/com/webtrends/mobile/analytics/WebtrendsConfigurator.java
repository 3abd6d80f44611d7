// Stand-in for the Webtrends analytics SDK, which no registry here serves.
package com.webtrends.mobile.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Configures the data collector for an activity. Only logs the call.
 */
public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
		Log.i("Webtrends", "ConfigureDC(" + context.getClass().getName() + ")");
	}
}
